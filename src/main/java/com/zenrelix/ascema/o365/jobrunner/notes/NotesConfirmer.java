/*
 * Confirms a OneNote page after an action by fetching it again for the user or group in the
 * confirm info. The page's title and text go to the callback first. Then the page's object
 * elements are tried in order, and the first attachment whose content can be read is handed to
 * runConfirm under its data-attachment name, and that result is returned. Missing ids give
 * ALL_FAILED, an unreadable page gives ALL_OK, and a page with no readable attachment gives
 * CHECK_FLAG.
 */
package com.zenrelix.ascema.o365.jobrunner.notes;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.parsers.ParseResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Re-reads a OneNote page to check its current content after actions: the page text goes to the
 * callback first, then the first embedded file decides.
 */
public class NotesConfirmer extends BaseConfirmer {

    private static final Logger LOG = Logger.getLogger(NotesConfirmer.class.getName());

    public static ConfirmResultType confirmRedacted(O365Client client, O365ConfirmInfo confirmInfo, ConfirmCommand command, IConfirmCallback callback) {
        // The owner id is the user id or the group id, chosen by the same flag that readPage and
        // the attachment download are given below.
        Optional<String> ownerOpt = confirmInfo.isIsUser() ? confirmInfo.getUserId() : confirmInfo.getGroupId();
        Optional<String> pageOpt = confirmInfo.getPageId();
        if (ownerOpt.isEmpty() || pageOpt.isEmpty()) {
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
        // A page that can no longer be read counts as OK, not as a failure.
        Optional<Document> doc = NotesIterator.readPage(client, confirmInfo.isIsUser(), ownerOpt.get(), pageOpt.get());
        if (doc.isEmpty()) {
            return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
        }
        callback.confirm(doc.get().title(), new ParseResult(doc.get().text(), new Metadata()));

        // Only the first attachment that downloads is confirmed; a read failure is logged and the
        // loop moves on to the next object element.
        for (Element obj : doc.get().getElementsByTag("object")) {
            String data = obj.attr("data");
            if (data.isEmpty()) {
                continue;
            }
            try (InputStream is = client.getNotesAttachmentContent(confirmInfo.isIsUser(), ownerOpt.get(), data)) {
                // A null stream is confirmed as empty content rather than skipped.
                byte[] bytes = is == null ? new byte[0] : is.readAllBytes();
                return runConfirm(obj.attr("data-attachment"), bytes, callback, command);
            } catch (IOException | RuntimeException ex) {
                LOG.log(Level.WARNING, "Failed to read OneNote attachment {0}", ex.getMessage());
            }
        }
        return ConfirmResultType.CHECK_FLAG;
    }
}
