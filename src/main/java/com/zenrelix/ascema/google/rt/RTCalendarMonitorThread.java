/*
 * Polls the primary calendar of one user or group for changed events using the Calendar API's
 * incremental sync. run first calls sync, which pages through the last month only to obtain a sync
 * token. It then loops until stop is set, listing events changed since that token page by page and
 * passing each one to processEvent. processEvent builds a GoogleFileInfo with a body part and
 * parsed attachments and hands it to the callback. Empty pages stretch the poll wait, errors
 * stretch a separate back-off, and an HTTP 410 triggers a fresh sync.
 */
package com.zenrelix.ascema.google.rt;

import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.FileDates;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.google.jobrunner.EventWrapper;
import com.zenrelix.ascema.google.jobrunner.FileHelpers;
import com.zenrelix.ascema.google.jobrunner.GCalendarIterator;
import com.zenrelix.ascema.google.jobrunner.PermissionsHelper;
import com.zenrelix.ascema.google.jobrunner.UserOrGroup;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleConfirmInfo;
import com.zenrelix.ascema.google.jobrunner.cache.GoogleFileInfo;
import com.zenrelix.ascema.parsers.MetadataWrapper;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.ParserRecursive;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.services.calendar.model.Event;
import com.google.api.services.calendar.model.EventAttachment;
import com.google.api.services.calendar.model.Events;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

public class RTCalendarMonitorThread implements IRTMonitorThread {

  private final static Logger LOG = Logger.getLogger(RTCalendarMonitorThread.class.getName());

  // it is saved on a full re-sync and then used for the next sync
  private String syncToken = "";

  private final com.google.api.services.calendar.Calendar service;
  private final com.google.api.services.drive.Drive drive;

  private final UserOrGroup userOrGroup;

  /**
   * volatile so that a stop call from another thread is seen by the loop. It does not cut short a
   * poll sleep already in progress; backoff checks it before sleeping.
   */
  private volatile boolean stop = false;
  private final int minInterval = 5;
  private final int maxInterval = 15;
  /**
   * Wait after an empty page: 5, then 10, then 15 seconds (20 is capped to 15). It goes back to 5
   * after a page with events.
   */
  private int interval = minInterval;

  private final int exponent = 2;

  private final int max_exception_interval = 30;
  /**
   * Back-off after an error: 5, 10, 20, then 30 seconds (40 is capped to 30). It goes back to 5
   * once a round finishes without throwing.
   */
  private int exception_interval = minInterval;

  private final ParserRecursive parser;

  private final IGoogleRTCallback callback;

  public RTCalendarMonitorThread(UserOrGroup userOrGroup, com.google.api.services.calendar.Calendar service, com.google.api.services.drive.Drive drive, IGoogleRTCallback cb) {
    this.service = service;
    this.userOrGroup = userOrGroup;
    this.drive = drive;
    this.parser = ParserFactory.buildRecurisveParser();
    this.callback = cb;
  }

  @Override
  public void stop(StopReason reason, String reasonString) {
    stop = true;
  }

  @Override
  public void run() {
    try {
      LOG.log(Level.INFO, "Calendar Monitor Thread start");

      // The result is ignored. If this sync fails, syncToken stays empty and the first round lists
      // without a sync token or time bound.
      sync();

      // One request object is reused for every round, so a sync token set once stays on it for
      // later rounds.
      com.google.api.services.calendar.Calendar.Events.List request = service.events().list("primary");

      while (!stop) {
        try {
          String pageToken = null;

          if (!syncToken.isEmpty()) {
            request.setSyncToken(syncToken);
          }

          do {
            request.setPageToken(pageToken);
            Events events = request.execute();

            // A page without a next page token ends this round. The old syncToken is kept until a
            // page returns a new one, so the next poll asks again from the same point.
            if (events != null && events.getNextSyncToken() != null) {
              syncToken = events.getNextSyncToken();
            }
            pageToken = events != null ? events.getNextPageToken() : null;
            // The sleep happens per empty page inside the page loop, so an empty round costs one
            // wait before the next poll.
            if (events != null && !events.getItems().isEmpty()) {

              for (Event ev : events.getItems()) {
                processEvent(ev);
              }
              interval = minInterval;
            } else {
              try {
                TimeUnit.SECONDS.sleep(interval);
              } catch (InterruptedException ex) {
                LOG.log(Level.WARNING, null, ex);
              }
              interval = Math.min(maxInterval, (int) (interval * exponent));
            }
          } while (pageToken != null);

          // Reached only when the whole page loop completed, so a single failure keeps the grown
          // back-off until a clean round.
          exception_interval = minInterval;

        } catch (GoogleJsonResponseException ex) {
          // 410 means the sync token has expired. A full sync replaces it, then a back-off runs
          // before the next round.
          if (ex.getStatusCode() == 410) {
            LOG.info("Sync Token no longer valid - do full sync");
            sync();
            backoff();
          } else {
            LOG.log(Level.WARNING, "Backing off {0} seconds. GoogleJsonResponseException in calendar monitor loop: {1}", new Object[]{exception_interval, ex});
            backoff();
          }
        } catch (Exception e) {
          LOG.log(Level.WARNING, "Backing off {0} seconds. Exception in calendar monitor loop: {1}", new Object[]{exception_interval, e});
          backoff();
        }
      }
    } catch (IOException ex) {
      // Only an IOException from building the list request ends the thread here; exceptions inside
      // the loop are caught and retried.
      LOG.log(Level.WARNING, null, ex);
    }
  }

