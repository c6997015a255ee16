/*
 * Result of type PASSWORD_PROTECTED_RESULT for one file on a device, which adds a link and a
 * reason to the base result.
 */
package com.zenrelix.ascema.endpointcommon.domain;

public class PasswordProtectedResult extends BaseResult
{
    private static final long serialVersionUID = 42L;
    
    private String            link;
    private String            reason;
       
    public PasswordProtectedResult()
    {
    }
    
    public PasswordProtectedResult( Job job, String deviceName, String filePath, String link, String reason )
    {
        // Passes empty strings for the base result's last two arguments.
        super( ResultType.PASSWORD_PROTECTED_RESULT, job, deviceName, filePath, "", "" );

        this.link  = link;
        this.reason= reason;
    }

    public String getLink()
    {
        return link;
    }
    
    public String getReason()
    {
        return reason;
    }
}
