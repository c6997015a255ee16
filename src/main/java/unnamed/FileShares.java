package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * The folders this machine shares on the network (Windows file server shares).
 */
public class FileShares {

    /**
     * A new, changeable set of the shared folders.
     */
    public static Set<File> getShares() {
        Set<File> shares = new HashSet<>();
        // The share paths are the map's values, and duplicates collapse in the set.
        for (String path : RegistryUtil.queryShares().values()) {
            shares.add(new File(path));
        }
        return shares;
    }
}
