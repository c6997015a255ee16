/*
 * Re-reads an Office 365 calendar event named by an O365ConfirmInfo and passes its content to a
 * confirm callback, returning a ConfirmResultType. Both the owner id from CalendarIterator and the
 * event id are required, and the isUser flag chooses between the user and group event lookups. The
 * event's subject and parsed body go to the callback first. The first file attachment, if there is
 * one, then goes through runConfirm, and its result is returned in place of CHECK_FLAG.
 */
package com.zenrelix.ascema.o365.jobrunner.calendar;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.parsers.ParseResult;
import com.microsoft.graph.beta.models.Attachment;
import com.microsoft.graph.beta.models.Event;

import java.util.List;
import java.util.Optional;

import org.apache.tika.metadata.Metadata;

public class CalendarConfirmer extends BaseConfirmer {
    public static ConfirmResultType confirmRedacted(
            final O365Client client,
            O365ConfirmInfo confirmInfo,
            ConfirmCommand command,
            IConfirmCallback callback) {
        String id = CalendarIterator.getId(confirmInfo);
        // An empty owner id, like a missing event id further down, gives
        // ALL_FAILED_RESULTS_NOT_CHANGED.
        if (id.isEmpty()) {
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
        Optional<String> eventIdOpt = confirmInfo.getEventId();
        if (eventIdOpt.isPresent()) {
            String eventId = eventIdOpt.get();
            final Optional<Event> eventOpt;
            if (confirmInfo.isIsUser() ) {
                eventOpt = client.getEventForUser(id, eventId);
            } else{
                eventOpt = client.getEventForGroup(id, eventId);                
            }
            // An event that can no longer be fetched counts as all OK with results unchanged, not
            // as a failure.
            if (eventOpt.isEmpty()) {
                return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
            }
            Event event = eventOpt.get();
            // The body text is paired with empty Tika metadata.
            ParseResult res = new ParseResult(
                    CalendarIterator.parseBodyText(event),
                    new Metadata());
            callback.confirm(event.getSubject(), res);

            //if there are attachments, confirm the first file attachment
            if (event.getHasAttachments()) {
                List<Attachment> attachments = client.getCalendarAttachments(confirmInfo.isIsUser(), id, event);
                for (Attachment attachment : attachments) {
                    // Attachments with any other OData type are skipped, and the return inside the
                    // loop means later file attachments are never confirmed.
                    if (attachment.getOdataType().equals("#microsoft.graph.fileAttachment")) {
                        byte[] decodedString = client.extractMailAttachmentContent(attachment);
                        return runConfirm(attachment.getName(), decodedString, callback, command);
                    }
                }
            }
        } else {
            return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
        }
        // Reached when the event has no attachments or none of them is a file attachment.
        return ConfirmResultType.CHECK_FLAG;
    }

}
