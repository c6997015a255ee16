package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestOnPremise;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceV2Rest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionableAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionableCommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionablePageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.ResponseJsonWithStatus;
import com.zenrelix.ascema.core.jobrunner.IActionsPerformedStore;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * add or remove comments on content from a task
 */
public class CommentAction {
    private static final Logger LOG = Logger.getLogger(CommentAction.class.getName());

    public static boolean addComment(IActionsPerformedStore checker, ISimpleWrapper wrap, Action commentAct,
            ConfluenceConfirmInfo info, ConfluenceRestBase rest, String origTemplate)
            throws NoAtlassianConnectionException, FiveHundredException {
        String comment = commentAct.getValue();
        Optional<ParentInfo> parentInfoOpt = info.getParent();
        
        // For content reached through a parent, the parent id keys the duplicate check and is
        // passed to the REST call; otherwise the content's own id is used.
        String parentId = parentInfoOpt.isPresent() ? parentInfoOpt.get().getParentId() : wrap.getId();
        // A hit returns true, so an action already recorded for this template, object and action
        // text is reported as taken and not repeated.
        Boolean check = checker.isAlreadyPerformed(origTemplate, parentId, commentAct.toString());
        if (check) {
            LOG.log(Level.INFO, "Ignoring duplicate comment action on object {0}", wrap.getTitle());
            return true;
        }

        // Attachments keep one comment string, so a new comment is appended to it; page comments
        // are separate objects checked by their text. Any other wrapper type returns false.
        return switch(wrap) {
            case IActionableAttachmentWrapper aWrap -> {
                Optional<String> existing = aWrap.getAttachmentComment();
                if (existing.isPresent() && !existing.get().isEmpty()) {
                    // A comment already in the text counts as done, so repeating the action never
                    // writes it twice.
                    if (existing.get().contains(comment)) {
                        yield true;
                    } else {
                        // Example: existing "draft" plus comment "secret" gives "draft secret";
                        // removeComment strips the same " secret".
                        comment = existing.get()+" "+comment;
                    }
                }
                ResponseJsonWithStatus ret = rest.addCommentToAttachment(comment,
                    parentId,wrap.getId(),wrap.getVersionNumber());
                // Recorded under the attachment id even though the duplicate check uses parentId,
                // and recorded whatever the response, so a failed write still counts as performed.
                checker.putPerformed(origTemplate, wrap.getId(), commentAct.toString());
                yield ret.success();
            }

            case IActionablePageWrapper pWrap -> {
                // Any existing comment whose body contains the text counts as done, even when the
                // text is only part of a longer comment.
                for (IActionableCommentWrapper cw : pWrap.getComments(rest)) {
                    byte[] bytes = cw.getContents(rest);
                    if (bytes.length > 0) {
                        String text = new String(bytes);
                        if (text.contains(comment)) {
                            LOG.log(Level.INFO, "already have comment {0}", comment);
                            yield true;
                        }
                    }
                }
                boolean OK = false;
                // Only the V2 and on-premise clients can add a page comment; any other client
                // leaves OK false.
                switch(rest) {
                    case ConfluenceV2Rest v2 -> {
                        OK = v2.addComment(wrap.getId(), wrap.getContentType().toString(), comment, parentId);
                    }
                    case ConfluenceRestOnPremise onPrem -> {
                        // The on-premise call needs the space, and get() throws if the wrapper has
                        // none.
                        OK = onPrem.addComment(pWrap.getSpace().get(), wrap.getId(), wrap.getContentType().toString(), comment, parentId);
                    }
                    default -> {
                    }
                }
                
                // Unlike the attachment case, only a successful add is recorded.
                if (OK)
                    checker.putPerformed(origTemplate, wrap.getId(), commentAct.toString());
                yield OK;
            }

            default -> false;
        };
    }

    public static boolean removeComment(IActionsPerformedStore checker, Optional<ISimpleWrapper> docOpt, Action commentAct,
            ConfluenceConfirmInfo info, ConfluenceRestBase rest, String origTemplate)
           throws NoAtlassianConnectionException, FiveHundredException {
        String comment = commentAct.getValue();
        
        if (docOpt.isEmpty()) {
            return true; // done - it does not exist
        }
        ISimpleWrapper wrap = docOpt.get();
        Optional<ParentInfo> parentInfoOpt = info.getParent();
        
        // Resolved the same way as in addComment so undo reaches the same parent as the original
        // action.
        String parentId = parentInfoOpt.isPresent() ? parentInfoOpt.get().getParentId() : wrap.getId();
        return switch(wrap) {
            case IActionableAttachmentWrapper aWrap -> {
                // no existing comment means nothing to remove - a missing attachment (404) also counts as done
                Optional<String> existing = aWrap.getAttachmentComment();
                String newComment = "";
                if (existing.isPresent()) {
                    newComment = existing.get();
                    // An exact match clears the whole comment; otherwise only the text with its
                    // leading space, as appended by addComment, is removed, and a comment standing
                    // first is left in place.
                    if (newComment.equals(comment))
                        newComment = "";
                    else
                        newComment = newComment.replace(" "+comment, "");
                    ResponseJsonWithStatus ret = rest.addCommentToAttachment(newComment,
                            parentId,wrap.getId(),wrap.getVersionNumber());
                    checker.putUndo(origTemplate, wrap.getId(), commentAct.toString());
                    // A 404 means the attachment is gone, so there is nothing left to undo.
                    yield ret.success() || ret.status() == 404;
                } else {
                    yield true;
                }
            }

            // remove comment
            case IActionablePageWrapper pWrap -> {
                // Stays true when no comment matches; only the result of the last removal is
                // returned.
                boolean ok = true;
                for (IActionableCommentWrapper cw : pWrap.getComments(rest)) {
                    byte[] bytes = cw.getContents(rest);
                    if (bytes.length > 0) {
                        String text = new String(bytes);
                        if (text.contains(comment )) {
                            LOG.log(Level.INFO, "found comment to remove {0}", comment);
                            ok = rest.removeComment(cw.getId());
                            checker.putUndo(origTemplate, wrap.getId(), commentAct.toString());
                        }
                    }
                }
                yield ok;
            }
            default -> false;
        };

    }

}
