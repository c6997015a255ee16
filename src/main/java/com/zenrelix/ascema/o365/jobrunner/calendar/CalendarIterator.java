/*
 * Walks one calendar of one user or group and reports each event to the iteration callback as an
 * O365FileInfo whose sub-parts are the event's body text and its parsed file attachments. run
 * fetches all events through O365Client, hands each to processEvent while stop is unset, and
 * counts each processed event in searchState. The confirm info sent with each event lets
 * getContent later fetch that single event again by user or group id and rebuild it as an
 * iCalendar document. The static helpers build Tika metadata, extract body text and parse
 * attachments.
 */
package com.zenrelix.ascema.o365.jobrunner.calendar;

import com.zenrelix.ascema.core.fileinfo.EmailSubPartDetails;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.IIterationErrorsCallback;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.o365.jobrunner.BaseO365Iterator;
import com.zenrelix.ascema.o365.jobrunner.IOneDriveIterationCallback;
import com.zenrelix.ascema.o365.jobrunner.O365Client;
import com.zenrelix.ascema.o365.jobrunner.PermissionHelper;
import com.zenrelix.ascema.o365.jobrunner.UserOrGroup;
import com.zenrelix.ascema.o365.jobrunner.cache.O365ConfirmInfo;
import com.zenrelix.ascema.o365.jobrunner.cache.O365FileInfo;
import com.zenrelix.ascema.parsers.IParserCallback;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParseResult;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.zenrelix.ascema.parsers.ParserSimple;
import com.zenrelix.ascema.parsers.exceptions.PasswordProtectedWithMetadataException;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.microsoft.graph.beta.models.Attachment;
import com.microsoft.graph.beta.models.Attendee;
import com.microsoft.graph.beta.models.BodyType;
import com.microsoft.graph.beta.models.Calendar;
import com.microsoft.graph.beta.models.DateTimeTimeZone;
import com.microsoft.graph.beta.models.Event;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.Encoding;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.parameter.XParameter;
import net.fortuna.ical4j.model.property.Attach;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.model.property.immutable.ImmutableVersion;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;

/**
 * stop, searchState, TRACE_LOG and datesOK are not declared here and come from BaseO365Iterator;
 * stop is read between events and between attachments to cut work short.
 */
