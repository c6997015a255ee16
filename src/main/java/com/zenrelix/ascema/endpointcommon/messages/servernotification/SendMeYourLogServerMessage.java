package com.zenrelix.ascema.endpointcommon.messages.servernotification;

/**
 * Message from the server asking the client to respond with its log.
 * It has no parameters.
 *
 */
public class SendMeYourLogServerMessage extends ServerNotificationBase{
    private static final long serialVersionUID = 1L;

    /**
     * Shares the SEND_LOG type name with the client-side log message, but the two are different
     * enums.
     */
    public SendMeYourLogServerMessage(){
        super(NotificationType.SEND_LOG);
    }
}
