package com.zenrelix.ascema.core.events;

// client would like to email logs.
public class SendLogEvent {

    /**
     * Carries no data; its type alone is the request.
     */
    public SendLogEvent() {}
}
