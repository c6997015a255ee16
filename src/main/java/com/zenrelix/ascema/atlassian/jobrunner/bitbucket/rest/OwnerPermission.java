/*
 * Pairs an owner string with the set of file permissions it holds.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest;

import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Set;

public record OwnerPermission(String owner, Set<FilePermission> permissions) {
}
