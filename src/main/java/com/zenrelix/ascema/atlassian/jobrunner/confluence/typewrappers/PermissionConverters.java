/*
 * Converts a content item's read restrictions into a set of FilePermission entries. Each
 * restricted user becomes a user entry and each restricted group a department entry. If
 * restrictions are absent at any level, or name no users or groups, the result is a single
 * company-wide permission, so callers never get an empty set. The two private helpers walk the
 * same chain: read restriction, then users-and-groups restrictions, then the user or group
 * collection.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestriction;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.ContentRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.GroupCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UsersAndGroupsRestrictions;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

public class PermissionConverters {

    /**
     * An absent restrictions object yields the company-wide singleton at once; otherwise the work
     * is done by getPermissions.
     */
    public static Set<FilePermission> getPermissionsFromCollection(Optional<ContentRestrictions> restrictions) {
        if (!restrictions.isPresent()) {
            return Collections.singleton(FilePermission.newCompanyWide());
        }
        ContentRestrictions coll = restrictions.get();
        Set<FilePermission> ret = getPermissions(Optional.of(coll));
        if (ret.isEmpty()) {
            return Collections.singleton(FilePermission.newCompanyWide());            
        }
        return ret;
    }

    public static Set<FilePermission> getPermissions(Optional<ContentRestrictions> restrictions) {
        // A HashSet collapses equal permissions, for example a user listed twice.
        Set<FilePermission> ret = new HashSet<>();
        for (User u : getUserPermissions(restrictions)) {
            // A user entry carries email, display name and account id.
            ret.add(FilePermission.newUser(u.getEmail(), u.getDisplayName(), u.getAccountId()));
        }
        for (Group g : getGroupPermissions(restrictions)) {
            ret.add(FilePermission.newDepartment(g.getName()));            
        }
        if (ret.isEmpty()) {
            // The company-wide result is an immutable singleton, while a non-empty result is a
            // mutable HashSet.
            return Collections.singleton(FilePermission.newCompanyWide());
        }
        return ret;
        
    }

    /**
     * Only read restrictions are considered; any missing link in the chain gives an empty set
     * rather than null.
     */
    private static Set<User> getUserPermissions(Optional<ContentRestrictions> opt) {
        if (!opt.isPresent()) {
            return Collections.emptySet();
        }
        ContentRestrictions cr = opt.get();
        Optional<ContentRestriction> readOpt = cr.getRead();
        if (!readOpt.isPresent()) {
            return Collections.emptySet();
        }
        ContentRestriction read = readOpt.get();
        Optional<UsersAndGroupsRestrictions> ugOpt = read.getRestrictions();
        if (!ugOpt.isPresent()) {
            return Collections.emptySet();
        }
        UsersAndGroupsRestrictions ug = ugOpt.get();
        Optional<UserCollection> usersOpt = ug.getUser();
        if (usersOpt.isPresent()) {
            return usersOpt.get().getUsers();
        }
        return Collections.emptySet();

    }
    
    private static Set<Group> getGroupPermissions(Optional<ContentRestrictions> opt) {
        if (!opt.isPresent()) {
            return Collections.emptySet();
        }
        ContentRestrictions cr = opt.get();
        Optional<ContentRestriction> readOpt = cr.getRead();
        if (!readOpt.isPresent()) {
            return Collections.emptySet();
        }
        ContentRestriction read = readOpt.get();
        Optional<UsersAndGroupsRestrictions> ugOpt = read.getRestrictions();
        if (!ugOpt.isPresent()) {
            return Collections.emptySet();
        }
        UsersAndGroupsRestrictions ug = ugOpt.get();
        Optional<GroupCollection> usersOpt = ug.getGroup();
        if (usersOpt.isPresent()) {
            // Groups are copied into a new HashSet, while the user helper returns the collection's
            // set as given.
            return new HashSet<>(usersOpt.get().getGroups());
        }
        return Collections.emptySet();

    }

}
