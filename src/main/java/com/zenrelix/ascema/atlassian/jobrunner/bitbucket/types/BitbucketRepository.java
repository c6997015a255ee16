package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A repository, from Bitbucket Server ("slug", "project", links with "clone" entries named "http"
 * and "ssh") or Bitbucket Cloud ("full_name", "workspace", clone entries named "https" and "ssh").
 */
public class BitbucketRepository implements Serializable {
    private static final long serialVersionUID = 42L;
    private final String id;
    private final String slug;
    private final String name;
    private final String fullName;
    private final String description;
    private final BitBucketProject project;
    private final Workspace workspace;
    private final Map<String, String> links;
    /**
     * The only field that is not final. It is set after construction through setLocalPath.
     */
    private String localPath;

    public BitbucketRepository(JSONObject obj) {
        this.slug = obj.optString("slug");
        this.name = obj.optString("name");
        // "uuid" takes precedence over "id" when both are present.
        this.id = obj.has("uuid") ? obj.optString("uuid") : obj.optString("id");
        this.description = obj.optString("description");
        JSONObject p = obj.optJSONObject("project");
        this.project = p == null ? null : new BitBucketProject(p);
        JSONObject w = obj.optJSONObject("workspace");
        this.workspace = w == null ? null : new Workspace(w);
        JSONObject l = obj.optJSONObject("links");
        // With no links the map is empty, so getRepositoryPath returns "".
        this.links = l == null ? new HashMap<>() : LinksParser.parse(l);
        String full = obj.optString("full_name");
        // The server gives no "full_name", so it is built from the project key and slug. Project
        // "PRJ" and slug "repo" give "PRJ/repo". With no project, it is just the slug.
        if (full.isEmpty()) {
            full = (project == null ? "" : project.getKey() + "/") + slug;
        }
        this.fullName = full;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    /**
     * "PROJECT/slug" on the server, "workspace/slug" in the cloud.
     */
    public String getFullName() {
        return fullName;
    }

    /**
     * Returns the same value as getFullName.
     */
    public String getRepoFullName() {
        return fullName;
    }

    /**
     * The folder name of the local clone: the full name with its separator replaced.
     */
    public String getRepoNameForLocalFilesystem() {
        // Every character outside letters, digits, ".", "_" and "-" becomes "_", e.g. "PRJ/my
        // repo" becomes "PRJ_my_repo".
        return fullName.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public String getDescription() {
        return description;
    }

    public BitBucketProject getProject() {
        return project;
    }

    /**
     * Returns "" when there is no project, while getProjectName returns null.
     */
    public String getProjectKey() {
        return project == null ? "" : project.getKey();
    }

    public String getProjectName() {
        return project == null ? null : project.getName();
    }

    public Workspace getWorkspace() {
        return workspace;
    }

    /**
     * The workspace slug (cloud); "" on the server.
     */
    public String getWorkspaceName() {
        return workspace == null ? "" : workspace.getSlug();
    }

    /**
     * Link name to href; "clone" is the http(s) clone URL.
     */
    public Map<String, String> getLinks() {
        return links;
    }

    /**
     * The URL the repository is cloned from.
     */
    public String getRepositoryPath() {
        return links.getOrDefault("clone", "");
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public BitbucketRepo toBitbucketRepo(String hostname) {
        // On the server the workspace name passed is "". Without a project, the project name
        // passed is null.
        return new BitbucketRepo(id, slug, getProjectName(), getWorkspaceName(), fullName, hostname);
    }
}
