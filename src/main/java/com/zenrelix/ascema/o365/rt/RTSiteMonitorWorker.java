/*
 * Polls the Microsoft Graph delta of a SharePoint site's drive and reports matching changed files
 * through the callback under the SharePoint area. init registers for action events, picks the
 * site's first drive and stores its initial delta link; until a drive is set doSomeWork does
 * nothing. Each change goes through dealWithChange, which skips items named in recent
 * ActionChangingEvents, folders and deleted entries, then keeps only names that pass the extension
 * matcher or the filename patterns. File info comes from the shared O365FileCache, and the last
 * modifier's email, or else display name, is reported as the user.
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
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.o365.jobrunner.sharepoint.SharepointIterator;
import com.google.common.eventbus.Subscribe;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.DriveItem;
import com.microsoft.graph.beta.models.Site;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;

/**
 * Shared drive monitor thread for a site
 *
 *
 */
public class RTSiteMonitorWorker implements IPerUserGroupWorker {

    private static final Logger LOG = Logger.getLogger(RTSiteMonitorWorker.class.getName());

    private final RTO365Client client;

    private final Site site;
    private final IO365RTCallback callback;
    /**
     * Set by init and replaced only by rounds that return changes.
     */
    private String deltaLink = null;
    private final ExtensionMatcher extensionMatcher;
    private final FilenamePatternMatcher filenamePatternMatcher;
    private final O365FileCache cache;

    // Should we also have list of specific folders (by id?) as scope?
    // There is some implication of this with how the delta client links are held
    private final String parentPath;
    /**
     * Keys from recent SharePoint action events, each expiring 30 seconds after being put.
     */
    private final Map<String, String> ignoreActionsCache;

    /**
     * Id of the drive from getDriveForSite, used as the prefix of ignore keys; empty when no drive
     * was found.
     */
    private final String driveId;
    /**
     * Set by init to the first drive of the site; stays null when the site has none.
     */
    private Drive drive = null;

    public RTSiteMonitorWorker(O365Client client, Site site, String parentPath, RTSearchConfiguration searchConfig, O365FileCache cache, IO365RTCallback callback) {

        this.client = new RTO365Client(client);
        this.site = site;
        this.callback = callback;
        this.cache = cache;
        this.parentPath = parentPath;
        // Both matchers come from the common part of the search configuration; the extension
        // matcher can be told to accept every extension.
        this.extensionMatcher = new ExtensionMatcher(searchConfig.getCommon().isAllFileExtensions(), searchConfig.getCommon().getExtensions());
        this.filenamePatternMatcher = new FilenamePatternMatcher(searchConfig.getCommon().getPatterns());
        this.ignoreActionsCache = Collections.synchronizedMap(new PassiveExpiringMap<>(30, TimeUnit.SECONDS));

        Optional<Drive> driveOpt = client.getDriveForSite(site);
        if (driveOpt.isEmpty()) {

            LOG.log(Level.WARNING, "Failed to get drive for site {0}", site.getDisplayName());
            this.driveId = "";
        } else {

            this.driveId = driveOpt.get().getId();
        }
    }

    @Override
    public void checkForNewTopLevel() {
        // not actually implemented yet
    }

    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {
        // Only SharePoint-area events are kept; the item id suppresses a change only when it
        // equals driveId joined with the drive item id.
        if (ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT))) {
            ignoreActionsCache.put(ev.getItemId(), ev.getItemId());
        }
    }

    @Override
    public void doSomeWork() {

        if (drive == null) {

            // we dont have a shared drive for this site
            // in future perhaps I should have a warning to user
            return;
        }

        // An empty change list keeps the old link, so the same point is asked again next round.
        RTO365Client.DriveItemDelta changes = client.getDriveDeltas(drive, deltaLink);

        if (!changes.items().isEmpty()) {

            // store the link for the next round of questions
            deltaLink = changes.deltaLink();

            Logger.getLogger(RTSiteMonitorWorker.class.getName()).log(Level.INFO, "Found {0} changes",
                    changes.items().size());

            for (DriveItem change : changes.items()) {

                dealWithChange(change);

            }
        }
    }

    @Override
    public boolean canDoWork() {

        // Always true, even when no drive was found; doSomeWork then returns at once.
        return true;
    }

    @Override
    public void stop() {
        EventBus.eventBus.unregister(this);
    }

    @Override
    public void init() {

        Logger.getLogger(RTSiteMonitorWorker.class.getName()).log(Level.INFO, "Site Monitor Thread start for  {0}", site.getDisplayName());

        EventBus.eventBus.register(this);

        // set the initial link that we will watch
        List<Drive> drives = client.getDrivesForSite(site);
        if (!drives.isEmpty()) {

            drive = drives.get(0);

            // initDriveDeltas supplies the starting link used by the first doSomeWork round.
            deltaLink = client.initDriveDeltas(drive);
        }
    }

    protected void dealWithChange(DriveItem doc) {

        // With an empty driveId the key is just the item id.
        String key = driveId + doc.getId();

        if (ignoreActionsCache.containsKey(key)) {

            LOG.log(Level.INFO, "ignoring event for recent action {0}", doc.getName());
            return;
        }

        // folders are skipped
        if (doc.getFolder() != null) {

            return;
        }

        // version logs have this set as deleted: {state=deleted}, then parent moves to recycle bin but the
        // actual file only has the deleted flag
        if (doc.getDeleted() != null && doc.getDeleted().getState() != null && doc.getDeleted().getState().equals("deleted")) {

            return;
        }

        // Example: a name rejected by the extension matcher but matched by a filename pattern sets
        // onlyFilename, which is passed on to the callback; a name matching neither is dropped.
        boolean process = extensionMatcher.matches(doc.getName());
        boolean onlyFilename = false;

        if (process == false && this.filenamePatternMatcher.matches(doc.getName())) {
            onlyFilename = true;
        }

        if (process || onlyFilename) {

            // Example: a parent path /drive/root:/Docs on a site named Team Site becomes
            // Sharepoint/Team Site/Docs, and replace changes every occurrence. Without a parent
            // path the configured parentPath and the site name are used.
            String path = doc.getParentReference() != null && doc.getParentReference().getPath() != null ? doc.getParentReference().getPath() : "";
            String parentFolderPath;

            if (!path.isEmpty()) {

                path = path.replace("/drive", "Sharepoint");
                path = path.replace("root:", this.site.getDisplayName());
                parentFolderPath = path;
            } else {

                parentFolderPath = this.parentPath + "/" + site.getDisplayName();
            }

            Optional<O365FileInfo> info = this.cache.getFileInfoForSharepoint(client.getClient(), site, parentFolderPath, doc,
                    this.extensionMatcher, this.callback);

            // Uses the user from lastModifiedBy; an item changed only by an application has no user
            // and is reported with an empty user.
            String user = "";
            String email = null;
            if (doc.getLastModifiedBy() != null && doc.getLastModifiedBy().getUser() != null) {

                user = doc.getLastModifiedBy().getUser().getDisplayName();
                email = SharepointIterator.getEmailFromIdentity(client.getClient(),
                        doc.getLastModifiedBy().getUser());
            }

            // A non-empty email takes the place of the display name.
            if (email != null && !email.isEmpty()) {

                user = email;
            }

            // Even a filename-only match is reported only when the cached info has a MIME type the
            // extension matcher supports.
            if (info.isPresent() && info.get().supportedMimeType(this.extensionMatcher)) {

                this.callback.callback(info.get(), user, NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT), O365ConfirmInfo.createForSiteItem(site, doc), onlyFilename);
            }
        }
    }
}
