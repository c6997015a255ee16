/*
 * Presents a page or blog post from the V2 data model as an IPageWrapper. Permissions and the
 * parent location are worked out by the caller and fixed at construction, not read from the
 * content. Dates and the web link come from the wrapped V2 object. The last modifier is looked up
 * in UserGroupSpaceCache by the version's author id, with a placeholder user when the lookup finds
 * nothing.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2PageOrBlog;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ActionablePageWrapperV2;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Optional;
import java.util.Set;

public class PageWrapperV2 extends ActionablePageWrapperV2 implements IPageWrapper {

    /**
     * Parent path only; getLocation appends the versioned title.
     */
    private final String location;
    private final Set<FilePermission> permissions;
    

    public PageWrapperV2(V2PageOrBlog pageOrBlog, ConfluenceConfirmInfo idAndVersion, boolean isPage, String location, Set<FilePermission> permissions) {
        super(pageOrBlog, idAndVersion, isPage);        
        this.location = location;
        this.permissions = permissions;
    }

    @Override
    public Set<FilePermission> getPermissions() {
        return permissions;
    }

    @Override
    public String getCreationDate() {
        return pageOrBlog.getCreatedAt();
    }

    /**
     * @return the location
     */
    public String getParentLocation() {
        return location;
    }

    /**
     * @return the location
     */
    @Override
    public String getLocation() {
        // With location "DEV/Docs" and a current page titled "Plan", this returns "DEV/Docs/Plan".
        return location + "/" + getTitleWithVersion();
    }

    @Override
    public String getModificationDate() {
        // The modification date is the creation time of the page's current version.
        return pageOrBlog.getVersion().getCreatedAt();
    }

    @Override
    public String getTitleWithVersion() {
        StringBuilder ret = new StringBuilder(getTitle());        
        // Only non-current versions get a suffix; version 3 of "Plan" gives "Plan (Version 3)".
        if (!getConfirmInfo().isCurrentVersion()) {
            ret.append(" (Version ").append(getConfirmInfo().getVersion()).append(")");            
        }
        return ret.toString();
    }

    @Override
    public ConfluenceConfirmInfo getConfirmInfo() {
        return idAndVersion;
    }

    @Override
    public String getPageId() {
        return pageOrBlog.getId();
    }

    @Override
    public User getLastModifiedBy(ConfluenceRestBase rest) {        
        Optional<User> opt = UserGroupSpaceCache.getUserFromAccountId(rest, pageOrBlog.getVersion().getAuthorId());
        if (opt.isPresent()) {
            return opt.get();
        }
        // A placeholder built from the author id is returned so this method never returns null.
        return User.getEmpty(pageOrBlog.getVersion().getAuthorId());
    }

    @Override
    public String getLink() {
        return pageOrBlog.getWebUI();        
    }    

    @Override
    public String getSelf() {
        // V2 pages carry no REST self link, so an empty string is returned.
        return "";
    }
    
    
    
    

}
