package com.zenrelix.ascema.endpointcommon.domain;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Base of every result sent to the server. Results travel as Kryo bytes (ResultsSerialiser), so
 * every subclass keeps a no-argument constructor.
 */
public class BaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum ResultType {
        SEARCH_RESULT,
        RT_PROTECT_RESULT,
        RETRIEVAL_RESULT,
        CONFIRM_RESULT,
        QUARANTINE_RESULT,
        PASSWORD_PROTECTED_RESULT,
        UNPROCESSABLE_FILE_RESULT,
        EMBEDDING_RESULT,
        DATABASE_RESULT
    }

    private ResultType resultType;
    protected String jobId;
    private String managerUUID;
    private String deviceId;
    private String createdBy;
    protected String deviceName;
    protected String filePath;
    protected String subPath;
    protected String info;

    /**
     * Every field stays null until deserialisation fills it.
     */
    protected BaseResult() {
    }

    /**
     * Copies the job's identity (task instance id, manager, device and creator) into the result.
     */
    protected BaseResult(ResultType resultType, Job job, String deviceName, String filePath, String subPath, String info) {
        this.resultType = resultType;
        // A null job throws NullPointerException here, after resultType is already set. The
        // result's jobId is the job's task instance id.
        this.jobId = job.getTaskInstanceId();
        this.managerUUID = job.getManagerUUID();
        this.deviceId = job.getDeviceId();
        this.createdBy = job.getCreatedBy();
        this.deviceName = deviceName;
        this.filePath = filePath;
        this.subPath = subPath;
        this.info = info;
    }

    public ResultType getResultType() {
        return resultType;
    }

    public String getJobId() {
        return jobId;
    }

    public String getManagerUUID() {
        return managerUUID;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getSubPath() {
        return subPath;
    }

    public String getInfo() {
        return info;
    }

    /**
     * The whole backing array is sent as the message body.
     */
    public ByteBuffer toByteBuffer() {
        // Serialises again on each call, so each buffer reflects the current fields. The buffer
        // starts at position 0 with its limit at the array length.
        return ByteBuffer.wrap(ResultsSerialiser.toBytes(this));
    }
}
