/*
 * Drives the monitor's shouldProcess filter and its timestamp parser directly, with a
 * configuration of defaults and no other collaborators. The monitor keeps state between calls. It
 * remembers the change time already reported for each item, and it remembers the IDs announced
 * through action-changing events for the Jira area.
 */
package com.zenrelix.ascema.atlassian.rt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.junit.jupiter.api.Test;

/** Which changes the Jira real-time monitor reports: each change of the last minute once, none the agent's own action made. */
class RTJiraMonitorThreadTest {

    /**
     * JUnit builds a new test instance for each method, so each test starts with a fresh monitor
     * and nothing remembered.
     */
    private final RTJiraMonitorThread monitor = new RTJiraMonitorThread(
            new RTSearchConfiguration(new SearchFilterCommon(), null, null, null, new AtlassianSearchConfiguration(), null), null, null);

    @Test
    void eachRecentChangeIsProcessedOnce() {
        Instant now = Instant.now();
        // A change two minutes old falls outside the one-minute window and is dropped.
        assertFalse(monitor.shouldProcess(now.minus(2, ChronoUnit.MINUTES), "old"));
        assertTrue(monitor.shouldProcess(now, "10001"));
        // A repeated poll returns the same change time for the item, so only a newer time counts
        // again.
        assertFalse(monitor.shouldProcess(now, "10001"), "the next poll sees the same change");
        assertTrue(monitor.shouldProcess(now.plusSeconds(5), "10001"), "a later change of the item");
        // The +0100 offset is applied while parsing, so nine o'clock local time becomes eight
        // o'clock UTC.
        assertEquals(Instant.parse("2024-03-01T08:00:00Z"), RTJiraMonitorThread.parseInstantOrNow("2024-03-01T09:00:00.000+0100"));
    }

    @Test
    void changesByTheAgentsOwnActionsAreIgnored() {
        // Only the Jira-area event suppresses its item; the Confluence-area event leaves its ID
        // reportable.
        monitor.handleActionChangingEvent(new ActionChangingEvent("10002", NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA)));
        monitor.handleActionChangingEvent(new ActionChangingEvent("10003", NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE)));
        assertFalse(monitor.shouldProcess(Instant.now(), "10002"));
        assertTrue(monitor.shouldProcess(Instant.now(), "10003"));
    }
}
