/*
 * Keeps a map from each detected sync service to its mount paths and answers which service, if
 * any, holds a given file path. The constructor builds one finder per service, scans once with
 * logging, stores the result and announces the installed set. It then schedules a silent rescan
 * every ten minutes on a one-thread scheduler. Each rescan posts events when the count of found
 * services or a known service's paths change, then replaces the map that findSyncFolder reads.
 */
package unnamed;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.InstalledSyncFoldersChangedEvent;
import com.zenrelix.ascema.core.events.SyncFolderConfigChangedEvent;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;

import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyncFolderRegistry {

    private static final Logger logger = Logger.getLogger(SyncFolderRegistry.class.getName());

    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    private final BoxDriveLocator boxFinder;
    private final OneDrivePathFinder oneDriveFinder;
    private final AlfrescoSyncLocator alfrescoFinder;
    private final GDrivePersonalPathFinder gdrivePersonalFinder;
    private final GDriveBusinessPathFinder gdriveBusinessFinder;
    private final DropboxLocator dropboxFinder;
    /**
     * Only services with at least one path are stored, so the map's size is the number of detected
     * services.
     */
    public final ConcurrentHashMap<SyncFolder, List<String>> mountPathsByFolder = new ConcurrentHashMap<>();

    public SyncFolderRegistry() {
        boxFinder = new BoxDriveLocator();
        oneDriveFinder = new OneDrivePathFinder();
        alfrescoFinder = new AlfrescoSyncLocator();
        gdrivePersonalFinder = new GDrivePersonalPathFinder();
        gdriveBusinessFinder = new GDriveBusinessPathFinder();
        dropboxFinder = new DropboxLocator();

        // The first scan logs its findings because verbose is true; scheduled rescans pass false.
        Map<SyncFolder, List<String>> found = collectMountPaths(true);
        mountPathsByFolder.putAll(found);

        // The event gets the found map's keys, not the live view that later scans clear and refill.
        if (EventBus.eventBus != null) {
            EventBus.eventBus.post(new InstalledSyncFoldersChangedEvent(found.keySet()));
        }

        Runnable task = () -> {
            Map<SyncFolder, List<String>> currentSyncConfig = collectMountPaths(false);
            //more or less folder 
            if (currentSyncConfig.size() != mountPathsByFolder.size() && EventBus.eventBus != null) {
                EventBus.eventBus.post(new InstalledSyncFoldersChangedEvent(
                        currentSyncConfig.keySet()));
            } // folders known before: check whether their paths changed
            for (SyncFolder f : currentSyncConfig.keySet()) {
                List<String> currentPaths = currentSyncConfig.get(f);
                if (mountPathsByFolder.containsKey(f)) {
                    List<String> previousPaths = mountPathsByFolder.get(f);
                    // Both lists are sorted in place so the comparison ignores order; services
                    // that are new or gone are skipped here.
                    Collections.sort(currentPaths);
                    Collections.sort(previousPaths);
                    if (!currentPaths.equals(previousPaths)) {
                        if (EventBus.eventBus != null) {
                            EventBus.eventBus.post(new SyncFolderConfigChangedEvent(f, previousPaths, currentPaths));
                        }
                    }
                }
            }
            mountPathsByFolder.clear();
            mountPathsByFolder.putAll(currentSyncConfig);
        };
        // The first rescan runs ten minutes after construction, then every ten minutes.
        scheduler.scheduleAtFixedRate(task, 10, 10, TimeUnit.MINUTES);
    }

    /**
     * Services are tried in enum declaration order, and the first whose mount path is a plain
     * string prefix of the absolute path wins; for example C:\Users\a\OneDrive\x.txt matches the
     * mount C:\Users\a\OneDrive. No match gives NONE.
     */
    public final SyncFolder findSyncFolder(Path path) {
        String pathStr = path.toAbsolutePath().toString();
        for (SyncFolder f : SyncFolder.values()) {
            List<String> mountPaths = mountPathsByFolder.get(f);
            if (mountPaths != null) {
                for (String mountPath : mountPaths) {
                    if (pathStr.startsWith(mountPath)) {
                        return f;
                    }
                }
            }
        }
        return SyncFolder.NONE;
    }

    private Map<SyncFolder, List<String>> collectMountPaths(boolean verbose) {
        Map<SyncFolder, List<String>> result = new HashMap<>();
        for (SyncFolder folder : SyncFolder.values()) {
            List<String> mountPaths;
            if (!(mountPaths = pathsFor(folder, verbose)).isEmpty()) {
                result.put(folder, mountPaths);
            }
        }
        return result;
    }

    /**
     * NONE and any unlisted value map to null, which pathsFor turns into an empty list.
     */
    public SyncFolderFinder finderFor(SyncFolder folder) {
        switch (folder) {
            case ONE_DRIVE:
                return oneDriveFinder;
            case ALFRESCO:
                return alfrescoFinder;
            case GDRIVE_PERSONAL:
                return gdrivePersonalFinder;
            case GDRIVE_BUSINESS:
                return gdriveBusinessFinder;
            case BOX:
                return boxFinder;
            case DROPBOX:
                return dropboxFinder;
            case NONE:
                return null;
            default:
                logger.log(Level.WARNING, "Unknown syncfolder type {0}", folder);
                return null;
        }
    }

    private List<String> pathsFor(SyncFolder folder, boolean verbose) {
        SyncFolderFinder finder = finderFor(folder);
        if (finder != null) {
            return finder.findMountPaths(verbose);
        } else {
            return Collections.emptyList();
        }
    }
}
