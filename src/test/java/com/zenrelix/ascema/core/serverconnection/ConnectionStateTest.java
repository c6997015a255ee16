/*
 * Checks ConnectionState's state machine and its ping-freshness clock. Each state setter posts a
 * ConnectionStateChangeEvent that carries the state and the host being tried. The first test
 * therefore swaps in a private Guava bus to record those events in order. The second test injects
 * a millisecond clock through the constructor to step time across the 30-second boundary.
 */
package com.zenrelix.ascema.core.serverconnection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.eventbus.Subscribe;
import com.zenrelix.ascema.core.events.ConnectionStateChangeEvent;
import com.zenrelix.ascema.core.events.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

class ConnectionStateTest {

    /**
     * The states ServerConnectionManager walks through, each posted to the UI and discovery.
     */
    @Test
    void eachTransitionIsPostedWithItsState() {
        List<String> seen = new ArrayList<>();
        // The anonymous listener turns each event into "state|host", so the whole sequence can be
        // compared as strings.
        Object listener = new Object() {
            @Subscribe
            public void onChange(ConnectionStateChangeEvent e) {
                seen.add(e.getState().getConnectionState() + "|" + e.getState().getAttemptingHost());
            }
        };
        // EventBus.eventBus is a shared static. Replacing it keeps other subscribers out of the
        // recording, and restoring it in finally keeps later tests on the original bus.
        com.google.common.eventbus.EventBus saved = EventBus.eventBus;
        EventBus.eventBus = new com.google.common.eventbus.EventBus();
        EventBus.eventBus.register(listener);
        try {
            ConnectionState cs = new ConnectionState();
            // The listener is registered before construction and the recorded list starts at
            // CONNECTING, so the initial launching state posts nothing.
            assertTrue(cs.isLaunching());
            cs.setConnecting("Wait for connection start", "manager.test");
            cs.setConnectedNotRegistered();
            cs.setConnectedOK();
            assertTrue(cs.isConnectedOK());
            cs.setNoConnection("Connection Lost");
            assertTrue(cs.isNoConnection());
            assertFalse(cs.isConnectedOK());
            assertTrue(cs.getStateDisplayString().contains("Connection Lost"));
            // The host given to setConnecting is carried into each later state, including the lost
            // connection.
            assertEquals(List.of("CONNECTING|manager.test", "NOT_REGISTERED|manager.test",
                    "OK|manager.test", "NO_CONNECTION|manager.test"), seen);
        } finally {
            EventBus.eventBus = saved;
        }
    }

    /**
     * getClient pings only when the last good ping is 30 seconds old or more; registering counts
     * as a good ping.
     */
    @Test
    void pingFreshnessLastsThirtySeconds() {
        AtomicLong now = new AtomicLong(1_000_000L);
        ConnectionState cs = new ConnectionState(now::get);
        // Before any good ping, the check is false.
        assertFalse(cs.lastGoodPingWithin30Seconds());
        cs.setConnectedOK();
        assertTrue(cs.lastGoodPingWithin30Seconds());
        // At 29,999 ms after the ping it is still fresh, and at 30,000 ms it is stale, so the age
        // must stay strictly below 30 seconds.
        now.addAndGet(29_999L);
        assertTrue(cs.lastGoodPingWithin30Seconds());
        now.addAndGet(1L);
        assertFalse(cs.lastGoodPingWithin30Seconds());
        // Refreshing the ping time makes it fresh again at the same clock reading.
        cs.updateLastGoodPingTime();
        assertTrue(cs.lastGoodPingWithin30Seconds());
    }
}
