/*
 * Wraps a comment from the v2 REST model. Version and body are read directly, without Optional
 * checks, so the V2Comment must carry both.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Comment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.BaseWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;

import java.util.Optional;

public class ActionableCommentWrapperV2 implements IActionableCommentWrapper {
    protected final V2Comment comment ;

    public ActionableCommentWrapperV2(V2Comment comment) {
        this.comment = comment ;
    }

    @Override
    public int getVersionNumber() {
        return comment.getVersion().getNumber() ;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.COMMENT ;
    }

    @Override
    public byte[] getContents(ConfluenceRestBase rest) {
        return BaseWrapper.getContents(Optional.of(comment.getBody())) ;
    }

    @Override
    public long getFilesize() {
        // Character count of the body, not its encoded byte length.
        return comment.getBody().length() ;
    }

    @Override
    public String getId() {
        return comment.getId();
    }

    @Override
    public String getTitle() {
        // Same " Comment (id)" label as the v1 wrapper, so both forms display alike.
        return " Comment (" + comment.getId() + ")";
    }

    @Override
    public User getOwner(ConfluenceRestBase rest) {
        // Resolves the version author's account id through UserGroupSpaceCache with the given
        // connection; if that finds nothing, a placeholder user built from the same id is returned
        // instead of null, unlike the v1 wrapper.
        Optional<User> opt = UserGroupSpaceCache.getUserFromAccountId(rest, comment.getVersion().getAuthorId()) ;
        if (opt.isPresent()) {
            return opt.get() ;
        }
        return User.getEmpty(comment.getVersion().getAuthorId()) ;
    }
}
