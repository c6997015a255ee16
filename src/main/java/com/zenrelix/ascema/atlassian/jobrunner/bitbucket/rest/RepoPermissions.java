/*
 * Holds a repository's admin email string and its set of file permissions. Both fields are final,
 * are set only by the constructor, and the getters return the stored references.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Set;

public class RepoPermissions {
    /**
     * Kept as one string; this class applies no splitting or format check to it.
     */
    private final String adminEmails;
    private final Set<FilePermission> permissions;

    public RepoPermissions(String adminEmails, Set<FilePermission> permissions) {
        this.adminEmails = adminEmails;
        this.permissions = permissions;
    }

    public String getAdminEmails() {
        return adminEmails;
    }

    public Set<FilePermission> getPermissions() {
        return permissions;
    }
}