public class CalendarIterator extends BaseO365Iterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(CalendarIterator.class.getName());

    /**
     * processEvent parses an attachment only when its OData type equals this value, so every other
     * attachment type is skipped there.
     */
    public static final String FILE_ATTACHMENT_TYPE = "#microsoft.graph.fileAttachment";
    private static final String ITEM_ATTACHMENT_TYPE = "#microsoft.graph.itemAttachment";

    private final O365Client client;
    private final UserOrGroup ug;
    private final Calendar cal;
    private final IOneDriveIterationCallback callback;

    /**
     * Built once in the constructor and reused for every attachment this iterator parses.
     */
    private final ParserRecursive parser;

    public CalendarIterator(O365Client client, UserOrGroup ug, Calendar cal, int sleepBetweenFilesMs, IOneDriveIterationCallback callback, SearchFilterCommon searchConfig, SearchFolderState searchState) {
        super(sleepBetweenFilesMs, searchConfig, searchState);
        this.client = client;
        this.ug = ug;
        this.cal = cal;
        this.callback = callback;

        parser = ParserFactory.buildRecurisveParser();
        // This is a JVM-wide system property, so it affects every ical4j use in the process; it is
        // set here, before getContent builds any timezone registry.
        System.setProperty("net.fortuna.ical4j.timezone.cache.impl", "net.fortuna.ical4j.util.MapTimeZoneCache");
    }

    @Override
    public String getLoggingName() {
        return ug.getDisplayName();
    }

    @Override
    public void run() {
        // A state already marked complete skips the calendar entirely, without fetching its
        // events.
        if (searchState.isComplete()) {
            LOG.log(Level.INFO, "Already processed, skipping calendar {0}", ug.getDisplayName());
            return;
        }

        LOG.log(Level.INFO, "Get calander events for {0} {1}", new Object[]{ug.getDisplayName(), cal.getName()});
        List<Event> events = client.getEvents(ug, cal);
        // The loop does not break on stop; the remaining events are skipped and are never counted
        // in searchState.
        for (Event e : events) {
            if (stop == false) {
                processEvent(e);
            }
        }

        // Only a pass that ran to the end marks the folder finished, so a stopped calendar is not
        // recorded as done.
        if (!stop) {
            searchState.setFolderSearchFinished(true);
        }
    }

    /**
     * Picks the user id or the group id according to isIsUser, and returns an empty string when
     * that id is absent; getContent treats the empty string as nothing to fetch.
     */
    static String getId(O365ConfirmInfo confirmInfo) {
        String id = "";
        if (confirmInfo.isIsUser()) {
            Optional<String> userOpt = confirmInfo.getUserId();
            if (userOpt.isPresent()) {
                id = userOpt.get();
            }
        } else {
            Optional<String> userOpt = confirmInfo.getGroupId();
            if (userOpt.isPresent()) {
                id = userOpt.get();
            }
        }
        return id;
    }

    @Override
    public byte[] getContent(O365ConfirmInfo confirmInfo) {
        // Stays empty when the id, the event id or the event is missing, or when writing the
        // calendar fails.
        byte[] ret = new byte[0];

        String id = getId(confirmInfo);
        if (!id.isEmpty()) {
            Optional<String> eventIdOpt = confirmInfo.getEventId();
            if (eventIdOpt.isPresent()) {
                String eventId = eventIdOpt.get();
                Optional<Event> eventOpt;
                if (confirmInfo.isIsUser()) {
                    eventOpt = client.getEventForUser(id, eventId);
                } else {
                    eventOpt = client.getEventForGroup(id, eventId);
                }
                if (eventOpt.isPresent()) {
                    Event event = eventOpt.get();

                    net.fortuna.ical4j.model.Calendar c;
                    c = new net.fortuna.ical4j.model.Calendar();                  
                    c.add(new ProdId(cal.getName()));
                    c.add(ImmutableVersion.VERSION_2_0);

                    DateTimeTimeZone startTz = event.getStart();
                    DateTimeTimeZone endTz = event.getEnd();

                    // parseDates needs exactly seven fractional-second digits; any other form
                    // throws DateTimeParseException, which getContent does not catch.
                    LocalDateTime startTime = parseDates(startTz.getDateTime());
                    LocalDateTime endTime = parseDates(endTz.getDateTime());

                    // A new registry is created on every call.
                    TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();

                    // Only the start's timezone name is looked up, and it is applied to the whole
                    // event; Graph's default "UTC" is known to the registry as Etc/UTC.
                    TimeZone timezone = registry.getTimeZone(startTz.getTimeZone().equals("UTC") ? "Etc/UTC" : startTz.getTimeZone());
                    VTimeZone tz = timezone.getVTimeZone();

                    String eventName = event.getSubject();

                    // Start and end are LocalDateTime values with no zone of their own; only the
                    // TZID property added next names their zone.
                    VEvent meeting = new VEvent(startTime, endTime, eventName);
                    // Just the TZID property goes onto the event; the VTIMEZONE component itself
                    // is never added to the calendar c.
                    meeting.add(tz.getTimeZoneId());

                    // The VEvent title and PRODID come from the event subject and from this
                    // iterator's cal name, not from data stored in the confirm info.
                    Uid uid = new Uid(event.getUid());
                    meeting.add(uid);
                    // An empty body adds neither property. An HTML body adds its raw HTML as
                    // X-ALT-DESC with FMTTYPE text/html plus DESCRIPTION with the text from
                    // parseBodyText; any other body type gets only DESCRIPTION.
                    if (event.getBody().getContent().length() > 0) {
                        if (event.getBody().getContentType().equals(BodyType.Html)) {
                            XParameter fmtTypeParameter = new XParameter("FMTTYPE", "text/html");
                            ParameterList htmlParameters = new ParameterList(List.of(fmtTypeParameter));

                            meeting.add(new XProperty("X-ALT-DESC", htmlParameters, event.getBody().getContent()));
                        }
                        meeting.add(new Description(parseBodyText(event)));
                    }

                    // Each attendee becomes an ATTENDEE whose value is the address and whose CN is
                    // the display name; a type other than the three handled is logged and the
                    // attendee is still added, with no role.
                    for (Attendee in : event.getAttendees()) {
                        net.fortuna.ical4j.model.property.Attendee atendee = new net.fortuna.ical4j.model.property.Attendee(in.getEmailAddress().getAddress());

                        atendee.add(new Cn(in.getEmailAddress().getName()));

                        switch (in.getType()) {
                            case Optional:
                                atendee.add(Role.OPT_PARTICIPANT);
                                break;
                            case Required:
                                atendee.add(Role.REQ_PARTICIPANT);
                                break;
                            case Resource:
                                atendee.add(Role.NON_PARTICIPANT);
                                break;
                            default:
                                LOG.log(Level.WARNING, "unexpected role in calander {0}", in.getType());
                                break;
                        }

                        meeting.add(atendee);
                    }

                    // Attachments are looked up with the user-or-group flag and id from the
                    // confirm info, not with ug, and every attachment, whatever its type, is
                    // embedded as a base64 binary ATTACH.
                    if (event.getHasAttachments()) {
                        List<Attachment> attachments = client.getCalendarAttachments(confirmInfo.isIsUser(), id, event);
                        for (Attachment attachment : attachments) {
                            ParameterList params = new ParameterList(List.of(Value.BINARY, Encoding.BASE64));

                            byte[] base64Content = client.extractMailAttachmentAsBase64(attachment);

                            Attach attach = new Attach(params, base64Content);
                            meeting.add(attach);
                        }
                    }

                    c.add(meeting);

                    CalendarOutputter outputter = new CalendarOutputter();

                    // An IOException is logged and leaves ret as the empty array.
                    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        outputter.output(c, bytes);
                        ret = bytes.toByteArray();
                    } catch (IOException ex) {
                        Logger.getLogger(CalendarIterator.class.getName()).log(Level.WARNING, null, ex);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Builds one record and passes it to the callback, then adds its size to searchState; an event
     * rejected by datesOK is still counted, with size 0.
     */
    void processEvent(Event event) {
        if (TRACE_LOG) {
            LOG.log(Level.INFO, "process {0}", event.getUid());
        }

        Instant ftModify = event.getLastModifiedDateTime().toInstant();
        Instant ftCreate = event.getCreatedDateTime().toInstant();
        FileDates fileDates = new FileDates(ftCreate, ftModify, null);
        long size = 0;

        // Both the created and modified instants are checked against the search filter through the
        // inherited datesOK.
        boolean dateOk = datesOK(ftModify, ftCreate);
        if (dateOk) {
            String creator = event.getOrganizer().getEmailAddress().getAddress();
            String eventDateTime = event.getStart().getDateTime();
            // Everything from the first dot onward is cut, so "T09:30:00.0000000" becomes
            // "T09:30:00"; a string with no dot, or one starting with a dot, is left unchanged.
            int index = eventDateTime.indexOf(".");
            if (index > 0) {
                eventDateTime = eventDateTime.substring(0, index);
            }
            eventDateTime += " " + event.getStart().getTimeZone();
            // The path reads calendar name, slash, subject, then "@", the trimmed start time, a
            // space and the start timezone name.
            String path = cal.getName() + "/" + event.getSubject() + "@" + eventDateTime;

            Set<FilePermission> permissions = PermissionHelper.getPermissionsForEvent(event);

            // The size is passed as 0 here; the value read back through getSize after the callback
            // is what searchState records.
            O365FileInfo info = new O365FileInfo(creator, creator, path, event.getId(), fileDates, 0L, event.getSubject(), "", MimeType.TEXT, permissions);
            Metadata md = createMetadata(event);

            List<FileInfoSubPart> subParts = new ArrayList<>();

            // Used when the subject is null or empty.
            String title = "Meeting text";
            if (event.getSubject() != null && !event.getSubject().isEmpty()) {
                title = event.getSubject();
            }
            // The body sub-part carries the event metadata from createMetadata and the event's web
            // link.
            FileInfoSubPart bodyPart = new FileInfoSubPart(title, new MetadataWrapper(md), parseBodyText(event));
            bodyPart.setLink(event.getWebLink());
            subParts.add(bodyPart);

            if (event.getHasAttachments()) {
                // Unlike getContent, this lookup goes through ug rather than an id and flag from
                // confirm info.
                List<Attachment> attachments = client.getCalendarAttachments(ug, event);
                for (Attachment attachment : attachments) {
                    // Returning here skips both the callback and searchState.fileProcessed, so an
                    // event cut short by stop is neither reported nor counted.
                    if (stop) {
                        return;
                    }
                    if (attachment.getOdataType().equals(FILE_ATTACHMENT_TYPE)) {
                        subParts.addAll(parseAttachment(client, parser, attachment, info, md, event.getWebLink(), callback));
                    }
                }
            }

            info.setSubParts(subParts);
            // The confirm info built from ug and this event is what getContent later reads back to
            // refetch the event.
            callback.callback(this, info, info.getOwner(), NamedArea.fromCloud(CloudPlatformAreaType.O365_CALENDAR), O365ConfirmInfo.createForCalanderEvent(ug, event), false);

            size = info.getSize();
        }

        this.searchState.fileProcessed(size);
    }

    /**
     * A null event yields an empty Metadata. Attendee addresses are joined with ", ", so attendees
     * a and b give "a, b", and an event with no attendees gives an empty string.
     */
    public static Metadata createMetadata(Event event) {
        Metadata md = new Metadata();

        if (event != null) {
            md.add("resourceName", event.getSubject());
            md.add(TikaCoreProperties.CREATOR, event.getOrganizer().getEmailAddress().getAddress());
            // CREATED holds the creation date-time's toString form as it comes from Graph.
            md.add(TikaCoreProperties.CREATED, event.getCreatedDateTime().toString());
            md.add(TikaCoreProperties.TITLE, event.getSubject());

            StringBuilder to = new StringBuilder();
            boolean first = true;
            for (Attendee r : event.getAttendees()) {
                if (first == false) {
                    to.append(", ");
                } else {
                    first = false;
                }
                to.append(r.getEmailAddress().getAddress());
            }
            md.add("attendees", to.toString());
        }

        return md;
    }

    /**
     * An empty body gives "". HTML bodies are reduced to text by a fresh simple parser, and other
     * body types are returned unchanged; getBytes uses the platform default charset.
     */
    public static String parseBodyText(Event event) {
        if (event.getBody().getContent().length() > 0) {
            if (event.getBody().getContentType().equals(BodyType.Html)) {
                ParserSimple parserSimple = ParserFactory.buildSimpleParser();
                return parserSimple.parse(event.getBody().getContent().getBytes());
            } else {
                return event.getBody().getContent();
            }
        }
        return "";
    }

    /**
     * Turns one attachment into sub-parts. The content is decoded through the client, and an empty
     * result returns an empty list without parsing. Each parse result accepted by
     * info.createSubPart is renamed to the attachment name and gets the event link and the event
     * metadata. Unprocessable content is reported to cb with the link, and a password-protected
     * file adds no part.
     */
    public static List<FileInfoSubPart> parseAttachment(final O365Client client, ParserRecursive parser, final Attachment attachment, final O365FileInfo info, final Metadata emailMetadata, final String link, final IIterationErrorsCallback cb) {
        final List<FileInfoSubPart> parts = new ArrayList<>();

        byte[] decodedString = client.extractMailAttachmentContent(attachment);

        if (decodedString.length > 0) {
            parser.parse(attachment.getName(), decodedString, new IParserCallback() {

                @Override
                public void callback(ParseResult res) {
                    res.getMetadata().setName(attachment.getName());
                    Optional<FileInfoSubPart> part = info.createSubPart(res);
                    if (part.isPresent()) {
                        part.get().setLink(link);
                        part.get().setEmailParts(new EmailSubPartDetails(new MetadataWrapper(emailMetadata)));
                        parts.add(part.get());
                    }
                }

                @Override
                public void onUnProcessable(UnprocessableFileException ex) {
                    cb.onUnprocessable(ex, link);
                }

                @Override
                public void onPasswordProtected(PasswordProtectedWithMetadataException ex) {
                }

            });
        }

        return parts;
    }

    /**
     * A formatter is built from DEFAULT_PATTERN on every call; the result carries no zone.
     */
    private LocalDateTime parseDates(String dateTime) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(DEFAULT_PATTERN);

        LocalDateTime startDateTime = LocalDateTime.parse(dateTime, formatter);

        return startDateTime;
    }

    /**
     * Matches Graph-style date-times with seven fractional-second digits, the same digits
     * processEvent trims before building paths.
     */
    private static final String DEFAULT_PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSSSSS";
}
