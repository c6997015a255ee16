/*
 * Static, process-wide Guava caches sit in front of Confluence REST lookups: spaces and groups as
 * one list per host, users and emails by accountId, admin email by space key, and the parsed
 * space-admin CSV. Each getter passes a loader to Cache.get, so the REST call runs only on a miss,
 * and its result, an empty Optional included, is kept until the cache's write expiry. A checked
 * loader exception is logged and turned into an empty result that is not stored.
 * getAdminEmailForSpace is the main path: on-prem it reads the CSV through the workaround class,
 * otherwise it walks the space's permissions and resolves a user email via getEmailFromUser.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence.cache;

import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Group;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.GroupCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Operation;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.OperationCheckResult;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.SpaceCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.SpacePermission;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.SpacePermissionCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.TargetType;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UserProfile;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.UsersAndGroupsRestrictions;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class UserGroupSpaceCache {

    private static final Logger LOG = Logger.getLogger(UserGroupSpaceCache.class.getName());

    //all groups, under a single key
    private static final Cache<String, List<Group>> groupCache;

    //accountId and email address
    private static final Cache<String, Optional<String>> accountIdToEmailCache;

    //accountId and User
    private static final Cache<String,  Optional<User>> accountIdToUserCache;

    //all spaces, under a single key
    private static final Cache<String, List<Space>> spaceCache;
  
    //space key and admin email addresses
    private static final Cache<String, Optional<String>> spaceIdToEmailCache;

    /**
     * Holds the parsed CSV map under a single key. Its expiry follows the user-group timeout, so
     * the working folder is rescanned at most that often.
     */
    private static final Cache <String, Map<String,List<BarclaysCSVEntry>>> barclaysCSVHack;

    private static final SettingsFile settings = SettingsFile.getInstance();
    private static final AtlassianCloudEmailCache cloudEmailCache = AtlassianCloudEmailCache.getInstance();

    static {
        // Two caches use fixed lifetimes; the others take their timeouts from settings, read once
        // when the class loads, so later changes to the settings don't alter expiry.
        accountIdToEmailCache = CacheBuilder.newBuilder().expireAfterWrite(30, TimeUnit.DAYS).build();

        spaceIdToEmailCache = CacheBuilder.newBuilder().expireAfterWrite(settings.getCacheTimeoutMinutesPermissions(), TimeUnit.MINUTES).build();

        groupCache = CacheBuilder.newBuilder().expireAfterWrite(settings.getCacheTimeoutMinutesUserGroups(), TimeUnit.MINUTES).build();

        accountIdToUserCache = CacheBuilder.newBuilder().expireAfterWrite(12, TimeUnit.HOURS).build();

        spaceCache = CacheBuilder.newBuilder().expireAfterWrite(settings.getCacheTimeoutMinutesTopLevel(), TimeUnit.MINUTES).build();
    
        barclaysCSVHack = CacheBuilder.newBuilder().expireAfterWrite(settings.getCacheTimeoutMinutesUserGroups(), TimeUnit.MINUTES).build();
    }

    /**
     * Empties the REST-backed caches and the cloud email cache, so the next getter call for each
     * key goes back to the server.
     */
    public static void clearCaches() {
        LOG.info("Clear UserGroupSpaceCache");
        groupCache.invalidateAll();
        accountIdToEmailCache.invalidateAll();

        spaceCache.invalidateAll();
     
        spaceIdToEmailCache.invalidateAll();

   
        accountIdToUserCache.invalidateAll();
        cloudEmailCache.clear();
        
    }

    /**
     * An email already on the user is returned straight away and never cached. Otherwise the
     * accountId is looked up through one of two loaders, and both share accountIdToEmailCache:
     * whichever loader fills a key first is the one used until the 30-day expiry.
     */
    public static Optional<String> getEmailFromUser(ConfluenceRestBase rest, User u) {
        // if the user emails exist at source
        if (u.getEmail() != null && !u.getEmail().isEmpty()) {
            return Optional.of(u.getEmail());
        }
        //we need an accountId
     
        String accountId = u.getAccountId();
        // if we are using cloud as the source and there is a sync app connected do it the new way, otherwise do it the original way

        if (!rest.isOnPrem() && settings.getUseConnectApp()) {
            try {
                
                // Cloud with the connect app enabled: the email comes from the cloud email cache
                // rather than from the Confluence REST client.
                Optional<String> ret = accountIdToEmailCache.get(accountId, () -> cloudEmailCache.getUserEmailFromAccountId(accountId));
                if (ret.isPresent()) {
                    // Writing the email back onto the user means later calls with this same object
                    // return at the first check.
                    u.setEmail(ret.get());
                }
                return ret;
            } catch (ExecutionException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }

        } else {
           
            try {
                
                Optional<String> ret = accountIdToEmailCache.get(accountId, () -> rest.getUserEmail(u));
                if (ret.isPresent()) {
                    u.setEmail(ret.get());
                }
                return ret;
            } catch (ExecutionException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }

        return Optional.empty();
    }

    /**
     * A user the server could not resolve is cached as an empty Optional for 12 hours, like a
     * found user.
     */
    public static Optional<User> getUserFromAccountId(ConfluenceRestBase rest, String accountId){
            try {
                 return accountIdToUserCache.get(accountId, () -> rest.getUserFromAccountId(accountId));
            } catch (ExecutionException ex) {
                LOG.log(Level.SEVERE, ex.getMessage());
                
                return Optional.empty();
            }
            
    }

    

    public static List<Space> getSpaces(ConfluenceRestBase rest) {
        try {
            // The key includes the host, so several Confluence instances are cached apart. Pages
            // are followed while hasNext is true, and the full list is built before the cache
            // stores it, so a failure part-way through stores nothing.
            return spaceCache.get("BOB:" + rest.getHost(), () -> {
                List<Space> ret = new ArrayList<>();
                Optional<SpaceCollection> opt = rest.getSpaces();
                while (opt.isPresent()) {
                    ret.addAll(opt.get().getResults());
                    if (opt.get().hasNext()) {
                        opt=rest.getMore(opt.get());
                    } else {
                        opt = Optional.empty();
                    }
                }
                return ret;
            });
        } catch (ExecutionException ex) {
            Logger.getLogger(UserGroupSpaceCache.class.getName()).log(Level.SEVERE, null, ex);
            return Collections.emptyList();
        }
    }

    public static List<Group> getGroups(ConfluenceRestBase rest) {
        try {
            // Same paging pattern as getSpaces: groups from every page are collected into one list
            // per host.
            return groupCache.get("bob:" + rest.getHost(), () -> {
                List<Group> groups = new ArrayList<>();
                Optional<GroupCollection> groupsOpt = rest.getGroups();
                while (groupsOpt.isPresent()) {
                    groupsOpt.get().getGroups().forEach((g) -> {
                        groups.add(g);
                    });
                    if (groupsOpt.get().hasNext()) {
                        groupsOpt = rest.getMore(groupsOpt.get());
                    } else {
                        groupsOpt = Optional.empty();
                    }
                }
                  
             
                return groups;
            });
        } catch (ExecutionException ex) {
            Logger.getLogger(UserGroupSpaceCache.class.getName()).log(Level.SEVERE, null, ex);
            return Collections.emptyList();
        }

    }

    
    private static Map<String,List<BarclaysCSVEntry>> getWorkaroundSpaceEntries(){
           try {
            // Each miss constructs a new workaround, which scans the folder and parses the CSV.
            // When no file is found, the empty map is cached too, until expiry.
            return barclaysCSVHack.get("bob", () -> {
                SpaceAdminBarclaysWorkaround workaround = new SpaceAdminBarclaysWorkaround();
                if (workaround.enabled()){
                    Map<String,List<BarclaysCSVEntry>> entries = workaround.getEntries();
                    return entries;
                }
                return Collections.emptyMap();
            });
        } catch (ExecutionException ex) {
            Logger.getLogger(UserGroupSpaceCache.class.getName()).log(Level.SEVERE, null, ex);
            return Collections.emptyMap();
        }
    }

    /**
     * Replaces any existing entry, a cached empty Optional included, and restarts that key's
     * 12-hour expiry.
     */
    public static void addUserToCache(User u) {
        accountIdToUserCache.put(u.getAccountId(), Optional.of(u));
    }

    public static void removeUser(UserProfile up) {
    }

    
 

    public static User fromJson(JSONObject obj) {
        User u = new User(obj);
        return u;
    }

    /**
     * Keyed by space key. The loader may also fill entries for other spaces, as the on-prem branch
     * below does.
     */
    public static Optional<String> getAdminEmailForSpace(Space space, ConfluenceRestBase rest) {
        try {
            return spaceIdToEmailCache.get(space.getKey(), () -> loadAdminEmailForSpace(space, rest));
        } catch (ExecutionException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }
 
    /**
     * The two checked exceptions reach getAdminEmailForSpace wrapped in ExecutionException, where
     * they become an empty result that isn't cached.
     */
    private static Optional<String> loadAdminEmailForSpace(Space space, ConfluenceRestBase rest) throws NoAtlassianConnectionException, FiveHundredException {
     
        //on-prem takes the space admins from the CSV and caches every space found there
        if (rest.isOnPrem()){
            Map<String,List<BarclaysCSVEntry>> entries = getWorkaroundSpaceEntries();
            
            Optional<String> ret  = Optional.empty();
            for (Map.Entry<String,List<BarclaysCSVEntry>> entry: entries.entrySet()){
                List<BarclaysCSVEntry> list = entry.getValue();
                String spacename = entry.getKey();
                String s = list.stream()
                        .map(e -> e.getEmail())
                        .collect(Collectors.joining(","));
                spaceIdToEmailCache.put(spacename, Optional.of(s));
                if (spacename.equals(space.getKey())) {
                    ret = Optional.of(s);
                }
            }
            return ret;

        }
        
        //create list of users who are space administrators
        List<User>  adminUsers = new ArrayList<>();
        {
            // Cloud path: the space is fetched again with its properties, because the permission
            // list comes from this detailed copy.
            Optional<Space> details = rest.getSpaceProperties(space);

            if (details.isPresent()) {

                Optional<SpacePermissionCollection> permissionsOpt = details.get().getPermissionsOpt();
                if (permissionsOpt.isPresent()) {

                    SpacePermissionCollection permissions = permissionsOpt.get();
                    for (SpacePermission per : permissions.getPermissions()) {
                        //if something is anonymous access, exclude it
                        if (per.isAnonymousAccess() || per.isUnlicensedAccess()) {
                            continue;
                        }
                        Optional<OperationCheckResult> opt = per.getOperation();
                        if (opt.isPresent()) {

                            OperationCheckResult op = opt.get();

                            // Only grants of ADMINISTER with target type SPACE count. Only users
                            // named directly in a grant are collected; group subjects are not
                            // expanded into members.
                            if (op.getOperation().equals(Operation.ADMINISTER) && op.getTargetType().equals(TargetType.SPACE)) {
                                Optional<UsersAndGroupsRestrictions> userGroupOpt = per.getSubjects();
                                if (userGroupOpt.isPresent()) {
                                    Optional<UserCollection> usercolOpt = userGroupOpt.get().getUser();
                                    userGroupOpt.get().getGroup();
                                    if (usercolOpt.isPresent()) {
                                        adminUsers.addAll(usercolOpt.get().getUsers());
                                    }

                                }

                            }

                        }
                    }
                }
                if (!adminUsers.isEmpty()) {
                    //we have a list of users who we can email
                  
                    for (User u : adminUsers) {
                        // App accounts are skipped. The first remaining admin with a resolvable
                        // email wins, so this path yields a single address, unlike the
                        // comma-joined list built for on-prem.
                        if ("app".equals(u.getAccountType())) {

                            continue;
                        }
                        Optional<String> ret = getEmailFromUser(rest, u);

                        if (!ret.isEmpty()) {

                            return ret;
                        }

                    }
                }
            }
        }
        // Reached when the space details, the admin grants or every admin's email lookup came back
        // empty; the empty result is cached under the space key.
        return Optional.empty();
    }

}
