/*
 * Re-reads one calendar event named by a GoogleConfirmInfo and runs its summary, its description
 * and one downloaded attachment through the confirm callback, mapping the outcome to a
 * ConfirmResultType. Credentials come from the user id, or from the group id if there is no user
 * id. Without credentials or an event id, the result is ALL_FAILED_RESULTS_NOT_CHANGED. A missing,
 * empty or cancelled event, or a 404 from the API, counts as ALL_OK_RESULTS_NOT_CHANGED. Any other
 * I/O failure is logged and falls through to the failed result.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.jobrunner.BaseConfirmer;
import com.zenrelix.ascema.core.jobrunner.ConfirmResultType;
import com.zenrelix.ascema.core.jobrunner.IConfirmCallback;
import com.zenrelix.ascema.endpointcommon.domain.ConfirmCommand;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.parsers.ParseResult;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttachment;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.auth.oauth2.GoogleCredentials;

import java.io.IOException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

public class GCalendarConfirmer extends BaseConfirmer {

    static ConfirmResultType confirmRedacted(GoogleConfirmInfo confirmInfo,  ConfirmCommand command, IConfirmCallback callback) {
        Optional<String> userOpt = confirmInfo.getUserId();
        Optional<String> groupOpt = confirmInfo.getGroupId();
        Optional<String> evtOpt = confirmInfo.getEventId();
        Optional<GoogleCredentials> credsOpt = Optional.empty();
        if (userOpt.isPresent()) {
            credsOpt = GoogleCredentialsFactory.getCredentailsForUser(userOpt.get());
        } else if (groupOpt.isPresent()) {
            // The group id goes through the same per-user credential lookup; when both ids are
            // present, the user id wins.
            credsOpt = GoogleCredentialsFactory.getCredentailsForUser(groupOpt.get());
        }        
        if (credsOpt.isPresent() && evtOpt.isPresent()) {
            Calendar calService = ServiceFactory.getInstance().getCalendarFromCredentials(credsOpt.get());
            try {
                Event ev = calService.events().get("primary", evtOpt.get()).execute();
                // Event is a Google JSON map, so a size of zero means the response carried no
                // fields at all; this is treated like an event that no longer exists.
                if (ev == null || ev.size() == 0) return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
                // A null status is handled the same way as a cancelled one, so neither is
                // confirmed.
                if (ev.getStatus() == null || ev.getStatus().equals("cancelled")) return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
                
                EventWrapper event = new EventWrapper(ev);
                ParseResult res = new ParseResult(event.getSummary(), new Metadata());
                // The summary and the description are each confirmed as separate parse results
                // under the same event id, before any attachment is looked at.
                callback.confirm(event.getId(), res);
                res = new ParseResult(event.getDescription(), new Metadata());
                callback.confirm(event.getId(), res);
                if (event.getAttachments() != null && !event.getAttachments().isEmpty()) {
                    for (EventAttachment attachment : event.getAttachments()) {
                        // The Drive client is built from the same credentials as the calendar
                        // client, so attachments are read as the same user or group.
                        Drive drive = ServiceFactory.getInstance().getDriveFromCredentials(credsOpt.get());
                        if (FileHelpers.isIgnoreType(attachment.getMimeType())) {
                            continue;
                        }
                        File file = null;
                        Optional<File> f = FileHelpers.getFileFromGoogle(drive, attachment.getFileId());
                        if (f.isEmpty()) {
                            continue;
                        }
                        file = f.get();
                        Optional<byte[]> opt = FileHelpers.downloadFileContent(drive, file);
                        if (opt.isPresent()) {
                            byte[] decodedString = opt.get();
                            if (decodedString.length > 0) {
                                // Only the first attachment that downloads to a non-empty byte
                                // array is confirmed, and its result is returned at once; later
                                // attachments are not examined.
                                return runConfirm(attachment.getTitle(), decodedString, callback, command);

                            }
                        }
                    }
                }
                // This is reached when there are no attachments, when every attachment is an
                // ignored type or is missing from Drive, or when none has content.
                return ConfirmResultType.CHECK_FLAG;
            } catch (GoogleJsonResponseException ex) {
                // A 404 means the event is gone, so there is nothing left to confirm and the
                // result counts as OK.
                if (ex.getStatusCode() == 404) return ConfirmResultType.ALL_OK_RESULTS_NOT_CHANGED;
                Logger.getLogger(GCalendarIterator.class.getName()).log(Level.WARNING, ex.getMessage());
            } catch (IOException e) {
                Logger.getLogger(GCalendarIterator.class.getName()).log(Level.WARNING, e.getMessage());
            }
        }
        return ConfirmResultType.ALL_FAILED_RESULTS_NOT_CHANGED;
    }

    
}
