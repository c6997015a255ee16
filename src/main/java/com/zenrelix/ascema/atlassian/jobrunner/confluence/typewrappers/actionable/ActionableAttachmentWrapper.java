/*
 * Adapts a Confluence attachment held as BaseContent to the wrapper contract, answering type, id,
 * title, owner, version, download link and attachment comment straight from the wrapped object.
 * Nothing is fetched over REST, and the rest argument to getOwner is not read.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.BaseContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentHistory;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Version;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;

import java.util.Optional;

public class ActionableAttachmentWrapper implements IActionableAttachmentWrapper {
    private static final long serialVersionUID = 42L;
    private final BaseContent attachment;

    public ActionableAttachmentWrapper(BaseContent attachment, ConfluenceConfirmInfo idAndVersion) {
        this.attachment = attachment;
    }

    public ContentType getContentType() {
        return ContentType.ATTACHMENT ;
    }

    /**
     * Owner is the creator recorded in the content history; the result is null, not an empty user,
     * when no history was loaded, so callers must check for null.
     */
    public User getOwner(ConfluenceRestBase rest) {
        Optional<ContentHistory> history = attachment.getHistory();
        if (history.isPresent()) {
            return history.get().getCreatedBy();
        }
        return null;
    }

    public String getId() {
        return attachment.getId();
    }

    public String getTitle() {
        return attachment.getTitle();
    }

    /**
     * Yields 0 when the content carries no version, so 0 means unknown rather than a real version
     * number.
     */
    public int getVersionNumber() {
        Optional<Version> opt = attachment.getVersion();
        if (opt.isPresent()) {
            return opt.get().getNumber() ;
        }
        return 0 ;
    }

    public Optional<String> getDownloadLink() {
        return attachment.getDownloadLink() ;
    }


    public Optional<String> getAttachmentComment() {
        return attachment.getAttachmentComment() ;
    }
}
