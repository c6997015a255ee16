package com.zenrelix.ascema.atlassian.jobrunner.jira.types;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One page of projects. Cloud pages them ("values", "startAt", "isLast"); on-prem returns every
 * project in one plain array, which is read as a single last page.
 */
public class ProjectCollection {

    private final List<Project> projects = new ArrayList<>();
    private final int startAt;
    private final boolean isLast;

    /**
     * A missing "values" array gives an empty page, which the isLast check below then treats as
     * the last.
     */
    public ProjectCollection(JSONObject obj) {
        this.startAt = obj.optInt("startAt", 0);
        JSONArray arr = obj.optJSONArray("values");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                projects.add(new Project(arr.getJSONObject(i)));
            }
        }
        // A page without the flag, or an empty page, ends the paging.
        this.isLast = obj.optBoolean("isLast", true) || projects.isEmpty();
    }

    /**
     * On-prem answer holding every project at once, so startAt is 0 and the page is always the
     * last.
     */
    public ProjectCollection(JSONArray arr) {
        this.startAt = 0;
        for (int i = 0; i < arr.length(); i++) {
            projects.add(new Project(arr.getJSONObject(i)));
        }
        this.isLast = true;
    }

    public List<Project> getProjects() {
        return projects;
    }

    public boolean isIsLast() {
        return isLast;
    }

    /**
     * Index of the first project of the next page.
     */
    public int getNextStart() {
        // For example, startAt 50 with 50 projects on the page gives 100.
        return startAt + projects.size();
    }
}
