/*
 * Carries out and reverses Confluence actions (comments, labels and restrictions) on content
 * identified by a stored confirm path. The two path-based entry points each open a Confluence REST
 * client and decode the confirm path into a ConfluenceConfirmInfo. They resolve that info to a
 * typed wrapper through getContentFromConfirmInfo and hand it to doAction or undoAction. Those
 * methods post an ActionChangingEvent and dispatch each Action by its type. Label work is done in
 * this class, while comment and permission work goes to CommentAction and PermissionsAction, which
 * receive the actions-performed store and, for permissions, the undo store held here. Content
 * resolution branches between on-prem base content and cloud V2 API lookups.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceV2Rest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.LabelCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Attachment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Comment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2PageOrBlog;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionableAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionableAttachmentWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionableBlogpostWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionableCommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionableCommentWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionablePageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionablePageWrapperV2;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.BaseActionator;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionData;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfluenceActionator extends BaseActionator {

    private final static Logger LOG = Logger.getLogger(ConfluenceActionator.class.getName());

    /**
     * Passed to every permissions action and to its restore call, so both sides work against the
     * same store; set once by the constructor.
     */
    private final ConfluencePermissionsUndoStore permissionsUndoStore;

    /**
     *
     * @param rest
     * @param permissionsUndoStore
     * @param actionsPerformedStore
     * @param wp
     */
    public ConfluenceActionator(ConfluenceRestBase rest, ConfluencePermissionsUndoStore permissionsUndoStore,
            ActionsPerformedStore actionsPerformedStore, WorkPackage wp) {
        // The base class keeps the work package and the actions-performed store, which the
        // dispatch code below reads as actionsPerformedStore.
        super(wp, actionsPerformedStore);
        this.permissionsUndoStore = permissionsUndoStore;

    }

    /**
     * decode a confirm path string - confirm path contains enough to retrieve
     * wrapper and turn that into a typed wrapper - call basic do action - of
     * not wrapper is found not a failure since, it may be deleted
     *
     * @param originalTaskTemplateId
     * @param actions
     * @param data
     * @return
     */
    public ActionResult doActionFromPathAndConfirmPath(String originalTaskTemplateId, List<Action> actions, ActionData data) {

        // Built with the second constructor argument true, whereas doAction and the undo paths
        // pass false. It is returned only when no action runs or the lookup fails, because a found
        // item returns doAction's own result instead.
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), true, actions, data.filePath());

        // The client is opened per call and closed by try-with-resources when the method exits,
        // including after the inner return of doAction's result, so doAction must finish all REST
        // work before returning.
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            // A null or empty action list is reported as not applicable, without decoding the
            // confirm path or calling Confluence.
            if (actions == null || actions.isEmpty()) {
                ret.na();
            } else {
                // The decoded info supplies the type, id and optional parent used both to fetch
                // the content and by the action helpers.
                ConfluenceConfirmInfo info = ConfluenceConfirmInfo.fromString(data.confirmPath());
                // info has what is needed to get the appropriate type here
                Optional<ISimpleWrapper> opt = getContentFromConfirmInfo(rest, info);
                if (opt.isPresent()) {
                    ISimpleWrapper content = opt.get();
                    return doAction(data.filePath(), originalTaskTemplateId, actions, content, info, rest);
                } else {
                    // Missing content is marked not applicable rather than failed; only a warning
                    // is logged.
                    ret.na();
                    LOG.log(Level.WARNING, "no content found for do action {0}", info.toString());
                }
            }
        } catch (NoAtlassianConnectionException | JsonProcessingException | FiveHundredException ex) {
            // Connection, JSON and server-error failures mark the whole result failed with the
            // exception message; other exception types are not caught here.
            Logger.getLogger(ConfluenceActionator.class.getName()).log(Level.WARNING,
                    "Failed to perform action for {0} was this a result from V4.12? {1}", new Object[]{data.confirmPath(), ex.getMessage()});
            ret.fail(ex.getMessage());
        }
        return ret;
    }

    /**
     * callback to perform action on content from an action document path
     *
     * @param path "/path/to/file"
     * @param originalTaskTemplateId
     * @param actions "action(value) etc"
     * @param content A page, blogpost, attachment or comment essentially
     * @param info information about the confirm path e.g. name etc
     * @param rest
     * @return
     */
    public ActionResult doAction(String path, String originalTaskTemplateId, List<Action> actions,
            ISimpleWrapper content, ConfluenceConfirmInfo info, ConfluenceRestBase rest) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), false, actions, path);

        // The ignore check runs first and is keyed on both the client's host and the document
        // path. An ignored path yields an ignore result, with no event posted and no action tried.
        if (isActionIgnorePath(rest.getHost(), path)) {
            LOG.log(Level.INFO, "{0} is in action ignore list, not performing action", path);
            ret.ignore();
        } else if (ConfluenceSearchJobRunner.isObjectInActionedList(content.getId())) {
            LOG.log(Level.INFO, "Ignoring action on object that we created in this search {0}", content.getTitle());
            ret.na();
        } else {
            // The change event is posted once per item before any action runs, even if every
            // action later fails.
            EventBus.eventBus.post(
                    new ActionChangingEvent(content.getId(), content.getContentType().toString(),
                            NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE)));

            // Each action has its own try block, so an exception from one is recorded as a failure
            // and the loop moves on to the next. The result can therefore collect both ok and fail
            // calls.
            for (Action act : actions) {
                try {
                    boolean actionTaken = false;
                    switch (act.getType()) {
                        case CONFLUENCE_COMMENT ->
                            actionTaken = CommentAction.addComment(actionsPerformedStore, content, act, info, rest, originalTaskTemplateId);
                        case CONFLUENCE_LABEL ->
                            actionTaken = addLabel(content,act.getValue(),info,rest);
                        case CONFLUENCE_RESTRICT_TO_OWNER ->
                            actionTaken = PermissionsAction.restrictPageToOwner(originalTaskTemplateId, content, act, rest,
                                    originalTaskTemplateId, actionsPerformedStore, info, this.permissionsUndoStore);
                        // User and group restrictions also receive the whole action list, not just
                        // the current action.
                        case CONFLUENCE_RESTRICT_TO_USER, CONFLUENCE_RESTRICT_TO_GROUP ->
                            actionTaken = PermissionsAction.restrictPageToUserAndGroup(originalTaskTemplateId, content, act, actions, rest,
                                    originalTaskTemplateId, actionsPerformedStore, info, this.permissionsUndoStore);
                        // An unknown type leaves actionTaken false, so after the warning it is
                        // also counted as a failed action.
                        default ->
                            LOG.warning("Unknown action type");
                    }
                    if (actionTaken) {
                        ret.ok();
                        LOG.log(Level.INFO, "{0} action taken on {1} of type {2}", new Object[]{act,content.getTitle(),content.getContentType()});
                    } else {
                        LOG.log(Level.INFO, "{0} action failed on {1} of type {2}", new Object[]{act,content.getTitle(),content.getContentType()});
                        ret.fail("action failed");
                    }
                } catch (Exception ex) {
                    ret.fail(ex.getMessage());
                    LOG.warning(ex.getMessage());
                }
            }
        }

        return ret;
    }

    /**
     * decode a confirm path string - confirm path contains enough to retrieve
     * wrapper and turn that into a typed wrapper - call basic undo action - of
     * not wrapper is found not a failure since, it may be deleted
     *
     * @param originalTaskTemplateId
     * @param actions
     * @param data
     * @return
     */
    public ActionResult undoActionFromPathAndConfirmPath(String originalTaskTemplateId, List<Action> actions, ActionData data) {
        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), false, actions, data.filePath());

        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            if (actions == null || actions.isEmpty()) {
                ret.na();
            } else {
                ConfluenceConfirmInfo info = ConfluenceConfirmInfo.fromString(data.confirmPath());
                // If the stored confirm path no longer resolves, a second lookup is tried using
                // the actionable id alone. The original info, not this fallback, is still what
                // undoAction receives.
                Optional<ISimpleWrapper> opt = getContentFromConfirmInfo(rest, info);
                if (opt.isEmpty()) {
                    opt = getContentFromConfirmInfo(rest, new ConfluenceConfirmInfo(data.actionableId()));
                }
                // An empty Optional is passed through unchanged; undoAction then logs it and
                // returns a result with no ok or fail recorded.
                return undoAction(originalTaskTemplateId, info,actions,opt,rest);

            }
        } catch (NoAtlassianConnectionException | JsonProcessingException | FiveHundredException ex) {
            // Logs the exception with its stack trace at WARNING level before failing the result.
            Logger.getLogger(ConfluenceActionator.class.getName()).log(Level.WARNING, null, ex);
            ret.fail(ex.getMessage());
        }
        return ret;
    }

    /**
     * callback to undo action on doc
     *
     * @param originalTaskTemplateId
     * @param info
     * @param actions
     * @param contentOpt
     * @param rest
     * @return
     */
    public ActionResult undoAction(String originalTaskTemplateId, ConfluenceConfirmInfo info, List<Action> actions, Optional<ISimpleWrapper> contentOpt,
            ConfluenceRestBase rest) {
        // The result path is the parent's object path when the confirm info has a parent;
        // otherwise it stays empty.
        String path = "";
        if (info.getParent().isPresent()) {
            path = info.getParent().get().getObjectPath();
        }

        ActionResult ret = new ActionResult(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE), false, actions, path);
        if (contentOpt.isPresent()) {
            String id = contentOpt.get().getId();
            String title = contentOpt.get().getTitle();
            // Id, title and type are read once up front and reused for the event and for every log
            // and failure message in the loop.
            ContentType type = contentOpt.get().getContentType();
            
            EventBus.eventBus.post(new ActionChangingEvent(id, type.toString(),
                    NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE)));
            
            // As in doAction, each action is tried in isolation, so one exception does not stop
            // the rest.
            for (Action act : actions) {
                try {
                    boolean actionTaken = false;
                    switch (act.getType()) {
                        case CONFLUENCE_COMMENT ->
                            actionTaken = CommentAction.removeComment(actionsPerformedStore, contentOpt, act, info, rest, originalTaskTemplateId);
                        case CONFLUENCE_LABEL ->
                            actionTaken = removeLabel(contentOpt, info, act.getValue(), rest);
                        // All three restriction kinds are reversed by the same restore call, which
                        // receives the full action list and the shared undo store.
                        case CONFLUENCE_RESTRICT_TO_OWNER, CONFLUENCE_RESTRICT_TO_USER, CONFLUENCE_RESTRICT_TO_GROUP ->
                            actionTaken = PermissionsAction.restorePermissions(originalTaskTemplateId, contentOpt, act, actions, rest,
                                    originalTaskTemplateId, actionsPerformedStore, info, this.permissionsUndoStore);
                        default ->
                            LOG.warning("Unknown action type");
                    }
                    if (actionTaken) {
                        LOG.log(Level.INFO, "{0} undo action taken on {1} of type {2}", new Object[]{act,title,type});
                        ret.ok();
                    } else {
                        // The failure text names the content title, unlike doAction's generic
                        // message.
                        ret.fail("Failed for "+title);
                        LOG.log(Level.INFO, "{0} undo action failed on {1} of type {2}", new Object[]{act,title,type});
                    }
                } catch (Exception ex) {
                    ret.fail(ex.getMessage());
                    LOG.warning(ex.getMessage());
                }
            }
        } else {
            // With no content, neither ok nor fail is called, so the result keeps its initial
            // state.
            LOG.log(Level.INFO, "no content to undo");
        }

        return ret;
    }

    /**
     * add label or fail if label cannot be added
     *
     * @param doc
     * @param label
     * @param info
     * @param rest
     * @return
     * @throws NoAtlassianConnectionException
     */
    private boolean addLabel(ISimpleWrapper doc, String label, ConfluenceConfirmInfo info, ConfluenceRestBase rest) throws NoAtlassianConnectionException {
        String id = doc.getId();
        Optional<ParentInfo> parentInfoOpt = info.getParent();
        // For a comment whose confirm info carries a parent, the label goes on the actionable
        // parent rather than the comment itself. For example, comment 77 under parent 12 is
        // labelled through id 12.
        if (parentInfoOpt.isPresent() && info.getType().equals("comment")) {
            // Uses the actionable parent id, as removeLabel does, so undo targets the same object.
            id = parentInfoOpt.get().getActionableParentId();
        }
        Optional<LabelCollection> labelcollection = rest.addLabel(id, label);
        // Success requires both a response and at least one label in its results; an absent or
        // empty collection counts as failure.
        if (labelcollection.isPresent() && !labelcollection.get().getResults().isEmpty()) {
            return true;
        } 
        return false;
    }

    /**
     * remove label or fail if label is not found
     *
     * @param content
     * @param info
     * @param label
     * @param rest
     * @return
     */
    private boolean removeLabel(Optional<ISimpleWrapper> content, ConfluenceConfirmInfo info, String label, ConfluenceRestBase rest) {
        // Starts empty so that a missing content item with no usable parent skips the REST call.
        String id = "";
        if (content.isPresent())
            id = content.get().getId();
        Optional<ParentInfo> parentInfoOpt = info.getParent();
        // Same parent rule as addLabel, so the label is removed from the same object it was added
        // to.
        if (parentInfoOpt.isPresent() && info.getType().equals("comment")) {
            id = parentInfoOpt.get().getActionableParentId();
        }
        // An empty id means there is nothing to remove, and that case is reported as success
        // rather than failure.
        if (!id.isEmpty()) 
            return rest.removeLabel(id, label);
        return true;
    }

    /**
     * decode file stored as a confirm path
     * get a wrapper for this type with the api to the content - caution,
     * content types can differ between cloud and on-prem return empty from rest
     * if not there - this may not be a failure, the content may have been
     * deleted
     *
     * @param rest
     * @param info
     * @return
     */
    public static Optional<ISimpleWrapper> getContentFromConfirmInfo(ConfluenceRestBase rest, ConfluenceConfirmInfo info)
            throws NoAtlassianConnectionException, FiveHundredException {
        // The client decides the branch: on-prem uses the classic content lookup, and otherwise
        // only a V2 client can resolve content.
        boolean isOnPrem = rest.isOnPrem();
        
        if (isOnPrem) {
            // One detailed fetch serves every on-prem type; the type string in the confirm info
            // then picks the wrapper.
            Optional<BaseContent> opt = rest.getBaseContentWithDetails(info);
            if (opt.isPresent()) {
                BaseContent bc = opt.get();
                switch (info.getType()) {
                    // Attachments and comments are wrapped directly, without needing a space.
                    case "attachment" -> {
                        return Optional.of(new ActionableAttachmentWrapper(bc, info));
                    }
                    case "blogpost" -> {
                        // Pages and blog posts need the content's space. If it is absent, the
                        // arrow case ends without falling through and the method returns empty.
                        Optional<Space> spaceopt = bc.getSpace();
                        if (spaceopt.isPresent()) {
                            return Optional.of(new ActionableBlogpostWrapper(spaceopt.get(), bc, info));
                        }
                    }
                    case "page" -> {
                        Optional<Space> spaceopt = bc.getSpace();
                        if (spaceopt.isPresent()) {
                            return Optional.of(new ActionablePageWrapper(spaceopt.get(), bc, info));
                        }
                    }
                    case "comment" -> {
                        return Optional.of(new ActionableCommentWrapper(bc));
                    }
                    default -> {
                    }
                }
            }
        } else if (rest instanceof ConfluenceV2Rest v2Rest) {
            switch (info.getType()) {
                case "attachment" -> {
                    Optional<V2Attachment> opt = v2Rest.getAttachmentFromConfirmInfo(info);
                    if (opt.isPresent())
                        return Optional.of(new ActionableAttachmentWrapperV2(opt.get()));
                }
                case "blogpost" -> {
                    // Blog posts and pages share one lookup told apart by the boolean (false here,
                    // true for pages), which is passed unchanged to the wrapper.
                    Optional<V2PageOrBlog> opt = v2Rest.getPageOrBlogFromConfirmInfo(info,false);
                    if (opt.isPresent())
                        return Optional.of(new ActionablePageWrapperV2(opt.get(),info,false));
                }
                case "page" -> {
                    Optional<V2PageOrBlog> opt = v2Rest.getPageOrBlogFromConfirmInfo(info,true);
                    if (opt.isPresent())
                        return Optional.of(new ActionablePageWrapperV2(opt.get(),info,true));
                }
                case "comment" -> {
                    // A comment is first looked up with the flag false and, only if that finds
                    // nothing, again with it true; the first hit is wrapped.
                    Optional<V2Comment> opt = v2Rest.getCommentById(info.getId(),false);
                    if (opt.isEmpty())
                        opt = v2Rest.getCommentById(info.getId(),true);
                    if (opt.isPresent()) 
                        return Optional.of(new ActionableCommentWrapperV2(opt.get()));
                }
                // Unknown type strings, and any case whose lookup finds nothing, end here and
                // return empty.
                default -> {
                }
            }
        }
        // Empty means not found, which callers treat as not applicable or as nothing to undo
        // rather than as an error.
        return Optional.empty();
    }
}
