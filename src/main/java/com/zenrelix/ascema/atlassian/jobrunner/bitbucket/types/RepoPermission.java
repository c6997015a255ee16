/*
 * Declared from read to admin, so ordinal and compareTo follow that order.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

public enum RepoPermission
{
	REPO_READ, REPO_WRITE, REPO_ADMIN
}
