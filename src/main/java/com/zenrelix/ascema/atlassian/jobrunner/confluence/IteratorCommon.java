/*
 * Holds the per-item logic shared by the Confluence space iterators; subclasses walk a space and
 * pass each page, blog, comment or attachment to processContent. An item is skipped when the
 * iterator is stopped or interrupted, when its ID is in the runner's actioned set, or when its
 * dates cannot be parsed. For an item within the date filter, a ConfluenceFileInfo is built for
 * its kind, the cache splits its content into parts, and the callback receives it. The processed
 * size is then recorded and the optional sleep applied. Subclasses supply previous-version
 * handling for attachments and the space admin email.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ICommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IPageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.parsers.MimeType;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This will find all pages, comments and attachments for a space.
 */
public abstract class IteratorCommon extends BaseIterator {

    private final static Logger LOG
            = Logger.getLogger(IteratorCommon.class.getName());
    /**
     * Receives every processed item and every server-500 report.
     */
    protected final IConfluenceIterationCallback callback;
    protected final ConfluenceCache cache;
    /**
     * Client passed to the content wrappers and to every callback for fetching users and contents.
     */
    private final ConfluenceRestBase restbase;

    public IteratorCommon(ConfluenceRestBase rest, IConfluenceIterationCallback iterationCallback, ConfluenceCache cache,
            int sleepBetweenFilesMs, SearchFilterCommon searchConfig, SearchFolderState progress) {
        super(sleepBetweenFilesMs, searchConfig, progress);
        this.callback = iterationCallback;
        this.cache = cache;
        this.restbase = rest;
    }

    /**
     * Called only after the current attachment version has been reported, and only when all
     * versions are searched; onlyFileNames passes on whether the current version matched by
     * filename pattern alone.
     */
    abstract void parsePreviousAttachmentVersions(IAttachmentWrapper content, IPageWrapper parentPage, boolean onlyFileNames);

    abstract String getSpaceAdminEmail();

