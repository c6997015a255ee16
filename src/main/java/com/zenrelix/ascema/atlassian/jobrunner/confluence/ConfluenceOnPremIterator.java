/*
 * Walks one Confluence space on a server install, fetching its pages and blog posts in batches,
 * expanding each item's details and handing matching items to the base class's processContent. run
 * drives the pass: it skips a space whose saved state is complete, looks up the space admin email,
 * then walks pages and then blog posts through processPagesAndBlogPosts. For each top-level item,
 * parseContent expands it, dispatches on its type and recurses into attachment and comment
 * children through processPageChildren and populatePageContent. Those children run in a parallel
 * stream and share one synchronized set per top-level item. When all versions are requested, older
 * page and attachment versions are fetched and reported on their own, and the inherited stop flag
 * is checked at each level.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestOnPremise;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentHistory;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Version;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.VersionCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.AttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.BlogpostWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.CommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IPageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.PageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.JobPriority;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.parsers.MimeType;

import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Iterates the pages and blog posts of one space. If search config needs
 * attachments or comments they are processed as children of the pages.
 */
public class ConfluenceOnPremIterator extends IteratorCommon implements Runnable {

    private static final Logger LOG = Logger.getLogger(ConfluenceOnPremIterator.class.getName());
    /**
     * The space being walked; it names the thread and the log output, and every page, blog post
     * and comment wrapper is built with it.
     */
    private final Space space;
    /**
     * Kept as the server-specific REST type for the calls below; the same object is also passed to
     * the base class.
     */
    private final ConfluenceRestOnPremise rest;
    private final AtlassianSearchConfiguration searchconfig;
    /**
     * Filled in by run before any content is processed, and stays null when the lookup finds no
     * admin. It goes into each ConfluenceFileInfo built here and is returned by
     * getSpaceAdminEmail.
     */
    private String spaceAdminEmail;
    //used to write one line for every file to the log.
    private final boolean TRACE_LOG = SettingsFile.getInstance().getLogAllFiles();

    /**
     * The callback, cache, delay, filter settings and search state are handed to the base class,
     * and the methods below use them as inherited fields.
     */
    ConfluenceOnPremIterator(
            ConfluenceRestOnPremise rest,
            ConfluenceCache cache,
            Space s,
            int sleepBetweenFilesMs,
            JobPriority prority,
            IConfluenceIterationCallback callback,
            AtlassianSearchConfiguration searchConfig,
            SearchFilterCommon searchCommon,
            SearchFolderState searchState
    ) {
        super(rest, callback, cache, sleepBetweenFilesMs, searchCommon, searchState);
        this.space = s;
        this.rest = rest;
        this.searchconfig = searchConfig;
    }

    @Override
    public String getLoggingName() {
        return space.getName();
    }

    /**
     * Null until run has done the admin lookup, and also null when the space has none.
     */
    @Override
    String getSpaceAdminEmail() {
        return this.spaceAdminEmail;
    }

