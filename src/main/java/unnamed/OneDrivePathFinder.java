/*
 * Finds the OneDrive sync folder for the current user and returns it as a one-element list or an
 * empty list. On Windows it requires a sign-in marker in HKCU and reads the user folder from the
 * personal key or, failing that, the Business1 account key. It returns that folder only if it
 * exists. On macOS it requires the installed app, takes a root directory from the app's
 * preferences plist or the home directory, and looks there for a subdirectory whose name starts
 * with OneDrive. Other platforms return an empty list.
 */
package unnamed;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListParser;
import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class OneDrivePathFinder implements SyncFolderFinder {

    private static final Logger logger = Logger.getLogger(OneDrivePathFinder.class.getName());

    @Override
    public final List<String> findMountPaths(boolean verbose) {
        // These registry names are only used by the Windows branch.
        String currentUserRegistry = "HKCU\\Software\\Microsoft\\OneDrive";
        String clientEverSignedIn = "ClientEverSignedIn";
        String userFolderRegVal = "UserFolder";
        String businessUserFolder = "HKCU\\Software\\Microsoft\\OneDrive\\Accounts\\Business1";

        if (com.zenrelix.ascema.core.settings.Platform.getPlatform().equals(com.zenrelix.ascema.core.settings.Platform.WINDOWS)) {
            String registrykey = RegistryUtil.regQueryValue(currentUserRegistry, clientEverSignedIn);
            if (registrykey == null || registrykey.isEmpty()) {
                if (verbose) {
                    logger.info("One drive does not exist or never signed in");
                }
                return Collections.emptyList();
            }

            registrykey = RegistryUtil.regQueryValue(currentUserRegistry, userFolderRegVal);
            if (registrykey == null || registrykey.isEmpty()) {
                registrykey = RegistryUtil.regQueryValue(businessUserFolder, userFolderRegVal);
            }
            if (registrykey == null || registrykey.isEmpty()) {
                if (verbose) {
                    logger.info("One drive userfolder key does not exist");
                }
                return Collections.emptyList();
            }
            // The folder is whatever follows the last REG_SZ marker, trimmed; text without the
            // marker is used whole after trimming.
            String[] split = registrykey.split("REG_SZ");
            String sFolder = split[split.length - 1].trim();
            File f = new File(sFolder);
            // A configured folder that does not exist falls through to the empty list at the end.
            if (f.exists()) {
                if (verbose) {
                    logger.log(Level.INFO, "OneDrive at {0}", sFolder);
                }
                return Collections.singletonList(sFolder);
            }
        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            String userdir = System.getProperty("user.home");

            File appFolder = new File("/Applications/OneDrive.app");
            if (!appFolder.exists()) {
                if (verbose) {
                    logger.info("No One drive installed");
                }
                return Collections.emptyList();
            }

            String plistLoc = userdir + "/Library/Preferences/com.microsoft.OneDrive.plist";
            // The home directory is the fallback root when the plist is absent or lacks the key.
            String lastRootDirectory = userdir;
            File plist = new File(plistLoc);
            if (!plist.exists()) {
                if (verbose) {
                    logger.info("No One drive Plist file?");
                }
            } else {
                try {
                    NSDictionary rootDict = (NSDictionary) PropertyListParser.parse(plist);
                    NSObject rootObj = rootDict.objectForKey("NSNavLastRootDirectory");
                    if (rootObj == null) {
                        if (verbose) {
                            logger.info("No NSNavLastRootDirectory in plist file?");
                        }
                    } else {
                        NSString path = (NSString) rootObj;
                        lastRootDirectory = path.toString();

                        // Every tilde is replaced, so ~/Documents becomes the home path followed
                        // by /Documents.
                        lastRootDirectory = lastRootDirectory.replace("~", userdir);
                    }
                } catch (Exception ex) {
                    Logger.getLogger(OneDrivePathFinder.class.getName()).log(Level.WARNING, null, ex);
                }
            }
            File folder = new File(lastRootDirectory);
            if (!folder.exists()) {
                if (verbose) {
                    logger.log(Level.INFO, "No folder {0}?", lastRootDirectory);
                }
                // A root that does not exist is still returned as the single path.
                return Collections.singletonList(lastRootDirectory);
            }

            // Only immediate subdirectories are examined, and the first one with the OneDrive
            // prefix, in the order listFiles gives, wins.
            File[] files = folder.listFiles(File::isDirectory);

            if (files != null) {
                for (File f : files) {
                    if (f.getName().startsWith("OneDrive")) {
                        String path = f.getAbsolutePath();
                        if (verbose) {
                            logger.log(Level.INFO, "OneDrive at {0}", path);
                        }
                        return Collections.singletonList(path);
                    }
                }
            }
            if (verbose) {
                logger.log(Level.WARNING, "One drive installed?, but folder not found under {0}  ", lastRootDirectory);
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }
}
