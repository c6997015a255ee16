/*
 * Adapts a V2Attachment to the actionable-attachment interface by reading its fields on demand. It
 * keeps no state beyond the wrapped object, and only getOwner calls out, through the user cache
 * with the given REST client.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.v2.V2Attachment;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.ContentType;

import java.util.Optional;

/**
 * Attachment from the V2 API; like the first-API wrapper it holds only the link to its contents.
 */
public class ActionableAttachmentWrapperV2 implements IActionableAttachmentWrapper {
    private static final long serialVersionUID = 42L;
    protected final V2Attachment attachment;

    public ActionableAttachmentWrapperV2(V2Attachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public ContentType getContentType() {
        return ContentType.ATTACHMENT;
    }

    /**
     * Only the current version's author is known here, so that author counts as owner.
     */
    @Override
    public User getOwner(ConfluenceRestBase rest) {
        // Without version data there is no author id to look up, so an empty user with an empty id
        // is returned.
        if (attachment.getVersion() == null) {
            return User.getEmpty("");
        }
        Optional<User> opt = UserGroupSpaceCache.getUserFromAccountId(rest, attachment.getVersion().getAuthorId());
        if (opt.isPresent()) {
            return opt.get();
        }
        // The author id is known but the cache found no user for it, so the empty user still
        // carries that id.
        return User.getEmpty(attachment.getVersion().getAuthorId());
    }

    @Override
    public String getId() {
        return attachment.getId();
    }

    @Override
    public int getVersionNumber() {
        // Zero marks an attachment that came without version data.
        if (attachment.getVersion() == null) {
            return 0;
        }
        return attachment.getVersion().getNumber();
    }

    @Override
    public String getTitle() {
        return attachment.getTitle();
    }

    /**
     * The link relative to the site's "/wiki" root, as the V2 API gives it.
     */
    @Override
    public Optional<String> getDownloadLink() {
        String link = attachment.getDownloadLink();
        // Null and empty both map to an absent link, so callers test only the Optional.
        if (link == null || link.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(link);
    }

    @Override
    public Optional<String> getAttachmentComment() {
        String comment = attachment.getComment();
        // Same rule as the link: an empty comment counts as no comment.
        if (comment == null || comment.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(comment);
    }
}
