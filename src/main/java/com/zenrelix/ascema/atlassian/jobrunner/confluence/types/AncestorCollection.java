/*
 * Parses a JSON array of ancestor objects into an ordered list and answers parent, grandparent and
 * path questions by position, treating the last entry as the nearest parent.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.types;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.json.JSONArray;

public class AncestorCollection implements Serializable {
    private static final long serialVersionUID = 42L;
    private List<Ancestor> results = new ArrayList<>();
    
    public AncestorCollection(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            results.add(new Ancestor(arr.getJSONObject(i)));
        }
    }
    
    public List<Ancestor> getResults() {
        return results;
    }
    
    /**
     * An empty list gives an empty Optional; otherwise the last entry is returned, so for [A, B,
     * C] the result is C.
     */
    public Optional<Ancestor> getParent() {
        if (results.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(results.get(results.size() - 1));
    }
    
    /**
     * Scans from the end for the last entry whose id equals the target's id and returns the entry
     * just before it: for [A, B, C], target C gives B, target A gives empty, and an id not in the
     * list also gives empty.
     */
    public Optional<Ancestor> getParentOfParent(Ancestor target) {
        for(int i = results.size() - 1; i >= 0; i--) {
            Ancestor candidate = results.get(i);
            if (candidate.getId().equals(target.getId())) {
                if (--i >= 0) {
                    return Optional.of(results.get(i));
                } else {
                    return Optional.empty();
                }
            }
        }
        return Optional.empty();
    }
    
    /**
     * Puts a slash before each title, so [A, B] gives "/A/B" and an empty list gives an empty
     * string.
     */
    public String getLocation() {
        StringBuilder builder = new StringBuilder("");
        for (Ancestor ancestor : results) {
            builder.append("/").append(ancestor.getTitle());
        }
        return builder.toString();
    }
}
