/*
 * Holds one lazily created instance of each cache and of each undo or actions store, reached
 * through the shared registry from getInstance. Each getter is synchronized on the registry, so
 * the first caller builds the object and every later caller gets that same one. Caches are built
 * with new and vacuumed once before their first return, while stores come from their classes'
 * static getStore. The executor is created along with the registry, and shutdown stops it.
 */
package unnamed;

import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.google.jobrunner.actions.GooglePermissionsUndoStore;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleMailCache;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.drive.O365PermissionUndoStore;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Logger;

/**
 * Provides access to caches such that there is only one instance of each cache.
 * Owns a single-thread executor that shutdown() stops.
 */
public class CacheRegistry
{
  private static final Logger logger = Logger.getLogger(CacheRegistry.class.getName());

  /**
   * Delegates to the holder class, whose static field is set when that class is first initialized,
   * so the registry is built on the first call to this method.
   */
  public static CacheRegistry getInstance() {
    return CacheRegistryHolder.instance;
  }

  /**
   * Created with the registry; shutdown calls shutdownNow on it, after which it accepts no new
   * tasks.
   */
  private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
  /**
   * Each field below stays null until its getter first runs, and is read and written only inside
   * that synchronized getter.
   */
  private FileInfoCache fileInfoCache = null;
  private AlfrescoFileCache alfrescoFileCache = null;
  private O365FileCache o365FileCache = null;
  private GoogleFileCache googleFileCache = null;
  private GoogleMailCache googleMailCache = null;
  private ConfluenceCache confluenceCache = null;
  private JiraCache jiraCache = null;
  private ConfluencePermissionsUndoStore confluencePermissionsUndoStore = null;
  private GooglePermissionsUndoStore googlePermissionsUndoStore = null;
  private SimpleUndoStore simpleUndoStore = null;
  private ActionsPerformedStore actionsPerformedStore = null;
  private O365PermissionUndoStore o365PermissionUndoStore = null;

  /**
   * Stops the executor only; the caches and stores held here are not closed or cleared.
   */
  public final void shutdown()
  {
    executor.shutdownNow();
  }

  /**
   * Builds the cache under the registry lock on first call and runs vacuum once then; later calls
   * return the same object without vacuuming again. The other cache getters follow the same
   * pattern.
   */
  public final synchronized GoogleFileCache getGoogleFileCache()
  {
    if (googleFileCache == null) {
      googleFileCache = new GoogleFileCache();
      googleFileCache.vacuum();
    }

    return googleFileCache;
  }

  public final synchronized GoogleMailCache getGoogleMailCache()
  {
    if (googleMailCache == null)
    {
      // The only cache here built with a constructor argument, the name mcache.
      googleMailCache = new GoogleMailCache("mcache");
      googleMailCache.vacuum();
    }

    return googleMailCache;
  }

  public final synchronized FileInfoCache getFileInfoCache()
  {
    if (fileInfoCache == null)
    {
      fileInfoCache = new FileInfoCache();
      fileInfoCache.vacuum();
    }

    return fileInfoCache;
  }

  public final synchronized AlfrescoFileCache getAlfrescoFileCache()
  {
    if (alfrescoFileCache == null)
    {
      alfrescoFileCache = new AlfrescoFileCache();
      alfrescoFileCache.vacuum();
    }

    return alfrescoFileCache;
  }

  public final synchronized O365FileCache getO365FileCache()
  {
    if (o365FileCache == null) {
      o365FileCache = new O365FileCache();
      o365FileCache.vacuum();
    }

    return o365FileCache;
  }

  public final synchronized ConfluenceCache getConfluenceCache()
  {
    if (confluenceCache == null) {
      confluenceCache = new ConfluenceCache();
      confluenceCache.vacuum();
    }

    return confluenceCache;
  }

  public final synchronized JiraCache getJiraCache()
  {
    if (jiraCache == null) {
      jiraCache = new JiraCache();
      jiraCache.vacuum();
    }

    return jiraCache;
  }

  /**
   * The store getters keep the first result of getStore and do not call vacuum; if getStore
   * returns null, the next call asks it again.
   */
  public final synchronized GooglePermissionsUndoStore getGooglePermissionsUndoStore()
  {
    if (googlePermissionsUndoStore == null) {
      googlePermissionsUndoStore = GooglePermissionsUndoStore.getStore();
    }

    return googlePermissionsUndoStore;
  }

  public final synchronized ConfluencePermissionsUndoStore getConfluencePermissionsUndoStore()
  {
    if (confluencePermissionsUndoStore == null) {
      confluencePermissionsUndoStore = ConfluencePermissionsUndoStore.getStore();
    }

    return confluencePermissionsUndoStore;
  }

  public final synchronized SimpleUndoStore getSimpleUndoStore()
  {
    if (simpleUndoStore == null) {
      simpleUndoStore = SimpleUndoStore.getStore();
    }

    return simpleUndoStore;
  }


  public final synchronized ActionsPerformedStore getActionsPerformedStore()
  {
    if (actionsPerformedStore == null) {
      actionsPerformedStore = ActionsPerformedStore.getStore();
    }

    return actionsPerformedStore;
  }

  public final synchronized O365PermissionUndoStore getO365PermissionUndoStore()
  {
    if (o365PermissionUndoStore == null) {
      o365PermissionUndoStore = O365PermissionUndoStore.getStore();
    }

    return o365PermissionUndoStore;
  }
}
