/*
 * Detects the Google Drive business client and reports its mount location as a one-element list,
 * or an empty list when nothing usable is found. On Windows, an HKLM installer value only proves
 * the install, and the drive letter comes from an HKCU value. On macOS, a preferences plist proves
 * the install and a fixed folder under the home directory is the mount. Any other platform yields
 * an empty list, and verbose only controls logging.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class GDriveBusinessPathFinder implements SyncFolderFinder {

    private static final Logger logger = Logger.getLogger(GDriveBusinessPathFinder.class.getName());

    /**
     * Unlike the interface default of false, this finder reports itself supported.
     */
    @Override
    public final boolean isSupported() {
        return true;
    }

    @Override
    public final List<String> findMountPaths(boolean verbose) {
        String key;
        String value;
        if (com.zenrelix.ascema.core.settings.Platform.getPlatform().equals(com.zenrelix.ascema.core.settings.Platform.WINDOWS)) {
           
            key = "HKLM\\SOFTWARE\\Google\\DriveFS";
            value = "DriverVersion";  //just  installer so we know google drive is there, path is in hkcu                     
            // A null or empty answer is taken as not installed; the value itself is not used
            // beyond this check.
            String registrykey = RegistryUtil.regQueryValue(key, value);
            if (registrykey == null || registrykey.isEmpty()) {
                if (verbose) {
                    logger.info("GDrive Business not installed");
                }
                return Collections.emptyList();
            }
            key = "HKCU\\Software\\Google\\DriveFS\\Share";
            value = "MountPoint";
            registrykey = RegistryUtil.regQueryValue(key, value);
            if (registrykey != null && !registrykey.isEmpty()) {
                // Only the last whitespace-separated token is kept, and a colon is appended when
                // missing, so a final token G becomes the drive G:.
                String[] split = registrykey.split("\\s");
                String driveStr = split[split.length - 1];
                if (!driveStr.endsWith(":")) {
                    driveStr = driveStr + ":";
                }
                File drive = new File(driveStr);
                // If the drive does not exist, control falls through to the empty list at the end
                // of the method.
                if (drive.exists()) {
                    if (verbose) {
                        logger.log(Level.INFO, "GDrive Business  at mount point {0}", driveStr);
                    }
                    return Collections.singletonList(driveStr);
                }
            } else {
                if (verbose) {
                    logger.info("GDrive Business installed but no mount point configured?");
                }
                return Collections.emptyList();
            }

        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            String userdir = System.getProperty("user.home");
            String plistLoc = userdir + "/Library/Preferences/com.google.drivefs.plist";
            File plist = new File(plistLoc);
            if (!plist.exists()) {
                if (verbose) {
                    logger.info("No GDrive Business installed");
                }
                return Collections.emptyList();
            }

            // The plist's contents are never read; only this folder's presence decides the result.
            String syncPathRoot = userdir + File.separator + "Google Drive File Stream";          
            File syncPathRootFile = new File(syncPathRoot);
            if (syncPathRootFile.exists()) {
                if (verbose) {
                    logger.log(Level.INFO, "GDrive Business Folder at {0}", syncPathRoot);
                }
                return Collections.singletonList(syncPathRootFile.getAbsolutePath());
            }
            if (verbose) {
                logger.log(Level.WARNING, "GDrive Business installed?, but {0} not found ", syncPathRoot);
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

}
