/*
 * All state fields are read and written under the object's monitor. Every transition goes through
 * change, which updates the fields under the lock, then logs the change and posts the event
 * outside it. Ping freshness is measured against a clock that the package-private constructor can
 * replace.
 */
package com.zenrelix.ascema.core.serverconnection;

import com.zenrelix.ascema.core.events.ConnectionStateChangeEvent;
import com.zenrelix.ascema.core.events.EventBus;

import java.util.function.LongSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Where the connection to the server stands, and when the server last answered a ping. Every
 * change of state is posted as a ConnectionStateChangeEvent.
 */
public class ConnectionState {

    private static final Logger LOG = LogManager.getLogger();
    private static final long PING_FRESH_MILLIS = 30_000L;
    /**
     * Marks that no ping has been seen yet; it is checked before subtracting, since the current
     * time minus Long.MIN_VALUE would overflow.
     */
    private static final long NEVER = Long.MIN_VALUE;

    private State state = State.LAUNCHING;
    private String reason = "";
    private String attemptingHost = "";
    private long lastGoodPingMillis = NEVER;
    private final LongSupplier clock;

    public ConnectionState() {
        this(System::currentTimeMillis);
    }

    /**
     * Lets code in this package supply the time source used for ping freshness.
     */
    ConnectionState(LongSupplier clock) {
        this.clock = clock;
    }

    public synchronized State getConnectionState() {
        return state;
    }

    public synchronized String getAttemptingHost() {
        return attemptingHost;
    }

    public synchronized String getStateDisplayString() {
        return switch (state) {
            case LAUNCHING -> "Starting";
            case NO_CONNECTION -> "Not connected: " + reason;
            case CONNECTING -> "Connecting to " + attemptingHost + ": " + reason;
            case NOT_REGISTERED -> "Connected to " + attemptingHost + ", registering";
            case OK -> "Connected to " + attemptingHost;
        };
    }

    public synchronized boolean isLaunching() {
        return state == State.LAUNCHING;
    }

    public synchronized boolean isNoConnection() {
        return state == State.NO_CONNECTION;
    }

    public synchronized boolean isConnectedOK() {
        return state == State.OK;
    }

    public void setNoConnection(String reason) {
        // A null host keeps the previous attemptingHost.
        change(State.NO_CONNECTION, reason, null);
    }

    public void setConnecting(String reason, String host) {
        change(State.CONNECTING, reason, host);
    }

    public void setConnectedNotRegistered() {
        // A null host keeps the host from the last setConnecting, which the NOT_REGISTERED and OK
        // display strings show.
        change(State.NOT_REGISTERED, "", null);
    }

    /**
     * Registration has just been answered, which counts as a good ping.
     */
    public void setConnectedOK() {
        // The ping time is updated before the state change, so a listener that sees OK also sees a
        // fresh ping.
        updateLastGoodPingTime();
        change(State.OK, "", null);
    }

    public synchronized void updateLastGoodPingTime() {
        lastGoodPingMillis = clock.getAsLong();
    }

    public synchronized boolean lastGoodPingWithin30Seconds() {
        // Example: with a ping at 1,000 ms, a check at 30,999 gives 29,999, which is true; at
        // 31,000 it gives exactly 30,000, which is false.
        return lastGoodPingMillis != NEVER && clock.getAsLong() - lastGoodPingMillis < PING_FRESH_MILLIS;
    }

    private void change(State newState, String newReason, String host) {
        // Only the field updates hold the lock; the logging and the event posting run after it is
        // released.
        synchronized (this) {
            state = newState;
            reason = newReason;
            if (host != null) {
                attemptingHost = host;
            }
        }
        LOG.info("Connection state {}", getStateDisplayString());
        com.google.common.eventbus.EventBus bus = EventBus.eventBus;
        // While EventBus.eventBus is null, the change is only logged.
        if (bus != null) {
            bus.post(new ConnectionStateChangeEvent(this));
        }
    }
}
