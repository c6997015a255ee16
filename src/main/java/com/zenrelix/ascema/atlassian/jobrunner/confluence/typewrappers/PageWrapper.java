/*
 * Adapts one Confluence page, held as a BaseContent plus the Space passed in at construction, to
 * the IPageWrapper view the job runner reads. Most getters read an optional part of the content,
 * such as version, history, body, ancestors or restrictions. When that part is absent they return
 * a default: 0, an empty string, null, or the result of another getter. The modification date and
 * last modifier fall back to the creation date and owner, so all four depend on the history part.
 * Only getComments calls out through the passed ConfluenceRestBase, fetching each child comment
 * again in full.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.AncestorCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContentCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentHistory;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Version;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionableCommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionableCommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PageWrapper extends BaseWrapper implements IPageWrapper {

    private static final long serialVersionUID = 42L;

    /**
     * Source of nearly every value returned here; the wrapper reads it and does not change it.
     */
    private final BaseContent content;
    /**
     * Returned only by getSpace; getLocation reads the space embedded in the content instead, so
     * the two can differ.
     */
    private final Space space;

    public PageWrapper(Space space, BaseContent content, ConfluenceConfirmInfo idAndVersion) {
        super(idAndVersion);
        this.content = content;
        this.space = space;
    }

    /**
     * @return the permissions
     */
    @Override
    public Set<FilePermission> getPermissions() {
        // Read restrictions become user and department permissions; with none, the result is a
        // single company-wide permission.
        return PermissionConverters.getPermissions(content.getRestrictions());
    }
    
    /**
     * @return the versionNumber
     */
    @Override
    public int getVersionNumber() {
        Optional<Version> opt = content.getVersion();
        if (opt.isPresent()) {
            return opt.get().getNumber();
        }        
        // Pages whose content carries no version part report 0.
        return 0;
    }

    /**
     * @return the link
     */
    @Override
    public String getLink() {
        try {
            // The URL start is derived from the content and can throw MalformedURLException, which
            // is handled below.
            StringBuilder ret = getLinkUrlStart(content);            
            ret.append(content.getWebUI());            
            return ret.toString();
        } catch (MalformedURLException ex) {
            // A malformed URL is logged as a warning and the REST self URL is returned instead, so
            // this method does not throw for that case.
            Logger.getLogger(PageWrapper.class.getName()).log(Level.WARNING, null, ex);
            return content.getSelf();
        }
        
    }

    /**
     * @return the contentType
     */
    @Override
    public ContentType getContentType() {
        return ContentType.PAGE;
    }

    /**
     * @return the pageId
     */
    @Override
    public String getPageId() {
        return content.getId();
    }

    /**
     * @return the contents
     */
    @Override
    public byte[] getContents(ConfluenceRestBase rest) {
        // The indexed text is the title, then one space, then the body text if present; title
        // "Plan" with body "Step one" gives "Plan Step one", and with no body just "Plan".
        StringBuilder title = new StringBuilder(content.getTitle());
        Optional<String> str = content.getBodyText();
        if (str.isPresent()) {
            title.append(" ").append(str.get());            
        }
        return getContents(Optional.of(title.toString()));
    }

    /**
     * @return the creationDate
     */
    @Override
    public String getCreationDate() {
        Optional<ContentHistory> history = content.getHistory();
        if (history.isPresent()) {
            return history.get().getCreatedDate();
        }
        // Without history the creation date is an empty string, not null.
        return "";
    }

    /**
     * @return the owner
     */
    @Override
    public User getOwner(ConfluenceRestBase rest) {
        Optional<ContentHistory> history = content.getHistory();
        if (history.isPresent()) {
            return history.get().getCreatedBy();
        }
        // Returns null without history; getLastModifiedBy passes this null on, so callers of both
        // must handle it.
        return null;
    }

    /**
     * @return the filesize
     */
    @Override
    public long getFilesize() {
        Optional<String> str = content.getBodyText();
        if (str.isPresent()) {
            // Counts characters of the body text, not encoded bytes; 0 when there is no body.
            return str.get().length();
        }
        return 0;
    }

    /**
     * @return the id
     */
    @Override
    public String getId() {
        return content.getId();
    }

    /**
     * @return the location
     */
    @Override
    public String getLocation() {
        // Joins space key, ancestor location and "/" plus the versioned title; with no space and
        // no ancestors a page titled "Plan" gives "/Plan".
        StringBuilder ret = new StringBuilder();
        Optional<Space> space = content.getSpace();
        if (space.isPresent()) {
            ret.append(space.get().getKey());
        }
        Optional<AncestorCollection> col = content.getAncestors();
        if (col.isPresent()) {
            ret.append(col.get().getLocation());
        }
        ret.append("/").append(getTitleWithVersion());
        return ret.toString();
    }

    /**
     * @return the modificationDate
     */
    @Override
    public String getModificationDate() {
        Optional<ContentHistory> history = content.getHistory();
        if (history.isPresent()) {
            Optional<Version> opt = history.get().getLastUpdated();
            if (opt.isPresent()) {
                return opt.get().getWhen();
            }
        }
        // Falls back to the creation date, which is itself "" when there is no history at all.
        return getCreationDate();

    }

    /**
     * @return the title
     */
    @Override
    public String getTitle() {
        return content.getTitle();
    }

    /**
     * @return the lastModifiedBy
     */
    @Override
    public User getLastModifiedBy(ConfluenceRestBase rest) {
        Optional<ContentHistory> hist = content.getHistory();
        if (hist.isPresent()) {
            Optional<Version> v = hist.get().getLastUpdated();
            if (v.isPresent()) {
                return v.get().getBy();
            }
        }
        // Falls back to the creator, which is null when there is no history.
        return getOwner(rest);
    }

    /**
     * @return the self
     */
    @Override
    public String getSelf() {
        return content.getSelf();
    }

    @Override
    public List<IActionableCommentWrapper> getComments(ConfluenceRestBase rest) throws NoAtlassianConnectionException, FiveHundredException {
        List<IActionableCommentWrapper> ret = new ArrayList<>();
        Optional<BaseContentCollection> comments = content.getCommentChildren();
        if (comments.isPresent()) {            
            // The child comments here are skeletons, so each is fetched again by id with full
            // details.
            for (BaseContent skelComment : comments.get().getResults()) {
                ConfluenceConfirmInfo confirm = new ConfluenceConfirmInfo(skelComment.getId());
                // Connection and server errors from this call propagate and discard the comments
                // gathered so far; an empty result just skips that comment.
                Optional<BaseContent> contentOpt = rest.getBaseContentWithDetails(confirm);
                if (contentOpt.isPresent()) {
                    BaseContent bc = contentOpt.get();
                    ActionableCommentWrapper wrap = new ActionableCommentWrapper(bc);
                    ret.add(wrap);
                }
            }
            
        }        
        return ret;
    }

    

    /**
     * @return the space
     */
    @Override
    public Optional<Space> getSpace() {
        // Optional.of throws NullPointerException if the wrapper was built with a null space.
        return Optional.of(space);
    }



}
