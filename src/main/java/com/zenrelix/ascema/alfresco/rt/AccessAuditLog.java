/*
 * Polls the alfresco-access audit log over HTTP and remembers the highest event number read, so
 * each call returns only newer events. The constructor queries the single newest entry to set the
 * starting point, which skips events logged before construction. getNewEntries then asks for
 * everything after that mark and moves the mark forward.
 */
package com.zenrelix.ascema.alfresco.rt;

import com.zenrelix.ascema.alfresco.jobrunner.HttpHelper;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccessAuditLog {

  private final String LOGNAME = "alfresco-access";
  private final String query_url;
  private final HttpHelper httpHelper;

  private long latestEventNumber = 0;

  public AccessAuditLog(String host, HttpHelper helper) {
    this.query_url = host + "/alfresco/service/api/audit/query/" + LOGNAME + "/";
    this.httpHelper = helper;

    getLastEntry();
  }

  private void getLastEntry() {    
    String url = query_url + "?forward=false&limit=1&verbose=false";

    Map<String, Object> ret = httpHelper.runGetCommandAndParse(url, "&");
    AccessAuditList list = new AccessAuditList(ret);
    // With an empty log the mark stays 0, so the first getNewEntries reads from id 1.
    if (list.getNumberOfEntries() < 1) {
      Logger.getLogger(AccessAuditLog.class.getName()).log(Level.WARNING, "No entries in getLastEntry");
      return;
    }
    // The newest entry may be an ignored one (a login, a read), which maxEventNum still counts.
    latestEventNumber = list.getMaxEventNum();

    Logger.getLogger(AccessAuditLog.class.getName()).log(Level.INFO, "Latest acccess log event number is {0}", latestEventNumber);
  }

  public AccessAuditList getNewEntries() {
    // Example: after reading up to 120, the next query uses fromId=121. If that batch reaches 135
    // the mark becomes 135; an empty batch leaves it at 120.
    String url = query_url + "?fromId=" + (latestEventNumber + 1) + "&verbose=true";
    Map<String, Object> raw = httpHelper.runGetCommandAndParse(url, "&");

    final AccessAuditList ret = new AccessAuditList(raw);
    if (ret.getMaxEventNum() > latestEventNumber) {
      latestEventNumber = ret.getMaxEventNum();
    }
    
    return ret;
  }

}
