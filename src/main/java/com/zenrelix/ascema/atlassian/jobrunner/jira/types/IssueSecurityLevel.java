/*
 * Holds one Jira issue security level read from a JSON object: the raw JSON text plus its self,
 * id, name and description. The fields are read with optString, so a missing key becomes an empty
 * string instead of an error. toEndpointCommonFormat passes the name, description and id on with a
 * hostname the caller gives, because the JSON itself carries no host.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraIssueSecurityLevel;

import java.io.Serializable;

import org.json.JSONObject;

public class IssueSecurityLevel implements Serializable {

    private static final long serialVersionUID = 42L;
    
    private final String name;
    private final String self;
    private final String description;
    private final String id;
    private final String json;
    
    public IssueSecurityLevel(JSONObject obj) {
        
        // The whole object is kept as text so the original JSON can be read back later through
        // getJson.
        this.json = obj.toString();
        this.self = obj.optString("self");
        this.id = obj.optString("id");
        this.name = obj.optString("name");
        this.description = obj.optString("description");
        
    }

    public String getName() {
        return name;
    }

    public String getSelf() {
        return self;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }

    public String getJson() {
        return json;
    }

    public JiraIssueSecurityLevel toEndpointCommonFormat(String hostname) {
        
        return new JiraIssueSecurityLevel(this.name, this.description, this.id, hostname);
        
    }
    
    
}