    /**
     * Runs the whole pass for one space. A lost connection is reported to the callback and any
     * other exception is logged; both mark the folder search as not finished instead of
     * propagating.
     */
    @Override
    public void run() {
        try {
            // A complete saved state means an earlier pass finished this space; returning here
            // leaves that state untouched and skips the final log line.
            if (searchState.isComplete()) {
                LOG.log(Level.INFO, "Already processed, skipping space {0}", this.space.getName());
                return;
            }

            // The thread is named with the space key, so log lines from this worker can be told
            // apart from those of other spaces.
            Thread.currentThread().setName("Search Space " + this.space.getKey());

            // The lookup runs before any content is parsed so that every file info built later can
            // carry the email.
            Optional<String> emailOpt = UserGroupSpaceCache.getAdminEmailForSpace(this.space, this.rest);
            if (emailOpt.isPresent()) {
                this.spaceAdminEmail = emailOpt.get();
            }

            // Pages are fetched even when only attachments or comments are searched, because those
            // are reached only as children of the items walked here.
            if (searchconfig.isSearchPages() || searchconfig.isSearchConfluenceAttachments() || searchconfig.isSearchConfluenceComments()) {
                // This returns only the first batch; processPagesAndBlogPosts fetches the rest.
                Optional<BaseContentCollection> childrenOpt = this.rest.getSpacePages(this.space);
                if (!childrenOpt.isEmpty()) {
                    processPagesAndBlogPosts(childrenOpt);
                } else {
                    //there should always be at least one page this is a red flag
                    LOG.log(Level.WARNING, "Failed to find any pages in space {0} this is not normal", space.getName());
                }
            }

            //blogposts are processed like pages
            if (searchconfig.isSearchBlog() || searchconfig.isSearchConfluenceAttachments() || searchconfig.isSearchConfluenceComments()) {
                // Unlike pages, an empty blog post list is normal and is not logged.
                Optional<BaseContentCollection> childrenOpt = this.rest.getSpaceBlogposts(this.space);
                if (!childrenOpt.isEmpty()) {
                    processPagesAndBlogPosts(childrenOpt);
                }
            }

            //finished with all possible children
            if (!stop) {
                // Only a pass that was not stopped is marked finished; a stopped pass leaves the
                // state as it was so the space is not treated as complete.
                searchState.setFolderSearchFinished(true);
            }
        } catch (NoAtlassianConnectionException ex) {
            // Connection loss escapes from any depth of the walk and ends the whole space here,
            // not just one item.
            LOG.log(Level.WARNING, "NoAtlassianConnectionException {0}", ex.getMessage());
            searchState.setFolderSearchFinished(false);
            callback.onNoCloudConnection(ex.getMessage());
        } catch (Exception e) {
            // Any other exception, including an unparseable date from the version loops, also ends
            // the space and marks it unfinished.
            LOG.log(Level.WARNING, "Exception in AtlassianRootFolderIterator.run {0}", e);
            searchState.setFolderSearchFinished(false);
        }
        LOG.log(Level.INFO, "Finished {0}", space.getName());
    }

