/*
 * Records a file that could not be processed, with a free-text reason, a reason category and a
 * link. The full constructor fixes the type to UNPROCESSABLE_FILE_RESULT with an empty subPath and
 * info. All three fields are final and have no setters, so they are fixed once the object is
 * built.
 */
package com.zenrelix.ascema.endpointcommon.domain;

import com.zenrelix.ascema.parsers.UnprocessableReason;

/**
 * Result for a file that could not be processed.
 */
public class UnprocessableFileResult extends BaseResult {
    private static final long serialVersionUID = 42L;
    
    private final String reason;
    private final UnprocessableReason type;
    /**
     * Unlike SearchResult's link, this field has no Optional annotation, so it does not depend on
     * the Kryo context.
     */
    private final String link;
    
    /**
     * Defaults to empty strings and the OTHER category rather than null.
     */
    public UnprocessableFileResult(){
        this.link = "";
        this.reason = "";
        this.type = UnprocessableReason.OTHER;
    }
    
    public UnprocessableFileResult(Job job,
                                   String deviceName,
                                   String filePath,
                                   String reason,
                                   UnprocessableReason type,
                                   String link){
        
        super(ResultType.UNPROCESSABLE_FILE_RESULT, job, deviceName, filePath, "", "");
        this.reason = reason;
        this.type = type;
        this.link = link;
    }

    /**
     * @return the reason
     */
    public String getReason()
    {
        return reason;
    }

    /**
     * @return the type
     */
    public UnprocessableReason getType()
    {
        return type;
    }

    /**
     * @return the link
     */
    public String getLink()
    {
        return link;
    }
   
}
