/*
 * Wraps a comment from the v1 model, held as BaseContent, so it can be handled like pages: as
 * content with bytes, size, owner and a generated title.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentHistory;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Version;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.BaseWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;

import java.util.Optional;

public class ActionableCommentWrapper implements IActionableCommentWrapper {
    private static final long serialVersionUID = 42L;
    private final BaseContent comment;

    public ActionableCommentWrapper(BaseContent comment) {
        this.comment = comment;
    }

    public int getVersionNumber() {
        Optional<Version> opt = comment.getVersion() ;
        if (opt.isPresent()) {
            return opt.get().getNumber() ;
        }
        return 0 ;
    }

    public ContentType getContentType() {
        return ContentType.COMMENT;
    }

    /**
     * Size is the character count of the body text, which is not necessarily the length of the
     * bytes from getContents, and 0 when no body was loaded.
     */
    public long getFilesize() {
        Optional<String> str = comment.getBodyText() ;
        if (str.isPresent()) {
            return str.get().length() ;
        }
        return 0 ;
    }

    /**
     * Passes the Optional body straight through, so BaseWrapper.getContents decides what an absent
     * body yields; no title is prepended, unlike pages.
     */
    public byte[] getContents(ConfluenceRestBase rest) {
        Optional<String> str = comment.getBodyText() ;
        return BaseWrapper.getContents(str) ;
    }

    /**
     * Creator from the content history, or null when no history was loaded.
     */
    public User getOwner(ConfluenceRestBase rest) {
        Optional<ContentHistory> history = comment.getHistory();
        if (history.isPresent()) {
            return history.get().getCreatedBy() ;
        }
        return null ;
    }

    public String getId() {
        return comment.getId();
    }

    /**
     * Comments have no title of their own, so a label is built from the id, with a leading space;
     * e.g. id 123 gives " Comment (123)".
     */
    public String getTitle() {
        return " Comment (" + getId() + ")";
    }
}
