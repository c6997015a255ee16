/*
 * Follows the delta feed of one OneDrive drive and reports each changed file that the search's
 * extensions or file name patterns select. init registers the worker on the shared event bus and
 * takes the first delta link, and stop unregisters it. doSomeWork fetches the changes since that
 * link and passes each one to dealWithChange. Files are read through the shared O365FileCache, so
 * unchanged content is not downloaded again. Recent action events on OneDrive items are remembered
 * in a short-lived map consulted before each change is handled.
 */
package com.zenrelix.ascema.o365.rt;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.FilenamePatternMatcher;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.google.common.eventbus.Subscribe;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.DriveItem;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;

/**
 * OneDrive monitor worker for one drive of a user or group, reporting the files that the drive
 * delta shows as changed.
 */
public class RTDriveMonitorWorker implements IPerUserGroupWorker {

    private static final Logger LOG = Logger.getLogger(RTDriveMonitorWorker.class.getName());

    private final RTO365Client client;
    private final Drive drive;
    private final UserOrGroup userOrGroup;
    private final IO365RTCallback callback;
    private final O365FileCache cache;
    private final ExtensionMatcher extensionMatcher;
    private final FilenamePatternMatcher filenamePatternMatcher;
    private String deltaLink = null;
    /**
     * Drive and item ids from recent actions on OneDrive items, kept for 30 seconds so the change
     * they cause is not reported again.
     */
    private final Map<String, String> ignoreActionsCache;

    public RTDriveMonitorWorker(O365Client client, Drive drive, UserOrGroup ug, RTSearchConfiguration searchConfig, O365FileCache cache, IO365RTCallback callback) {
        this.client = new RTO365Client(client);
        this.drive = drive;
        this.userOrGroup = ug;
        this.callback = callback;
        this.cache = cache;
        this.extensionMatcher = new ExtensionMatcher(searchConfig.getCommon().isAllFileExtensions(), searchConfig.getCommon().getExtensions());
        this.filenamePatternMatcher = new FilenamePatternMatcher(searchConfig.getCommon().getPatterns());
        // Entries expire 30 seconds after they are put; the map is wrapped as synchronized because
        // both the event bus handler and doSomeWork use it.
        this.ignoreActionsCache = Collections.synchronizedMap(new PassiveExpiringMap<>(30, TimeUnit.SECONDS));
    }

    @Override
    public void checkForNewTopLevel() {
        // drives are found by DriveWatcher
    }

    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        // Only events for the OneDrive area are remembered; events for other areas are ignored.
        if (ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE))) {
            ignoreActionsCache.put(ev.getItemId(), ev.getItemId());
        }
    }

    @Override
    public void stop() {
        EventBus.eventBus.unregister(this);
    }

    @Override
    public void init() {
        LOG.log(Level.INFO, "Drive Monitor Thread start for {0}", userOrGroup.getDisplayName());
        // Registration must be paired with stop, or the bus keeps this worker registered.
        EventBus.eventBus.register(this);
        // The link from init is where the first doSomeWork call starts.
        deltaLink = client.initDriveDeltas(drive);
    }

    @Override
    public void doSomeWork() {
        RTO365Client.DriveItemDelta changes = client.getDriveDeltas(drive, deltaLink);

        // The delta link is replaced only when changes came back, so an empty poll asks again from
        // the same link.
        if (!changes.items().isEmpty()) {
            deltaLink = changes.deltaLink();
            LOG.log(Level.INFO, "Found {0} changes", changes.items().size());
            for (DriveItem change : changes.items()) {
                dealWithChange(change);
            }
        }
    }

    @Override
    public boolean canDoWork() {
        return true;
    }

    protected void dealWithChange(DriveItem doc) {
        if (ignoreActionsCache.containsKey(drive.getId() + doc.getId())) {
            LOG.log(Level.INFO, "ignoring event for recent action {0}", doc.getName());
            return;
        }
        // folders and deleted items are skipped
        if (doc.getFolder() != null || doc.getDeleted() != null || doc.getFile() == null) {
            return;
        }

        // An extension match means the content is read and parsed; a match on the file name
        // pattern alone means the file is reported by name with onlyFilename set.
        boolean process = extensionMatcher.matches(doc.getName());
        boolean onlyFilename = !process && filenamePatternMatcher.matches(doc.getName());
        if (!process && !onlyFilename) {
            return;
        }

        // Turns the service path into the path the search reports, e.g. "/drive/root:/Docs" becomes
        // "OneDrive/<user name>/Docs".
        String path = doc.getParentReference() != null && doc.getParentReference().getPath() != null ? doc.getParentReference().getPath() : "";
        // The optional drives segment covers other drive forms too, e.g. "/drives/abc/root:/Team"
        // gives "OneDrive/<user name>/Team"; an empty path gives just the user folder.
        String parentFolderPath = "OneDrive/" + userOrGroup.getDisplayName() + path.replaceFirst("^/drive(s/[^/]+)?/root:", "");

        // When only the pattern matched, the cache's own extension check skips the download, and
        // the info carries the item's reported size with no parts.
        Optional<O365FileInfo> info = cache.getFileInfo(client.getClient(), drive, parentFolderPath, doc, extensionMatcher, callback);
        // An empty result, when the content could not be downloaded, or a false supportedMimeType
        // check means nothing is reported.
        if (info.isPresent() && info.get().supportedMimeType(extensionMatcher)) {
            callback.callback(info.get(), userOrGroup.getEmailOrDisplayName(), NamedArea.fromCloud(CloudPlatformAreaType.O365_ONE_DRIVE),
                    O365ConfirmInfo.createForDriveItem(drive, doc), onlyFilename);
        }
    }
}
