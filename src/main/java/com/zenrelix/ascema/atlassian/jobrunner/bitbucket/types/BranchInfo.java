package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

/**
 * A branch of a local clone: its ref ("refs/remotes/origin/develop") and whether it is the
 * repository's main branch.
 */
public class BranchInfo {
    private final String path;
    private final String name;
    private final boolean main;

    /**
     * @param path the ref of the branch
     * @param mainBranch the name of the repository's main branch
     */
    public BranchInfo(String path, String mainBranch) {
        this.path = path;
        // Strips one known prefix, so "refs/remotes/origin/feature/x" becomes "feature/x". Other
        // refs keep their whole path as the name.
        this.name = path.replaceFirst("^refs/(remotes/origin|heads)/", "");
        // An exact, case-sensitive match. A null mainBranch gives false.
        this.main = this.name.equals(mainBranch);
    }

    /**
     * The branch name, e.g. "develop" or "feature/x".
     */
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isMain() {
        return main;
    }
}
