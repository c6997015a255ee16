/*
 * Holds one Jira issue security scheme read from a JSON object: self, id, name and the raw JSON
 * text, each read with optString so missing keys become empty strings. Its levels are not read
 * from the JSON. They start as an empty list and are filled in only through setLevels. The
 * no-argument constructor gives a scheme whose text fields are all empty strings.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class IssueSecurityScheme implements Serializable {

    private static final long serialVersionUID = 42L;

    private final String self;
    private final String id;
    private final String name;

    private final String json;

    /**
     * This field is not final, unlike the others, because the levels are attached after the scheme
     * is built. getLevels returns this same list object.
     */
    private List<IssueSecurityLevel> levels = new ArrayList<>();

    public IssueSecurityScheme() {
        self = "";
        id = "";
        name = "";
        json = "";
    }
    
    public IssueSecurityScheme(JSONObject obj) {
        
        this.self = obj.optString("self");
        this.id = obj.optString("id");
        this.name = obj.optString("name");
        
        this.json = obj.toString();
        
    }

    public String getSelf() {
        return self;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getJson() {
        return json;
    }

    public List<IssueSecurityLevel> getLevels() {
        return levels;
    }

    /**
     * Stores the given list reference as it is; later changes the caller makes to that list show
     * through getLevels.
     */
    public void setLevels(List<IssueSecurityLevel> levels) {
        this.levels = levels;
    }

    @Override
    public String toString() {
        return "IssueSecurityScheme{" + "self=" + self + ", id=" + id + ", name=" + name + ", json=" + json + '}';
    }
    
    
    
    
    
}
