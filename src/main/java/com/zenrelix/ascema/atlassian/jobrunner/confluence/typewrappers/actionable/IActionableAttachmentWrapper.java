package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable;

import java.util.Optional;

/**
 * An attachment that can be actioned: its contents come from its download link, and it may carry
 * a comment of its own.
 */
public interface IActionableAttachmentWrapper extends ISimpleWrapper {

    /**
     * Empty when there is no link to fetch the contents from.
     */
    Optional<String> getDownloadLink();

    Optional<String> getAttachmentComment();
}
