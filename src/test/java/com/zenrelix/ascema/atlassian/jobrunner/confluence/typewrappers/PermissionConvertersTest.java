/*
 * Checks how Confluence read restrictions become file permissions. A payload with users and groups
 * yields one user permission per user and one department permission per group. An empty user list,
 * or no restrictions at all, yields a single company-wide permission.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestrictions;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Optional;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PermissionConvertersTest {

    @BeforeAll
    static void workingFolder() {
        WorkingFolder.setBasePathForTesting();
    }

    /**
     * Wraps a restrictions fragment in the read-operation envelope that ContentRestrictions
     * parses, so each case only writes the user and group part.
     */
    private static Optional<ContentRestrictions> read(String restrictions) {
        return Optional.of(new ContentRestrictions(new JSONObject(
                "{\"read\":{\"operation\":\"read\",\"restrictions\":" + restrictions + "}}")));
    }

    @Test
    void readRestrictionsBecomeUserAndGroupPermissions() {
        Set<FilePermission> perms = PermissionConverters.getPermissionsFromCollection(read("""
            {"user":{"results":[{"type":"known","accountId":"a1","displayName":"Ann","email":"ann@x.test"}]},
             "group":{"results":[{"type":"group","name":"finance"}]}}"""));

        // The user permission is built from email, display name and account ID, in that order, and
        // the group name becomes a department.
        assertEquals(Set.of(FilePermission.newUser("ann@x.test", "Ann", "a1"), FilePermission.newDepartment("finance")), perms);
        // An empty restriction list and an absent ContentRestrictions both fall back to
        // company-wide access rather than to an empty set.
        assertEquals(Set.of(FilePermission.newCompanyWide()),
                PermissionConverters.getPermissionsFromCollection(read("{\"user\":{\"results\":[]}}")));
        assertEquals(Set.of(FilePermission.newCompanyWide()), PermissionConverters.getPermissionsFromCollection(Optional.empty()));
    }
}
