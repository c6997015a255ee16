/*
 * Polls the Google Drive changes feed for one user or group and passes each qualifying file to the
 * callback. run repeatedly calls retrieveAllChanges and hands each change to dealWithChange. When
 * a poll finds nothing, it sleeps for a delay that doubles up to 10 s. When an iteration throws,
 * it backs off for a delay that doubles up to 30 s. The stored change token lets each poll resume
 * where the previous walk ended. Ids posted through ActionChangingEvent are skipped for 30 s, and
 * a short history of file-id-plus-checksum keys drops repeated notifications for unchanged
 * content.
 */
package com.zenrelix.ascema.google.rt;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.FilenamePatternMatcher;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.core.rt.RecentlySeen;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.GoogleSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.google.jobrunner.FileHelpers;
import com.zenrelix.ascema.google.jobrunner.UserOrGroup;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileCache;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.Change;
import com.google.api.services.drive.model.ChangeList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.StartPageToken;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;

public class RTGDriveMonitorThread implements IRTMonitorThread {
    private static final Logger LOG = Logger.getLogger(RTGDriveMonitorThread.class.getName());

    private final IGoogleRTCallback callback;
    private final GoogleSearchConfiguration config;

    private final GoogleFileCache cache;
    private final UserOrGroup userOrGroup;
    private final FileHelpers helper;
    private final ExtensionMatcher extensionMatcher;
    private final FilenamePatternMatcher filenamePatternMatcher;

    /**
     * Null until the first poll, which takes the current start token, so only changes made after
     * monitoring begins are ever reported.
     */
    private String token = null;

    private final Drive service;
    /**
     * Volatile so that a stop() call from another thread is seen both by the run loop and by the
     * paging loop in retrieveAllChanges.
     */
    private volatile boolean stop = false;

    //increase sleep if no events
    //if there is exception increase exception_interval
    private final int minInterval = 1;
    private final int maxInterval = 10;
    /**
     * Idle delay runs 1, 2, 4, 8, 10, 10… seconds across consecutive empty polls and drops back to
     * 1 after any poll that returns changes.
     */
    private int interval = minInterval;
    private final int exponent = 2;

    private final int max_exception_interval = 30;
    /**
     * Error delay runs 1, 2, 4, 8, 16, 30, 30… seconds across consecutive failing iterations and
     * drops back to 1 after any iteration that completes.
     */
    private int exception_interval = minInterval;

    //history to make sure we do not keep signalling on the same file over and over again
    private final RecentlySeen<String> recent = new RecentlySeen<>(10);

    /**
     * Used as an expiring set of item ids; the value is never read, only containsKey in
     * dealWithChange.
     */
    private final Map<String, String> ignoreActionsCache;

    public RTGDriveMonitorThread(
            Drive service,
            GoogleFileCache cache,
            UserOrGroup ug,
            RTSearchConfiguration searchConfig,
            IGoogleRTCallback cb) {
        this.service = service;

        this.config = searchConfig.getGoogle();
        this.callback = cb;
        this.cache = cache;
        this.userOrGroup = ug;

        this.helper = new FileHelpers();
        this.extensionMatcher = new ExtensionMatcher(
                searchConfig.getCommon().isAllFileExtensions(),
                searchConfig.getCommon().getExtensions());
        this.filenamePatternMatcher = new FilenamePatternMatcher(
                searchConfig.getCommon().getPatterns());

        // Entries lapse 30 seconds after being put; the synchronized wrapper covers puts from the
        // event handler and lookups from the polling loop.
        this.ignoreActionsCache = Collections.synchronizedMap(new PassiveExpiringMap<>(30, TimeUnit.SECONDS));
    }

