/*
 * Confirms one Confluence item named by the command's confirm path. The path is parsed into
 * confirm info, first as JSON and then in the older format. The matching content is fetched over a
 * REST connection opened for this call, and its bytes are read in the way its wrapper type needs.
 * The title and bytes then go to the inherited runConfirm. Unreadable paths, missing download
 * links, unknown types and the three caught REST errors give ALL_FAILED_RESULTS_NOT_CHANGED.
 * Content that can no longer be found gives ALL_OK_RESULTS_NOT_CHANGED.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionableAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionableCommentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IActionablePageWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;

import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConfluenceConfirmer extends BaseConfirmer {
    private static final Logger LOG = Logger.getLogger(ConfluenceConfirmer.class.getName());
    private final ConfirmCommand command;
    private final IConfirmCallback callback;

    public ConfluenceConfirmer(ConfirmCommand command, IConfirmCallback callback) {
        this.command = command;
        this.callback = callback;
    }

    public ConfirmResultType confirm() {
        ConfluenceConfirmInfo idAndV;
        try {
            // A JsonProcessingException here means the path is not in the JSON form, so the catch
            // retries it with the older parser instead of failing.
            idAndV = ConfluenceConfirmInfo.fromString(command.getConfirmPath());
        } catch (JsonProcessingException e) {
            LOG.log(Level.INFO, "Error in deserialise {0} try to deserialise with old format", e.getMessage());
            idAndV = ConfluenceConfirmInfo.fromStringOldFormat(command.getConfirmPath());
        }
        // This check covers whichever parser produced the info.
        if (idAndV.isEmpty()) {
            // java.util.logging formats with MessageFormat, where a single quote starts quoted
            // text, so the doubled quote prints one apostrophe.
            LOG.log(Level.INFO, "Can''t read confirm path {0}", command.getConfirmPath());
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }

        // Try-with-resources closes the connection on every return path below, including the early
        // failure returns.
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            Optional<ISimpleWrapper> opt = ConfluenceActionator.getContentFromConfirmInfo(rest, idAndV);
            if (opt.isPresent()) {
                byte[] content;
                ISimpleWrapper basecontent = opt.get();
                // The first matching check wins, so a wrapper implementing several of these
                // interfaces is read as an attachment before a comment or page.
                if (basecontent instanceof IActionableAttachmentWrapper attachmentWrapper) {
                    Optional<String> downloadLink = attachmentWrapper.getDownloadLink();
                    if (downloadLink.isEmpty()) {
                        LOG.log(Level.INFO, "no download link {0}", command.getFilePath());
                        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
                    }
                    // The link omits the domain, which this REST client adds when downloading.
                    content = rest.downloadFromLinkWithoutDomain(downloadLink.get());
                } else if (basecontent instanceof IActionableCommentWrapper commentWrapper) {
                    content = commentWrapper.getContents(rest);
                } else if (basecontent instanceof IActionablePageWrapper pageWrapper) {
                    content = pageWrapper.getContents(rest);
                } else {
                    LOG.log(Level.WARNING, "unknown content type {0}", basecontent.getContentType());
                    return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
                }
                return runConfirm(basecontent.getTitle(), content, callback, command);
            } else {
                LOG.log(Level.INFO, "Confirm content has gone {0}", command.getFilePath());
                // Missing content is reported as OK rather than failed, and runConfirm is not
                // called.
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }
        } catch (NoAtlassianConnectionException | FiveHundredException | NotFoundException ex) {
            LOG.info(ex.getMessage());
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
    }
}
