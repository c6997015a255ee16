/*
 * Reports the Progress of one task instance as an immutable message. Jackson builds it through the
 * annotated constructor from the "taskInstanceId", "deviceId" and "progress" properties, and the
 * base receives deviceId with the fixed JOB_PROGRESS type.
 */
package com.zenrelix.ascema.endpointcommon.messages;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.zenrelix.ascema.endpointcommon.domain.Progress;

import java.io.Serializable;

/**
     * Reports the progress of a job instance to the server.
     *
     */
    @JsonTypeInfo(use = JsonTypeInfo.Id.MINIMAL_CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
    public class UpdateJobProgressMessage extends MessageBase implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String taskInstanceId;
        private final Progress progress;

        @JsonCreator
        public UpdateJobProgressMessage(@JsonProperty("taskInstanceId") String taskInstanceId,
                                        @JsonProperty("deviceId") String deviceId,
                                        @JsonProperty("progress") Progress progress){
            super(deviceId, MessageType.JOB_PROGRESS);
            this.taskInstanceId = taskInstanceId;
            this.progress = progress;
        }

        public String getTaskInstanceId() {
            return taskInstanceId;
        }

        /**
         * Returned as stored, unlike UpdateJobStateMessage, which wraps its progress in an
         * Optional, so callers here must handle a null progress themselves.
         */
        public Progress getProgress() {
            return progress;
        }
    }
