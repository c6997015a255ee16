/*
 * Keeps three process-wide Guava caches, filled lazily and expired by timeouts read from
 * SettingsFile when the class loads. The first holds the project list per host, the second the
 * BROWSE_PROJECTS holders per project key, and the third the lead's email per project key. Each
 * public getter loads through the given JiraRest client inside Cache.get, so callers asking for
 * the same key wait for a single load. A checked exception from a load arrives wrapped in
 * ExecutionException and is logged, then turned into an empty result. Permission loading reads the
 * project's permission scheme and makes one more request per project-role grant to list that
 * role's actors.
 */
package com.zenrelix.ascema.atlassian.jobrunner.jira.rest;

import com.zenrelix.ascema.atlassian.jobrunner.jira.types.JiraUser;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Project;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.ProjectCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianCloudEmailCache;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.FilePermission;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.JiraProject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static, process-wide caches for Jira projects, project permissions and project admin emails.
 */
public class JiraUserGroupSpaceCache {

    private static final Logger LOG = Logger.getLogger(JiraUserGroupSpaceCache.class.getName());

    /**
     * Only grants of this permission are read; all other grants in the scheme are skipped.
     */
    private static final String BROWSE = "BROWSE_PROJECTS";

    //all projects, under one key per host
    private static final Cache<String, List<Project>> projectCache;
    //project key and the users and groups that may browse it
    private static final Cache<String, Set<FilePermission>> permissionsCache;
    //project key and the project lead's email
    private static final Cache<String, Optional<String>> adminEmailCache;

    /**
     * The settings are read once, in the static block, so changing the timeouts later does not
     * change the expiry of these caches.
     */
    private static final SettingsFile settings = SettingsFile.getInstance();

    static {
        // expireAfterWrite counts from when an entry was loaded, so cache hits do not extend it.
        // The permission cache and the email cache share the permissions timeout.
        projectCache = CacheBuilder.newBuilder().expireAfterWrite(settings.getCacheTimeoutMinutesTopLevel(), TimeUnit.MINUTES).build();
        permissionsCache = CacheBuilder.newBuilder().expireAfterWrite(settings.getCacheTimeoutMinutesPermissions(), TimeUnit.MINUTES).build();
        adminEmailCache = CacheBuilder.newBuilder().expireAfterWrite(settings.getCacheTimeoutMinutesPermissions(), TimeUnit.MINUTES).build();
    }

    /**
     * Drops every entry in all three caches, so the next call of each getter reloads from Jira.
     */
    public static void clearCaches() {
        LOG.info("Clear JiraUserGroupSpaceCache");
        projectCache.invalidateAll();
        permissionsCache.invalidateAll();
        adminEmailCache.invalidateAll();
    }

    /**
     * Every project the user can see, page by page, named with the client's host.
     */
    public static Set<JiraProject> getAllProjects(JiraRest rest) {
        try {
            // The host is part of the key, so clients of different servers keep separate lists.
            // The loader follows getMore until it returns empty, and the whole multi-page list is
            // then cached as one entry.
            List<Project> projects = projectCache.get("all:" + rest.getHost(), () -> {
                List<Project> ret = new ArrayList<>();
                Optional<ProjectCollection> opt = rest.getAllProjects();
                while (opt.isPresent()) {
                    ret.addAll(opt.get().getProjects());
                    opt = rest.getMore(opt.get());
                }
                return ret;
            });
            // Conversion to the endpoint format runs on every call and is not cached. The HashSet
            // merges projects whose converted forms are equal.
            Set<JiraProject> ret = new HashSet<>();
            for (Project p : projects) {
                ret.add(p.toEndpointCommonFormat(rest.getHost()));
            }
            return ret;
        } catch (ExecutionException ex) {
            LOG.log(Level.SEVERE, null, ex);
            // Guava stores nothing for a failed load, so this empty set is not cached and the next
            // call tries Jira again.
            return Collections.emptySet();
        }
    }

    /**
     * The email of the project lead; on cloud, where Jira may hide it, through the connect app
     * when that is enabled.
     */
    public static Optional<String> getAdminEmailForJiraProject(Project project, JiraRest rest) {
        try {
            // The entry is keyed by project key alone. The project is fetched again by id, and the
            // lead is read from that fetched copy rather than from the given object. An empty
            // result is cached too, so a lead with no visible email is not retried until the entry
            // expires.
            return adminEmailCache.get(project.getKey(), () -> {
                Optional<Project> full = rest.getProjectFromId(project.getId());
                if (full.isEmpty() || full.get().getLead().isEmpty()) {
                    return Optional.empty();
                }
                JiraUser lead = full.get().getLead().get();
                // JiraUser stores an empty string for an absent email, so emptiness rather than
                // null marks a hidden address. The connect app is asked only on cloud, and only
                // when the setting enables it.
                if (!lead.getEmailAddress().isEmpty()) {
                    return Optional.of(lead.getEmailAddress());
                }
                if (!rest.isOnPrem() && settings.getUseConnectApp()) {
                    return AtlassianCloudEmailCache.getInstance().getUserEmailFromAccountId(lead.getAccountId());
                }
                return Optional.empty();
            });
        } catch (ExecutionException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return Optional.empty();
        }
    }

