/*
 * Bundles an error text with the host, task instance id, file path and NamedArea it concerns into
 * one message sent as a server error audit log. Jackson builds it through the annotated
 * constructor, matching each parameter to its JSON property by name, and the base receives
 * deviceId with the fixed SERVER_ERROR_AUDIT_LOG type. Every field is final and set only there, so
 * the getters return values exactly as received, null where a property was absent.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
public class ServerErrorAuditLogMessage extends MessageBase implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String host;
    private final String taskInstanceId;
    private final String filePath;
    private final String errorMessage;
    private final NamedArea area;

    @JsonCreator
    public ServerErrorAuditLogMessage(@JsonProperty("deviceId") String deviceId,
                                      @JsonProperty("host") String host,
                                      @JsonProperty("taskInstanceId") String taskInstanceId,
                                      @JsonProperty("filePath") String filePath,
                                      @JsonProperty("errorMessage") String errorMessage,
                                      @JsonProperty("area") NamedArea area) {
        super(deviceId, MessageType.SERVER_ERROR_AUDIT_LOG);
        this.host = host;
        this.taskInstanceId = taskInstanceId;
        this.filePath = filePath;
        this.errorMessage = errorMessage;
        this.area = area;
    }

    public String getHost() {
        return host;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public NamedArea getArea() {
        return area;
    }
}
