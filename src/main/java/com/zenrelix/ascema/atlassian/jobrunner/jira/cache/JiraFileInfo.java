/*
 * Holds one searchable Jira item's metadata on top of FileInfoBase, plus the project admin email,
 * an attachment flag and an optional download link. The serialised JiraConfirmInfo is passed to
 * the base class as its first argument.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.cache;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraConfirmInfo;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.parsers.MimeType;

import java.util.Optional;
import java.util.Set;

/**
 * File info of one Jira item: an issue, one of its comments, an attachment or a workflow. The
 * confirm path is the serialised JiraConfirmInfo.
 */
public class JiraFileInfo extends FileInfoBase {

    private static final long serialVersionUID = 1L;

    /**
     * The project admin email address.
     */
    private final String topLevelEmailAddress;
    /**
     * True only for items built by JiraCache; issues, comments and workflows pass false.
     */
    private final boolean isAttachment;
    /**
     * The attachment's content link; null for text items.
     */
    private final String downloadLink;

    /**
     * Text items use this form, which leaves the download link null.
     */
    public JiraFileInfo(String lastModifiedBy, String owner, JiraConfirmInfo confirmInfo, String path, FileDates filedates, long size, String name, MimeType mimeType, Set<FilePermission> permissions, String projectAdminEmail, boolean isAttachment) {
        this(lastModifiedBy, owner, confirmInfo, path, filedates, size, name, mimeType, permissions, projectAdminEmail, isAttachment, null);
    }

    public JiraFileInfo(String lastModifiedBy, String owner, JiraConfirmInfo confirmInfo, String path, FileDates filedates, long size, String name, MimeType mimeType, Set<FilePermission> permissions, String projectAdminEmail, boolean isAttachment, String downloadLink) {
        super(confirmInfo.toSerialisedString(), path, name, filedates, size, lastModifiedBy, owner, mimeType, permissions);
        this.topLevelEmailAddress = projectAdminEmail;
        this.isAttachment = isAttachment;
        this.downloadLink = downloadLink;
    }

    @Override
    public String getTopLevelEmailAddress() {
        return topLevelEmailAddress;
    }

    public boolean isIsAttachment() {
        return isAttachment;
    }

    /**
     * Empty for items made with the shorter constructor, or when a null link was passed.
     */
    public Optional<String> getDownloadLink() {
        return Optional.ofNullable(downloadLink);
    }
}
