/*
 * Wraps a command-line git client with one fixed repository name and search configuration, and
 * turns its checked failures into logged warnings with fallback values. A caller clones a
 * repository, lists branches or tags, picks the commits to process in a branch, visits the files
 * of each chosen commit and may then delete the local copy. Commit selection either filters by a
 * date window, widened to at least six days, or applies the configured history type: all commits,
 * the first N, or only the first commit.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.IFileBlobCallback;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfoCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Tag;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RepoApiHelper {
    private static final Logger LOG = Logger.getLogger(RepoApiHelper.class.getName());
    /**
     * Always a CLIGitClient; its git availability is read once in the constructor and kept in
     * isGitClientInstalled, so a later change on the machine is not seen by hasGit.
     */
    private final IRepoApi repoApi;
    private final String repositoryName;
    private final AtlassianSearchConfiguration config;
    private final boolean isGitClientInstalled;
    
    public RepoApiHelper(String repositoryName,
                         AtlassianSearchConfiguration config,
                         NativeGitClientFinder finder) throws RepoException {
        var cliGitClient = new CLIGitClient(finder);
        this.repoApi = cliGitClient;

        this.config = config;
        this.repositoryName = repositoryName;
        
        this.isGitClientInstalled = cliGitClient.hasGit();
    }

    public boolean hasGit() {
        return isGitClientInstalled;
    }
    
    /**
     * Returns false instead of throwing when cloning fails; the cause is only logged.
     */
    public boolean cloneRepoLocally(BitbucketRepository repo) {
        try {
            return repoApi.cloneRepoLocally(repo, this.config);
        } catch (RepoException e) {
            LOG.log(Level.WARNING, "cloning failed for " + repo.getRepositoryPath(), e);
            return false;
        }
    }
    /**
     * 
     * @return - boolean - true if repo is deleted or deletion is not configured
     * 
     */
    
    public boolean deleteLocalRepoIfNeeded() {
        // When the delete-repo setting is off, true is returned without calling the client, so
        // callers can read true as nothing left to clean up.
        boolean shouldDeleteRepo = SettingsFile.getInstance().getDeleteRepo();
        
        if (shouldDeleteRepo == false) return true;
        
        // Stays false if the client throws, so a thrown error and a client returning false look
        // the same to the caller.
        boolean returnVal = false;
        
        try {
            returnVal = repoApi.deleteLocalRepo(repositoryName);
        } catch (RepoException re) {
            LOG.log(Level.WARNING, "delete repo failed for " + repositoryName, re);
        }
        
        return returnVal;
    }
    
    public BranchInfoCollection getBranches(String repoName) {
        return repoApi.getBranches(repoName);
    }
    
    public List<Tag> getTags(String repoName) {
        // Stays null when the client throws, so callers must handle a null list rather than an
        // empty one.
        List<Tag> tagList = null;
        
        try {
            tagList = repoApi.getTags(this.repositoryName);
        } catch (RepoException re) {
            LOG.log(Level.WARNING, "delete repo failed for " + repositoryName, re);
        }
        
        return tagList;
    }

    // will return null if list can not be filtered
    private List<CommitInfo> filterCommitsBetweenDates(List<CommitInfo> commitInfoList, 
                                                       LocalDateTime startDateTime, 
                                                       LocalDateTime endDateTime) {
        List<CommitInfo> filteredCommitInfoList;
        
        if (startDateTime == null || endDateTime == null) return null;

        filteredCommitInfoList = new ArrayList<>();
        
        // Whole days between the bounds, truncated: a gap of 5 days 23 hours counts as 5, so any
        // window under six days is widened by moving the start to six days before the end; e.g. an
        // end of day 10 noon with a start of day 8 becomes a start of day 4 noon.
        var daysBetween = startDateTime.until(endDateTime, ChronoUnit.DAYS);

        if (daysBetween < 6) {
            startDateTime = endDateTime.minus(6, ChronoUnit.DAYS);
        }
        
        for (var commitInfo : commitInfoList) {
            var inst = commitInfo.getCommitDateTime();
            // Commit instants are shifted to the JVM default zone so they can be compared with the
            // zone-less LocalDateTime bounds; the same commit can therefore fall in or out of the
            // window on machines in different zones.
            LocalDateTime commitDateTime =  LocalDateTime.ofInstant(
                                                inst,
                                                TimeZone.getDefault().toZoneId());
            // Both bounds are exclusive: a commit stamped exactly at the start or the end is
            // dropped.
            if (commitDateTime.isAfter(startDateTime) && 
                    commitDateTime.isBefore(endDateTime)) {
                filteredCommitInfoList.add(commitInfo);
            }
        }
    
        return filteredCommitInfoList;        
    }
    /**
     * Uses the configured history window; when either bound is null the selection falls back to
     * the history type.
     */
    public List<CommitInfo> getCommits(BranchInfo branchName, AtlassianSearchConfiguration searchConfig) {
      return getCommits(branchName,
                        searchConfig,
                        searchConfig.getHistoryFromDateTime(),
                        searchConfig.getHistoryToDateTime());
    }
    
    /**
     * Fetches every commit of the branch from the client, then keeps those strictly inside the
     * date window when both bounds are given, else selects by history type.
     */
    public List<CommitInfo> getCommits(BranchInfo branchName, 
                                        AtlassianSearchConfiguration searchConfig,
                                        LocalDateTime startDateTime,
                                        LocalDateTime endDateTime) {
        
        var commitInfoList = repoApi.getCommitsInBranch(repositoryName, branchName);
        List<CommitInfo> ret = new ArrayList<>();
        
        if (startDateTime != null && endDateTime != null) {
            // Both bounds are non-null on this path, so the filter returns a list, never null.
            ret.addAll(filterCommitsBetweenDates(commitInfoList, startDateTime, endDateTime));
        } else {
            
            switch (searchConfig.getHistoryType()) {
                // ret becomes the client's own list by reference, not a copy.
                case ALL -> 
                    ret = commitInfoList;
                case DEPTH -> {
                    // With a depth of 10, a branch of 4 commits is returned whole and one of 25
                    // yields its first 10 as a subList view of the client's list.
                    if (commitInfoList.size() < searchConfig.getHistoryDepth())
                        ret = commitInfoList;
                    else
                        ret = commitInfoList.subList(0, searchConfig.getHistoryDepth());
                }
                case DATE -> {
// no action: for a date range the start and end dates should have been passed in
                }
                default -> {
                    // An empty repository or branch has no head commit.
                    if (!commitInfoList.isEmpty())
                        ret.add(commitInfoList.get(0));
                }
            }
        }
        
        // Logs kept versus fetched, e.g. 10 / 25 for a depth of 10.
        LOG.log(Level.INFO, "number of commits to process : {0} / {1}",
                new Object[]{ret.size(), commitInfoList.size()});
        return ret;
    }
    
    /**
     * Forwards to the client with the fixed repository name; fullSearch, callback and inParallel
     * are passed through unchanged.
     */
    public void visitFilesInCommit(String commitHash,
                                   boolean fullSearch,
                                   IFileBlobCallback callback,
                                   boolean inParallel) {
        
        this.repoApi.visitFilesInCommit(this.repositoryName, commitHash, fullSearch, callback, inParallel);
    }


    public Optional<FileDateInfo> getDateAdded(BranchInfo branch, String filepath) {
        return this.repoApi.getDateAdded(this.repositoryName, branch, filepath);
        
    }
    
}