  /* full sync - we skip responding to anything that has been modified, and just get the sync token */
  private boolean sync() {
    try {
      com.google.api.services.calendar.Calendar.Events.List request = service.events().list("primary");

      // The window starts one month before now, so the sync pages only through recent events; the
      // events themselves are discarded.
      Date oneMonthAgo = getRelativeDate(java.util.Calendar.MONTH, -1);

      request.setTimeMin(new com.google.api.client.util.DateTime(oneMonthAgo, TimeZone.getTimeZone("UTC")));
      String pageToken = null;

      do {
        request.setPageToken(pageToken);
        Events events = request.execute();

        // A null page keeps the previous tokens; if pageToken was null the loop ends. Only the last
        // page carries a sync token, so the earlier ones keep the previous one.
        if (events != null) {
          if (events.getNextSyncToken() != null) {
            syncToken = events.getNextSyncToken();
          }
          pageToken = events.getNextPageToken();
        }
      } while (pageToken != null);

      // Also returns true when a null page ended the loop early. On IOException it returns false
      // and leaves syncToken unchanged.
      return true;
    } catch (IOException ex) {
      LOG.log(Level.WARNING, null, ex);
    }
    return false;
  }

  private void backoff() {
    try {
      // Once stopped no sleep happens, but the interval still grows.
      if (!stop) {
        TimeUnit.SECONDS.sleep(exception_interval);
      }
    } catch (InterruptedException ex) {
      LOG.log(Level.WARNING, null, ex);
    }
    exception_interval = Math.min(max_exception_interval, (int) (exception_interval * exponent));
  }

  /**
   * Uses the default time zone and calendar. With MONTH and -1 on the 31st, Calendar clamps the
   * day to the last day of the shorter previous month.
   */
  private Date getRelativeDate(int field, int amount) {
    Date now = new Date();
    java.util.Calendar cal = java.util.Calendar.getInstance();
    cal.setTime(now);
    cal.add(field, amount);
    return cal.getTime();
  }

  private void processEvent(Event ev) {

    EventWrapper event = new EventWrapper(ev);

    // The created time stands in for both creation and modification dates.
    Instant ftModify = event.getCreated();  // these are same for calendar
    Instant ftCreate = ftModify;

    FileDates fileDates = new FileDates(ftCreate, ftModify, null);

    String creator = event.getCreatorEmail();
    String eventDateTime = event.getStartAsString();
    String nameFirstPart = event.getSummary();
    if (nameFirstPart == null) {
      nameFirstPart = "No title";
    }

    // The "No title" fallback applies to the path only. For example, display name Team and summary
    // Standup give Team/Standup@ followed by the start string.
    String path = this.userOrGroup.getDisplayName() + "/" + nameFirstPart + "@" + eventDateTime;

    Set<FilePermission> permissions = PermissionsHelper.getPermissionsFromEvent(event);

    // Size is 0 and the name is the raw summary, which may be null.
    GoogleFileInfo info = new GoogleFileInfo(creator, userOrGroup.getEmail(),
            path, event.getId(), fileDates,
            0L, event.getSummary(), "", MimeType.TEXT, "Calendar", permissions);

    Metadata md = GCalendarIterator.createMetadata(event);

    List<FileInfoSubPart> subParts = new ArrayList<>();

    // The event description becomes the searchable body and the link points to the event's HTML
    // page.
    FileInfoSubPart bodyPart = new FileInfoSubPart("Email Body", new MetadataWrapper(md), event.getDescription());
    bodyPart.setLink(event.getHtmlLink());

    subParts.add(bodyPart);

    if (event.getAttachments() != null && (!event.getAttachments().isEmpty())) {
      for (EventAttachment attachment : event.getAttachments()) {
        // Attachments with ignored MIME types are skipped. Each other one is fetched through Drive
        // and may add several sub-parts.
        if (!FileHelpers.isIgnoreType(attachment.getMimeType())) {
          subParts.addAll(
                  GCalendarIterator.parseAttachment(drive, parser, attachment, info, md, callback));
        }
      }
    }

    info.setSubParts(subParts);

    GoogleConfirmInfo confirm = GoogleConfirmInfo.createForEvent(userOrGroup, event);

    // Content is searched, not just name patterns. For the calendar area the runner's callback
    // runs no action but still sends matches with their confirm path.
    callback.callback(info, info.getOwner(), NamedArea.fromCloud(CloudPlatformAreaType.GOOGLE_CALENDAR), confirm, false);

  }

}
