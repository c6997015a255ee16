/*
 * Answers three separate questions about a folder path: whether it is always ignored, whether it
 * is hidden, and whether it is an operating system folder. One shared instance, created when the
 * class loads, reads the platform and the working folder once. Paths are made absolute and
 * compared as strings against fixed sets. Folder names are lower-cased first, so name matches
 * ignore case, while the Unix root list must match exactly.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.Platform;
import com.zenrelix.ascema.core.settings.WorkingFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Decides which folders a search skips: folders that are always ignored, hidden folders and
 * operating system folders.
 */
public class FolderFilter {

    private static final Logger LOG = LogManager.getLogger();
    private static final FolderFilter instance = new FolderFilter();

    // pseudo file systems and recycle bins hold nothing of the user's
    private static final Set<String> ignoredRoots = Set.of("/proc", "/sys", "/dev", "/run");
    private static final Set<String> ignoredNames = Set.of("$recycle.bin", "system volume information");
    private static final Set<String> unixSystemFolders = Set.of("/bin", "/boot", "/etc", "/lib", "/lib32", "/lib64",
            "/libx32", "/sbin", "/usr", "/var/lib", "/var/cache", "/snap", "/System", "/Library", "/Applications",
            "/private", "/cores");
    private static final Set<String> windowsSystemNames = Set.of("windows", "program files", "program files (x86)",
            "programdata");

    /**
     * Read once per instance; isSystemFolder uses it to choose between the exact Unix path list
     * and the Windows drive-root name rule.
     */
    private final boolean isWindows = Platform.getPlatform().equals(Platform.WINDOWS);
    // the agent's own files (cache, quarantine) are never searched
    private final Path workingFolder = Paths.get(WorkingFolder.getWorkingFolder()).toAbsolutePath();

    public static FolderFilter getInstance() {
        return instance;
    }

    /**
     * Only an exact pseudo file system root matches the first test, so /proc matches but /proc/1
     * does not. A recycle bin or volume information folder matches by name in any case and at any
     * depth, and so does the working folder or anything beneath it.
     */
    public boolean isAlwaysIgnored(Path path) {
        Path abs = path.toAbsolutePath();
        Path name = abs.getFileName();
        return ignoredRoots.contains(abs.toString())
                || (name != null && ignoredNames.contains(name.toString().toLowerCase()))
                || abs.startsWith(workingFolder);
    }

    public boolean isHidden(Path path) {
        try {
            // A read error counts as not hidden, so the folder is still searched.
            return Files.isHidden(path);
        } catch (IOException ex) {
            LOG.debug("Can't read hidden flag of {}: {}", path, ex.getMessage());
            return false;
        }
    }

    public boolean isSystemFolder(Path path) {
        Path abs = path.toAbsolutePath();
        if (!isWindows) {
            // Exact match only: /usr matches but /usr/local does not.
            return unixSystemFolders.contains(abs.toString());
        }
        // For C:\Program Files the parent is C:\, whose own parent is null, so it matches;
        // D:\Data\Windows has a grandparent and does not.
        Path name = abs.getFileName();
        // the Windows and program folders at a drive's root, e.g. C:\Windows
        return name != null && abs.getParent() != null && abs.getParent().getParent() == null
                && windowsSystemNames.contains(name.toString().toLowerCase());
    }
}
