/*
 * Locates the Alfresco Desktop Sync folder for the current user and returns it as a list with zero
 * or one element. On Windows it needs a registry query result that mentions the DesktopSync
 * subkey, then builds the folder path from HOMEDRIVE and HOMEPATH. On macOS it needs
 * AlfrescoSync.conf under the user's Application Support, then uses the home directory. Any other
 * platform, and every failed check, yields an empty list; the reason is logged only when verbose
 * is set.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class AlfrescoSyncLocator implements SyncFolderFinder {

    private static final Logger logger = Logger.getLogger(AlfrescoSyncLocator.class.getName());
    @Override
    public final List<String> findMountPaths(boolean verbose) {
        String path;
        if (Platform.getPlatform().equals(Platform.WINDOWS)) {
            String keyPath = "HKCU\\Software\\Alfresco";
            String result;
            // A null or empty query result is treated as no Alfresco key at all. The assignment
            // inside the condition keeps the result for the next check.
            if ((result = RegistryUtil.regQuery(keyPath)) == null || result.isEmpty()) {
                if (verbose) {
                    logger.info("No Alfresco Sync installed");
                }
                return Collections.emptyList();
            }
            // The subkey is matched as text in the query output. It is written with the full
            // HKEY_CURRENT_USER root name, not the HKCU short form used in the query.
            if (!result.contains("HKEY_CURRENT_USER\\Software\\Alfresco\\DesktopSync")) {
                if (verbose) {
                    logger.info("Alfresco Desktop Sync not installed");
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
            String homePath;
            if ((homePath = System.getenv("HOMEPATH")) == null || homePath.isEmpty()) {
                if (verbose) {
                    logger.warning("Failed to get HOMEPATH");
                }
                return Collections.emptyList();
            }
            // For example HOMEDRIVE "C:" and HOMEPATH "\Users\me" give "C:\Users\me\Alfresco".
            path = homeDrive + homePath + File.separator + "Alfresco";
            File alfrescoSyncFolder;
            if ((alfrescoSyncFolder = new File(path)).exists()) {
                if (verbose) {
                    logger.log(Level.INFO, "Alfresco Sync Folder at {0}", path);
                }
                // The Windows branch returns the path as built; it does not make it absolute.
                return Collections.singletonList(path);
            }
            if (verbose) {
                logger.log(Level.WARNING, "Alfresco Sync installed?, but {0} not found ", path);
            }
            return Collections.emptyList();
        }
        if (Platform.getPlatform().equals(Platform.OSX)) {
            String confPath;
            // ~/Library/Application Support/Alfresco/AlfrescoSync.conf
            path = System.getProperty("user.home");
            confPath = path + File.separator 
                    + "Library/Application Support/Alfresco/AlfrescoSync.conf";
            File folder;
            if (!(folder = new File(confPath)).exists()) {
                if (verbose) {
                    logger.info("Alfresco Desktop Sync not installed");
                }
                return Collections.emptyList();
            }
        }
        else {
            return Collections.emptyList();
        }
        // Only the macOS branch reaches this line, because the Windows branch and the final else
        // both return. Here path still holds user.home.
        path = path + File.separator + "Alfresco";
        File alfrescoSyncFolder;
        if ((alfrescoSyncFolder = new File(path)).exists()) {
            if (verbose) {
                logger.log(Level.INFO, "Alfresco Sync Folder at {0}", path);
            }
            // Unlike the Windows branch, the macOS result is returned as an absolute path.
            return Collections.singletonList(alfrescoSyncFolder.getAbsolutePath());
        }
        if (verbose) {
            logger.log(Level.WARNING, "Alfresco Sync installed?, but {0} not found ", path);
        }
        return Collections.emptyList();
    }

}
