/*
 * Shared constants for the server's incoming queue names, the message broker port and a
 * message-type property key with its three type values, so every part of the program uses
 * identical names.
 */
package com.zenrelix.ascema.endpointcommon.jms;

public interface QueueNames {

    public static final String SERVER_MESSAGES_IN = "AscemaServerInQueue";
    public static final String SERVER_LARGE_MESSAGES_IN = "AscemaServerLargeInQueue";

    public static final int MESSAGE_BROKER_PORT = 61618;

    public static final String MESSAGE_TYPE_KEY = "mtkey";
    public static final String MESSAGE_TYPE_SERVER_NOTIFICATION = "mtsn";
    public static final String MESSAGE_TYPE_SERVER_SERVER = "mtss";
    public static final String MESSAGE_TYPE_REPLY = "mtrp";
}
