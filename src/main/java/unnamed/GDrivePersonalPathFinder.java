/*
 * Locates the folders synced by the Google Drive personal client, returning the paths it finds or
 * an empty list. On Windows and macOS an install marker is checked first, then readPathsFromDb
 * reads the client's SQLite sync_config.db under the user profile. Only if that database is
 * missing or yields no rows does the code fall back to a Google Drive folder in the home
 * directory. Other platforms get an empty list, and verbose only adds log lines.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class GDrivePersonalPathFinder implements SyncFolderFinder {

    private static final Logger logger = Logger.getLogger(GDrivePersonalPathFinder.class.getName());

    @Override
    public final List<String> findMountPaths(boolean verbose) {
        String key;
        String value;

        if (com.zenrelix.ascema.core.settings.Platform.getPlatform().equals(com.zenrelix.ascema.core.settings.Platform.WINDOWS)) {           
            // Only the presence of InstallLocation matters; its value is not used to build any
            // path.
            key = "HKLM\\SOFTWARE\\Google\\Drive";
            value = "InstallLocation";
            String installLoc = RegistryUtil.regQueryValue(key, value);
            if (installLoc == null || installLoc.isEmpty()) {
                if (verbose) {
                    logger.info("GDrive Personal not installed");
                }
                return Collections.emptyList();
            }

            // The profile directory is built from two environment variables joined as they are,
            // for example C: plus \Users\name gives C:\Users\name; either one missing ends the
            // search.
            String home = System.getenv("HOMEDRIVE");
            if (home == null || home.isEmpty()) {
                if (verbose) {
                    logger.warning("Failed to get HOMEDRIVE");
                }
                return Collections.emptyList();
            }

            String homePath = System.getenv("HOMEPATH");
            if (homePath == null || homePath.isEmpty()) {
                if (verbose) {
                    logger.warning("Failed to get HOMEPATH");
                }
                return Collections.emptyList();
            }

            // The file separator sits between HOMEPATH and a relative path already written with
            // backslashes, so this layout only matches Windows separators.
            String dbPath = home + homePath + File.separator + "AppData\\Local\\Google\\Drive\\user_default\\sync_config.db";
            File f = new File(dbPath);
            if (f.exists()) {

                List<String> syncPaths = readPathsFromDb(f);
                // Once the database yields rows, only the paths that exist are returned, so a
                // database listing only removed folders gives an empty list without trying the
                // fallback.
                if (!syncPaths.isEmpty()) {
                    List<String> result = new ArrayList<>();
                    for (String path : syncPaths) {
                        File syncFolder = new File(path);
                        if (syncFolder.exists()) {
                            if (verbose) {
                                logger.log(Level.INFO, "GDrive Personal at {0}", path);
                            }
                            result.add(path);
                        }
                    }
                    return result;
                } else {
                    if (verbose) {
                        logger.log(Level.WARNING, "no paths extracted from {0}", dbPath);
                    }
                }
            } else {
                if (verbose) {
                    logger.log(Level.WARNING, "no sync db found at {0}", dbPath);
                }
            }

            // Reached when the database is absent or gave no rows.
            String syncPathRoot = home + homePath + File.separator + "Google Drive";

            File syncPathRootFile = new File(syncPathRoot);
            if (syncPathRootFile.exists()) {
                if (verbose) {
                    logger.log(Level.INFO, "GDrive Personal at {0}", syncPathRoot);
                }
                return Collections.singletonList(syncPathRoot);
            }
            if (verbose) {
                logger.log(Level.WARNING, "GDrive Personal installed?, but {0} not found ", syncPathRoot);
            }
            return Collections.emptyList();

        } else if (Platform.getPlatform().equals(Platform.OSX)) {
            String userDir = System.getProperty("user.home");

            // The installed application bundle is the install marker here.
            File appFile = new File("/Applications/Backup and Sync.app");
            if (!appFile.exists()) {
                if (verbose) {
                    logger.info("No GDrive Personal installed");
                }
                return Collections.emptyList();
            }

            String dbPathStr = userDir + File.separator + "Library/Application Support/Google/Drive/user_default/sync_config.db";
            File f = new File(dbPathStr);
            if (f.exists()) {

                // Unlike the Windows branch, database paths are returned without checking that
                // they exist.
                List<String> syncPaths = readPathsFromDb(f);
                if (!syncPaths.isEmpty()) {
                    for (String path : syncPaths) {
                        if (verbose) {
                            logger.log(Level.INFO, "GDrive Personal at {0}", path);
                        }                        
                    }
                    return syncPaths;                    
                } else {
                    if (verbose) {
                        logger.log(Level.WARNING, "no paths extracted from {0}", dbPathStr);
                    }
                }
            } else {
                if (verbose) {
                    logger.log(Level.WARNING, "no sync db found at {0}", dbPathStr);
                }
            }
           
            String syncPathRoot = userDir + File.separator + "Google Drive"; 

            File syncPathRootFile = new File(syncPathRoot);
            if (syncPathRootFile.exists()) {
                if (verbose) {
                    logger.log(Level.INFO, "GDrive Personal Folder at {0}", syncPathRoot);
                }
                return Collections.singletonList(syncPathRootFile.getAbsolutePath());
            }
            if (verbose) {
                logger.log(Level.WARNING, "GDrive Personal installed?, but {0} not found ", syncPathRoot);
            }
            return Collections.emptyList();
        }
        return Collections.emptyList();
    }

    /**
     * Opens the database through an SQLite JDBC URL, reads column 3 of every row in table data
     * whose entry_key is root_config__0, and returns those values in row order. A SQLException is
     * logged and the rows gathered so far are returned, so a failure gives a partial or empty list
     * rather than an exception.
     */
    private static List<String> readPathsFromDb(File dbFile) {
        List<String> result = new ArrayList<>();
        String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
        try (Connection conn = DriverManager.getConnection(url);              Statement stmt = conn.createStatement();) {
            stmt.setQueryTimeout(3);  // set timeout to 3 sec.        
            try (ResultSet rs = stmt.executeQuery("select * from data where entry_key = 'root_config__0'")) {
                while (rs.next()) {
                    String path = rs.getString(3);
                    // Strips a \\?\ long-path prefix only at the very start, so \\?\C:\Drive
                    // becomes C:\Drive; other text is untouched.
                    path = path.replaceAll("^\\\\\\\\\\?\\\\", ""); //remove the prefix started with \\?\
                    result.add(path);
                }
            }
        } catch (SQLException e) {
            logger.warning(e.getMessage());
        }
        return result;
    }
}
