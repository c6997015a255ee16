package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Message from the server asking the client to respond with an
 * aspect report. It has no parameters.
 *
 */
public class GetAspectsServerMessage extends ServerNotificationBase{
    /**
     * Bump this whenever the serialized form changes, or old Java-serialized copies will fail to
     * read back.
     */
    private static final long serialVersionUID = 1L;

    public GetAspectsServerMessage(){
        super(NotificationType.GET_ASPECTS);
    }
}
