/*
 * Turns three kinds of Google access data into sets of FilePermission values: a Drive file's
 * permission entries, a calendar event's attendees, and a parsed mail message's sender and
 * recipients. Each method fills a new HashSet, so repeated entries collapse as far as
 * FilePermission equality allows, and a method that returns gives back a set, possibly empty,
 * never null.
 */
package com.zenrelix.ascema.google.jobrunner;

import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.google.api.services.calendar.model.EventAttendee;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.Permission;

import jakarta.mail.internet.InternetAddress;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PermissionsHelper {

  private static final Logger LOG = Logger.getLogger(PermissionsHelper.class.getName());

  public static Set<FilePermission> getPermissionsFromDoc(File doc) {
    Set<FilePermission> ret = new HashSet<>();
    List<Permission> permissions = doc.getPermissions();
    if (permissions != null) {
      for (Permission p : permissions) {
        String type = p.getType();
        // Drive's four permission types map to user, department, domain and everyone; group and
        // domain entries keep only the display name, so any email or domain string on them is not
        // carried into the result.
        switch (type) {
          case "user":
            ret.add(FilePermission.newUser(p.getEmailAddress(), p.getDisplayName()));
            break;
          case "group":
            ret.add(FilePermission.newDepartment(p.getDisplayName()));
            break;
          case "domain":
            ret.add(FilePermission.newDomain(p.getDisplayName()));
            break;
          case "anyone":
            ret.add(FilePermission.newEveryone());
            break;
          // Any other type is logged and skipped, so the returned set can hold fewer entries than
          // the file's permission list.
          default:
            LOG.log(Level.WARNING, "Unknown permission type {0}", type);
        }
      }
    }
    return ret;
  }

  public static Set<FilePermission> getPermissionsFromEvent(EventWrapper event) {
    Set<FilePermission> ret = new HashSet<>();
    // Every attendee becomes a user permission, including one whose email is null; the attendee
    // list itself must be non-null for this loop to run.
    for (EventAttendee attendee : event.getAttendees()) {
      ret.add(FilePermission.newUser(attendee.getEmail(), attendee.getDisplayName()));
    }
    return ret;
  }

  public static Set<FilePermission> getPermissionsFromMessage(ParsedMimeMessage message) {
    Set<FilePermission> ret = new HashSet<>();

    // One try covers the sender and all recipients, so a failure part-way keeps the permissions
    // added before it and the partial set is still returned.
    try {
      ret.add(FilePermission.newUser(message.getFrom()));
      for (InternetAddress address : message.getAllRecipients()) {
        ret.add(FilePermission.newUser(address.getAddress()));
      }
    } catch (Exception ex) {
      Logger.getLogger(FilePermission.class.getName()).log(Level.WARNING, "failed to parse {0} {1}", new Object[]{message, ex.getMessage()});
    }
    return ret;
  }

}
