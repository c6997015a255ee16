/*
 * Keeps a tree of protected paths, each tied to a named area and the listener that owns it, and
 * turns that tree into running watch folders. Jobs call register and unregister to add or drop
 * their paths. Drive events from the DriveDetector add or remove external drive roots. The watch
 * folders call back into processNew and processModify, which pass each file to the owner of every
 * area containing it. Any change to the tree that add, remove or pruneEmpty reports as true leads
 * to refreshWatches, which hands the full path list to WatchFolderManager to start and stop
 * watches.
 */
package unnamed;

import com.zenrelix.ascema.core.watchfolder.IWatchFolderCallback;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RTProtectAreaType;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolder;
import com.zenrelix.ascema.endpointcommon.domain.SpecialFolderType;
import com.zenrelix.ascema.endpointcommon.domain.SyncFolder;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.samuelcampos.usbdrivedetector.events.DeviceEventType;

/**
 * manages the protected paths of real time jobs together with the listener of each path
 * and forwards watch folder events on those paths to the listeners
 *
 * access to the path tree is synchronized
 */
public class ProtectionManager implements DeviceEventListener, IWatchFolderCallback {

    public final static Logger LOG = Logger.getLogger(ProtectionManager.class.getName());

    /**
     * Maps sync folders to their local mount paths; register reads it to place sync folders in the
     * tree, and needToUsePolling uses it to find a path's sync folder.
     */
    public final SyncFolderRegistry registry;

    /**
     * Path tree shared by every registered listener; RealtimeJobRunner also changes it directly
     * while holding this manager's lock.
     */
    final PathAreaTree rules;
    public final WatchFolderManager watchFolders;
    //detect external drives
    public final DriveDetector driveDetector;

    /**
     * Listeners whose job protects external drives; onDeviceEvent goes through this set, so a
     * runner only hears about drives after register has added it here.
     */
    private final Set<FileEventListener> externalDrives;

    public ProtectionManager() {
        LOG.info("Protection Manager Start");
        registry = new SyncFolderRegistry();
        watchFolders = new WatchFolderManager();
        rules = new PathAreaTree();
        driveDetector = new DriveDetector();
        // Subscribes this manager to connect and disconnect events, which arrive in onDeviceEvent.
        this.driveDetector.addListener(this);
        externalDrives = new HashSet<>();
    }

    /**
     * Takes the runner off every node, then prunes nodes left with no areas; watches are rebuilt
     * only when pruning reports a change.
     */
    public synchronized void unregister(RealtimeJobRunner runner) {
        for (PathNode node : this.rules.nodes) {
            this.rules.removeFrom(node, runner, null, null);
        }
        if (this.rules.pruneEmpty()) {
            refreshWatches();
        }
        // Removing the runner here stops later drive connections from adding areas for it.
        this.externalDrives.remove(runner);
    }

    /**
     * Adds sync folder, special folder and external drive areas for the runner, and rebuilds the
     * watches once at the end instead of once for each path.
     */
    public synchronized void register(RTSearchConfiguration config, RealtimeJobRunner runner) {
        boolean rebuild = false;
        //sync folder paths
        for (SyncFolder sfolder : config.getEndpoint().getSyncFolders()) {
            // A sync folder with no known mount paths gets an empty list, so it adds nothing.
            final List<String> mountPaths = this.registry.mountPathsByFolder.containsKey(sfolder)
                    ? this.registry.mountPathsByFolder.get(sfolder) : Collections.emptyList();
            for (String path : mountPaths) {
                NamedArea a = NamedArea.fromSyncFolder(sfolder);
                if (this.rules.add(Paths.get(path).toAbsolutePath(), a, runner)) {
                    rebuild = true;
                }
            }
        }
        //special folders
        for (SpecialFolder sfolder : config.getEndpoint().getSpecialFolders()) {
            final List<Path> localspecial;
            // An OTHER folder uses its configured path; every other type is turned into local
            // folders by SpecialFolders.
            if (sfolder.getType().equals(SpecialFolderType.OTHER)) {
                Path special = Paths.get(sfolder.getPath());
                localspecial = Collections.singletonList(special);
            } else {
                localspecial = SpecialFolders.getFolders(sfolder.getType());
            }
            for (Path s : localspecial) {
                // Null or missing folders are logged and skipped, so a special folder that is
                // absent on this machine never becomes a watch root.
                if (s != null && Files.exists(s)) {
                    NamedArea a = NamedArea.fromSpecialFolder(sfolder);
                    if (this.rules.add(s, a, runner)) {
                        rebuild = true;
                    }
                } else {
                    LOG.log(Level.INFO, "Ignoring special folder of type {0} - {1} does not exist", new Object[]{sfolder.getType(), s});
                }
            }
        }
        if (rebuild) {
            refreshWatches();
        }
        //external drives
        if (config.getEndpoint().isProtectExternalDrives()) {
            // The runner joins the set before the current drives are listed, so drives that
            // connect later are picked up by onDeviceEvent.
            this.externalDrives.add(runner);
            for (ExternalDrive drive : DriveDetector.listDrives()) {
                monitorDrive(runner, drive);
            }
        }
    }

