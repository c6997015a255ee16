/*
 * QuarantineResult reports the outcome of one quarantine operation on a file: which TYPE happened,
 * whether it succeeded, and the paths involved. It starts out marked as successful. The caller
 * then updates it through fail, warn, setQuarantined, setDeleted and setReverted, which write to
 * the same few fields.
 */
package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Result struct for PASSED or FAILED quarantine operation
 */
public class QuarantineResult extends BaseResult
{
    private static final long serialVersionUID = 42L;
       
    public enum TYPE
    {
        QUARANTINED,
        REVERTED,
        DELETED,
        ERROR
    }
    
    private final TYPE  type;
    private boolean     success;
    private String      failureReason;      // reason of failure
    /**
     * Initialised here, so both constructors start with an empty quarantine path.
     */
    private String      quarantinePath = "";  // returned path inside of quarantine if successful     
    private String      revertedFilePath;   // returned path after quarantine undo if successful
    private final String     groupName; 
    private final Long      searchResultId;
           
    /**
     * The type is ERROR but success is still true; only fail() turns success off.
     */
    public QuarantineResult()
    {
        success          = true;
        failureReason    = "";
        revertedFilePath = "";
        groupName        = "";
        searchResultId   = 0L;
        type = TYPE.ERROR;
    }
    
    public QuarantineResult( TYPE t, Job job, String deviceName, String filePath, String groupName, Long searchResultId )
    {
        super( ResultType.QUARANTINE_RESULT, job, deviceName, filePath, "", "" );
        
        success          = true;
        failureReason    = "";
        revertedFilePath = "";
        type             = t;
        this.groupName   = groupName;
        this.searchResultId = searchResultId;
    }

    public String getQuarantinePath()
    {
        return quarantinePath;
    }

    public boolean isSuccess()
    {
        return success;
    }

    public TYPE getType()
    {
        return type;
    }

    public String getFailureReason()
    {
        return failureReason;
    }

    public String getUnquarantinedFilePath()
    {
        return revertedFilePath;
    }
    
    public void setQuarantined( String path )
    {
        this.quarantinePath = path;
    }
    
    /**
     * Sets success to false and records the reason. No method here sets success back to true.
     */
    public void fail( String failureReason )
    {
        this.failureReason = failureReason;
        this.success = false;
    }

    /**
     * Records a reason without marking the operation as failed.
     * @param failureReason reason to record
     */
    public void warn( String failureReason )
    {
        this.failureReason = failureReason;
    }
    
    /**
     * Only clears the quarantine path; type and success are unchanged.
     */
    public void setDeleted()
    {
        quarantinePath = "";
    }
    
    /**
     * Records the restored path and clears the quarantine path. For example, setQuarantined("q/1")
     * followed by setReverted("/docs/a.txt") leaves quarantinePath as "" and
     * getUnquarantinedFilePath as "/docs/a.txt".
     */
    public void setReverted( String filepath )
    {
        this.revertedFilePath = filepath;
        this.quarantinePath = "";
    }
    
    public String getGroupName()
    {
        return groupName;
    }
    
    public Long getSearchResultId()
    {
        return searchResultId;
    }
}
