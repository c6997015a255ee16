/*
 * Walks one drive belonging to a user or group, recursing into folders, and hands matching files
 * to a callback. run records completion in SearchFolderState so that a resumed search skips
 * finished drives and finished top-level folders. The inherited stop flag is checked at each
 * level, so an interrupted walk leaves its state unfinished. processFile filters files by date,
 * extension and filename pattern, resolves file info through the O365FileCache, and reports each
 * file to the search state. getContent lets callers fetch an item's bytes from its confirm info.
 */
package com.zenrelix.ascema.o365.jobrunner.drive;

import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.o365.jobrunner.BaseO365Iterator;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.DriveItem;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OneDriveIterator extends BaseO365Iterator implements Runnable {

    private static final Logger LOG
            = Logger.getLogger(OneDriveIterator.class.getName());

    private final O365Client client;
    private final Drive drive;
    private final O365FileCache cache;
    private final IOneDriveIterationCallback callback;
    private final UserOrGroup ug;
    private final SearchFilterCommon config;

    public OneDriveIterator(O365Client client,
            UserOrGroup ug,
            Drive drive,
            O365FileCache cache,
            int sleepBetweenFilesMs,
            IOneDriveIterationCallback callback,
            SearchFilterCommon searchCommon,
            SearchFolderState searchState) {
        super(sleepBetweenFilesMs, searchCommon, searchState);

        this.client = client;
        this.ug = ug;
        this.drive = drive;
        this.cache = cache;
        this.callback = callback;
        this.config = searchCommon;
    }

    @Override
    public byte[] getContent(O365ConfirmInfo confirmInfo) {
        Optional<String> driveOpt = confirmInfo.getDriveId();
        Optional<String> driveItemOpt = confirmInfo.getDriveItemId();
        if (driveItemOpt.isPresent() && driveOpt.isPresent()) {
            String driveId = driveOpt.get();
            String itemId = driveItemOpt.get();
            Optional<byte[]> opt = client.getOneDriveContent(driveId, itemId);
            if (opt.isPresent()) {
                return opt.get();
            }
        }
        return new byte[0];
    }

    @Override
    public String getLoggingName() {
        return drive.getName();
    }

    @Override
    public void run() {
        // A drive marked complete by an earlier run is skipped without listing its items.
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping drive {0}", drive.getName());
            return;
        }
        LOG.log(Level.INFO, "get drive {0}", drive.getName());
        List<DriveItem> items = client.getItems(drive, config);
        for (DriveItem item : items) {
            if (stop) {
                break;
            }
            if (item.getFolder() != null) {
                // This is a folder
                SearchFolderState state = searchState.addorGetSubFolder(item.getId());
                if (state.isComplete()) {
                    LOG.log(Level.INFO, "Already processed {0}", item.getName());
                    continue;
                }
                // The path starts as "OneDrive/" plus the display name, and processFolder appends
                // each folder name, so the result reads like "OneDrive/Sales/Reports/Q1".
                processFolder("OneDrive/" + ug.getDisplayName(), item);
                // A folder is marked finished only if the walk was not stopped, so a stopped
                // folder is redone on resume.
                if (!stop) {
                    state.setFolderSearchFinished(true);
                }
            } else if (item.getFile() != null) {
                processFile("OneDrive/" + ug.getDisplayName(), item);
            } else {
                LOG.log(Level.INFO, "Not processing {0}", item.getName());
            }
        }
        // The same rule applies to the drive as a whole.
        if (!stop) {
            searchState.setFolderSearchFinished(true);
        }
    }

    private void processFolder(String path, DriveItem folder) {
        if (stop) {
            return;
        }
        // stop is checked on entry only. Once stop is set, each later processFile and nested
        // processFolder call returns at once.
        List<DriveItem> items = client.getFolderItems(drive, folder);
        path = path + "/" + folder.getName();
        for (DriveItem item : items) {
            if (item.getFolder() != null) {
                processFolder(path, item);
            } else if (item.getFile() != null) {
                processFile(path, item);
            } else {
                LOG.log(Level.INFO, "Not processing {0}", item.getName());
            }
        }
    }

    private void processFile(String parentFolderPath, DriveItem doc) {
        if (stop) {
            return;
        }
        if (TRACE_LOG) {
            LOG.log(Level.INFO, "process {0}", doc.getName());
        }
        Instant ftModify = doc.getLastModifiedDateTime().toInstant();
        Instant ftCreate = doc.getCreatedDateTime().toInstant();

        boolean dateOk = datesOK(ftModify, ftCreate);
        boolean process = extensionMatcher.matches(doc.getName());
        long size = 0;

        // A file whose extension does not match but whose name matches the filename pattern is
        // still passed on, flagged so that only its filename is considered.
        boolean onlyFilename = false;
        if (!process) {
            if (filenamePatternMatcher.matches(doc.getName())) {
                onlyFilename = true;
            }
        }

        if (dateOk) {
            if (process || onlyFilename) {
                Optional<O365FileInfo> info = cache.getFileInfo(client, drive, parentFolderPath, doc,
                        extensionMatcher, callback);
                if (info.isPresent()) {
                    // At this point the type may have been resolved to something else from the resolver
                    if (info.get().supportedMimeType(extensionMatcher)) {
                        callback.callback(this, info.get(), ug.getEmailOrDisplayName(),
                                NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE),
                                O365ConfirmInfo.createForDriveItem(drive, doc),
                                onlyFilename);
                        // size stays 0 unless the callback ran, so skipped files are still counted
                        // by fileProcessed but add no size.
                        size = info.get().getSize();
                    }
                }
            }
        }
        searchState.fileProcessed(size);

        // Pauses between files when a delay is set. An interrupt only cuts the pause short, so
        // stopping the walk depends on the stop flag.
        if (sleepBetweenFilesMs != 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(sleepBetweenFilesMs);
            } catch (InterruptedException ex) {
            }
        }

    }

}
