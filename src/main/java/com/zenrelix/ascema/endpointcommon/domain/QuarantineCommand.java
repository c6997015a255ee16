/*
 * Immutable command of type QUARANTINE that names one file, its quarantined path, a group and the
 * action to carry out.
 */
package com.zenrelix.ascema.endpointcommon.domain;

/**
 * Struct for passing a QUARANTINE command
 */
public class QuarantineCommand extends BaseCommand
{
    private static final long serialVersionUID = 42L;
    
    private final QuarantineAction action;
    private final String           filePath;        
    private final String           quarantinedPath; 
    private final String           groupName;
    /**
     * A boxed Long, so the full constructor may store null; the no-argument constructor uses 0L.
     */
    private final Long            searchResultId;     // related search result id
    
    /**
     * Defaults to DELETE, with empty paths and an empty group name.
     */
    public QuarantineCommand()
    {
        super( BaseCommand.CommandType.QUARANTINE );
        action = QuarantineAction.DELETE;
        quarantinedPath = "";
        filePath = "";
        groupName = "";
        searchResultId = 0L;
    }

    public QuarantineCommand( Long searchResultId, QuarantineAction action, String filePath, String qPath, String groupName )
    {
        // Both constructors fix the command type to QUARANTINE whatever the action; only the
        // action field tells quarantine, unquarantine and delete apart.
        super( BaseCommand.CommandType.QUARANTINE );
        
        this.filePath = filePath;
        this.quarantinedPath = qPath;
        this.action = action;
        this.groupName = groupName;
        this.searchResultId = searchResultId;
    }

    public QuarantineAction getAction()
    {
        return action;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public String getQuarantinedPath()
    {
        return quarantinedPath;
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
