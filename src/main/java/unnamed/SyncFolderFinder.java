/*
 * Locators return a sync service's mount paths; support defaults to false.
 */
package unnamed;

import java.util.List;

public interface SyncFolderFinder {
    
    default boolean isSupported() {
        return false;
    }

    public List<String> findMountPaths(boolean verbose);
}
