/*
 * Finds every Dropbox folder in the current user's home directory and returns a list that may be
 * empty. The method first checks a per-platform install marker: an HKCU registry key on Windows,
 * /Applications/Dropbox.app on macOS, and /usr/bin/dropbox on any other platform. It then works
 * out the home directory and hands it to findDropboxFolders. That helper scans only the direct
 * subfolders of home, so a Dropbox folder nested deeper is not found. An empty scan is logged as a
 * warning and still returned as an empty list.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class DropboxLocator implements SyncFolderFinder {
    private static final Logger logger = Logger.getLogger(DropboxLocator.class.getName());
    @Override
    public final List<String> findMountPaths(boolean verbose) {
        String homePath;
        File userHome;
        switch (Platform.getPlatform()) {
            case WINDOWS: {
                    String keyPath = "HKCU\\Software\\Dropbox";
                    String result;
                    // Any non-empty query result counts as installed; its contents are not
                    // inspected further.
                    if ((result = RegistryUtil.regQuery(keyPath)) == null || result.isEmpty()) {
                        if (verbose) {
                            logger.info("Dropbox not installed");
                        }
                        return Collections.emptyList();
                    }
                    String homeDrive;
                    if ((homeDrive = System.getenv("HOMEDRIVE")) == null || homeDrive.isEmpty()) {
                        if (verbose) {
                            logger.warning("Failed to get HOMEDRIVE");
                        }
                        return Collections.emptyList();
                    }
                    String fileName;
                    // fileName holds the HOMEPATH value here, and it is joined to HOMEDRIVE below.
                    if ((fileName = System.getenv("HOMEPATH")) == null || fileName.isEmpty()) {
                        if (verbose) {
                            logger.warning("Failed to get HOMEPATH");
                        }
                        return Collections.emptyList();
                    }
                    // No separator is added between the two parts: "C:" plus "\Users\me" gives
                    // "C:\Users\me".
                    homePath = homeDrive + fileName;
                    userHome = new File(homePath);
                    List<String> dropboxFolders;
                    if ((dropboxFolders = findDropboxFolders(userHome, verbose)).isEmpty()) {
                        if (verbose) {
                            logger.log(Level.WARNING, "Dropbox Sync installed, but not found in {0} ", homePath);
                        }
                    }
                    // Each case block ends in a return, so control never falls through into the
                    // next case.
                    return dropboxFolders;
                }
            case OSX: {
                    File macAppFolder;
                    if (!(macAppFolder = new File("/Applications/Dropbox.app")).exists()) {
                        if (verbose) {
                            logger.info("No Dropbox installed");
                        }
                        return Collections.emptyList();
                    }
                    homePath = System.getProperty("user.home");
                    userHome = new File(homePath);
                    List<String> dropboxFolders;
                    if ((dropboxFolders = findDropboxFolders(userHome, verbose)).isEmpty()) {
                        if (verbose) {
                            logger.log(Level.WARNING, "Dropbox Sync installed, but not found in {0} ", homePath);
                        }
                    }
                    return dropboxFolders;
                }
            // Any platform value other than WINDOWS and OSX lands here, and each one is checked
            // for /usr/bin/dropbox.
            default:
                File dropboxInstallation;
                if (!(dropboxInstallation = new File("/usr/bin/dropbox")).exists()) {
                    if (verbose) {
                        logger.info("No Dropbox installed");
                    }
                    return Collections.emptyList();
                }
                homePath = System.getProperty("user.home");
                userHome = new File(homePath);
                List<String> dropboxFolders;
                if ((dropboxFolders = findDropboxFolders(userHome, verbose)).isEmpty()) {
                    if (verbose) {
                        logger.log(Level.WARNING, "Dropbox Sync installed, but not found in {0} ", homePath);
                    }
                }
                return dropboxFolders;
        }
    }

    /**
     * Returns the absolute paths of home subfolders that directly contain a .dropbox file. The
     * result is a new mutable ArrayList and never null.
     */
    private static List<String> findDropboxFolders(File homeFolder, boolean verbose) {
        // list immediate subfolders of home and find those with Dropbox in name, then check if .dropbox file exists in there
        File[] files = homeFolder.listFiles(File::isDirectory);
        List<String> dropboxFolders = new ArrayList<>();
        // listFiles returns null when the home path is not a directory or cannot be read, which
        // yields an empty list instead of an exception.
        if (files == null) {
            return dropboxFolders;
        }
        for (File folder : files) {
            // The name match is case-sensitive and partial: "Dropbox (Personal)" qualifies, but
            // "dropbox" does not.
            if (folder.isDirectory()
                    && folder.toPath().getFileName().toString().contains("Dropbox")) {
                File[] contentFiles = folder.listFiles(File::isFile);
                // A candidate folder whose contents cannot be listed is skipped, and the scan
                // moves on to the next folder.
                if (contentFiles == null) {
                    continue;
                }
                for (File file : contentFiles) {
                    // File names are unique within a folder, so each qualifying folder is added at
                    // most once.
                    if (file.isFile() && file.toPath().getFileName().toString().equals(".dropbox")) {
                        if (verbose) {
                            logger.log(Level.INFO, "Dropbox folder at {0}", folder);
                        }
                        dropboxFolders.add(folder.getAbsolutePath());
                    }
                }
            }
        }
        return dropboxFolders;
    }

}
