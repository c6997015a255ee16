/*
 * Watches a Confluence site in near real time and hands each changed item to a callback. A loop in
 * run polls the REST client for recently changed attachments and other content, pages through each
 * result set, and sends every item to processBaseContent. That method picks the attachment,
 * comment, page or blog path by content type and search flags. Each path builds a wrapper from
 * either the on-premises or the V2 cloud API, looks up the space admin email, turns the wrapper
 * into a ConfluenceFileInfo and passes it to the callback with the shared actionator. Four
 * expiring maps, filled by the poll loop and by ActionChangingEvent messages, decide which items
 * are skipped as already seen or as being changed elsewhere.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceV2Rest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Attachment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Comment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2PageOrBlog;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.AttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.AttachmentWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.BaseWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.BlogpostWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.CommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.CommentWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ICommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IPageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.PageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.PageWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.PermissionConverters;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IContentHolder;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.google.common.eventbus.Subscribe;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.collections4.map.PassiveExpiringMap;

/**
 * Monitor thread for confluence.
 *
 * Polls confluence every 15 seconds for recently modified
 * attachments/pages/blogs/comments and hands each one to a callback.
 * Duplicates that were seen recently are skipped by using expiring caches.
 */
public class RTConfluenceMonitorThread implements IRTMonitorThread {

    private static final Logger LOG = Logger.getLogger(RTConfluenceMonitorThread.class.getName());

    /**
     * Set by stop() and read by the poll loop; volatile so a write from another thread is seen by
     * the loop.
     */
    private volatile boolean stop = false;

    /**
     * Atlassian part of the RT search configuration; its flags are read for every item, so
     * attachments, blogs, comments and pages can each be switched off between polls.
     */
    private final AtlassianSearchConfiguration searchconfig;

    /**
     * Builds file info for attachments and sets the parts of page, blog and comment file info.
     */
    private final ConfluenceCache cache;

    /**
     * Receives every finished file info, and also lost-connection notices from the attachment and
     * page paths.
     */
    private final IRTMonitorCallback callback;

    /**
     * Maps an attachment id to a time baseline; an attachment is handed on again only if its
     * modification time is strictly after the stored instant.
     */
    private final Map<String, Instant> attachmentCache;

    /**
     * Only presence is checked here: a page id present in this map is skipped, and entries expire
     * one minute after their last put.
     */
    private final Map<String, Instant> pageCache;

    /**
     * Same presence-only rule as pageCache, for blog posts.
     */
    private final Map<String, Instant> blogCache;

    /**
     * Same presence-only rule as pageCache, for comments.
     */
    private final Map<String, Instant> commentCache;

    /**
     * Used only by cache.getFileInfo when attachments are processed.
     */
    private final ExtensionMatcher extensionMatcher;

    /**
     * Created in run once the REST client is open and passed to every callback; it is null until
     * run starts.
     */
    private ConfluenceActionator actionator;

    /**
     * The undo store, the performed-actions store and the work package are only passed on to the
     * ConfluenceActionator created in run.
     */
    private final ConfluencePermissionsUndoStore undoStore;

    private final ActionsPerformedStore performedStore;

    private final WorkPackage workPack;

    /**
     * Only stores collaborators and builds the caches and matcher; no REST connection or event
     * subscription happens until run.
     */
    public RTConfluenceMonitorThread(WorkPackage wp, ConfluencePermissionsUndoStore undoStore,
            ActionsPerformedStore performedStore, RTSearchConfiguration config,
            ConfluenceCache cache, IRTMonitorCallback cb) {
        this.workPack = wp;
        this.undoStore = undoStore;
        this.performedStore = performedStore;

        this.searchconfig = config.getAtlassian();
        this.cache = cache;
        this.callback = cb;

        // Attachment entries live 15 minutes and the others one minute, counted from each put.
        // PassiveExpiringMap is not synchronized, and these maps are written both by event
        // delivery and by the poll loop, hence the synchronized wrappers.
        attachmentCache = Collections.synchronizedMap(new PassiveExpiringMap<>(15, TimeUnit.MINUTES));
        blogCache = Collections.synchronizedMap(new PassiveExpiringMap<>(1, TimeUnit.MINUTES));
        commentCache = Collections.synchronizedMap(new PassiveExpiringMap<>(1, TimeUnit.MINUTES));
        pageCache = Collections.synchronizedMap(new PassiveExpiringMap<>(1, TimeUnit.MINUTES));

        // The all-extensions flag and the extension list come from the common part of the RT
        // configuration.
        extensionMatcher = new ExtensionMatcher(config.getCommon().isAllFileExtensions(),
                config.getCommon().getExtensions());

    }

