/*
 * Remembers project and workspace names; each method records the name and returns true only the
 * first time, under the instance lock.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import java.util.HashSet;
import java.util.Set;

public class ProcessedObjects {
    
    private final Set<String> projects = new HashSet<>();
    private final Set<String> workspaces = new HashSet<>();

    synchronized boolean workspaceNotSeen(String ws) {
        return workspaces.add(ws);
    }
    
    synchronized boolean projectNotSeen(String project) {
        return projects.add(project);
    }
}
