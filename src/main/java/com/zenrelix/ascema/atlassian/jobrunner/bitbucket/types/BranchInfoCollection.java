package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * The branches of a local clone, split into the main branch and the others.
 */
public class BranchInfoCollection {
    private final List<BranchInfo> branches;

    public BranchInfoCollection(List<BranchInfo> branches) {
        this.branches = branches;
    }

    /**
     * "refs/heads/develop" and "refs/remotes/origin/develop" both name "develop", so both can
     * match. This returns only the first one.
     */
    public Optional<BranchInfo> getMain() {
        return branches.stream().filter(BranchInfo::isMain).findFirst();
    }

    /**
     * Keeps the list order. Every branch that matches main is left out.
     */
    public List<BranchInfo> getOtherBranches() {
        return branches.stream().filter(b -> !b.isMain()).collect(Collectors.toList());
    }
}
