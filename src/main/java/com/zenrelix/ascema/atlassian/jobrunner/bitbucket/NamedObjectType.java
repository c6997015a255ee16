/*
 * Kinds of named Bitbucket objects, each carrying the display name that processNamedObject uses as
 * the finding's name.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

public enum NamedObjectType {    
    WORKSPACE("workspace-name"),
    PROJECT("project-name"), 
    REPO("repo-name"),
    BRANCH("branch-name"),
    TAG("tag-name"),
    PULL_REQUEST("pullrequest-name");
    
    private final String displayName;

    NamedObjectType(String displayName) {
        this.displayName = displayName;
    }
    
    public String getDisplayName() {
        return displayName;
    }
}
