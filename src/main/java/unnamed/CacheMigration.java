/*
 * Runs a one-time cache reset when constructed: if the settings flag for the 5.10 migration is not
 * yet set, it calls clearForTesting on six registry caches and then sets the flag, so later
 * constructions skip the work.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.SettingsFile;

import java.util.logging.Logger;

public class CacheMigration
{
  private static final Logger logger = Logger.getLogger(CacheMigration.class.getName());

  public CacheMigration()
  {
    SettingsFile settingsFile = SettingsFile.getInstance();

    // Perform the cache migration

    if (!settingsFile.getMigrated510())
    {
      logger.info("Clear caches for 5.10 migration");

      // caches
      CacheRegistry cacheRegistry = CacheRegistry.getInstance();
      cacheRegistry.getConfluenceCache().clearForTesting();
      cacheRegistry.getGoogleMailCache().clearForTesting();
      cacheRegistry.getGoogleFileCache().clearForTesting();
      cacheRegistry.getJiraCache().clearForTesting();
      cacheRegistry.getFileInfoCache().clearForTesting();
      cacheRegistry.getO365FileCache().clearForTesting();
      // The flag is set only after all six clears return, so if one throws, the flag stays unset
      // and the next construction tries again.
      settingsFile.setMigrated510(Boolean.TRUE);
    }
  }

}