    /**
     * Who may browse the project, from the BROWSE_PROJECTS grants of its permission scheme:
     * anyone gives everyone, an application role the whole company, groups and users themselves,
     * project roles their members.
     */
    public static Set<FilePermission> getPermissionsForProject(Project project, JiraRest rest) {
        try {
            // Keyed by project key alone. A project without a scheme caches an empty set, just
            // like any other result.
            return permissionsCache.get(project.getKey(), () -> loadPermissions(project, rest));
        } catch (ExecutionException ex) {
            LOG.log(Level.SEVERE, null, ex);
            return Collections.emptySet();
        }
    }

    private static Set<FilePermission> loadPermissions(Project project, JiraRest rest) throws Exception {
        Set<FilePermission> ret = new HashSet<>();
        Optional<JSONObject> scheme = rest.getPermissionScheme(project);
        if (scheme.isEmpty()) {
            return ret;
        }
        // A scheme without a "permissions" array yields an empty set, because the loop condition
        // checks for null before reading the length.
        JSONArray grants = scheme.get().optJSONArray("permissions");
        for (int i = 0; grants != null && i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            JSONObject holder = grant.optJSONObject("holder");
            if (!BROWSE.equals(grant.optString("permission")) || holder == null) {
                continue;
            }
            // The parameter falls back to the holder's "value", then to an empty string. For
            // example, a holder of type group with value "dev" and no parameter gives "dev".
            String parameter = holder.optString("parameter", holder.optString("value", ""));
            switch (holder.optString("type")) {
                case "anyone":
                    ret.add(FilePermission.newEveryone());
                    break;
                case "applicationRole":
                    ret.add(FilePermission.newCompanyWide());
                    break;
                case "group": {
                    JSONObject g = holder.optJSONObject("group");
                    // Uses the nested group object's name when it is present; otherwise it uses
                    // the parameter.
                    ret.add(FilePermission.newDepartment(g != null ? g.optString("name", parameter) : parameter));
                    break;
                }
                case "user": {
                    JSONObject u = holder.optJSONObject("user");
                    if (u != null) {
                        JiraUser user = new JiraUser(u);
                        // With a full user object, the first value is the email, else the user
                        // name, else the display name, as JiraUser chooses. Without one, only the
                        // parameter is known.
                        ret.add(FilePermission.newUser(user.getEmailOrUserName(), user.getDisplayName(), user.getAccountId()));
                    } else {
                        ret.add(FilePermission.newUser(parameter));
                    }
                    break;
                }
                case "projectRole":
                    // The parameter is taken as the role id. Each projectRole grant costs one
                    // extra request.
                    addRoleActors(ret, project, rest, parameter);
                    break;
                default:
                    // reporter, assignee and similar grants depend on the single issue
                    break;
            }
        }
        return ret;
    }

    /**
     * Adds every actor of one project role: group actors become departments, and any other actor
     * type is treated as a user.
     */
    private static void addRoleActors(Set<FilePermission> ret, Project project, JiraRest rest, String roleId) throws Exception {
        Optional<JSONObject> role = rest.getProjectRole(project, roleId);
        if (role.isEmpty()) {
            return;
        }
        JSONArray actors = role.get().optJSONArray("actors");
        for (int i = 0; actors != null && i < actors.length(); i++) {
            JSONObject a = actors.getJSONObject(i);
            if ("atlassian-group-role-actor".equals(a.optString("type"))) {
                JSONObject g = a.optJSONObject("actorGroup");
                // The group name comes from actorGroup.name, falling back to the actor's own name.
                ret.add(FilePermission.newDepartment(g != null ? g.optString("name", a.optString("name")) : a.optString("name")));
            } else {
                JSONObject u = a.optJSONObject("actorUser");
                // The id is the accountId from actorUser when that is present, otherwise the actor
                // name. The user's first argument is the actor name, or the id when the name is
                // absent.
                String id = u != null ? u.optString("accountId", a.optString("name")) : a.optString("name");
                ret.add(FilePermission.newUser(a.optString("name", id), a.optString("displayName"), id));
            }
        }
    }
}
