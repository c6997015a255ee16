/*
 * Immutable holder pairing a user name with a Secret password, both stored as given and returned
 * by plain getters.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.cli;

public class StandardUsernamePasswordCredentials {
    private final String userName;
    private final Secret password;
    
    public StandardUsernamePasswordCredentials(String userName, Secret password) {
        this.userName = userName;
        this.password = password;
    }
    
    public String getUsername() {
        return userName;
    }
    
    public Secret getPassword() {
        return password;
    }
}
