/*
 * Reads a JSON object's "values" array into Workspace objects and logs each one's index and name
 * at INFO as it is added. Unlike the other collections it does not extend BBPagination and takes
 * no url. The no-arg constructor gives an empty list.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class WorkspaceCollection 
{
	private final static Logger LOG = Logger.getLogger(WorkspaceCollection.class.getName());
    private final List<Workspace> workspaces = new ArrayList<>();
	public  WorkspaceCollection() 
    {

    }

    public WorkspaceCollection(JSONObject obj) 
    {
        JSONArray arr = obj.optJSONArray("values");        
        if (arr != null) 
        {
            for (int i = 0; i < arr.length(); i++) 
            {                
                Workspace ws = new Workspace(arr.getJSONObject(i));            
                this.workspaces.add(ws);

                // MessageFormat placeholders: {0} is the zero-based index and {1} the workspace
                // name, so the second entry logs "Workspace 1" followed by its name.
                LOG.log(Level.INFO,"Workspace {0} {1}", new Object[]{i, ws.getName()});

            }
        }
    }

    public List<Workspace> getWorkspaces() 
    {
        return workspaces;
    }
}
