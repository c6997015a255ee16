/*
 * Wraps a v1 page, meaning BaseContent plus its Space, for processing. It answers identity,
 * version, owner and size from the content already loaded and renders title and body as bytes. It
 * also expands the comment children into comment wrappers. Only getComments goes back to
 * Confluence, issuing one detail request per comment through the rest connection.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentHistory;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Version;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.BaseWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ActionablePageWrapper implements IActionablePageWrapper {
    private static final long serialVersionUID = 42L;
    private final BaseContent content;
    /**
     * Held only so getSpace can return it.
     */
    private final Space space ;

    public ActionablePageWrapper(Space space, BaseContent content, ConfluenceConfirmInfo idAndVersion) {
        this.space = space ;
        this.content = content;
    }

    /**
     * Yields 0 when the content carries no version.
     */
    public int getVersionNumber() {
        Optional<Version> opt = content.getVersion() ;
        if (opt.isPresent()) {
            return opt.get().getNumber() ;
        }
        return 0 ;
    }

    public ContentType getContentType() {
        return ContentType.PAGE;
    }

    /**
     * The title always comes first, then a space and the body if one was loaded; e.g. title "Plan"
     * with body "Step 1" gives "Plan Step 1", and with no body just "Plan".
     */
    public byte[] getContents(ConfluenceRestBase rest) {
        StringBuilder title = new StringBuilder(content.getTitle()) ;
        Optional<String> str = content.getBodyText() ;
        if (str.isPresent()) {
            title.append(" ").append(str.get()) ;
        }
        return BaseWrapper.getContents(Optional.of(title.toString())) ;
    }

    /**
     * Counts body characters only, so the title that getContents adds is not included.
     */
    public long getFilesize() {
        Optional<String> str = content.getBodyText() ;
        if (str.isPresent()) {
            return str.get().length() ;
        }
        return 0 ;
    }

    /**
     * Creator from the content history, or null when no history was loaded.
     */
    public User getOwner(ConfluenceRestBase rest) {
        Optional<ContentHistory> history = content.getHistory();
        if (history.isPresent()) {
            return history.get().getCreatedBy() ;
        }
        return null ;
    }

    public String getId() {
        return content.getId();
    }

    public String getTitle() {
        return content.getTitle();
    }

    /**
     * Fetches the full details of each first-level comment of this page
     * and wraps the ones that could be loaded.
     */
    public List<IActionableCommentWrapper> getComments(ConfluenceRestBase rest) throws NoAtlassianConnectionException, FiveHundredException {
        List<IActionableCommentWrapper> ret = new ArrayList<IActionableCommentWrapper>() ;

        Optional<BaseContentCollection> comments = content.getCommentChildren() ;
        if (comments.isPresent()) {
            for (BaseContent skelComment: comments.get().getResults()) {
                // Each child is re-fetched by id with full details before wrapping; a comment the
                // fetch does not return is skipped, and a NoAtlassianConnectionException or
                // FiveHundredException from the fetch propagates and discards the comments
                // gathered so far.
                ConfluenceConfirmInfo confirm = new ConfluenceConfirmInfo(skelComment.getId()) ;
                Optional<BaseContent> contentOpt = rest.getBaseContentWithDetails(confirm) ;
                if (contentOpt.isPresent()) {
                    BaseContent bc = contentOpt.get() ;
                    ActionableCommentWrapper wrap = new ActionableCommentWrapper(bc) ;
                    ret.add(wrap) ;
                }
            }
        }

        return ret ;
    }

    /**
     * Always present and holding the space given at construction; Optional.of throws if that space
     * was null.
     */
    public Optional getSpace() {
        return Optional.of(space) ;
    }
}