    /**
     * Loops over batches: each batch's results are parsed, then the next batch is fetched while
     * hasNext is true. The loop ends on an empty Optional, an empty batch or stop, and connection
     * loss propagates to run.
     */
    private void processPagesAndBlogPosts(Optional<BaseContentCollection> pagesOpt) throws NoAtlassianConnectionException {
        while (pagesOpt.isPresent() && !pagesOpt.get().getResults().isEmpty() && !stop) {
            BaseContentCollection pages = pagesOpt.get();

            for (BaseContent page : pages.getResults()) {
                //tracks the content already processed for this page so it is not processed twice
                Set<ConfluenceConfirmInfo> processdThisPage = Collections.synchronizedSet(new HashSet<>());
                // Built from id and type only, so it names the item's current content rather than
                // a numbered version.
                ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(page.getId(), page.getType());
                PageWrapper pageWrap = new PageWrapper(space, page, idAndV);

                // A top-level item has no parent content, so the Optional is empty; pageWrap
                // becomes the parentPage for everything found beneath it.
                this.parseContent(page, Optional.empty(), idAndV, processdThisPage, pageWrap);
                // A 500 while fetching the version list is reported to the callback with the page
                // location, and the walk goes on with the next item.
                if (searchconfig.isSearchAllVersions()) {
                    try {
                        Optional<VersionCollection> versions = this.rest.getVersions(page.getId());
                        this.parsePreviousPageVersions(pageWrap, versions);
                    } catch (FiveHundredException ex) {
                        callback.onServerFiveHundred(pageWrap.getLocation(), ex.getMessage() + " fetching versions",
                                NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE)
                        );
                        Logger.getLogger(ConfluenceOnPremIterator.class.getName()).log(Level.WARNING, null, ex);
                    }

                }
            }
            // A 500 on getMore ends this list early: the remaining batches are skipped, but the
            // pass is still treated as finished.
            if (pages.hasNext()) {
                if (TRACE_LOG) {
                    LOG.info("get more pages");
                }
                try {
                    pagesOpt = this.rest.getMore(pages);
                } catch (FiveHundredException ex) {
                    Logger.getLogger(ConfluenceOnPremIterator.class.getName()).log(Level.WARNING, null, ex);
                    pagesOpt = Optional.empty();
                }

            } else {
                pagesOpt = Optional.empty();
            }
        }
    }

    /**
     * For each version entry that has embedded content and history, the modified time comes from
     * the version and the created time from the history. Entries rejected by datesOK are skipped,
     * and the remaining non-current ones are fetched in full and reported as page files.
     */
    private void parsePreviousPageVersions(PageWrapper current, Optional<VersionCollection> versions) throws NoAtlassianConnectionException {
        if (versions.isEmpty()) {
            LOG.log(Level.WARNING, "No version history for {0}", current.getTitle());
            return;
        }
        VersionCollection vc = versions.get();
        for (Version v : vc.getResults()) {

            Optional<BaseContent> opt = v.getContent();
            // Instant.parse needs ISO-8601 instant text; a bad value throws an unchecked
            // DateTimeParseException that ends the whole space in run. It is parsed before the
            // content check, so an entry without content can still throw.
            Instant ftModify = Instant.parse(v.getWhen());
            if (opt.isPresent()) {
                boolean process = true;
                BaseContent bc = opt.get();
                Optional<ContentHistory> optHist = bc.getHistory();
                if (optHist.isPresent()) {
                    ContentHistory history = optHist.get();
                    String createdDate = history.getCreatedDate();

                    Instant ftCreate = Instant.parse(createdDate);
                    FileDates fileDates = new FileDates(ftCreate, ftModify, null);

                    // datesOK comes from the base class and is called with the modified time
                    // first, then the created time.
                    if (!this.datesOK(ftModify, ftCreate)) {
                        process = false;
                        LOG.log(Level.FINE, "ignoring version {0}", v.getMessage());
                    }

                    if (process) {
                        // Including the version number keeps each old version distinct from the
                        // current item and from the other versions.
                        ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(bc.getId(), Integer.toString(v.getNumber()), bc.getType());

                        // Only non-current entries are handled here, because the current content
                        // was already parsed by parseContent.
                        if (!bc.getStatus().equals("current")) {
                            Optional<BaseContent> contentopt = Optional.empty();
                            try {
                                 contentopt = this.rest.getBaseContentWithDetails(idAndV);
                            } catch (FiveHundredException ex) {
                                String path = current.getLocation() + " Version " + idAndV.getVersion();
                                callback.onServerFiveHundred(path, ex.getMessage(),
                                        NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE)
                                );
                            }
                            // A failed fetch or a 500 skips only this version; the loop moves on
                            // to the next entry.
                            if (!contentopt.isPresent()) {
                                LOG.log(Level.WARNING, "Can''t expand atlassian content {0}", bc.getId());
                                continue;
                            }
                            BaseContent expandedcontent = contentopt.get();

                            PageWrapper page = new PageWrapper(space, expandedcontent, idAndV);
                            // The version is reported only when pages are searched; blog post
                            // versions also arrive here, because processPagesAndBlogPosts calls
                            // this for both types.
                            if (searchconfig.isSearchPages()) {

                                Set<FilePermission> permissions = page.getPermissions();
                                // Both display names are looked up through the REST client, and
                                // the title carries the version, so each old version shows up as
                                // its own text file.
                                ConfluenceFileInfo info = new ConfluenceFileInfo(page.getConfirmInfo(),
                                        page.getLastModifiedBy(this.rest).getDisplayName(), page.getOwner(this.rest).getDisplayName(),
                                        page.getSelf(), page.getLocation(), fileDates,
                                        page.getFilesize(),
                                        page.getTitleWithVersion(),
                                        MimeType.TEXT,
                                        permissions,
                                        this.spaceAdminEmail,
                                        page.getPageId()
                                );

                                // The content parts are cached before the callback sees the info.
                                // A stop seen after caching returns from the whole version loop,
                                // not just this entry.
                                this.cache.setPartsForPageOrBlog(
                                        info, page.getContents(rest), page.getLink(), callback);

                                if (this.stop) {
                                    return;
                                }

                                // Passes the current page's id rather than the version's id, and
                                // false in the slot where parsePreviousAttachmentVersions passes
                                // its onlyFileNames flag.
                                callback.callback(info, page,
                                        NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), current.getId(), false, this.rest);
                            }
                        }
                    }

                } else {
                    LOG.log(Level.INFO, "No history for {0}", bc.getId());
                }

            }

        }
    }

    /**
     * Fetches the full details for confirmInfo, then dispatches on the fetched type. A 500 is
     * reported to the callback with the page location and version, and a failed fetch returns
     * without visiting children. Unknown types do nothing themselves, but their children are still
     * walked.
     */
    private void parseContent(BaseContent content, Optional<BaseContent> parent, ConfluenceConfirmInfo confirmInfo, Set<ConfluenceConfirmInfo> processdThisPage, PageWrapper parentPage)
            throws NoAtlassianConnectionException {
        if (this.stop) {
            return;
        }

        // Left empty when the fetch throws a 500, so the presence check below covers both failure
        // cases.
        Optional<BaseContent> contentopt = Optional.empty();
        try {
            contentopt = this.rest.getBaseContentWithDetails(confirmInfo);
        } catch (FiveHundredException ex) {
            String path = parentPage.getLocation() + " Version " + confirmInfo.getVersion();
            callback.onServerFiveHundred(path, ex.getMessage(),
                    NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE)
            );
        }

        if (!contentopt.isPresent()) {
            LOG.log(Level.WARNING, "Can''t expand atlassian content {0}", content.getId());
            return;
        }
        boolean isSearchAllVersions = searchconfig.isSearchAllVersions();
        //need content with details
        BaseContent expandedcontent = contentopt.get();

        // The switch uses the type from the expanded content, not the type of the entry as listed.
        switch (expandedcontent.getType()) {
            case "page":
                PageWrapper page = new PageWrapper(space, expandedcontent, confirmInfo);
                if (searchconfig.isSearchPages()) {
                    this.processContent(page, parentPage, isSearchAllVersions);
                }
                break;
            case "blogpost":
                BlogpostWrapper blogpost = new BlogpostWrapper(space, expandedcontent, confirmInfo);
                if (searchconfig.isSearchBlog()) {
                    //uses the same function as a page
                    this.processContent(blogpost, parentPage, isSearchAllVersions);
                }
                break;
            case "attachment":
                if (searchconfig.isSearchConfluenceAttachments()) {
                    Optional<String> downloadLink = expandedcontent.getDownloadLink();
                    if (!downloadLink.isPresent()) {
                        LOG.warning("Failed to get download link");
                        break;
                    }

                    // When the listed entry has a download link, it replaces the expanded one;
                    // when it has none, the expanded link is kept.
                    if (!confirmInfo.isCurrentVersion()) {
                        //older versions keep the download link of the original content
                        Optional<String> downloadLinkOrig = content.getDownloadLink();
                        if (downloadLinkOrig.isPresent()) {
                            expandedcontent.setDownloadLink(downloadLinkOrig.get());
                        }
                    }

                    // A parent is present whenever this is reached through processPageChildren,
                    // which always wraps the enclosing content. Only the top-level call passes an
                    // empty parent, and that call is for a page or blog post.
                    if (!parent.isPresent()) {
                        LOG.log(Level.WARNING, "Can''t get parent page for attachment {0}", expandedcontent.getTitle());
                    }
                    // The attachment is tied to the enclosing content, while parentPage stays the
                    // top-level wrapper used for locations.
                    AttachmentWrapper attachment = new AttachmentWrapper(expandedcontent, parent.get(), confirmInfo);
                    this.processContent(attachment, parentPage, isSearchAllVersions);
                }
                break;
            case "comment":
                if (searchconfig.isSearchConfluenceComments()) {
                    PageWrapper pw;
                    //the parent of a comment is expected to be a page or a blogpost
                    if (!parent.isPresent()) {
                        LOG.log(Level.WARNING, "Can''t get parent page for comment {0}", expandedcontent.getTitle());
                    }
                    // A blogpost parent gets a BlogpostWrapper, and any other parent type gets a
                    // PageWrapper.
                    if (parent.get().getType().equals("blogpost")) {
                        pw = new BlogpostWrapper(space, parent.get(), confirmInfo);
                    } else {
                        pw = new PageWrapper(space, parent.get(), confirmInfo);
                    }
                    CommentWrapper comment = new CommentWrapper(expandedcontent, pw, confirmInfo);
                    this.processContent(comment, parentPage, isSearchAllVersions);
                }
                break;
            default:
                break;
        }
        // Children are walked after the item itself, whatever the search flags say about the
        // item's own type, so the recursion follows the nesting of attachments and comments.
        processPageChildren(expandedcontent, parentPage, processdThisPage);
    }

    /**
     * Attachments are walked before comments, each only when the listing is present and that type
     * is searched. The content becomes the parent for its children, while the top-level wrapper is
     * passed down unchanged.
     */
    private void processPageChildren(BaseContent content, PageWrapper parent, Set<ConfluenceConfirmInfo> processdThisPage)
            throws NoAtlassianConnectionException {
        Optional<BaseContentCollection> attachments = content.getAttachmentChildren();
        Optional<BaseContentCollection> comments = content.getCommentChildren();
        if (attachments.isPresent() && searchconfig.isSearchConfluenceAttachments()) {
            this.populatePageContent(attachments, Optional.of(content), parent, processdThisPage);
        }
        if (comments.isPresent() && searchconfig.isSearchConfluenceComments()) {
            this.populatePageContent(comments, Optional.of(content), parent, processdThisPage);
        }
    }

    /**
     * Each batch's items run in a parallel stream, and forEach blocks until the whole batch is
     * done, so the next batch is fetched only afterwards. Stop is checked per batch and again per
     * item.
     */
    private void populatePageContent(Optional<BaseContentCollection> childrenOpt, Optional<BaseContent> parentPage,
            PageWrapper parentWrapper, Set<ConfluenceConfirmInfo> processdThisPage) throws NoAtlassianConnectionException {
        while (childrenOpt.isPresent() && !this.stop) {
            BaseContentCollection children = childrenOpt.get();

            children.getResults().stream().parallel().forEach((BaseContent content) -> {
                try {
                    //ALWAYS check stop!
                    if (this.stop) {
                        return;
                    }
                    // When the listing carries a version, its number goes into the key, so the
                    // same id at another version counts as a different item.
                    Optional<Version> version = content.getVersion();
                    ConfluenceConfirmInfo idAndV;
                    if (version.isPresent()) {
                        idAndV = new ConfluenceConfirmInfo(content.getId(), Integer.toString(version.get().getNumber()), content.getType());
                    } else {
                        idAndV = new ConfluenceConfirmInfo(content.getId(), content.getType());
                    }

                    //skip content already processed for this page
                    if (processdThisPage.contains(idAndV)) {
                        return;
                    }
                    processdThisPage.add(idAndV);
                    if (TRACE_LOG) {
                        LOG.log(Level.INFO, "processing {0}  {1}", new Object[]{content.getType(), content.getTitle()});
                    }
                    try {
                        // The lambda cannot throw a checked exception, so connection loss here is
                        // only logged and abandons this item; it never reaches run.
                        parseContent(content, parentPage, idAndV, processdThisPage, parentWrapper);
                    } catch (NoAtlassianConnectionException e) {
                        LOG.log(Level.WARNING, "Exception in parseContent {0}", e.getMessage());
                    }
                    if (TRACE_LOG) {
                        LOG.log(Level.FINE, "done {0}  {1}", new Object[]{content.getType(), content.getTitle()});
                    }
                } catch (Throwable ex1) {
                    // Catching Throwable keeps one failing item from aborting the forEach and the
                    // rest of the batch.
                    Logger.getLogger(ConfluenceOnPremIterator.class.getName()).log(Level.WARNING, content.getTitle(), ex1);
                }
            });

            //Add more until there are no more pages
            if (children.hasNext()) {
                if (TRACE_LOG) {
                    LOG.info("get more");
                }
                // As with top-level pages, a 500 while paging stops this child list quietly after
                // logging.
                try {
                    childrenOpt = this.rest.getMore(children);
                } catch (FiveHundredException ex) {
                    Logger.getLogger(ConfluenceOnPremIterator.class.getName()).log(Level.WARNING, null, ex);
                    childrenOpt = Optional.empty();
                }
            } else {
                childrenOpt = Optional.empty();
            }
        }
    }

    /**
     * Base class hook for the older versions of one attachment; only AttachmentWrapper is handled,
     * and other types are logged and ignored. A failure fetching the version list is logged and
     * returns, and each later failure affects only one version.
     */
    @Override
    void parsePreviousAttachmentVersions(IAttachmentWrapper icurrent, IPageWrapper parentPage, boolean onlyFileNames) {
        if (icurrent instanceof AttachmentWrapper) {
            AttachmentWrapper current = (AttachmentWrapper) icurrent;
            Optional<VersionCollection> versions;
            try {
                versions = this.rest.getVersions(current.getId());
            } catch (FiveHundredException | NoAtlassianConnectionException ex) {
                Logger.getLogger(ConfluenceOnPremIterator.class.getName()).log(Level.WARNING, null, ex);
                return;
            }
            if (versions.isEmpty()) {
                LOG.log(Level.INFO, "No version history for {0}", current.getTitle());
                return;
            }
            VersionCollection vc = versions.get();
            for (Version v : vc.getResults()) {
                Optional<BaseContent> opt = v.getContent();
                // Parsed before the content check, as in parsePreviousPageVersions, so a bad
                // timestamp throws from this loop as well.
                Instant ftModify = Instant.parse(v.getWhen());
                if (opt.isPresent()) {
                    boolean process = true;
                    BaseContent bc = opt.get();

                    Optional<ContentHistory> optHist = bc.getHistory();
                    if (optHist.isPresent()) {
                        ContentHistory history = optHist.get();
                        String createdDate = history.getCreatedDate();

                        Instant ftCreate = Instant.parse(createdDate);

                        if (!this.datesOK(ftModify, ftCreate)) {
                            process = false;
                            LOG.log(Level.FINE, "ignoring version {0}", v.getMessage());
                        }

                        if (process) {

                            ConfluenceConfirmInfo idAndV = new ConfluenceConfirmInfo(bc.getId(), Integer.toString(v.getNumber()), bc.getType());

                            // Current versions are skipped because the attachment itself was
                            // already reported as the current file.
                            if (!bc.getStatus().equals("current")) {
                                try {
                                    Optional<BaseContent> contentopt = this.rest.getBaseContentWithDetails(idAndV);
                                    if (!contentopt.isPresent()) {
                                        LOG.log(Level.WARNING, "Can''t expand atlassian attachment {0}", bc.getId());
                                        continue;
                                    }
                                    BaseContent expandedcontent = contentopt.get();

                                    // The link and the web UI are copied from the version entry
                                    // together, and only when that entry has a download link.
                                    Optional<String> downloadLinkOrig = bc.getDownloadLink();
                                    if (downloadLinkOrig.isPresent()) {
                                        expandedcontent.setDownloadLink(downloadLinkOrig.get());
                                        expandedcontent.setWebUI(bc.getWebUI());
                                    }

                                    // The version's own id is the default; when the callback wants
                                    // attachment actions on the page, the parent page id is used.
                                    String actionableId = bc.getId();
                                    if (this.callback.attachmentActionsAreForPage()) {
                                        actionableId = parentPage.getPageId();
                                    }
                                    // The wrapper uses the current attachment's page, so every
                                    // version is tied to the same parent page.
                                    AttachmentWrapper attachment = new AttachmentWrapper(expandedcontent, current.getPage(), idAndV);
                                    // An empty result means no file info is produced for this
                                    // version, and nothing is reported.
                                    Optional<ConfluenceFileInfo> infoOpt = this.cache.getFileInfo(attachment, this.extensionMatcher, rest, this.spaceAdminEmail, parentPage.getId(), callback);
                                    // Stop is checked after getFileInfo returns, and the MIME type
                                    // must pass the same extensionMatcher before the callback
                                    // runs.
                                    if (!this.stop && infoOpt.isPresent() && infoOpt.get().supportedMimeType(this.extensionMatcher)) {
                                        ConfluenceFileInfo info = infoOpt.get();
                                        callback.callback(info, attachment,
                                                NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), actionableId, onlyFileNames, rest);
                                    }
                                } catch (NoAtlassianConnectionException ex) {
                                    // Connection loss is logged at SEVERE for this version only;
                                    // the loop carries on with the next entry.
                                    Logger.getLogger(ConfluenceOnPremIterator.class.getName()).log(Level.SEVERE, null, ex);
                                } catch (FiveHundredException ex) {
                                    // The 500 is reported against the current attachment's
                                    // location, not the version's.
                                    callback.onServerFiveHundred(current.getLocation(), ex.getMessage(),
                                            NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE)
                                    );
                                }
                            }
                        }

                    } else {
                        LOG.log(Level.INFO, "No history for {0}", bc.getId());
                    }

                }

            }
        } else {
            LOG.severe("Wrong type in onPremIterator");
        }
    }
}
