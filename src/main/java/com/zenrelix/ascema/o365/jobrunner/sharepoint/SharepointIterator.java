/*
 * Walks one SharePoint site for a search. run scans the site's drive, recursing into folders and
 * handing each matching file to the callback, then scans the site's visible, non-system lists and
 * reports the text cells of each row. File metadata comes from the shared O365FileCache, and list
 * cells are turned into parts by that cache before the callback sees them. Progress lives in the
 * SearchFolderState passed in: top-level folders and the site itself are marked complete only when
 * the walk was not stopped, so a resumed run skips only finished work. Last modifiers are shown by
 * mail address, resolved through a static cache shared by all iterators.
 */
package com.zenrelix.ascema.o365.jobrunner.sharepoint;

import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.o365.jobrunner.BaseO365Iterator;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.PermissionHelper;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileCache;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.parsers.MimeType;
import com.microsoft.graph.beta.models.ColumnDefinition;
import com.microsoft.graph.beta.models.Drive;
import com.microsoft.graph.beta.models.DriveItem;
import com.microsoft.graph.beta.models.Group;
import com.microsoft.graph.beta.models.Identity;
import com.microsoft.graph.beta.models.ListItem;
import com.microsoft.graph.beta.models.Permission;
import com.microsoft.graph.beta.models.Site;
import com.microsoft.graph.beta.models.User;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SharepointIterator extends BaseO365Iterator implements Runnable {

    private final static Logger LOG = Logger.getLogger(SharepointIterator.class.getName());

    /**
     * Text columns whose names start with any of these prefixes are never searched; the match is
     * case-sensitive startsWith, so "_" drops every column that begins with an underscore.
     */
    private static List<String> ignoreTheseColumnPrefixes;

    static {

        ignoreTheseColumnPrefixes = new ArrayList<>();
        ignoreTheseColumnPrefixes.add("wiki");
        ignoreTheseColumnPrefixes.add("ComplianceAssetId");
        ignoreTheseColumnPrefixes.add("_");

    }

    private final O365Client client;
    private final Site site;
    private final IOneDriveIterationCallback callback;
    private final String parentPath;
    private final O365FileCache cache;

    /**
     * Static and shared by every iterator, so an identity is looked up once per process. It is
     * synchronized because iterators run on executor threads.
     */
    private final static Map<String, String> idToEmail = Collections.synchronizedMap(new HashMap<>());
    private final SearchFilterCommon config;

    @Override
    public byte[] getContent(O365ConfirmInfo confirmInfo) {
        // Only drive items are covered: the result is an empty array, never null, when the site
        // id, the site's drive or the drive item id is missing or the download yields nothing.
        Optional<String> siteOpt = confirmInfo.getSiteId();

        if (siteOpt.isEmpty()) {
            return new byte[0];
        }

        Optional<Drive> driveOpt = this.client.getDriveForSite(siteOpt.get());

        Optional<String> driveItemOpt = confirmInfo.getDriveItemId();

        if (driveItemOpt.isPresent() && driveOpt.isPresent()) {

            Drive drive = driveOpt.get();
            String itemId = driveItemOpt.get();

            Optional<byte[]> opt = client.getOneDriveContent(drive.getId(), itemId);

            if (opt.isPresent()) {
                return opt.get();
            }
        }

        return new byte[0];
    }

    /**
     * searchState is the per-site state that run reads and marks complete; parentPath is the path
     * of the enclosing site or a root label.
     */
    public SharepointIterator(O365Client client, String parentPath, Site site, O365FileCache cache, int sleepBetweenFilesMs, IOneDriveIterationCallback callback, SearchFilterCommon searchCommon, SearchFolderState searchState) {

        super(sleepBetweenFilesMs, searchCommon,searchState);

        this.client = client;
        this.site = site;
        this.cache = cache;

        // Path prefix for everything found on this site, e.g. parent "Sharepoint" and site
        // "Finance" give "Sharepoint/Finance"; folder names, or "/list/" plus a list name, are
        // appended below it.
        this.parentPath = parentPath + "/" + site.getDisplayName();
        this.callback = callback;

        this.config = searchCommon;
    }

    @Override
    public String getLoggingName() {
        return site.getDisplayName();
    }

    @Override
    public void run() {

        // A site marked complete in an earlier run is skipped whole, lists included.
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping site {0}",  site.getDisplayName());
            return;
        }

        LOG.log(Level.INFO, "Process Site {0}", site.getDisplayName());

        Optional<Drive> driveOpt = this.client.getDriveForSite(site);

        if (!driveOpt.isEmpty()) {

            Drive drive = driveOpt.get();
            
            // Only the items returned for the drive under the search config are walked here; the
            // contents of folders are fetched by processFolder.
            List<DriveItem> items = this.client.getItems(drive, this.config);

            for (DriveItem item : items) {

                // Stopping ends the top-level loop; a folder already in progress ends quickly too,
                // because processFolder and processFile check the flag on entry.
                if (this.stop) {
                    break;
                }

                if (item.getFolder() != null) {
                    
                    // Resume state is kept per top-level folder only; deeper folders have no state
                    // of their own and are walked again in full whenever their top-level folder is
                    // entered.
                    SearchFolderState state = this.searchState.addorGetSubFolder(item.getId());
                    
                    //don't go in if we have processed before
                    if (state.isComplete()) {
                        LOG.log(Level.INFO, "Already processed, {0}", item.getName());
                        continue;
                    }
                    this.processFolder(this.parentPath, drive, item);
                    // Progress is marked only when the run was not stopped, so a stopped walk is
                    // redone on resume. This call marks the folder state.
                    if (!this.stop)
                        state.setFolderSearchFinished(true);
                } else if (item.getFile() != null) {
                    this.processFile(this.parentPath, drive, item);
                } else {
                    LOG.log(Level.INFO, "Not processing {0}", item.getName());
                }
            }
        } else {
            LOG.log(Level.WARNING, "no drive for site {0}", site.getDisplayName());
        }

        //find all lists on the site
        List<Permission> permissions = this.client.getPermissionsFromSite(this.site);
        // The site's permissions are fetched and converted once and attached to every list on the
        // site.
        Set<FilePermission> filePermissions = PermissionHelper.convertO365Permissions(permissions);

        List<com.microsoft.graph.beta.models.List> lists = this.client.getSharepointListsOnSite(this.site);

        for (com.microsoft.graph.beta.models.List list : lists) {

            // Only entries that carry list data, are not hidden and have no system marker are
            // searched.
            if (list.getList() != null && !list.getList().getHidden() && list.getSystem() == null) {

                this.processList(list, filePermissions);
            }

        }

        // The site is marked complete only when nothing stopped the walk, so a stopped site is
        // searched again on resume.
        if (!this.stop)
            this.searchState.setFolderSearchFinished(true);
    }

    private void processList(com.microsoft.graph.beta.models.List list, Set<FilePermission> permissions) {

        // Missing dates fall back to the current time, and a missing modifier falls back to the
        // creator, so the list info always has dates and names to report.
        Instant lastModifiedDateTime = Instant.now();
        Instant createdDateTime = Instant.now();

        if (list.getLastModifiedDateTime() != null) {
            lastModifiedDateTime = list.getLastModifiedDateTime().toInstant();
        }

        if (list.getCreatedDateTime() != null) {
            createdDateTime = list.getCreatedDateTime().toInstant();
        }

        String createdBy = "unknown";

        if (list.getCreatedBy() != null && list.getCreatedBy().getUser() != null) {
            createdBy = list.getCreatedBy().getUser().getDisplayName();
        }

        String modifiedBy;

        if (list.getLastModifiedBy() != null && list.getLastModifiedBy().getUser() != null) {
            modifiedBy = list.getLastModifiedBy().getUser().getDisplayName();
        } else {
            modifiedBy = createdBy;
        }

        String path = this.parentPath + "/list/" + list.getName();

        // One info object describes the whole list: size is fixed at 10, and the last-modified
        // time fills the second and third FileDates values.
        O365FileInfo info = new O365FileInfo(
                modifiedBy,
                createdBy,
                path,
                list.getId(),
                new FileDates(createdDateTime, lastModifiedDateTime, lastModifiedDateTime),
                10,
                list.getDisplayName(),
                list.getETag(),
                MimeType.TEXT,
                permissions);

        //find columns for the list

        Set<String> columnNames = interestingColumnsFromList(list);

        //loop each list item in the list 
        List<ListItem> listItems = this.client.getSharepointListItems(site, list);

        for (ListItem li : listItems) {

            // Only rows whose content type is named "Item" are read; rows of other content types
            // are skipped.
            if (li.getContentType().getName().equals("Item")) {

                Identity modifier = li.getLastModifiedBy() == null ? null : li.getLastModifiedBy().getUser();

                String user = modifier == null ? "unknown" : modifier.getDisplayName();

                // The row's modifier is shown by mail address when one resolves to a non-empty
                // value, otherwise by display name, or as "unknown" when there is no user.
                String email = modifier == null ? null : getEmailFromIdentity(this.client, modifier);

                if (email != null && !email.isEmpty()) {
                    user = email;
                }

                boolean hasParts = false;

                // Each row is reported with its own cells only.
                info.setSubParts(new ArrayList<>());

                // For each searched column with a non-null value, the cache adds parts to info
                // under a key such as "Title row 12"; SharepointConfirmer splits this key format
                // to find the column and row again.
                for (String col : columnNames) {

                    if (li.getFields().getAdditionalData() != null && li.getFields().getAdditionalData().containsKey(col)) {

                        String val = (String) li.getFields().getAdditionalData().get(col);

                        if (val != null) {
                            String key = col + " row " + li.getId();

                            cache.setPartsForListItem(key, info, val.getBytes(), list.getWebUrl(), callback);

                            // hasParts is recomputed after each cell from the info's parts list,
                            // which is reset once per row before this loop.
                            hasParts = !info.getSubParts().isEmpty();

                        }

                    }
                }

                // The list is reported once per row whose cells added parts, always with the
                // same info object, holding that row's parts.
                if (hasParts) {

                    // The confirm info built here names only the site and the list; the row and
                    // the column are carried by the part keys.
                    this.callback.callback(this,
                            info,
                            user,
                            NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT),
                            O365ConfirmInfo.createForListItem(site, list),
                            false);
                }

            }
        }

    }

    /**
     * Collects the names of text columns that have a name and match none of
     * ignoreTheseColumnPrefixes; duplicates collapse in the set, and a list without column data
     * gives an empty set, so none of its rows are reported.
     */
    private Set<String> interestingColumnsFromList(com.microsoft.graph.beta.models.List list) {

        Set<String> ret = new HashSet<>();

        if (list.getColumns() != null) {

            for (ColumnDefinition cd : list.getColumns()) {

                if (cd.getText() != null) {

                    String name = cd.getName();

                    if (name == null) {
                        continue;
                    }

                    boolean add = true;

                    for (String ig : ignoreTheseColumnPrefixes) {
                        if (name.startsWith(ig)) {
                            add = false;
                            break;
                        }
                    }

                    if (add) {
                        ret.add(name);
                    }

                }

            }

        }

        return ret;
    }

    /**
     * Recurses depth first into every subfolder, adding the folder's name to the path; it keeps no
     * resume state and returns at once when stopped.
     */
    private void processFolder(String path, Drive drive, DriveItem folder) {

        if (this.stop) {
            return;
        }

        List<DriveItem> items = this.client.getFolderItems(drive, folder);

        path += "/" + folder.getName();

        for (DriveItem item : items) {
            if (item.getFolder() != null) {
                this.processFolder(path, drive, item);
            } else if (item.getFile() != null) {
                this.processFile(path, drive, item);
            } else {
                LOG.log(Level.INFO, "Not processing {0}", item.getName());
            }
        }

    }

    private void processFile(String parentFolderPath, Drive drive, DriveItem doc) {

        if (this.stop) {
            return;
        }

        if (TRACE_LOG) {
            LOG.log(Level.INFO, "process {0}", doc.getName());
        }

        Instant ftModify = doc.getLastModifiedDateTime().toInstant();

        Instant ftCreate = doc.getCreatedDateTime().toInstant();

        // Both timestamps are passed to datesOK from the base class, which decides whether the
        // file falls inside the search's date rules.
        boolean dateOk = datesOK(ftModify, ftCreate);

        boolean process = this.extensionMatcher.matches(doc.getName());

        boolean onlyFilename = false;
        
        long size = 0;

        // A file whose extension is not searched can still be reported by name alone when it
        // matches the filename pattern; onlyFilename is passed to the callback to mark such
        // name-only hits.
        if (!process && this.filenamePatternMatcher.matches(doc.getName())) {
            onlyFilename = true;
        }

        // Files outside the dates, or matching neither matcher, are not looked up or reported but
        // are still counted below with size 0.
        if (dateOk && (process || onlyFilename)) {

            Optional<O365FileInfo> info = this.cache.getFileInfo(this.client, drive, parentFolderPath, doc, this.extensionMatcher, this.callback);

            Identity modifier = doc.getLastModifiedBy() == null ? null : doc.getLastModifiedBy().getUser();

            String user = modifier == null ? "unknown" : modifier.getDisplayName();

            String email = modifier == null ? null : getEmailFromIdentity(this.client, modifier);

            if (email != null && !email.isEmpty()) {
                user = email;
            }

            // Only a file whose cached info has a supported mime type is reported, and only then
            // does its size count toward progress.
            if (info.isPresent() && info.get().supportedMimeType(extensionMatcher)) {
                this.callback.callback(this, info.get(), user, NamedArea.fromCloud(CloudPlatformAreaType.O365_SHAREPOINT), O365ConfirmInfo.createForSiteItem(site, doc), onlyFilename);
                size = info.get().getSize();
            }

        }
        
        // Every file that reaches this point is counted once in the resume state, reported or not;
        // calls made after a stop return earlier and are not counted.
        this.searchState.fileProcessed(size);

        // An optional pause after each file to slow the request rate; an interrupt ends the pause
        // early and is otherwise ignored.
        if (this.sleepBetweenFilesMs != 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(this.sleepBetweenFilesMs);
            } catch (InterruptedException e) {
            }
        }

    }

    /**
     * Resolves an identity to a mail address: first from the static cache, then by user id, then
     * as a group. Hits are cached even when the mail value is null, so later calls return that
     * null. An identity that resolves to nothing returns an empty string without being cached, so
     * it is looked up again on the next call.
     */
    public static String getEmailFromIdentity(final O365Client client, final Identity ident) {

        if (idToEmail.containsKey(ident.getId())) {
            return idToEmail.get(ident.getId());
        }

        if (ident.getId() != null) {
            Optional<User> userOpt = client.getUserFromId(ident.getId());

            if (userOpt.isPresent()) {
                User user = userOpt.get();

                idToEmail.put(ident.getId(), user.getMail());
                return user.getMail();
            }
        }
        Optional<Group> groupOpt = client.getGroup(ident);

        if (groupOpt.isPresent()) {
            Group group = groupOpt.get();
            idToEmail.put(ident.getId(), group.getMail());
            return group.getMail();
        }

        return "";

    }

}