    @Override
    public void processDelete(final Path deletedPath) {
        for (GroupArea ar : this.rules.areasFor(deletedPath)) {
            final FileEventListener listener = ar.owner;
            final NamedArea area = ar.area;

        }
    }

    /**
     * Sends the file to the owner of each area containing the path; a file inside two nested areas
     * reaches its listeners once for each area.
     */
    @Override
    public void processModify(Path path, final BasicFileAttributes attrs) {
        for (GroupArea ar : this.rules.areasFor(path)) {
            final FileEventListener listener = ar.owner;
            final NamedArea area = ar.area;
            listener.onFileEvent(path, attrs, area);
        }
    }

    @Override
    public void processNew(final Path path, final BasicFileAttributes attrs) {
        for (GroupArea ar : this.rules.areasFor(path)) {
            final FileEventListener listener = ar.owner;
            final NamedArea area = ar.area;
            listener.onFileEvent(path, attrs, area);
        }
    }

    /**
     * starts monitoring a newly connected drive for every listener that protects external drives,
     * and removes the external drive area of those listeners otherwise
     */
    @Override
    public final synchronized void onDeviceEvent(DeviceEvent event) {
        if (event.type.equals(DeviceEventType.CONNECTED)) {
            for (FileEventListener l : this.externalDrives) {
                monitorDrive(l, event.drive);
            }
        } else {
           for (FileEventListener l : this.externalDrives) {
                final NamedArea ea = NamedArea.fromExternalDrive(event.drive.type);
                // The watches are rebuilt once for each listener whose area actually changed. Only
                // the removed drive's root loses it: another drive may have the same label.
                boolean result = this.rules.remove(l, ea, event.drive.drive.toPath());
                if (result) {
                    refreshWatches();
                }
            }
        }

    }

    /**
     * Unreadable drives are skipped. A readable drive is added under an external drive area for
     * this listener, and the watches are rebuilt only when add returns true.
     */
    private void monitorDrive(FileEventListener l, ExternalDrive drive) {
        if (drive.drive.canRead()) {
            Path p = drive.drive.toPath();
            boolean result = this.rules.add(p, NamedArea.fromExternalDrive(drive.type), l);
            if (result) {
                LOG.log(Level.INFO, "monitoring external drive {0}", drive);
                this.refreshWatches();
            }
        }
    }
    
    public static List<ExternalDrive> listExternalDrives() {
        return DriveDetector.listDrives();
    }

    /**
     * Passes the full list of protected paths together with this manager as the callback, so new
     * watch folders report file events here and ask needToUsePolling whether to poll.
     */
    private void refreshWatches() {
        final List<Path> paths = this.rules.listPaths();
        this.watchFolders.syncWatchFolders(paths, this);
    }

    /**
     * Returns true for the first area of the path that is external storage, or that is a sync
     * folder whose finder exists and is supported. Otherwise it returns false, so normal watching
     * is used.
     */
    @Override
    public boolean needToUsePolling(Path p) {
        final Set<GroupArea> areas = this.rules.areasFor(p);
        for (GroupArea a : areas) {
            if (a.area.getAreaType().equals(RTProtectAreaType.EXTERNAL_STORAGE)) {
                return true;
            } else if (a.area.getAreaType().equals(RTProtectAreaType.SYNC_FOLDER)) {
                //check which sync folder the path belongs to
                SyncFolder root = this.registry.findSyncFolder(p);
                // The sync folder is looked up from the path itself, not from the area, so it is
                // the folder that actually holds this path.
                SyncFolderFinder finder = this.registry.finderFor(root);
                if ((finder != null) && finder.isSupported()) {
                    return true;
                }
            }
        }
        return false;
    }
}