    @Override
    public void stop(StopReason reason, String reasonString) {
        this.stop = true;
    }

    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        // Only Drive-area events are recorded; events for other areas leave the map untouched.
        if(ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE))) {
            this.ignoreActionsCache.put(ev.getItemId(), ev.getItemId());
        }
    }

    @Override
    public void run() {
        Logger.getLogger(RTGDriveMonitorThread.class.getName()).log(Level.INFO, "Google Monitor Thread start");
        // Registration lasts only while run executes, so events posted before start or after stop
        // are not recorded.
        EventBus.eventBus.register(this);
        while (!this.stop) {
            try {
                try {
                    // retrieveAllChanges turns IOExceptions into an empty list, so the catch below
                    // mostly sees failures from dealWithChange.
                    List<Change> changes = retrieveAllChanges();
                    if (!changes.isEmpty()) {
                        Logger.getLogger(RTGDriveMonitorThread.class.getName()).log(Level.INFO, "Found {0} changes", changes.size());
                        for (Change change : changes) {
                            dealWithChange(change);
                        }
                        interval = minInterval;
                    } else {
                        // Sleeps before growing the delay, so the first empty poll waits 1 s and
                        // the next waits 2 s.
                        TimeUnit.SECONDS.sleep(interval);
                        interval = Math.min(maxInterval, interval * exponent);
                    }
                    exception_interval = minInterval;
                } catch (Exception e) {
                    Logger.getLogger(RTGDriveMonitorThread.class.getName()).log(
                            Level.WARNING,
                            "Backing off {0} seconds. Exception in GDrive monitor loop: {1}",
                            new Object[]{exception_interval, e});
                    TimeUnit.SECONDS.sleep(exception_interval);
                    exception_interval = Math.min(max_exception_interval, exception_interval * exponent);
                }
            } catch (InterruptedException ex) {
                // The loop keeps going after an interrupt; only the stop flag ends it.
                LOG.log(Level.WARNING, null, ex);
            }
        }
        EventBus.eventBus.unregister(this);
    }

    /**
     * Pages through all changes since the stored token. Any IOException ends in an empty list,
     * never an exception.
     */
    private List<Change> retrieveAllChanges() {
        List<Change> result = new ArrayList<>();
        Drive.Changes.List request;
        try {
            if (this.token == null) {
                StartPageToken spt = service.changes().getStartPageToken().execute();
                this.token = spt.getStartPageToken();
            }
            // The same request object is reused for every page; only its page token changes below.
            request = service.changes().list(this.token);
        } catch (IOException ex) {
            LOG.log(Level.WARNING, null, ex);
            return result;
        }

        do {
            try {
                ChangeList changes = request.execute();
                // Drive sets newStartPageToken only on the final page, so the stored token moves
                // forward once the walk reaches the end.
                String newTok = changes.getNewStartPageToken();
                if (newTok != null && !newTok.isEmpty()) {
                    this.token = newTok;
                }
                List<Change> newChanges = changes.getChanges();
                // An empty page ends the walk and returns whatever earlier pages gathered.
                if (newChanges.isEmpty()) {
                    return result;
                }
                result.addAll(newChanges);
                // A null or empty next-page token on the last page ends the do-while.
                request.setPageToken(changes.getNextPageToken());
            } catch (IOException e) {
                // A failed page is logged and the walk ends with an empty list. The token is not
                // advanced, so the caller sleeps and the same changes are fetched on the next poll.
                LOG.log(Level.INFO, e.getMessage());
                return Collections.emptyList();
            }
        } while (!stop && request.getPageToken() != null && request.getPageToken().length() > 0);

        return result;
    }

    /**
     * Filters out several cases in turn: changes without file metadata, folders, files that cannot
     * be fetched, trashed files, ids recently acted on and repeated content. It then resolves the
     * location and decides whether to send the file for content scanning or for filename-only
     * matching.
     */
    void dealWithChange(Change change) {
        //if change.getRemoved() then maybe we have to do something else
        if (change.getFile() == null) {
            Logger.getLogger(RTGDriveMonitorThread.class.getName()).log(Level.INFO, "Null file/folder in event");
            return;
        }
        if (FileHelpers.isFolder(change.getFile())) {
            LOG.log(Level.INFO, "Not dealing with change to folder");
            return;
        }

        // The file is fetched again by id, and every field read below comes from this copy rather
        // than from change.getFile().
        Optional<File> fileOpt = FileHelpers.getFileFromGoogle(service, change.getFileId());
        if (fileOpt.isEmpty()) {
            LOG.log(Level.WARNING, "Null file");
            return;
        }

        File file = fileOpt.get();
        if (file.getExplicitlyTrashed() || file.getTrashed()) {
            LOG.log(Level.INFO, "Delete Event");
            //TODO: we should signal that we got a delete/trashed event
            return;
        }

        if(this.ignoreActionsCache.containsKey(file.getId())) {
            LOG.log(Level.INFO, "ignoring event for recent action {0}", file.getName());
            return;
        }

        String checksum = getChecksumOrSimilar(file, change);
        // For example, file id "abc" with no MD5 and version 7 gives "abc7"; the same content
        // yields the same key, while a new version yields a new one.
        String uniqueHopefully = change.getFileId() + checksum;
        //we might get several notifications for a file even if no change, checksum is the same
        if (this.recent.contains(uniqueHopefully)) {
            LOG.log(Level.INFO, "ignore duplicate event on {0}", change.getFile().getName());
            return;
        }
        // The key is recorded before any processing, so a failure further down still marks this
        // content as seen.
        this.recent.add(uniqueHopefully);

        String location = this.helper.getLocations(this.service, file);
        // String.replace swaps every occurrence, so a path such as "My Drive/Reports" becomes
        // "<display name>/Reports".
        location = location.replace("My Drive", this.userOrGroup.getDisplayName()); //make home folder at least compatible with what we get in the scan functions

        boolean shouldSearchGoogleDoc = shouldProcessGoogleDocType(file);
        boolean process = this.extensionMatcher.matches(file.getName());
        boolean onlyFilename = false;
        // onlyFilename is set only when the extension does not match but a filename pattern does;
        // an extension match always takes priority.
        if (!process && this.filenamePatternMatcher.matches(file.getName())) {
            onlyFilename = true;
        }
        if (shouldSearchGoogleDoc || process || onlyFilename) {
            Optional<GoogleFileInfo> info = cache.getFileInfo(service, location, file, this.extensionMatcher, this.callback);
            // Google-native types pass through their config flag alone, while other files must
            // also have a MIME type the extension matcher supports.
            if (info.isPresent() && (shouldSearchGoogleDoc || info.get().supportedMimeType(this.extensionMatcher))) {
                GoogleConfirmInfo cinfo = GoogleConfirmInfo.createForGoogleFile(this.userOrGroup, file);
                if (cinfo != null) {
                    this.callback.callback(info.get(), this.userOrGroup.getEmail(),
                            NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_DRIVE), cinfo, onlyFilename);
                }
            }
        }
    }

    /**
     * Forms are always processed; Docs, Presentations and Spreadsheets are processed only when
     * their search flag is set in the configuration.
     */
    private boolean shouldProcessGoogleDocType(File doc) {
        //for google docs we'll convert them to text
        if (FileHelpers.isGoogleForm(doc)) { //consider this a text file
            return true;
        } else if (FileHelpers.isGoogleDoc(doc) && config.isSearchGoogleDocs()) {
            return true;
        } else if (FileHelpers.isGooglePresentation(doc)
                && config.isSearchGooglePresentation()) {
            return true;
        } else return FileHelpers.isGoogleSpreadSheet(doc)
                && config.isSearchGoogleSpreadSheet();
    }

    private String getChecksumOrSimilar(File file, Change change) {
        //use the MD5 if there is one, otherwise the file version, otherwise the change time
        String checksum = file.getMd5Checksum();
        // Falls back in order from MD5 to version to change time; for example, with no MD5 and
        // version 12, the result is "12".
        if (checksum == null) {
            Long l = file.getVersion();
            if(l != null) {
                checksum = l.toString();
            }
        }
        if (checksum == null) {
            checksum = change.getTime().toString();
        }
        return checksum;
    }
}
