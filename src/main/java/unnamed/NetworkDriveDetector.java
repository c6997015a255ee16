/*
 * Decides whether drives and folders are local or remote for the search. A static block picks the
 * method once. On macOS, and on Windows unless user.home lies in windows\system32, Swing's
 * FileSystemView type descriptions are used. On non-Windows systems, the constructor records the
 * names of file stores of type cifs, nfs, iso9660 or vboxsf. classifyDrives sorts readable roots
 * into local and remote sets after dropping removable media, and isRemote answers for one file
 * with net use on Windows or the recorded store names elsewhere.
 */
package unnamed;

import com.zenrelix.ascema.core.settings.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.filechooser.FileSystemView;

public class NetworkDriveDetector {

    /**
     * Letters whose net use exit code was non-zero; with availableDrives, this keeps the command
     * from being rerun for a letter already checked.
     */
    private final List<String> unavailableDrives;
    /**
     * Letters whose net use exited with 0, treated as mapped network drives.
     */
    private final List<String> availableDrives;
    /**
     * Names of file stores with a remote type, filled only on non-Windows systems.
     */
    private final List<String> remoteMountPoints;
    private final List<String> remoteFsTypes;
    private static final Logger logger = Logger.getLogger(NetworkDriveDetector.class.getName());
    private static final boolean isMac;
    private static final boolean isWindows;
    // whether to use javax.swing.filechooser.FileSystemView.getSystemTypeDescription to determine if remote or local.
    private static final boolean useSystemView;

    public static boolean usesSystemView() {
        return useSystemView;
    }

    static {
        isWindows = Platform.getPlatform().equals(Platform.WINDOWS);
        isMac = Platform.getPlatform().equals(Platform.OSX);

        // On platforms other than macOS and Windows, the view stays off.
        boolean useView = false;
        if (isMac) {
            useView = true;
        } else if (isWindows) {
            String systemHome = System.getProperty( "user.home" );
            logger.log( Level.INFO, "user home is {0}", systemHome );

            // If running in Windows as a service then the user.home is C:\Windows\system32...

            useView = !systemHome.toLowerCase().contains( "windows\\system32" );
        }

        useSystemView = useView;

    }

    public NetworkDriveDetector() {

        unavailableDrives = new ArrayList<>();
        availableDrives = new ArrayList<>();
        remoteFsTypes = new ArrayList<>();
        remoteMountPoints = new ArrayList<>();

        // Windows relies on net use instead, so no store scan is done there.
        if (!isWindows) {
            remoteFsTypes.add("cifs");
            remoteFsTypes.add("nfs");
            remoteFsTypes.add("iso9660");
            remoteFsTypes.add("vboxsf");

            List<FileStoreInfo> list = new ArrayList<>();
            FileSystem fs = FileSystems.getDefault();
            Iterable<FileStore> stores = fs.getFileStores();
            FileStoreInfo storeInfo;

            // The stores are listed once at construction, so later mounts are not seen by this
            // detector.
            for (FileStore store : stores) {
                storeInfo = new FileStoreInfo( store.name(), store.type());
                list.add(storeInfo);
            }

            for (FileStoreInfo p : list) {
                if (remoteFsTypes.contains(p.type)) {
                    // Holds the store name, and isRemoteMountPoint compares it with the name
                    // of the store that holds a file.
                    remoteMountPoints.add(p.name);
                    logger.log( Level.INFO, "Remote mount point at {0} of type {1}", new Object[]{p.name, p.type} );
                }
            }
        }
    }

    /**
     * Only writes drive details to the log, with more detail when the view is in use.
     */
    static public void logDrives() {
        if (useSystemView) {
            FileSystemView fsv = FileSystemView.getFileSystemView();

            if (fsv == null) {
                logger.warning("Failed to get FileSystemView");
                return;
            }

            File[] drives = File.listRoots(); // all drives or /

            if (drives == null) {
                logger.warning("Failed to list roots");
                return;
            }

            for (File drive: drives) {
                logger.log( Level.INFO, "Drive: {0} ({1})  Is Drive {2}:  Readable: {3} Writable: {4} Description {5} scheme:{6}",
                        new Object[]{drive, fsv.getSystemDisplayName(drive), fsv.isDrive(drive), drive.canRead(), drive.canWrite(), fsv.getSystemTypeDescription(drive), drive.toPath().toUri().getScheme()});
            }
        }
        else{
            File[] drives = File.listRoots(); // all drives or /

            if (drives == null) {
                logger.warning("Failed to list roots");
                return;
            }

            for (File drive: drives) {
                logger.log( Level.INFO, "Drive: {0}  Readable: {1} Writable: {2} path: {3} Scheme: {4}",
                        new Object[]{drive,  drive.canRead(), drive.canWrite(), drive.getAbsolutePath(), drive.toPath().toUri().getScheme()});
            }

        }
    }

