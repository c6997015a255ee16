/*
 * Lists the message kinds. Each message class here passes its own constant to the MessageBase
 * constructor, and Jackson writes that constant through getType as the "type" field.
 */
package com.zenrelix.ascema.endpointcommon.messages;

public enum MessageType
{
   PRE_REGISTER,
   REGISTER,
   PING,
   BYE,
   JOB_RESULTS,
   UPDATE_JOB_STATE,
   GET_EMAIL,
   UPDATE_DEVICE_CAPABILITES,
   UPDATE_EMAIL,
   SEND_LOG,
   CONNECTION_RESPONSE,
   CONNECTION_RESPONSE_MULTIPLE,
   ALFRESCO_PATH,
   ATLASSIAN_PATH,
   ASPECTS,
   CLOUD_USERS,
   CLOUD_ITEMS,
   JOB_PROGRESS,
   SERVER_ERROR_AUDIT_LOG,
   DATABASE_TEST_QUERY_RESULTS,
   AGENT_DIAGNOSTIC_DATA,
   REQUEST_CLASSIFICATION_MODEL
}