    @Override
    public void stop(StopReason reason, String reasonString) {
        // Only raises the flag; the reason arguments are ignored and the thread is not
        // interrupted, so run finishes its current fetch and its 15-second sleep before it exits.
        stop = true;
    }


    /**
     * Records a confluence item that is being acted on elsewhere, so that
     * changes to it are skipped by this thread for a short while.
     *
     * @param ev
     */
    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev) {

        // Only Confluence events count. The additional field names the content type, and a type
        // outside the four cases below is ignored.
        if (ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE))) {
            switch (ev.getAdditional()) {
            case "attachment" -> {
                // Stores a time one minute ahead. isNewContent and the cloud check treat any
                // modification at or before it as already seen: an event at 10:00:00 stores
                // 10:01:00, so a change stamped 10:00:40 is skipped.
                attachmentCache.put(ev.getItemId(), Instant.now().plus(1, ChronoUnit.MINUTES));
            }
            case "blogpost" -> {
                // For blogs, comments and pages the stored time is never compared; the key alone
                // makes processBaseContent skip the item until the one-minute entry expires.
                blogCache.put(ev.getItemId(), Instant.now().plus(1, ChronoUnit.MINUTES));
            }
            case "comment" -> {
                commentCache.put(ev.getItemId(), Instant.now().plus(1, ChronoUnit.MINUTES));
            }
            case "page" -> {
                pageCache.put(ev.getItemId(), Instant.now().plus(1, ChronoUnit.MINUTES));
            }
            }
        }

    }

    @Override
    public void run() {

        LOG.info("Start confluence monitor thread");

        // Registered here rather than in the constructor, so events reach this object only while
        // run is active; it is unregistered after the loop, or after a
        // NoAtlassianConnectionException escapes the try block.
        EventBus.eventBus.register(this);

        // One REST client is opened per run, reused for every poll and item, and closed when the
        // loop ends.
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            actionator = new ConfluenceActionator(rest, undoStore, performedStore, workPack);
            // Errors from one poll are caught inside the loop, so the next poll still happens
            // after the sleep.
            while (!stop) {
                try {
                    // The dedicated attachment query runs only when attachment search is on;
                    // processBaseContent checks the same flag again for attachments that come
                    // through the general content query.
                    if (searchconfig.isSearchConfluenceAttachments()) {
                        Optional<BaseContentCollection> attachmentOpt = rest.getAttachmentsModifiedInLastNMinutes();

                        // Each batch is processed, then getMore fetches the next one while hasNext
                        // is true; stop is checked before each batch.
                        while (attachmentOpt.isPresent()) {
                            if (stop) {
                                break;
                            }
                            final BaseContentCollection pages = attachmentOpt.get();

                            for (BaseContent page : pages.getResults()) {
                                processBaseContent(rest, page);
                            }

                            if (pages.hasNext()) {
                                attachmentOpt = rest.getMore(pages);
                            } else {
                                attachmentOpt = Optional.empty();
                            }
                        }
                    }

                    // This query runs on every poll whatever the search flags; filtering by type
                    // happens per item in processBaseContent.
                    Optional<BaseContentCollection> contentOpt = rest.getContentModifiedInLastMinute();

                    while (contentOpt.isPresent()) {
                        if (stop) {
                            break;
                        }
                        final BaseContentCollection pages = contentOpt.get();

                        for (BaseContent page : pages.getResults()) {
                            processBaseContent(rest, page);
                        }

                        if (pages.hasNext()) {
                            contentOpt = rest.getMore(pages);
                        } else {
                            contentOpt = Optional.empty();
                        }

                    }

                } catch (NoAtlassianConnectionException | FiveHundredException ex) {
                    // A lost connection or server error aborts only the rest of this poll; the
                    // exception is logged with its stack trace.
                    Logger.getLogger(RTConfluenceMonitorThread.class.getName()).log(Level.WARNING, null, ex);
                }

                try {
                    // Fixed delay after every poll, failed or not. An interrupt only ends the
                    // sleep early; the loop keeps running until stop is set.
                    Thread.sleep(15000L);
                } catch (InterruptedException ex) {
                    Logger.getLogger(RTConfluenceMonitorThread.class.getName()).log(Level.INFO, ex.getMessage());
                }
            }
        } catch (NoAtlassianConnectionException ex) {
            // A NoAtlassianConnectionException escaping the loop body, such as from getConfluence,
            // ends the thread without a retry.
            Logger.getLogger(RTConfluenceMonitorThread.class.getName()).log(Level.WARNING, null, ex);
        }

        // After this, ActionChangingEvent messages no longer reach the caches of this finished
        // monitor.
        EventBus.eventBus.unregister(this);

        LOG.info("exit Confluence monitor thread");
    }

    /**
     * Routes one item by its type string and the matching search flag. Blogs, comments and pages
     * are processed only when their id is absent from their cache, while attachments rely on the
     * time check in getAttachmentWrapper. The catch-all keeps one bad item from ending the batch
     * or the thread.
     */
    private void processBaseContent(ConfluenceRestBase rest, BaseContent content) {
        try {
            if (content == null) {
                return;
            }

            String id = content.getId();

            switch (content.getType()) {
            case "attachment":
                if (!searchconfig.isSearchConfluenceAttachments()) {
                    return;
                }
                processAttachment(content, rest);
                // Recorded whether or not the attachment was handed on, so later polls compare
                // against this moment: if it is processed at 10:00:00, a later poll seeing a
                // modification of 09:59:50 skips it, while a re-upload at 10:03 is processed.
                attachmentCache.put(id, Instant.now());
                return;
            case "blogpost":
                if (!searchconfig.isSearchBlog()) {
                    return;
                }

                // The id is put again on every sighting, even when skipped, which pushes its
                // one-minute expiry forward: a blog returned at 0s, 15s, 30s and 45s is processed
                // only at 0s, and again only after it has gone unseen for a full minute.
                if (!blogCache.containsKey(id)) {
                    LOG.log(Level.INFO, " blogpost change {0}", content.getTitle());
                    processPageOrBlogpost(rest, content, false/*ispage*/);
                }

                blogCache.put(id, Instant.now());
                return;
            case "comment":
                if (!searchconfig.isSearchConfluenceComments()) {
                    return;
                }

                if (!commentCache.containsKey(id)) {
                    LOG.log(Level.INFO, "comment change  {0}", content.getTitle());
                    processComment(content, rest);
                }

                commentCache.put(id, Instant.now());
                return;
            case "page":
                if (!searchconfig.isSearchPages()) {
                    return;
                }

                if (!pageCache.containsKey(id)) {
                    LOG.log(Level.INFO, " page change {0}", content.getTitle());
                    processPageOrBlogpost(rest, content, true/*ispage*/);
                }

                pageCache.put(id, Instant.now());
                return;
            default:
                // Unknown types are logged and not cached.
                LOG.log(Level.WARNING, "Unknown content type {0}", content.getType());
            }
        } catch (Throwable t) {
            // Only the message is logged; the stack trace is dropped.
            LOG.severe(t.getMessage());
        }
    }

    /**
     * The wrapper is empty when the attachment is not new or its parent cannot be read. Otherwise
     * the cache builds the file info and it is handed on with the parent page id as the actionable
     * id.
     */
    private void processAttachment(BaseContent attach, ConfluenceRestBase rest) {
        try {
            Optional<IAttachmentWrapper> wrapOpt = getAttachmentWrapper(attach, rest);
            if (wrapOpt.isEmpty()) {
                return;
            }
            final IAttachmentWrapper wrap = wrapOpt.get();

            Optional<Space> spaceOpt = wrap.getSpace();
            // Stays empty when the wrapper has no space or no admin email is found; processComment
            // and processPageOrBlogpost repeat the same lookup.
            String spaceAdminEmail = "";
            if (spaceOpt.isPresent()) {
                Optional<String> emailOpt = UserGroupSpaceCache.getAdminEmailForSpace(spaceOpt.get(), rest);
                if (emailOpt.isPresent()) {
                    spaceAdminEmail = emailOpt.get();
                }
            }

            Optional<ConfluenceFileInfo> infoOpt;
            try {
                // A lost connection here is reported to the callback and ends this attachment
                // without the warning below.
                infoOpt = cache.getFileInfo(wrap, extensionMatcher, rest, spaceAdminEmail, wrap.getPageId(), callback);
            } catch (NoAtlassianConnectionException ex) {
                callback.onNoCloudConnection(ex.getMessage());
                return;
            }

            if (infoOpt.isPresent()) {

                // An attachment comment becomes an extra sub-part named comment on the file info,
                // so it travels with the file info to the callback.
                if (wrap.getAttachmentComment().isPresent()) {
                    ConfluenceFileInfo info = infoOpt.get();
                    FileInfoSubPart sp = new FileInfoSubPart(info, "comment", wrap.getAttachmentComment().get());
                    info.getSubParts().add(sp);
                }

                processContent(infoOpt, wrap, wrap.getPageId(), rest);
            } else {
                LOG.log(Level.WARNING, "failed to fetch file info for {0}", attach.getTitle());
            }

        } catch (NoAtlassianConnectionException ex) {
            Logger.getLogger(RTConfluenceMonitorThread.class.getName()).log(Level.INFO, ex.getMessage());
            callback.onNoCloudConnection(ex.getMessage());
        } catch (FiveHundredException ex) {
            Logger.getLogger(RTConfluenceMonitorThread.class.getName()).log(Level.WARNING, ex.getMessage());
        }

    }

    /**
     * Comments go through createFileInfo like pages, with the parent page id as the actionable id;
     * here both a lost connection and a server error are only logged, not reported to the
     * callback.
     */
    private void processComment(BaseContent comment, ConfluenceRestBase rest) {
        try {
            Optional<ICommentWrapper> wrapOpt = getCommentWrapper(comment, rest);
            if (wrapOpt.isEmpty()) {
                return;
            }

            ICommentWrapper wrap = wrapOpt.get();

            Optional<Space> spaceOpt = wrap.getSpace();
            String spaceAdminEmail = "";
            if (spaceOpt.isPresent()) {
                Optional<String> emailOpt = UserGroupSpaceCache.getAdminEmailForSpace(spaceOpt.get(), rest);
                if (emailOpt.isPresent()) {
                    spaceAdminEmail = emailOpt.get();
                }
            }

            Optional<ConfluenceFileInfo> info = createFileInfo(wrap, spaceAdminEmail, rest);

            processContent(info, wrap, wrap.getPageId(), rest);
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(RTConfluenceMonitorThread.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    /**
     * Same flow as processComment, but the item's own id is the actionable id, and both exception
     * types are passed to callback.onNoCloudConnection.
     */
    private void processPageOrBlogpost(ConfluenceRestBase rest, BaseContent page, boolean isPage) {

        try {
            Optional<IPageWrapper> wrapOpt = getPageWrapper(page, rest, isPage);
            if (wrapOpt.isEmpty()) {
                return;
            }

            IPageWrapper wrap = wrapOpt.get();

            Optional<Space> spaceOpt = wrap.getSpace();
            String spaceAdminEmail = "";
            if (spaceOpt.isPresent()) {
                Optional<String> emailOpt = UserGroupSpaceCache.getAdminEmailForSpace(spaceOpt.get(), rest);
                if (emailOpt.isPresent()) {
                    spaceAdminEmail = emailOpt.get();
                }
            }

            Optional<ConfluenceFileInfo> info = createFileInfo(wrap, spaceAdminEmail, rest);

            processContent(info, wrap, page.getId(), rest);

        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            callback.onNoCloudConnection(ex.getMessage());
        }

    }

    /**
     * Only wrappers that implement IContentHolder yield file info; any other wrapper gets a
     * warning and an empty result.
     */
    Optional<ConfluenceFileInfo> createFileInfo(IBaseConfluenceContent wrap, String spaceAdminEmail, ConfluenceRestBase rest) {

        if (wrap instanceof IContentHolder) {
            final IContentHolder contentHolder = (IContentHolder) wrap;
            String modificationDate = wrap.getModificationDate();
            String createdDate = wrap.getCreationDate();

            // Instant.parse needs ISO-8601 instant text; anything else throws
            // DateTimeParseException, which reaches the catch-all in processBaseContent.
            Instant ftModify = Instant.parse(modificationDate);
            Instant ftCreate = Instant.parse(createdDate);

            FileDates filedates = new FileDates(ftCreate, ftModify, null);

            Set<FilePermission> permissions = wrap.getPermissions();

            // The mime type is fixed to TEXT, and the size comes from the content holder.
            ConfluenceFileInfo info = new ConfluenceFileInfo(
                    wrap.getConfirmInfo(),
                    wrap.getLastModifiedBy(rest).getDisplayName(),
                    wrap.getOwner(rest).getDisplayName(),
                    wrap.getSelf(),
                    wrap.getLocation(),
                    filedates, contentHolder.getFilesize(),
                    wrap.getTitleWithVersion(),
                    MimeType.TEXT,
                    permissions,
                    spaceAdminEmail, wrap.getPageId());
            // The cache sets the info's parts from the holder's contents and link before the info
            // is returned to the caller.
            cache.setPartsForPageOrBlog(info, contentHolder.getContents(rest), wrap.getLink(), callback);
            return Optional.of(info);

        } else {
            LOG.warning("is this an attachment in createFileInfo?");
        }

        return Optional.empty();
    }

    /**
     * Empty info is dropped silently; otherwise the callback gets the shared actionator, the
     * wrapper and the REST client, with the onfind flag false.
     */
    void processContent(Optional<ConfluenceFileInfo> info, IBaseConfluenceContent wrap, String actionableId, ConfluenceRestBase rest) {
        if (info.isPresent()) {
            callback.callback(actionator, info.get(), wrap, actionableId, /*onfind*/ false, rest);
        }
    }

    /**
     * Builds the wrapper from the on-premises detail expansion or from the V2 cloud API; an
     * on-premises item without a space, or a client of neither kind, yields empty.
     */
    private Optional<IPageWrapper> getPageWrapper(BaseContent base, ConfluenceRestBase rest, boolean isPage) throws NoAtlassianConnectionException, FiveHundredException {
        ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(base.getId(), base.getType());

        // The on-premises test comes first, so an on-premises client never takes the V2 path.
        boolean isOnPrem = rest.isOnPrem();

        if (isOnPrem) {
            Optional<BaseContent> contentopt = rest.getBaseContentWithDetailsForRt(base.getId());

            if (!contentopt.isPresent()) {
                // The doubled quote is MessageFormat escaping and prints one apostrophe; a single
                // quote would start a quoted section and print {0} literally.
                LOG.log(Level.WARNING, "Can''t expand atlassian page {0}", base.getId());
                return Optional.empty();
            }

            Optional<Space> spaceOpt = contentopt.get().getSpace();

            if (spaceOpt.isPresent()) {
                if (isPage) {
                    PageWrapper pageWrap = new PageWrapper(spaceOpt.get(), contentopt.get(), idAndV);
                    return Optional.of(pageWrap);
                }
                BlogpostWrapper blogWrap = new BlogpostWrapper(spaceOpt.get(), contentopt.get(), idAndV);
                return Optional.of(blogWrap);
            }
        } else if (rest instanceof ConfluenceV2Rest v2Rest) {
            Optional<V2PageOrBlog> pageOpt = Optional.empty();
            if (isPage) {
                pageOpt = v2Rest.getPageOrBlogFromConfirmInfo(idAndV, true);
            } else {
                pageOpt = v2Rest.getPageOrBlogFromConfirmInfo(idAndV, /*ispage*/ false);
            }
            if (pageOpt.isPresent()) {
                V2PageOrBlog page = pageOpt.get();

                // Cloud permissions come from a separate restrictions call on the page id,
                // converted to FilePermission values.
                Optional<ContentRestrictions> permissionsOpt = rest.getContentRestrictions(page.getId());
                Set<FilePermission> permissions = PermissionConverters.getPermissionsFromCollection(permissionsOpt);
                PageWrapperV2 pageWrap = new PageWrapperV2(page, idAndV, isPage, page.guessLocation(), permissions);
                return Optional.of(pageWrap);
            }
        }

        return Optional.empty();

    }

    /**
     * A comment is wrapped together with its parent page or blog, so on both APIs it needs a read
     * of the comment and a read of its container.
     */
    private Optional<ICommentWrapper> getCommentWrapper(BaseContent base, ConfluenceRestBase rest) throws NoAtlassianConnectionException, FiveHundredException {

        boolean isOnPrem = rest.isOnPrem();
        ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(base.getId(), base.getType());

        if (isOnPrem) {

            Optional<BaseContent> contentopt = rest.getBaseContentWithDetailsForRt(base.getId());

            if (!contentopt.isPresent()) {
                LOG.log(Level.WARNING, "Can''t expand atlassian comment {0}", base.getId());
                return Optional.empty();
            }

            Optional<BaseContent> containerOpt = contentopt.get().getContainer();

            if (containerOpt.isEmpty()) {
                LOG.log(Level.WARNING, "can''t see container on comment {0}", base.getId());
                return Optional.empty();
            }

            BaseContent container = containerOpt.get();

            // Comments on anything other than a page or blog post are dropped.
            if (!container.getType().equals("page")
                    && !container.getType().equals("blogpost")) {
                LOG.log(Level.WARNING, " container on comment is not page/blogpost ?{0}", base.getId());
                return Optional.empty();
            }

            Optional<BaseContent> pageOpt = rest.getBaseContentWithDetailsForRt(container.getId());

            if (pageOpt.isEmpty()) {
                LOG.log(Level.WARNING, " failed to fetch parent page of comment{0}", base.getId());
                return Optional.empty();
            }

            // The space comes from the comment's expansion, not the parent's; without it the
            // comment yields empty.
            Optional<Space> spaceOpt = contentopt.get().getSpace();

            if (spaceOpt.isPresent()) {
                BaseContent page = pageOpt.get();
                // The parent is wrapped as a PageWrapper even when the container is a blog post.
                PageWrapper pageWrap = new PageWrapper(spaceOpt.get(), page, new ConfluenceConfirmInfo(page.getId(), page.getType()));

                CommentWrapper expanded = new CommentWrapper(contentopt.get(), pageWrap, idAndV);
                return Optional.of(expanded);
            }
        } else if (rest instanceof ConfluenceV2Rest v2Rest) {

            // try both comment kinds
            Optional<V2Comment> opt = v2Rest.getCommentById(base.getId(), false);

            if (opt.isEmpty()) {
                // Falls back to the second comment kind only when the first lookup finds nothing,
                // so such a comment costs two calls.
                opt = v2Rest.getCommentById(base.getId(), true);
            }

            if (opt.isPresent()) {
                V2Comment comment = opt.get();

                boolean isPage = false;
                Optional<V2PageOrBlog> pageOpt = Optional.empty();

                // A blog post id wins over a page id; isPage becomes true only on the page branch,
                // and a comment with neither id yields empty.
                if ((comment.getBlogPostId() != null && !comment.getBlogPostId().isEmpty())) {
                    ConfluenceConfirmInfo conf = new ConfluenceConfirmInfo(comment.getBlogPostId());
                    pageOpt = v2Rest.getPageOrBlogFromConfirmInfo(conf, /*ispage*/ false);
                } else if (comment.getPageId() != null && !comment.getPageId().isEmpty()) {
                    ConfluenceConfirmInfo conf = new ConfluenceConfirmInfo(comment.getPageId());
                    pageOpt = v2Rest.getPageOrBlogFromConfirmInfo(conf, /*ispage*/ true);
                    isPage = true;
                }

                if (pageOpt.isPresent()) {
                    V2PageOrBlog page = pageOpt.get();

                    Optional<ContentRestrictions> permissionsOpt = rest.getContentRestrictions(page.getId());
                    Set<FilePermission> permissions = PermissionConverters.getPermissionsFromCollection(permissionsOpt);
                    // The parent wrapper is given the comment's confirm info rather than its own.
                    PageWrapperV2 pageWrap = new PageWrapperV2(page, idAndV, isPage, page.guessLocation(), permissions);

                    return Optional.of(new CommentWrapperV2(pageWrap, comment, idAndV));

                }
            }
        }

        return Optional.empty();
    }

    /**
     * Returns empty for attachments judged not new, lacking a download link or a page or blog
     * parent, or whose parent cannot be read.
     */
    private Optional<IAttachmentWrapper> getAttachmentWrapper(BaseContent base, ConfluenceRestBase rest) throws NoAtlassianConnectionException, FiveHundredException {

        boolean isOnPrem = rest.isOnPrem();
        ConfluenceConfirmInfo info = new ConfluenceConfirmInfo(base.getId(), base.getType());

        if (isOnPrem) {
            // the RT expansion names the container, which the attachment's page is read from below
            Optional<BaseContent> opt = rest.getBaseContentWithDetailsForRt(base.getId());

            if (opt.isPresent()) {

                BaseContent expanded = opt.get();

                // The type is fixed to attachment here instead of being taken from the item.
                ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(base.getId(), "attachment");

                // Cloud attachments get the same check below, once their wrapper is built.
                boolean process = isNewContent(expanded);
                // On-premises attachments are filtered by isNewContent before the extra reads
                // below are made.
                if (!process) {
                    return Optional.empty();
                }

                Optional<String> downloadLink = expanded.getDownloadLink();

                // On-premises attachments without a download link are skipped.
                if (!downloadLink.isPresent()) {
                    LOG.warning("Failed to get download link");
                    return Optional.empty();
                }

                Optional<BaseContent> containerOpt = expanded.getContainer();

                if (containerOpt.isEmpty()) {
                    LOG.log(Level.WARNING, "can''t see container on attachment {0}", expanded.getId());
                    return Optional.empty();
                }

                BaseContent container = containerOpt.get();

                if (!container.getType().equals("page") && !container.getType().equals("blogpost")) {
                    LOG.log(Level.WARNING, " container on attachment is not page?{0}", expanded.getId());
                    return Optional.empty();
                }

                // A second detailed read fetches the container, which becomes the wrapper's page.
                Optional<BaseContent> pageOpt = rest.getBaseContentWithDetailsForRt(container.getId());

                if (pageOpt.isEmpty()) {
                    LOG.log(Level.WARNING, " failed to fetch parent page of attachment{0}", expanded.getId());
                    return Optional.empty();
                }

                BaseContent page = pageOpt.get();

                return Optional.of(new AttachmentWrapper(expanded, page, idAndV));

            }
        } else if (rest instanceof ConfluenceV2Rest v2Rest) {

            Optional<V2Attachment> opt = v2Rest.getAttachmentFromConfirmInfo(info);

            if (opt.isPresent()) {
                V2Attachment attach = opt.get();

                boolean isPage = false;
                Optional<V2PageOrBlog> pageOpt = Optional.empty();

                // The parent is chosen as in getCommentWrapper: blog post id first, then page id.
                if ((attach.getBlogPostId() != null && !attach.getBlogPostId().isEmpty())) {
                    ConfluenceConfirmInfo conf = new ConfluenceConfirmInfo(attach.getBlogPostId());
                    pageOpt = v2Rest.getPageOrBlogFromConfirmInfo(conf, /*ispage*/ false);
                } else if (attach.getPageId() != null && !attach.getPageId().isEmpty()) {
                    ConfluenceConfirmInfo conf = new ConfluenceConfirmInfo(attach.getPageId());
                    pageOpt = v2Rest.getPageOrBlogFromConfirmInfo(conf, /*ispage*/ true);
                    isPage = true;
                }

                if (pageOpt.isPresent()) {
                    V2PageOrBlog page = pageOpt.get();

                    Optional<ContentRestrictions> permissionsOpt = rest.getContentRestrictions(page.getId());
                    Set<FilePermission> permissions = PermissionConverters.getPermissionsFromCollection(permissionsOpt);
                    // The attachment's own confirm info is passed to the parent wrapper as well.
                    PageWrapperV2 pageWrap = new PageWrapperV2(page, info, isPage, page.guessLocation(), permissions);

                    AttachmentWrapperV2 attachWrap = new AttachmentWrapperV2(attach, pageWrap, info);
                    Instant cacheTime = attachmentCache.get(base.getId());
                    String modDate = attachWrap.getModificationDate();
                    // Same rule as isNewContent, applied to the V2 modification date after the
                    // wrapper is built: skipped when a cached time exists and the modification is
                    // not strictly after it. A cached 10:00:00 with a modification of 10:00:00 is
                    // skipped, one of 10:00:01 is processed; a missing entry or date means
                    // process.
                    if (cacheTime != null && modDate != null && !Instant.parse(modDate).isAfter(cacheTime)) {
                        return Optional.empty();
                    }
                    return Optional.of(attachWrap);

                }

            }

        }

        return Optional.empty();

    }

    /**
     * True unless the id has a cached instant and the item's modification instant is present and
     * not strictly after it; an attachment with no cache entry, or with no readable modification
     * time, counts as new.
     */
    boolean isNewContent(BaseContent expanded) {
        if (attachmentCache.containsKey(expanded.getId())) {
            //check the date
            Instant cacheTime = attachmentCache.get(expanded.getId());
            Optional<Instant> fileTime = BaseWrapper.getModificationInstant(expanded);
            if (fileTime.isPresent()) {
                return (fileTime.get().isAfter(cacheTime));
            }
        }
        return true;
    }

}
