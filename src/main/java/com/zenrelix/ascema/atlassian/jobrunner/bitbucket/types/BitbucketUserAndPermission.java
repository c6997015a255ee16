/*
 * Bundles an item's owner, its last modifier and its permission set into one immutable holder;
 * nothing is read from JSON, and no value is checked, so any of them may be null.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Set;

/**
 * The owner and last modifier of an item with the permissions on it.
 */
public class BitbucketUserAndPermission {
    private final String owner;
    private final String lastModifiedBy;
    private final Set<FilePermission> permission;

    /**
     * The set is stored by reference, so changes the caller later makes to it show through
     * getPermission.
     */
    public BitbucketUserAndPermission(String owner, String lastModifiedBy, Set<FilePermission> permission) {
        this.owner = owner;
        this.lastModifiedBy = lastModifiedBy;
        this.permission = permission;
    }

    public String getOwner() {
        return owner;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public Set<FilePermission> getPermission() {
        return permission;
    }
}
