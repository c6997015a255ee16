package unnamed;

import com.zenrelix.ascema.core.watchfolder.IWatchFolderCallback;
import com.zenrelix.ascema.core.watchfolder.WatchFolder;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * starts and stops the watch folders for the protected paths
 *
 * each watch folder has an individual boolean on whether to poll or not
 */
public class WatchFolderManager {

    private final static Logger LOG = Logger.getLogger(WatchFolderManager.class.getName());

    public final List<WatchFolder> watchFolders;

    public WatchFolderManager() {
        this.watchFolders = new ArrayList<>();
    }

    /**
     * rebuild watch folders
     */
    final void syncWatchFolders(final List<Path> paths, final ProtectionManager manager) {
        List<Path> toStart = new ArrayList<>();
        List<Path> watched = new ArrayList<>();
        List<Path> removed = new ArrayList<>();
        // The watched list holds the roots watched before this call.
        for (WatchFolder w : this.watchFolders) {
            watched.add(w.getRoot());
        }
        for (Path p : paths) {
            if (!watched.contains(p)) {
                toStart.add(p);
            }
        }
        for (Path p : watched) {
            if (!paths.contains(p)) {
                removed.add(p);
            }
        }
        for (Path p : removed) {
            stopWatching(p);
        }
        // A path nested under another root of the list is covered by that root's watch.
        for (Path start : toStart) {
            boolean shouldStart = true;
            for (Path other : paths) {
                if (!start.equals(other) && start.startsWith(other)) {
                    shouldStart = false;
                    break;
                }
            }
            if (shouldStart) {
                startWatching(start, manager);
            }
        }
    }

    private WatchFolder startWatching(final Path root, final IWatchFolderCallback callback) {
        // The polling choice is fixed when the watch starts. It is not re-evaluated when the
        // path's areas change later.
        final boolean poll = callback.needToUsePolling(root);
        WatchFolder folder = new WatchFolder(root, callback, poll);
        // Each watch folder runs on its own thread.
        Thread t = new Thread(folder);
        t.start();
        LOG.log(Level.INFO, "watch {0}", root);
        this.watchFolders.add(folder);
        return folder;
    }

    /**
     * Stops and removes every watch whose root equals the path. The list iterator allows removal
     * during the loop.
     */
    private void stopWatching(final Path path) {
        final ListIterator<WatchFolder> iter = this.watchFolders.listIterator();
        while (iter.hasNext()) {
            WatchFolder f = iter.next();
            Path root = f.getRoot();
            if (root.equals(path)) {
                LOG.log(Level.INFO, "stop watching {0}", path);
                f.stop();
                iter.remove();
            }
        }
    }

}
