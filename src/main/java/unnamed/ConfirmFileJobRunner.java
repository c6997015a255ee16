/*
 * Confirms that a file on an endpoint or file server still holds earlier pattern matches. run
 * first decides which path to check: the stored path when it lies under a known local, shared or
 * followed network drive, or else a path on a matching external drive, possibly under a new drive
 * letter. If no drive is found and the parent folder is missing, every result is marked ALERTED
 * for DEVICE_REMOVED. A missing file marks all results redacted. Otherwise the file is parsed
 * recursively with a FileParserCallback that clears a shared flag on any failed check, and that
 * flag picks returnOK or notOK.
 */
package unnamed;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.domainmodelpublic.IPatternMatchResult;
import com.zenrelix.ascema.domainmodelpublic.ResultStatus;
import com.zenrelix.ascema.domainmodelpublic.ResultStatusReason;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * check whether the file or its parent still exists and the file still holds the matches
 */
public class ConfirmFileJobRunner extends BaseConfirmJobRunner implements Runnable {
    private final static Logger logger = Logger.getLogger(ConfirmFileJobRunner.class.getName());
    /**
     * Used only to list external drives when the file's path lies under none of the known drives.
     */
    private final ProtectionManager volumeLister;

    public ConfirmFileJobRunner(WorkPackage wp, ProtectionManager volumeLister){
        super(wp);
        this.volumeLister = volumeLister;
    }




    /**
     * first need to see whether the volume doesn't have a different drive letter on this machine
     */
    @Override
    public void run(){
        notifyStart();

        File fileToCheck = new File(command.getFilePath());

        var originalFile = fileToCheck ;
        var filePath = fileToCheck.toPath().normalize();

        final NetworkDriveDetector driveDetector = new NetworkDriveDetector();
        // The drive map is read under the keys local and remote. On a file server the shares
        // replace the local drives, and remote drives are added to whichever set was chosen when
        // network shares are followed.
        final Map<String, Set<File>> sharedDrives = driveDetector.classifyDrives();

        Set<File> drives;
        if ( SettingsFile.getInstance().getDeviceType().equals(DeviceType.FILESERVER)){
            drives = FileShares.getShares();
        }else {
            drives = sharedDrives.get("local");
        }
        if ( SettingsFile.getInstance().getFollowNetworkShares() ) {
            drives.addAll(sharedDrives.get("remote"));
        }
        // Paths are compared component by component after normalize, so a share /data matches
        // /data/x.txt but not /database/x.txt.
        final boolean driveExists = drives.stream().anyMatch(
                drive -> filePath.startsWith(drive.toPath().normalize())
        );

        if ( ! driveExists ) {
            //file is on an external drive

            final List<ExternalDrive> externalDrives = volumeLister.listExternalDrives();
            fileToCheck = null;
            // The first external drive in list order whose named area equals the command's area
            // decides: if the path is under that drive the original file is kept, otherwise the
            // path is moved onto it.
            for (ExternalDrive externalDrive : externalDrives) {
                final Path drivePath = externalDrive.drive.toPath().normalize();
                final NamedArea externalDriveNamedArea = NamedArea.fromExternalDrive(externalDrive.type);
                if ( filePath.startsWith(drivePath) && command.getArea().equals(externalDriveNamedArea)) {
                    //yes this is it
                    fileToCheck = originalFile;
                    break;
                }
                if ( command.getArea().equals(externalDriveNamedArea)){
                    //yes the same volume name
                    logger.log(Level.INFO, "Found same external volume name with different drive letter {0}", externalDrive);
                    // subpath drops the root, so E:\docs\a.txt becomes docs\a.txt and resolves
                    // against F:\ to F:\docs\a.txt.
                    final Path newPath = drivePath.resolve(filePath.subpath(0, filePath.getNameCount()));
                    fileToCheck = newPath.toFile();
                    break;
                }
            }
            if ( fileToCheck == null){
               //external drive not present or same name
               if ( originalFile.toPath().getParent() == null || !originalFile.toPath().getParent().toFile().exists()) {
                   logger.log(Level.WARNING, "Can\'t find drive for filepath {0}" , command.getFilePath() );
                   for ( IPatternMatchResult result : command.getResults()){
                       SearchResult.setStatusOnPatternMatch(result,
                               ResultStatus.ALERTED,
                               ResultStatusReason.DEVICE_REMOVED,
                               ""
                       );
                   }
                   notOK();
                   return;
               }
               //parent folder still exists
                fileToCheck = originalFile;
            }
        }
        // A file that no longer exists counts as a success with all matches redacted.
        if ( !fileToCheck.exists()){
            //file has gone
            logger.log(Level.INFO, "Confirm file has gone {0}", fileToCheck.getAbsolutePath());
            setAllRedactedAndReturnOK();
            return;
        }
        // Starts true and is cleared by the callback on any failed check; it is read only after
        // parse returns.
        final AtomicBoolean allOk = new AtomicBoolean(true);
        final ParserRecursive parser = ParserFactory.buildRecurisveParser();

        final Path filePathNIO  =fileToCheck.toPath();
        parser.parse(filePathNIO, new FileParserCallback(this, filePathNIO, allOk));

        if ( allOk.get() ) {
            returnOK();
        }else {
            notOK();
        }
    }



}