    /**
     * For pages, parentPage is dereferenced to supply the actionable ID, so it must not be null.
     */
    protected void processContent(IBaseConfluenceContent content, IPageWrapper parentPage, boolean isSearchAllVersions) throws NoAtlassianConnectionException {
        if (stop || Thread.currentThread().isInterrupted()) {
            return;
        }
        if (ConfluenceSearchJobRunner.isObjectInActionedList(content.getId())) {
            LOG.log(Level.INFO, "Ignoring object that we created {0}", content.getLocation());
            return;
        }
        // Both dates must parse as an Instant; if either fails, the method returns before
        // fileProcessed, so the item is not counted.
        Instant ftModify, ftCreate;
        boolean dateOk;
        try {
            String modificationDate = content.getModificationDate();
            String createdDate = content.getCreationDate();
            ftModify = Instant.parse(modificationDate);
            ftCreate = Instant.parse(createdDate);
            dateOk = this.datesOK(ftModify, ftCreate);
        } catch (DateTimeParseException ex) {
            LOG.log(Level.WARNING, "Failed to parse dates: {0} for {1}", new Object[]{ex.getMessage(), content.getTitle()});
            return;
        }
        // Size stays 0 for items outside the date filter, which are still counted and still
        // trigger the sleep.
        long size = 0;
        if (dateOk) {
            FileDates filedates = new FileDates(ftCreate, ftModify, null); // no last access
            if (content instanceof ICommentWrapper) {
                ICommentWrapper comment = (ICommentWrapper) content;
                size = processComment(comment, parentPage, filedates);
            } else if (content instanceof IAttachmentWrapper) {
                IAttachmentWrapper attachment = (IAttachmentWrapper) content;
                size = processAttachment(attachment, parentPage, isSearchAllVersions);
            } else {
                // Anything that is neither a comment nor an attachment is treated as a page or
                // blog; another type would make this cast fail.
                IPageWrapper pageWrap = (IPageWrapper) content;
                Set<FilePermission> permissions = content.getPermissions();
                // The file info is created with size 0; setPartsForPageOrBlog fills in the parts,
                // and the size is read back from info afterwards.
                ConfluenceFileInfo info = new ConfluenceFileInfo(content.getConfirmInfo(),
                        content.getLastModifiedBy(restbase).getDisplayName(), content.getOwner(restbase).getDisplayName(),
                        content.getSelf(), content.getLocation(), filedates, size, content.getTitleWithVersion(), MimeType.TEXT,
                        permissions, getSpaceAdminEmail(), content.getPageId());
                cache.setPartsForPageOrBlog(info, pageWrap.getContents(restbase), content.getLink(), callback);
                size = info.getSize();
                // If stopped while the parts were being built, the method returns without counting
                // the item or calling back.
                if (stop) {
                    return;
                }
                callback.callback(info, content, NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), parentPage.getPageId(), false, restbase);
            }
        }
        searchState.fileProcessed(size);
        // A zero delay skips the sleep; an interrupt during the sleep only ends it early.
        if (sleepBetweenFilesMs != 0) {

            try {
                TimeUnit.MILLISECONDS.sleep(sleepBetweenFilesMs);
            } catch (InterruptedException e) {
                // nothing to do
            }
        }
    }

    /**
     * Builds the comment's file info, lets the cache split it into parts, and returns the
     * resulting size; when stopped, the size is still returned and counted, but no callback is
     * made.
     */
    private long processComment(ICommentWrapper content, IPageWrapper parentPage, FileDates filedates) throws NoAtlassianConnectionException {
        Set<FilePermission> permissions = content.getPermissions();
        ConfluenceFileInfo info = new ConfluenceFileInfo(
                content.getConfirmInfo(), content.getLastModifiedBy(restbase).getDisplayName(), content.getOwner(restbase).getDisplayName(),
                content.getSelf(), content.getLocation(), filedates,
                content.getFilesize(), content.getTitleWithVersion(), MimeType.TEXT, permissions, getSpaceAdminEmail(), content.getPageId());
        cache.setPartsForComment(content.getTitleWithVersion(), info, content.getContents(restbase), content.getLink(), callback);
        long ret = info.getSize();
        if (stop) {
            return ret;
        }
        callback.callback(info, content, NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), parentPage.getPageId(), false, restbase);
        return ret;
    }

    private long processAttachment(IAttachmentWrapper content, IPageWrapper parentPage, boolean isSearchAllVersions) throws NoAtlassianConnectionException {
        long retSize = 0;
        String name = content.getTitle();
        // Colons become spaces before matching, so "a:b.pdf" is matched as "a b.pdf", the same
        // name used internally.
        name = name.replaceAll(":", " ");// use same filename internally
        boolean onlyFileNames = false;
        // A name matching the extension filter is searched fully; otherwise a filename-pattern
        // match sets onlyFileNames, and a name matching neither returns 0 without fetching
        // anything.
        if (!extensionMatcher.matches(name)) {
            if (filenamePatternMatcher.matches(name)) {
                onlyFileNames = true;
            } else {
                return retSize;
            }
        }
        Optional<ConfluenceFileInfo> infoOpt;
        try {
            // A server 500 is reported to the callback with the page location and attachment
            // title, and the attachment counts as size 0.
            infoOpt = cache.getFileInfo(content, extensionMatcher, restbase, getSpaceAdminEmail(), content.getPageId(), callback);
        } catch (FiveHundredException ex) {
            callback.onServerFiveHundred(parentPage.getLocation() + " Attachment " + content.getTitle(), "Fetching previous attachment versions: " + ex.getMessage(),
                    NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));
            return 0L;
        }
        // Size 0 is returned when stopped, when the cache yields no info, or when the info's MIME
        // type is not supported by the extension filter.
        if (stop || infoOpt.isEmpty() || !infoOpt.get().supportedMimeType(this.extensionMatcher)) {
            return retSize;
        }

        ConfluenceFileInfo info = infoOpt.get();

        // The attachment's comment is added as an extra sub-part named "comment", reusing the link
        // of the first existing sub-part when there is one.
        if (content.getAttachmentComment().isPresent()) {
            FileInfoSubPart sp = new FileInfoSubPart(info, "comment", content.getAttachmentComment().get());
            if (!info.getSubParts().isEmpty()) {
                sp.setLink(info.getSubParts().get(0).getLink());
            }
            info.getSubParts().add(sp);
        }
        retSize = info.getSize();
        // The attachment's own ID is the actionable ID unless restrict actions are configured, in
        // which case the parent page's ID is used.
        String actionableId = content.getId();
        if (callback.attachmentActionsAreForPage()) {
            actionableId = parentPage.getPageId();
        }
        callback.callback(info, content, NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), actionableId, onlyFileNames, restbase);
        if (isSearchAllVersions) {
            parsePreviousAttachmentVersions(content, parentPage, onlyFileNames);
        }
        return retSize;
    }

}
