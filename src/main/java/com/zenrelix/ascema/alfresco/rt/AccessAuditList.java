/*
 * Turns one parsed audit query response into a sorted set of AccessAuditEntry objects. It drops
 * the entries that shouldIgnore rejects and records both the server's entry count and the highest
 * event id seen. AccessAuditLog advances its read position from that highest id, not from the kept
 * entries.
 */
package com.zenrelix.ascema.alfresco.rt;

import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.cxf.common.util.SortedArraySet;

public class AccessAuditList {

  private final BigInteger numberOfEntries;
  private final SortedSet<AccessAuditEntry> entries;
  /**
   * Counts ignored entries too, so the read position still moves past a batch made only of logins
   * or reads. Stays 0 for an empty response.
   */
  private long maxEventNum = 0;

  public static AccessAuditList getEmptyList() {
    return new AccessAuditList();
  }

  AccessAuditList(Map<String, Object> map) {
    if (map.isEmpty()) {
      numberOfEntries = BigInteger.ZERO;
      entries = new SortedArraySet<>();
    } else {
      // The count reported by the server, which includes ignored entries; it is not the size of
      // the entries set.
      numberOfEntries = (BigInteger) map.get("count");
      //adding entries to sorted set
      entries = new SortedArraySet<>();

      Object obj = map.get("entries");
      // A missing or non-list entries value leaves the set empty.
      if (obj instanceof List) {
        List<Map<String, Object>> list = (List) obj;

        for (Map<String, Object> o : list) {
          AccessAuditEntry entry = new AccessAuditEntry(o);
          if (entry.getId() > maxEventNum) {
            maxEventNum = entry.getId();
          }
          if (!entry.shouldIgnore()) {
            entries.add(entry);
          } else {
            if (entry.logEntry) {
              Logger.getLogger(AccessAuditList.class.getName()).log(Level.INFO, "Ignore {0} {1} reason:{2}",
                      new Object[]{entry.getAction(), entry.getType(), entry.getIgnoreReason()});

            }
          }
        }
      }

    }

  }


  private AccessAuditList() {
    numberOfEntries = BigInteger.ZERO;
    entries = new SortedArraySet<>();
  }

  public long getNumberOfEntries() {
    return this.numberOfEntries.longValue();
  }

  public SortedSet<AccessAuditEntry> getEntries() {
    return this.entries;
  }

  public long getMaxEventNum() {
    return maxEventNum;
  }
}
