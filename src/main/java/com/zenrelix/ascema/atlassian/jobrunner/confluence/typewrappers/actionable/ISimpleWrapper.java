/*
 * Base contract for each wrapped Confluence item: type, id, title, version and an owner resolved
 * with a rest connection. It extends Serializable, so implementations need serializable fields.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;

import java.io.Serializable;

public interface ISimpleWrapper extends Serializable {
    ContentType getContentType() ;
    User getOwner(ConfluenceRestBase rest) ;
    String getId() ;
    int getVersionNumber() ;
    public String getTitle();
}
