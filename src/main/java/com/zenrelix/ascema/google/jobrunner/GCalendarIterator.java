/*
 * Scans the primary calendar of one user or group within the configured date window. Each event
 * becomes a GoogleFileInfo with a description sub-part and parsed attachment sub-parts, and is
 * handed to the search runner's callback together with a GoogleConfirmInfo. run pages through
 * events.list and checks the inherited stop flag between events and between pages. Progress and
 * completion are recorded in the SearchFolderState, so a finished calendar is skipped when the
 * search resumes. getContent rebuilds a single event as iCalendar bytes, with the attachments
 * embedded. createMetadata and parseAttachment are static, so they can be used without an
 * iterator.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.core.fileinfo.EmailSubPartDetails;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.google.api.client.util.DateTime;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttachment;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.calendar.model.Events;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.Encoding;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.Attach;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.immutable.ImmutableVersion;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

public class GCalendarIterator extends BaseGoogleIterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(GCalendarIterator.class.getName());
    /**
     * The Drive client is built from the same credentials as the calendar client; it is used only
     * to fetch event attachments by file id.
     */
    private final Drive drive;
    private final Calendar service;
    /**
     * The constructor takes the GCalendarSearchRunner itself, so every processed event goes back
     * to the runner that started this iterator.
     */
    private final IGoogleDriveIterationCallback callback;
    private final SearchFilterCommon config;
    /**
     * One recursive parser is built per iterator and reused for every attachment of every event.
     */
    private final ParserRecursive parser;

    GCalendarIterator(UserOrGroup ug, Drive drive, Calendar calService, int sleepBetweenFilesMs, GCalendarSearchRunner callback, SearchFilterCommon config, SearchFolderState searchState) {
        super(ug, sleepBetweenFilesMs, config, searchState);
        this.drive = drive;
        this.service = calService;
        this.callback = callback;
        this.config = config;
        this.parser = ParserFactory.buildRecurisveParser();
        // This is a JVM-wide system property, so each construction rewrites the same process-wide
        // setting for every ical4j user, not only for this iterator.
        System.setProperty("net.fortuna.ical4j.timezone.cache.impl", "net.fortuna.ical4j.util.MapTimeZoneCache");
    }

    /**
     * Returns an empty array when there is no event id, when the API returns null, or when
     * fetching, downloading or serializing throws an IOException.
     */
    @Override
    public byte[] getContent(GoogleConfirmInfo info) {
        Optional<String> eventIdOpt = info.getEventId();
        if (eventIdOpt.isPresent()) {
            try {
                // The whole event is fetched, since its times, summary, UID, description, attendees
                // and attachments are all read below.
                Event event = service.events().get("primary", eventIdOpt.get()).execute();
                if (event != null) {
                    EventWrapper ev = new EventWrapper(event);
                    // create a calendar
                    net.fortuna.ical4j.model.Calendar ret = new net.fortuna.ical4j.model.Calendar();
                    ret.add(new ProdId(getDisplayName()));
                    ret.add(ImmutableVersion.VERSION_2_0);

                    // define event
                    long startTime = ev.getStartAsMillisSinceEpoch();
                    long endTime = ev.getEndAsMillisSinceEpoch();

                    String eventName = ev.getSummary();
                    // The event times come from epoch milliseconds, and the summary becomes the
                    // VEvent name.
                    VEvent meeting = new VEvent(Instant.ofEpochMilli(startTime), Instant.ofEpochMilli(endTime), eventName);
                    Uid uid = new Uid(ev.getICalUID());
                    meeting.add(uid);
                    // A Description property is added only for a non-empty description, so events
                    // without one serialize without that property.
                    if (ev.getDescription().length() > 0) {
                        meeting.add(new Description(ev.getDescription()));
                    }
                    if (ev.getAttendees() != null) {
                        for (EventAttendee in : ev.getAttendees()) {
                            Attendee atendee = new Attendee(in.getEmail());
                            atendee.add(new Cn(in.getEmail()));
                            // Optional takes precedence over resource, so an optional resource
                            // becomes OPT_PARTICIPANT. The common name is set to the email address
                            // as well.
                            if (in.isOptional()) {
                                atendee.add(Role.OPT_PARTICIPANT);
                            } else if (in.isResource()) {
                                atendee.add(Role.NON_PARTICIPANT);
                            } else {
                                atendee.add(Role.REQ_PARTICIPANT);
                            }
                            meeting.add(atendee);
                        }
                    }
                    if (ev.getAttachments() != null && !ev.getAttachments().isEmpty()) {
                        for (EventAttachment attachment : ev.getAttachments()) {
                            // BINARY value with BASE64 encoding makes ical4j write the attachment
                            // bytes inline rather than as a URI reference.
                            ParameterList params = new ParameterList(List.of(Value.BINARY, Encoding.BASE64));
                            
                            // download the attachment content through drive
                            Optional<File> f = FileHelpers.getFileFromGoogle(drive, attachment.getFileId());
                            // Unlike processEvent, no MIME types are filtered out here, so every
                            // attachment that Drive can find is embedded. Attachments that are not
                            // found are skipped silently.
                            if (f.isPresent()) {
                                // An IOException while reading an attachment abandons the whole
                                // event, and the outer catch returns an empty array.
                                byte[] decodedString = FileHelpers.downloadFile(drive, f.get()).readAllBytes();
                                Attach attach = new Attach(params, decodedString);
                                meeting.add(attach);
                            }
                        }
                    }
                    ret.add(meeting);

                    CalendarOutputter outputter = new CalendarOutputter();
                    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();) {
                        outputter.output(ret, bytes);
                        return bytes.toByteArray();
                    } catch (IOException ex) {
                        Logger.getLogger(GCalendarIterator.class.getName()).log(Level.WARNING, ex.getMessage());
                    }
                }
            } catch (IOException ex) {
                Logger.getLogger(GCalendarIterator.class.getName()).log(Level.WARNING, ex.getMessage());
            }
        }
        return new byte[0];
    }

    @Override
    public String getLoggingName() {
        return getDisplayName();
    }

    @Override
    public void run() {
        try {
            // A calendar already marked complete in the pause/resume state is not scanned again.
            if (searchState.isComplete()) {
                LOG.log(Level.INFO, "Already processed, skipping calendar {0}", getDisplayName());
                return;
            }
            if (this.stop) {
                return;
            }
            // The earliest start and the latest end across the filters form a single window. For
            // example, filters of the 1st–5th and the 3rd–10th of a month give timeMin at the
            // start of the 1st and timeMax at the end of the 10th. A missing side leaves that
            // bound open.
            Optional<LocalDate> start = config.getEarliestOfStartDates();
            Optional<LocalDate> end = config.getLatestOfEndDates();
            DateTime timeMin = null;
            DateTime timeMax = null;
            if (start.isPresent()) {
                timeMin = localDateToDateTimeAtStartOfDay(start.get());
            }
            if (end.isPresent()) {
                timeMax = localDateToDateTimeAtEndOfDay(end.get());
            }
            // "primary" is the main calendar of the account whose credentials built this Calendar
            // client.
            Calendar.Events.List request = service.events().list("primary");
            if (timeMax != null) {
                request = request.setTimeMax(timeMax);
            }
            if (timeMin != null) {
                request = request.setTimeMin(timeMin);
            }
            do {
                try {
                    Events events = request.execute();
                    if (events == null || events.getItems() == null) {
                        break;
                    }
                    for (Event e : events.getItems()) {
                        processEvent(new EventWrapper(e));
                    }
                    // On the last page the next token is null, which ends the loop condition
                    // below.
                    request.setPageToken(events.getNextPageToken());
                } catch (IOException e) {
                    LOG.log(Level.WARNING, "Calandar iterator for {0} {1}", new Object[]{this.getDisplayName(), e.getMessage()});
                    // After an I/O error the scan ends at the failed page and the calendar is left
                    // unfinished, so a later run scans it again.
                    return;
                }
            } while (!this.stop && request.getPageToken() != null && request.getPageToken().length() > 0);
            // A stopped scan is not marked finished, so it is picked up again on resume.
            if (!this.stop) {
                this.searchState.setFolderSearchFinished(true);
            }
        } catch (Exception ex) {
            Logger.getLogger(GCalendarIterator.class.getName()).log(Level.WARNING, null, ex);
            this.searchState.setFolderSearchFinished(false);
        }
    }

    /**
     * Events rejected by the date filter still call fileProcessed, with a size of zero, so the
     * processed count includes skipped events.
     */
    private void processEvent(EventWrapper event) {
        if (this.stop) {
            return;
        }
        if (this.TRACE_LOG) {
            LOG.log(Level.INFO, "process {0}", event.getICalUID());
        }
        // The calendar API's creation time stands in for both the created and the modified date,
        // so the date filter sees a single instant.
        Instant ftModify = event.getCreated();
        Instant ftCreate = ftModify;
        FileDates fileDates = new FileDates(ftCreate, ftModify, null);
        boolean dateOk = datesOK(ftModify, ftCreate);
        long size = 0;
        if (dateOk) {
            String creator = event.getCreatorEmail();
            String eventDateTime = event.getStartAsString();
            String nameFirstPart = event.getSummary();
            if (nameFirstPart == null) {
                nameFirstPart = "No title";
            }
            // For example, display name "Team" and summary "Standup" give "Team/Standup@" followed
            // by the event's start string.
            String path = this.getDisplayName() + "/" + nameFirstPart + "@" + eventDateTime;
            Set<FilePermission> permissions = PermissionsHelper.getPermissionsFromEvent(event);
            // treat the event as a file
            GoogleFileInfo info = new GoogleFileInfo(creator, this.getEmail(), path, event.getId(), fileDates, 0L, event.getSummary(), "", MimeType.TEXT, "Calendar", permissions);
            Metadata md = createMetadata(event);
            List<FileInfoSubPart> subParts = new ArrayList<>();
            // The description becomes the body sub-part, linked to the event's web page, with the
            // same email-like metadata that attachments receive.
            FileInfoSubPart bodyPart = new FileInfoSubPart("Email Body", new MetadataWrapper(md), event.getDescription());
            bodyPart.setLink(event.getHtmlLink());
            subParts.add(bodyPart);
            if (event.getAttachments() != null && !event.getAttachments().isEmpty()) {
                for (EventAttachment attachment : event.getAttachments()) {
                    // Ignored MIME types are skipped before any Drive lookup or download.
                    if (FileHelpers.isIgnoreType(attachment.getMimeType())) {
                        continue;
                    }
                    subParts.addAll(parseAttachment(drive, parser, attachment, info, md, this.callback));
                }
            }
            info.setSubParts(subParts);
            // Built from the same user-or-group and event, so the event can later be fetched again
            // for confirmation.
            GoogleConfirmInfo confirm = GoogleConfirmInfo.createForEvent(this.userOrGroup, event);
            size = info.getSize();
            this.callback.callback(this, info, info.getOwner(), NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_CALENDAR), confirm, false);
        }
        this.searchState.fileProcessed(size);
    }

    /*
    Here we create email-like metadata for the event
     */
    public static Metadata createMetadata(EventWrapper event) {
        Metadata md = new Metadata();
        if (event != null) {
            md.add("resourceName", event.getSummary());
            md.add(TikaCoreProperties.CREATOR, event.getCreatorEmail());
            md.add(TikaCoreProperties.CREATED, event.getCreatedString());
            md.add(TikaCoreProperties.TITLE, event.getSummary());
            if (event.getAttendees() != null) {
                StringBuilder to = new StringBuilder();
                boolean first = true;
                for (EventAttendee r : event.getAttendees()) {
                    if (!first) {
                        to.append(", ");
                    } else {
                        first = false;
                    }
                    to.append(r.getEmail());
                }
                md.add("attendees", to.toString());
            }
        }
        return md;
    }

    /**
     * Returns an empty list when there is no Drive client, when the file is not found, or when the
     * download yields nothing. The parser may report several results for one attachment, such as
     * the members of an archive, and each accepted result adds a sub-part. The list is returned
     * after parse returns, so only results delivered during that call are included. Unprocessable
     * and password-protected files go to cb instead of producing parts.
     */
    public static Collection<? extends FileInfoSubPart> parseAttachment(Drive drive, ParserRecursive parser, EventAttachment attachment, GoogleFileInfo info, Metadata md, IIterationErrorsCallback cb) {
        List<FileInfoSubPart> parts = new ArrayList<>();
        if (drive == null) {
            return parts;
        }
        Optional<File> f = FileHelpers.getFileFromGoogle(drive, attachment.getFileId());
        if (f.isEmpty()) {
            return parts;
        }
        Optional<byte[]> opt = FileHelpers.downloadFileContent(drive, f.get());
        if (opt.isPresent()) {
            parser.parse(attachment.getTitle(), opt.get(), new IParserCallback() {
                @Override
                public void callback(ParseResult res) {
                    // Every result from this attachment is named after the attachment title,
                    // including nested results.
                    res.getMetadata().setName(attachment.getTitle());
                    // createSubPart may decline a result; declined results are dropped.
                    Optional<FileInfoSubPart> part = info.createSubPart(res);
                    if (part.isPresent()) {
                        // Each part carries the event's metadata as its email details and links to
                        // the attachment's file URL.
                        part.get().setEmailParts(new EmailSubPartDetails(new MetadataWrapper(md)));
                        part.get().setLink(attachment.getFileUrl());
                        parts.add(part.get());
                    }
                }

                @Override
                public void onUnProcessable(UnprocessableFileException ex) {
                    cb.onUnprocessable(ex, attachment.getFileUrl());
                }

                @Override
                public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                    cb.onPasswordProtected(attachment.getTitle(), attachment.getFileUrl(), ex.getMessage());
                }

            });

        }
        return parts;

    }

}
