/*
 * Walks one Confluence Cloud space through the V2 REST client and hands each page, blog post,
 * attachment and comment, plus older page versions when asked, to the inherited processContent or
 * to the callback. run resolves the space admin email first, then lists pages and then blog posts.
 * Each listing is followed through getMore until it runs out or the inherited stop flag is set.
 * Restrictions are fetched once per page and reused for its versions, attachments and comments.
 * The shared searchState is marked finished only when the walk ends without a stop or an
 * exception, so a later run skips only completed spaces.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceV2Rest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Attachment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2AttachmentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2AttachmentVersion;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2AttachmentVersionCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Comment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2CommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2PageCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2PageOrBlog;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2VersionCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2VersionInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.AttachmentWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.CommentWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IPageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.PageWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.PermissionConverters;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Iterates the pages and blog posts of one space of Confluence Cloud through the V2 API, with
 * their attachments and footer and inline comments when the search config asks for them.
 */
public class ConfluenceCloudIterator extends IteratorCommon implements Runnable {

    private static final Logger LOG = Logger.getLogger(ConfluenceCloudIterator.class.getName());
    /**
     * Every error report and callback from this iterator is tagged with this single Confluence
     * area.
     */
    private static final NamedArea AREA = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE);
    private final Space space;
    /**
     * Kept with its V2 type so the V2 listing, version and restriction calls can be made on it.
     */
    private final ConfluenceV2Rest rest;
    private final AtlassianSearchConfiguration searchconfig;
    /**
     * Null until run finds an admin email for the space; it is then passed into every file info
     * built from the cache.
     */
    private String spaceAdminEmail;

    ConfluenceCloudIterator(
            ConfluenceV2Rest rest,
            ConfluenceCache cache,
            Space s,
            int sleepBetweenFilesMs,
            JobPriority prority,
            IConfluenceIterationCallback callback,
            AtlassianSearchConfiguration searchConfig,
            SearchFilterCommon searchCommon,
            SearchFolderState searchState
    ) {
        // The search state handed to the superclass decides in run whether the space is skipped as
        // already done.
        super(rest, callback, cache, sleepBetweenFilesMs, searchCommon, searchState);
        this.space = s;
        this.rest = rest;
        this.searchconfig = searchConfig;
    }

    @Override
    public String getLoggingName() {
        return space.getName();
    }

    @Override
    String getSpaceAdminEmail() {
        // Null when run has not yet looked up the email or when no admin email was found.
        return this.spaceAdminEmail;
    }

    @Override
    public void run() {
        try {
            // A space finished by an earlier run is not listed again.
            if (searchState.isComplete()) {
                LOG.log(Level.INFO, "Already processed, skipping space {0}", this.space.getName());
                return;
            }
            // Naming the thread after the space key makes log lines from parallel space searches
            // tell apart.
            Thread.currentThread().setName("Search Space " + this.space.getKey());

            Optional<String> emailOpt = UserGroupSpaceCache.getAdminEmailForSpace(this.space, this.rest);
            // With no admin email found the field stays null rather than being set to an empty
            // value.
            if (emailOpt.isPresent()) {
                this.spaceAdminEmail = emailOpt.get();
            }
            // Attachments and comments hang off pages and blog posts, so both listings are walked
            // whenever either is wanted, even if page or blog text itself is not searched.
            boolean children = searchconfig.isSearchConfluenceAttachments() || searchconfig.isSearchConfluenceComments();
            if (searchconfig.isSearchPages() || children) {
                processPagesOrBlogs(this.rest.getSpacePagesOrBlogs(this.space, true), true);
            }
            if (searchconfig.isSearchBlog() || children) {
                processPagesOrBlogs(this.rest.getSpacePagesOrBlogs(this.space, false), false);
            }
            // If stop was set part way, the space is left unfinished so it is not skipped next
            // time.
            if (!stop) {
                searchState.setFolderSearchFinished(true);
            }
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, "NoAtlassianConnectionException {0}", ex.getMessage());
            // A lost connection leaves the space unfinished and is reported to the callback once,
            // ending the whole space walk.
            searchState.setFolderSearchFinished(false);
            callback.onNoCloudConnection(ex.getMessage());
        } catch (Exception e) {
            LOG.log(Level.WARNING, "Exception in ConfluenceCloudIterator.run {0}", e);
            // Any other failure also leaves the space unfinished, but is only logged.
            searchState.setFolderSearchFinished(false);
        }
        LOG.log(Level.INFO, "Finished {0}", space.getName());
    }

    private void processPagesOrBlogs(Optional<V2PageCollection> pagesOpt, boolean isPage) throws NoAtlassianConnectionException {
        // Each pass handles one result page; getMore yields empty when there is no next page or
        // the next one gives a server error.
        while (pagesOpt.isPresent() && !stop) {
            V2PageCollection pages = pagesOpt.get();
            for (V2PageOrBlog page : pages.getResults()) {
                if (stop) {
                    return;
                }
                try {
                    processPageOrBlog(page, isPage);
                } catch (FiveHundredException ex) {
                    callback.onServerFiveHundred(page.guessLocation() + "/" + page.getTitle(), ex.getMessage(), AREA);
                }
            }
            pagesOpt = getMore(pages);
        }
    }

    private void processPageOrBlog(V2PageOrBlog page, boolean isPage) throws NoAtlassianConnectionException, FiveHundredException {
        // No version text is given, so this confirm info stands for the current version.
        ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(page.getId(), isPage ? "page" : "blogpost");
        // These permissions also go to every older version of this page or blog post.
        Set<FilePermission> permissions = getPermissions(page.getId());
        PageWrapperV2 pageWrap = new PageWrapperV2(page, idAndV, isPage, page.guessLocation(), permissions);
        boolean searchThis = isPage ? searchconfig.isSearchPages() : searchconfig.isSearchBlog();
        if (searchThis) {
            // The current version is handled first; the flag passed on is true only for pages,
            // blogs and attachments when all versions are wanted, while comments always pass
            // false.
            processContent(pageWrap, pageWrap, searchconfig.isSearchAllVersions());
            if (searchconfig.isSearchAllVersions()) {
                processPreviousPageVersions(pageWrap, page, isPage, permissions);
            }
        }
        if (searchconfig.isSearchConfluenceAttachments()) {
            // Attachment lists are paged like pages, and each attachment is tied to the current
            // page wrapper.
            Optional<V2AttachmentCollection> attachOpt = this.rest.getAttachments(page.getId(), isPage);
            while (attachOpt.isPresent() && !stop) {
                for (V2Attachment attach : attachOpt.get().getResults()) {
                    ConfluenceConfirmInfo info = new ConfluenceConfirmInfo(attach.getId(), "attachment");
                    processContent(new AttachmentWrapperV2(attach, pageWrap, info), pageWrap, searchconfig.isSearchAllVersions());
                }
                attachOpt = getMore(attachOpt.get());
            }
        }
        if (searchconfig.isSearchConfluenceComments()) {
            // Footer comments are fetched first, then inline ones, as two separate paged listings
            // of the same page.
            for (boolean inline : new boolean[]{false, true}) {
                Optional<V2CommentCollection> commentsOpt = this.rest.getComments(page.getId(), isPage, inline);
                while (commentsOpt.isPresent() && !stop) {
                    for (V2Comment comment : commentsOpt.get().getResults()) {
                        ConfluenceConfirmInfo info = new ConfluenceConfirmInfo(comment.getId(), "comment");
                        processContent(new CommentWrapperV2(pageWrap, comment, info), pageWrap, false);
                    }
                    commentsOpt = getMore(commentsOpt.get());
                }
            }
        }
    }

    /**
     * Emits the older versions of a page or blog post as separate files; their actions apply to
     * the current page.
     */
    private void processPreviousPageVersions(PageWrapperV2 current, V2PageOrBlog page, boolean isPage, Set<FilePermission> permissions)
            throws NoAtlassianConnectionException, FiveHundredException {
        // A missing version gives -1, so no listed version is skipped; for example with current
        // version 5 and history 1 to 5, only 1 to 4 are fetched here.
        int currentNumber = page.getVersion() == null ? -1 : page.getVersion().getNumber();
        Optional<V2VersionCollection> versionsOpt = this.rest.getVersionsForPageOrBlog(page.getId(), isPage);
        while (versionsOpt.isPresent() && !stop) {
            for (V2VersionInfo v : versionsOpt.get().getResults()) {
                // The current version was already searched through the page wrapper.
                if (v.getNumber() == currentNumber) {
                    continue;
                }
                // Putting the version number in the confirm info marks this item as an older
                // version rather than the current one.
                ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(page.getId(), Integer.toString(v.getNumber()), isPage ? "page" : "blogpost");
                Optional<V2PageOrBlog> old = this.rest.getPageOrBlogFromConfirmInfo(idAndV, isPage);
                // An older version that cannot be fetched is logged and skipped, not treated as an
                // error.
                if (old.isEmpty()) {
                    // In the log pattern the doubled apostrophe prints one apostrophe; a single
                    // one would quote the rest of the text.
                    LOG.log(Level.WARNING, "Can''t fetch version {0} of {1}", new Object[]{v.getNumber(), page.getId()});
                    continue;
                }
                // Older versions reuse the current location and permissions, since only the
                // current page's restrictions were read.
                PageWrapperV2 oldWrap = new PageWrapperV2(old.get(), idAndV, isPage, page.guessLocation(), permissions);
                // The current page wrapper is passed as the target of actions, and false stops any
                // nested walk of versions.
                processContent(oldWrap, current, false);
            }
            versionsOpt = getMore(versionsOpt.get());
        }
    }

    private Set<FilePermission> getPermissions(String contentId) throws NoAtlassianConnectionException, FiveHundredException {
        Optional<ContentRestrictions> restrictions = this.rest.getContentRestrictions(contentId);
        // The possibly empty restrictions go straight to the converter, which turns them into a
        // permission set.
        return PermissionConverters.getPermissionsFromCollection(restrictions);
    }

    /**
     * The next page of a collection, or empty when there is none or it can't be had.
     */
    private <T extends BaseCollection<T>> Optional<T> getMore(T from)
            throws NoAtlassianConnectionException {
        // Checking hasNext first avoids a request when the listing is on its last page.
        if (!from.hasNext()) {
            return Optional.empty();
        }
        try {
            return this.rest.getMore(from);
        } catch (FiveHundredException ex) {
            LOG.log(Level.WARNING, null, ex);
            return Optional.empty();
        }
    }

    /**
     * Emits the older versions of an attachment as files, when their dates pass the filter.
     */
    @Override
    void parsePreviousAttachmentVersions(IAttachmentWrapper current, IPageWrapper parentPage, boolean onlyFileNames) {
        try {
            Optional<V2AttachmentVersionCollection> versionsOpt = this.rest.getAttachmentVersions(current.getId());
            while (versionsOpt.isPresent() && !stop) {
                for (V2AttachmentVersion v : versionsOpt.get().getResults()) {
                    // The current attachment version is skipped, as it was already handed on.
                    if (v.getNumber() == current.getVersionNumber()) {
                        continue;
                    }
                    ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(current.getId(), Integer.toString(v.getNumber()), "attachment");
                    Optional<V2Attachment> old = this.rest.getAttachmentFromConfirmInfo(idAndV);
                    if (old.isEmpty()) {
                        // A version that cannot be fetched is skipped without logging.
                        continue;
                    }
                    AttachmentWrapperV2 attachment = new AttachmentWrapperV2(old.get(), parentPage, idAndV);
                    try {
                        // Both dates must parse and pass the inherited date filter; Instant.parse
                        // throws on a null or malformed date, and such a version is skipped.
                        if (!this.datesOK(Instant.parse(attachment.getModificationDate()), Instant.parse(attachment.getCreationDate()))) {
                            continue;
                        }
                    } catch (DateTimeParseException | NullPointerException ex) {
                        LOG.log(Level.INFO, "No dates for version {0} of {1}", new Object[]{v.getNumber(), current.getTitle()});
                        continue;
                    }
                    // Actions target the attachment itself unless the callback asks for them to
                    // apply to the parent page.
                    String actionableId = current.getId();
                    if (this.callback.attachmentActionsAreForPage()) {
                        actionableId = parentPage.getPageId();
                    }
                    // The cache keys attachment parts by host, id and version number, so a version
                    // already parsed is not downloaded again.
                    Optional<ConfluenceFileInfo> infoOpt = this.cache.getFileInfo(attachment, this.extensionMatcher, rest, this.spaceAdminEmail, parentPage.getId(), callback);
                    // stop is checked again after a possibly long download, and only supported
                    // types reach the callback.
                    if (!this.stop && infoOpt.isPresent() && infoOpt.get().supportedMimeType(this.extensionMatcher)) {
                        callback.callback(infoOpt.get(), attachment, AREA, actionableId, onlyFileNames, rest);
                    }
                }
                versionsOpt = getMore(versionsOpt.get());
            }
        } catch (NoAtlassianConnectionException ex) {
            // A lost connection here is only logged and ends the walk of this attachment's
            // versions.
            LOG.log(Level.WARNING, null, ex);
        } catch (FiveHundredException ex) {
            // A server error is reported with the attachment location and also ends the walk.
            callback.onServerFiveHundred(current.getLocation(), ex.getMessage(), AREA);
        }
    }
}