    public final Map<String, Set<File>> classifyDrives() {

        Map<String, Set<File>> result = new HashMap<>();
        Set<File> localdrives = new HashSet<>();
        Set<File> remotedrives = new HashSet<>();

        result.put("local", localdrives);
        result.put("remote", remotedrives);

        File[] drives = File.listRoots(); // all drives or /
        // remove removable media
        List<ExternalDrive> externalDrives = DriveDetector.listDrives();

        for (File drive: drives) {

            boolean ignoreDrive = false;

            for (ExternalDrive externalDrive: externalDrives) {
                if ( externalDrive.drive.equals(drive)) {
                    ignoreDrive = true;
                    logger.log( Level.INFO, "Ignoring root {0} on removable media {1}", new Object[]{drive.getAbsolutePath(), externalDrive.type});
                    break;
                }
            }

            // Unreadable roots are left out of both sets as well.
            if (drive.canRead() && !ignoreDrive) {
                boolean local;

                // The Windows service case runs net use per drive, the view case checks the URI
                // scheme and type description, and other systems compare file stores.
                if (isWindows && !useSystemView)
                    local = !isMappedDrive( drive );
                else if (useSystemView) {
                    FileSystemView fsv = FileSystemView.getFileSystemView();
                    String scheme = drive.toPath().toUri().getScheme();
                    // A root whose URI scheme is neither file nor content counts as remote.
                    boolean usesFileSystem = (scheme != null && (scheme.equalsIgnoreCase("file") ||
                            scheme.equalsIgnoreCase("content")));

                    String typeDescription = fsv.getSystemTypeDescription(drive);
                    // These checks look for the English words Network and CD Drive within the
                    // description text.
                    boolean isNetwork = typeDescription != null && typeDescription.contains("Network");
                    boolean isCD = typeDescription != null && typeDescription.contains("CD Drive");

                    local = usesFileSystem
                            && !isNetwork
                            && !isCD;
                }
                else
                    local = !isRemoteMountPoint( drive );

                if (local)
                    localdrives.add( drive );
                else
                    remotedrives.add( drive );
            }
        }

        return result;
    }

    /**
     * On Windows this always goes through net use, even when the view is enabled, so it may
     * disagree with classifyDrives.
     */
    public final boolean isRemote(File file) {
        if (isWindows) {
            return isMappedDrive( file );
        } else {
            return isRemoteMountPoint( file );
        }
    }

    /**
     * UNC paths count as remote at once; otherwise the first character is the drive letter, and
     * the first time a letter is seen, net use is run and the exit code cached. A failure to start
     * or an interrupt returns false without caching.
     */
    private boolean isMappedDrive(File file) {
        String path = file.getAbsoluteFile().getPath();

        if (path.startsWith("//") || path.startsWith("\\\\"))
            return true;

        // For D:\data the letter is D.
        String drive = path.substring(0,1);

        if (unavailableDrives.contains(drive)) {
            return false;
        }

        if (availableDrives.contains(drive)) {
            return true;
        }

        // A path whose second character is not a colon is logged and counted as local.
        if (!":".equals(path.substring(1,2))){
            logger.log( Level.WARNING, "Expected ''X:'': {0}", path );
            return false;
        }

        // For D:\data this runs cmd /c net use D:.
        List<String> commands = Arrays.asList("cmd", "/c", "net", "use", drive + ":");
        ProcessBuilder builder;
        Process process;
        int rc = 0;

        try {
            builder = new ProcessBuilder(commands).redirectErrorStream(true);
            process = builder.start();
            // Closing stdin means the command gets no input.
            process.getOutputStream().close();    // don't need

            // The merged output is never read; the exit code alone decides.
            rc = process.waitFor();

            if (rc == 0) {
                availableDrives.add(drive);
            } else {
                unavailableDrives.add(drive);
            }
        } catch (IOException | InterruptedException e) {
            logger.log(Level.WARNING, "Unable to run ''net use'' on {0} reason is: {1}",
                    new Object[]{drive, e.getLocalizedMessage()});

            return false;
        }

        return rc == 0;
    }

    /**
     * A file is remote if its store name was recorded in the constructor, or if its absolute path
     * is exactly /media; folders below /media match only through the store name.
     */
    private boolean isRemoteMountPoint(File f) {
        String pathname = f.getAbsolutePath();
        if (remoteMountPoints.contains(storeName(f))) {
            return true;
        } else {
            return pathname.equals("/media");
        }
    }

    /**
     * Returns null when the file store cannot be determined, and the caller then falls back to the
     * /media check.
     */
    private static String storeName(File f) {
        try {
            return Files.getFileStore(f.toPath()).name();
        } catch (IOException e) {
            return null;
        }
    }
}
