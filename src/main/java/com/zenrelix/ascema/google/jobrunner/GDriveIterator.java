/*
 * Walks one user's or group's Google Drive and hands each matching file to a callback. It lists
 * the non-trashed files owned by the display name, one page at a time, through the Drive API.
 * Progress is kept in a shared SearchFolderState tree: each file id gets a child state, so a run
 * that was stopped or failed can be resumed and finished files are skipped. The root state is
 * marked finished only after the last page has been read without a stop. Date bounds, matchers,
 * the stop flag and the sleep delay come from the base class. Two getters fetch a file's bytes
 * again later for confirmation.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class GDriveIterator extends BaseGoogleIterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(GDriveIterator.class.getName());

    private final Drive drive;
    private final GoogleFileCache cache;
    private final IGoogleDriveIterationCallback callback;
    private final GoogleSearchConfiguration config;
    private final FileHelpers helper;

    public GDriveIterator(UserOrGroup ug, Drive drive, GoogleFileCache cache,
            int sleepBetweenFilesMs, IGoogleDriveIterationCallback callback, GoogleSearchConfiguration searchConfig, SearchFilterCommon common,
            FileHelpers helper, SearchFolderState searchState) {
        super(ug, sleepBetweenFilesMs, common, searchState);
        this.drive = drive;
        this.cache = cache;
        this.callback = callback;
        this.config = searchConfig;
        this.helper = helper;
    }

    @Override
    public byte[] getContent(GoogleConfirmInfo confirmInfo) {
        Optional<String> driveItemOpt = confirmInfo.getDriveItemId();

        if (driveItemOpt.isPresent()) {
            Optional<File> file = FileHelpers.getFileFromGoogle(drive, driveItemOpt.get());

            if (file.isPresent()) {
                Optional<byte[]> opt = FileHelpers.downloadFileContent(drive, file.get());

                if (opt.isPresent()) {
                    return opt.get();
                }
            }
        }

        return new byte[0];
    }

    /**
     * Builds its own Drive service from credentials for the account recorded in the confirm info,
     * and returns the file's name with its bytes. The result is empty when there is no item id, no
     * credentials, no such file, the file is trashed or the download gives nothing.
     */
    static Optional<Pair<String, byte[]>> getContentFromConfirmInfo(GoogleConfirmInfo confirmInfo) {
        Optional<String> driveItemOpt = confirmInfo.getDriveItemId();

        Optional<String> emailOpt = confirmInfo.getUserOrGroupEmail();
        // The email is preferred, and the id is used as the account key only when no email was
        // recorded.
        if (emailOpt.isEmpty()) {
            emailOpt = confirmInfo.getUserOrGroupId();
        }

        if (driveItemOpt.isPresent()) {
            Optional<GoogleCredentials> credsOpt = Optional.empty();

            if (emailOpt.isPresent()) {
                credsOpt = GoogleCredentialsFactory.getCredentailsForUser(emailOpt.get());
            }

            if (credsOpt.isPresent()) {
                Drive driveSvc = ServiceFactory.getInstance().getDriveFromCredentials(credsOpt.get());
                Optional<File> file = FileHelpers.getFileFromGoogle(driveSvc, driveItemOpt.get());

                if (file.isPresent()) {
                    // A file that was moved to the trash since it was found is logged and yields
                    // no content.
                    if (!file.get().getExplicitlyTrashed()) {
                        Optional<byte[]> opt = FileHelpers.downloadFileContent(driveSvc, file.get());

                        if (opt.isPresent()) {
                            Pair<String, byte[]> ret = Pair.of(file.get().getName(), opt.get());

                            return Optional.of(ret);
                        }
                    } else {
                        LOG.log(Level.INFO, "file deleted in confirm resolved {0}", file.get().getName());
                    }
                }
            }
        }

        return Optional.empty();
    }

    @Override
    public String getLoggingName() {
        return this.getDisplayName();
    }

    @Override
    public void run() {

        // A root state already marked complete means an earlier run finished this whole drive.
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping drive {0}", this.getDisplayName());
            return;
        }

        /**
         * Lets get the drive for the user.
         */
        LOG.log(Level.INFO, "get drive {0}", this.getDisplayName());

        try {
            String q = createFilter();

            // processFile parses modifiedTime and createdTime, so those fields must stay in this
            // list. The list must also keep nextPageToken, because without it the loop would end
            // after the first page.
            Drive.Files.List request = drive.files()
                    .list()
                    .setSupportsAllDrives(false)
                    .setSpaces("drive")
                    .setQ(q)
                    .setFields("files/createdTime,files/id,files/md5Checksum,files/mimeType,"
                            + "files/modifiedTime,files/driveId,files/name,files/owners(displayName,"
                            + "emailAddress,permissionId),files/parents,files/version,files/size,"
                            + "files/webContentLink,files/webViewLink,"
                            + "files/permissions(displayName,domain,emailAddress,id,kind,role,type),"
                            + "files/lastModifyingUser(displayName,emailAddress,permissionId),nextPageToken");
            do {
                try {
                    FileList files = request.execute();

                    for (File f : files.getFiles()) {
                        // The stop flag is checked before each file; files left after a break get
                        // no finished state, so a later run handles them.
                        if (this.stop) {
                            break;
                        }

                        // Each file's progress is a child of this drive's root state, keyed by the
                        // file id.
                        SearchFolderState state = searchState.addorGetSubFolder(f.getId());

                        if (state.isComplete()) {
                            LOG.log(Level.INFO, "skipping already processed file {0} ", f.getName());
                            continue;
                        }

                        // The query has no parent clause, so files at every depth are already
                        // listed; a folder needs no descent and is simply marked done.
                        if (FileHelpers.isFolder(f)) {
                            state.setFolderSearchFinished(true);
                            continue;
                        }

                        String location = this.helper.getLocations(drive, f);
                        // For example, "My Drive/Reports" becomes "<display name>/Reports", which
                        // is then passed on as "GDrive/<display name>/Reports".
                        location = location.replace("My Drive", getDisplayName());

                        processFile("GDrive/" + location, f);

                        // When a stop arrives during processFile, the file stays unfinished so
                        // that it is redone on resume.
                        if (!this.stop) {
                            state.setFolderSearchFinished(true);
                        }
                    }

                    // A null or empty token ends the loop after this page.
                    request.setPageToken(files.getNextPageToken());
                } catch (IOException e) {
                    System.out.println("An error occurred: " + e);
                    // An I/O error on one page ends the listing with the root left unfinished, so
                    // a later run lists the drive again; files already done are skipped.
                    return;
                }
            } while (!this.stop && request.getPageToken() != null
                    && request.getPageToken().length() > 0);

            if (!this.stop) {
                searchState.setFolderSearchFinished(true);
            }

        } catch (Exception ex) {
            Logger.getLogger(GDriveIterator.class.getName()).log(Level.WARNING, null, ex);

            // Any other failure leaves the root state explicitly unfinished.
            searchState.setFolderSearchFinished(false);
        }

    }

    /**
     * Returns true only for a Google document, presentation or spreadsheet whose type is enabled
     * in the search configuration.
     */
    private boolean shouldProcessGoogleDocType(File doc) {
        if (FileHelpers.isGoogleDoc(doc) && config.isSearchGoogleDocs()) {
            return true;
        }

        if (FileHelpers.isGooglePresentation(doc) && config.isSearchGooglePresentation()) {
            return true;
        }

        if (FileHelpers.isGoogleSpreadSheet(doc) && config.isSearchGoogleSpreadSheet()) {
            return true;
        }

        return false;
    }

    /**
     * The date check always applies. A file then passes if it is an enabled native Google type, if
     * its name matches the extension matcher, or, failing that, if it matches the filename
     * pattern. A filename-pattern match is reported with onlyFilename set. A non-native file also
     * needs a MIME type that the cache entry says is supported.
     */
    private void processFile(String parentFolderPath, File doc) {

        if (TRACE_LOG) {
            LOG.log(Level.INFO, "process {0}", doc.getName());

        }

        long size = 0;

        // Both times go through their RFC 3339 strings so that datesOK can compare Instants.
        Instant ftModify = Instant.parse(doc.getModifiedTime().toStringRfc3339());
        Instant ftCreate = Instant.parse(doc.getCreatedTime().toStringRfc3339());

        boolean dateOk = datesOK(ftModify, ftCreate);

        boolean shouldSearchGoogleDoc = shouldProcessGoogleDocType(doc);

        boolean process = this.extensionMatcher.matches(doc.getName());

        boolean onlyFilename = false;

        if (!process && this.filenamePatternMatcher.matches(doc.getName())) {
            onlyFilename = true;
        }

        if (dateOk && (shouldSearchGoogleDoc || process || onlyFilename)) {

            Optional<GoogleFileInfo> info = cache.getFileInfo(drive, parentFolderPath, doc, extensionMatcher, callback);
            if (info.isPresent() && (shouldSearchGoogleDoc || info.get().supportedMimeType(extensionMatcher))) {
                GoogleConfirmInfo cinfo = GoogleConfirmInfo.createForGoogleFile(this.userOrGroup, doc);

                // With no confirm info the callback is skipped and the file counts with size 0.
                if (cinfo != null) {
                    size = info.get().getSize();
                    callback.callback(this, info.get(), getEmail(),
                            NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE),
                            cinfo, onlyFilename);
                }
            }
        }

        // Every file that reaches this line is counted, whether it matched or not, so progress
        // totals include skipped files.
        this.searchState.fileProcessed(size);

        // An interrupt only ends the pause early, and the walk goes on.
        if (this.sleepBetweenFilesMs != 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(sleepBetweenFilesMs);
            } catch (InterruptedException ex) {
                // ignore;
            }
        }
    }

    /**
     * Builds the Drive query. For example, with only startModify and endCreate set, the result is:
     * trashed=false and "<name>" in owners and  modifiedTime > 'S' and createdTime < 'E'.
     */
    private String createFilter() {
        String ret = "trashed=false and \"" + this.getDisplayName() + "\" in owners";

        String additional = "";

        // Bounds are written as wall-clock time in the JVM's default zone, with no offset.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
                .withZone(ZoneId.systemDefault());

        boolean endCreatePresent = endCreate != null;
        boolean startCreatePresent = startCreate != null;
        boolean endModifyPresent = endModify != null;
        boolean startModifyPresent = startModify != null;

        // The " and" goes after a start bound only when an end bound of the same kind follows it.
        String createAnd = "";
        if (endCreatePresent && startCreatePresent) {
            createAnd = " and";
        }

        String modifyAnd = "";
        if (endModifyPresent && startModifyPresent) {
            modifyAnd = " and";
        }

        if (startModifyPresent) {
            additional += " modifiedTime > '" + formatter.format(startModify) + "'" + modifyAnd;
        }
        if (endModifyPresent) {
            additional += " modifiedTime < '" + formatter.format(endModify) + "'";
        }
        // A modify bound followed by a create bound is joined to it with " and".
        if (!additional.isEmpty() && (startCreatePresent || endCreatePresent)) {
            additional += " and";
        }
        if (startCreatePresent) {
            additional += " createdTime > '" + formatter.format(startCreate) + "'" + createAnd;
        }
        if (endCreatePresent) {
            additional += " createdTime < '" + formatter.format(endCreate) + "'";
        }

        // With no bounds set, only the owner and trash clauses remain.
        if (additional.isEmpty()) {
            return ret;
        }

        return ret + " and " + additional;
    }
}
