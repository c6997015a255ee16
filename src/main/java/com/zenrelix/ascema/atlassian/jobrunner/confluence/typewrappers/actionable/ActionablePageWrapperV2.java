/*
 * Wraps a page or blog post from the v2 REST model, with a flag choosing whether it reports PAGE
 * or BLOG and which kind is passed to the comments call. Contents and size are built as in the v1
 * page wrapper. Owner lookup goes through UserGroupSpaceCache, and comments come from a single v2
 * comments call. Version is read without checks, so pageOrBlog must carry one.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceV2Rest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Comment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2CommentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2PageOrBlog;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.BaseWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class ActionablePageWrapperV2  implements IActionablePageWrapper {
    protected final V2PageOrBlog pageOrBlog ;
    protected final ConfluenceConfirmInfo idAndVersion ;
    /**
     * True for pages and false for blog posts; it drives getContentType and is passed to the
     * comments call.
     */
    protected final boolean isPage ;

    public ActionablePageWrapperV2(V2PageOrBlog pageOrBlog, ConfluenceConfirmInfo idAndVersion, boolean isPage) {
         this.pageOrBlog = pageOrBlog ;
         this.idAndVersion = idAndVersion ;
         this.isPage = isPage ;
    }

    @Override
    public int getVersionNumber() {
        return pageOrBlog.getVersion().getNumber() ;
    }

    @Override
    public ContentType getContentType() {
        if (isPage) {
            return ContentType.PAGE ;
        }
        return ContentType.BLOG ;
    }

    @Override
    public byte[] getContents(ConfluenceRestBase rest) {
        // Same layout as the v1 page: the title, then a space and the body if present. Blog posts
        // here are therefore joined with a space, not with the newline the v1 blog wrapper uses.
        StringBuilder title = new StringBuilder(pageOrBlog.getTitle()) ;
        Optional<String> str = pageOrBlog.getBodyText() ;
        if (str.isPresent()) {
            title.append(" ").append(str.get()) ;
        }
        return BaseWrapper.getContents(Optional.of(title.toString())) ;
    }

    @Override
    public long getFilesize() {
        // Character count of the body, 0 when absent, excluding the title.
        Optional<String> str = pageOrBlog.getBodyText() ;
        if (str.isPresent()) {
            return str.get().length() ;
        }
        return 0 ;
    }

    @Override
    public String getId() {
        return pageOrBlog.getId();
    }

    @Override
    public String getTitle() {
        return pageOrBlog.getTitle();
    }

    @Override
    public User getOwner(ConfluenceRestBase rest) {
        // Prefers the owner account, then the author, and finally a placeholder built from the
        // author id; e.g. an owner id the cache cannot resolve, paired with a known author, gives
        // the author's user.
        Optional<User> opt = UserGroupSpaceCache.getUserFromAccountId(rest, pageOrBlog.getOwnerId()) ;
        if (opt.isPresent()) {
            return opt.get() ;
        }

        opt = UserGroupSpaceCache.getUserFromAccountId(rest, pageOrBlog.getAuthorId()) ;
        if (opt.isPresent()) {
            return opt.get() ;
        }

        return User.getEmpty(pageOrBlog.getAuthorId()) ;
    }

    @Override
    public List<IActionableCommentWrapper> getComments(ConfluenceRestBase rest) throws NoAtlassianConnectionException, FiveHundredException {
        List<IActionableCommentWrapper> ret = new ArrayList<IActionableCommentWrapper>() ;
        // The cast requires a ConfluenceV2Rest; any other ConfluenceRestBase throws
        // ClassCastException here.
        ConfluenceV2Rest v2Rest = (ConfluenceV2Rest) rest ;
        // The whole list comes from one call and each result is wrapped as returned, with no
        // per-comment detail fetch as in the v1 wrapper.
        Optional<V2CommentCollection> coll = v2Rest.getComments(getId(), isPage, false) ;
        if (coll.isPresent()) {
            for (V2Comment c: coll.get().getResults()) {
                ret.add(new ActionableCommentWrapperV2(c)) ;
            }
        }

        return ret ;
    }

    /**
     * @return optional empty
     */
    @Override
    public Optional<Space> getSpace() {
        // No Space is kept by this wrapper, so callers must handle the empty case.
        return Optional.empty() ;
    }
}
