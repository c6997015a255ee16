/*
 * Names the kind of a server notification; the typed ServerNotificationBase constructor stores one
 * in type, and Jackson writes it by constant name, so renaming a constant changes the JSON.
 */
package com.zenrelix.ascema.endpointcommon.messages.servernotification;

public enum NotificationType {
    JOB_AVAILABLE,
    EMAIL_CHANGE,
    CANCEL_JOB,
    ALERT,
    SERVER_UI_PORT,
    SET_DEVICE_TYPE,
    SEND_LOG,
    CHECK_PATH,
    GET_ASPECTS,
    CHECK_ATLASSIAN_PATH,
    OPEN_FILE,
    FOLLOW_NETWORK_SHARES,
    GET_CLOUD_USERS,
    SET_CLOUD_CREDENTIALS,
    TEST_CLOUD_CREDENTIALS,
    GET_SIZE_ESTIMATE,
    PAUSE_JOB,
    GET_CLOUD_ITEMS,
    TEST_DATABASE_CREDENTIALS,
    TEST_DATABASE_QUERY,
    NEW_CLASSIFICATION_MODEL,
}
