/*
 * Finds the folder synced by Box Drive and, when that is missing, falls back to the Box Sync
 * folder, returning at most one path. findMountPaths checks a platform-specific Drive install
 * marker: a registry InstallPath value on Windows, /Applications/Box.app on macOS. It then looks
 * for a Box folder under the user's home. Every miss ends in findBoxSyncFolder. The fallback does
 * its own platform check: on Windows it reads the sync root from a text file under LOCALAPPDATA,
 * and on macOS it tests ~/Box Sync.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds the Box Drive folder, falling back to the Box Sync folder.
 */
class BoxDriveLocator implements SyncFolderFinder {
    private static final Logger logger = Logger.getLogger(BoxDriveLocator.class.getName());
    /**
     * @return List if found mount folders, may be empty but not null
     */
    @Override
    public final List<String> findMountPaths(boolean verbose) {
        String boxDrive;
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
// hklm\software\box\box\InstallPath
// C:\Users\<username>\Box
            String innstallPath;
            // The install value is read from HKLM, so it covers the whole machine, while the
            // folder itself is looked up under the current user's home.
            if ((innstallPath = RegistryUtil.regQueryValue(
                    "HKLM\\SOFTWARE\\Box\\Box", "InstallPath")) == null || innstallPath.isEmpty()) {
                if (verbose) {
                    logger.info("No Box Drive installed");
                }                
                // Setting null here, and in the two branches below, lets the if/else finish
                // without returning, so control reaches the Box Sync fallback after it.
                boxDrive = null;
            }
            else {
                String homeDrive;
                if ((homeDrive = System.getenv("HOMEDRIVE")) == null || homeDrive.isEmpty()) {
                    if (verbose) {
                        logger.warning("Failed to get HOMEDRIVE");
                    }
                    boxDrive = null;
                }
                else {
                    String homePath;
                    if ((homePath = System.getenv("HOMEPATH")) == null || homePath.isEmpty()) {
                        if (verbose) {
                            logger.warning("Failed to get HOMEPATH");
                        }
                        boxDrive = null;
                    }
                    else {
                        // For example HOMEDRIVE "C:" and HOMEPATH "\Users\me" give
                        // "C:\Users\me\Box".
                        boxDrive = homeDrive + homePath + File.separator + "Box";
                        File boxDriveFolder;
                        if ((boxDriveFolder = new File(boxDrive)).exists()) {
                            if (verbose) {
                                logger.log(Level.INFO, "Box Drive at {0}", boxDrive);
                            }
                            return Collections.singletonList(boxDrive);
                        }
                        if (verbose) {
                            logger.log(Level.WARNING, "Box Drive installed?, but {0} not found ", boxDrive);
                        }
                        // If Drive is installed but its folder is missing, Box Sync is still tried
                        // rather than returning an empty list.
                        return findBoxSyncFolder(verbose);
                    }
                }
            }
        }
        else 
            if (Platform.getPlatform().equals(Platform.OSX)) {
            File macAppFolder;
            // Only the presence of the app bundle is tested; nothing inside it is read.
            if (!(macAppFolder = new File("/Applications/Box.app")).exists()) {
                if (verbose) {
                    logger.info("No Box Drive installed");
                }
                return findBoxSyncFolder(verbose);
            }
            String userHome;
            userHome = System.getProperty("user.home");
            boxDrive = userHome + File.separator + "Box";
            File boxDriveFolder;
            if ((boxDriveFolder = new File(boxDrive)).exists()) {
                if (verbose) {
                    logger.log(Level.INFO, "Box Drive Folder at {0}", boxDrive);
                }
                return Collections.singletonList(boxDrive);
            }
            if (verbose) {
                logger.log(Level.WARNING, "Box Drive installed?, but {0} not found ", boxDrive);
            }
            return findBoxSyncFolder(verbose);
        }
        else {
            // On platforms other than Windows and macOS the fallback runs too, and its own
            // platform check returns an empty list.
            return findBoxSyncFolder(verbose);
        }        
        // found no box drive, look for box sync
        return findBoxSyncFolder(verbose);
    }
    /**
     * Looks up the Box Sync root folder. It returns an empty list on every failure and never
     * returns null.
     */
    private static List<String> findBoxSyncFolder(boolean verbose) {
// <HKEY_LOCAL_MACHINE\SOFTWARE\Box\BoxSync>
// <value name="InstallPath"
// The sync root folder is the first line of sync_root_folder.txt under LOCALAPPDATA\Box Sync
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
            String boxSyncPath;
            if ((boxSyncPath = RegistryUtil.regQueryValue(
                    "HKLM\\SOFTWARE\\Box\\BoxSync", "InstallPath")) == null || boxSyncPath.isEmpty()) {
                if (verbose) {
                    logger.info("No Box Sync installed");
                }
                return Collections.emptyList();
            }
            String localAppData;
            if ((localAppData = System.getenv("LOCALAPPDATA")) == null || localAppData.isEmpty()) {
                if (verbose) {
                    logger.warning("Failed to get appdata\\local");
                }
                return Collections.emptyList();
            }
            String fileName;
            String separator = File.separator;
            // For example LOCALAPPDATA "C:\Users\me\AppData\Local" gives
            // "C:\Users\me\AppData\Local\Box Sync\sync_root_folder.txt".
            fileName = localAppData + separator + "Box Sync" + separator + "sync_root_folder.txt";
            File file;
            if (!(file = new File(fileName)).exists()) {
                if (verbose) {
                    logger.log(Level.WARNING, "No sync_root_folder.txt under {0}", fileName);
                }
                return Collections.emptyList();
            }
            try {
                List<String> content;
                // Files.readAllLines decodes as UTF-8, so a file in another encoding with
                // non-ASCII bytes can throw MalformedInputException. That exception is caught by
                // the IOException handler below.
                if ((content = Files.readAllLines(file.toPath())).isEmpty()) {
                    if (verbose) {
                        logger.log(Level.WARNING, "empty sync_root_folder.txt ");
                    }
                    return Collections.emptyList();
                }
                String boxSyncFolderPath;
                // Only the first line is used, exactly as written: it is not trimmed, and the
                // folder it names is not checked for existence.
                boxSyncFolderPath = content.get(0);
                // This line is logged whether or not verbose is set.
                logger.log(Level.INFO, "Box Sync at {0}", boxSyncFolderPath);
                return Collections.singletonList(boxSyncFolderPath);
            } catch (IOException ex) {
                if (verbose) {
                    // The failure is logged through the logger named for SyncFolderRegistry, not
                    // through this class's logger.
                    Logger.getLogger(SyncFolderRegistry.class.getName()).log(Level.WARNING, null, ex);
                }
                return Collections.emptyList();
            }
        }
        else {
            if (Platform.getPlatform().equals(Platform.OSX)) {
                File macAppFolder;
                if (!(macAppFolder = new File("/Applications/Box Sync.app")).exists()) {
                    if (verbose) {
                        logger.info("No Box Sync installed");
                    }
                    return Collections.emptyList();
                }
                String userHome;
                String boxSync;
                userHome = System.getProperty("user.home");
                boxSync = userHome + File.separator + "Box Sync";
                File boxSyncFolder;
                if ((boxSyncFolder = new File(boxSync)).exists()) {
                    if (verbose) {
                        logger.log(Level.INFO, "Box Sync Folder at {0}", boxSync);
                    }
                    // The macOS Box Sync result is made absolute, while the Windows one is
                    // returned as read from the file.
                    return Collections.singletonList(boxSyncFolder.getAbsolutePath());
                }
                if (verbose) {
                    logger.log(Level.WARNING, "Box Sync installed?, but {0} not found ", boxSync);
                }
                return Collections.emptyList();
            }
            else {
                return Collections.emptyList();
            }
        }
    }

}
