package com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.IFileBlobCallback;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfoCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Tag;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;

import java.util.List;
import java.util.Optional;

/*
 * Interface for repository API
 * 
 */
public interface IRepoApi {
   
    /**
     * Extra metadata fields
     */
    public final static String LAST_MODIFIED_BY = "LastModifiedBy";
    /**
     * Metadata key names used for extra fields on indexed items.
     */
    public final static String LAST_MODIFIED_TIME = "LastModifiedTime";
    public final static String REPO_TYPE_GIT = "git";


    String getRepositoryType();


    /**
     * For each repository - clone locally
     * 
     * The git native tooling will clone/update
     * 
     * @param gitRepo  Bitbucket repository - does not assume JGIT local repository
     * @return true if cloned, updated locally otherwise false
     * @throws RepoException 
     * @param config
     */
    boolean cloneRepoLocally(BitbucketRepository gitRepo, AtlassianSearchConfiguration config) throws RepoException;

    /**
     * Deleting the local instance of the repository.
     * @param gitRepo
     * @return true if deleted.  False otherwise
     * @throws com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoException
     */
    boolean deleteLocalRepo(String gitRepo) throws RepoException;

    
    
    /**
     * For a given repository fetch the branch collection for that repository
     * @param gitRepo
     * @return branch collection
     */
    BranchInfoCollection getBranches(String gitRepo);

    /** 
     * Use the native git client to filter those branches that are active.
     * Otherwise use all branches with atleast one commit
     * @param gitRepo
     * @param mainBranch
     * @param branches branches
     * @return List<BranchInfo>
     */
    List<BranchInfo> filterActiveBranches(String gitRepo, String mainBranch, List<BranchInfo> branches);
    
    List<Tag> getTags(String gitRepo) throws RepoException;

    List<CommitInfo> getCommitsInBranch(String gitRepo, BranchInfo branch);
    
    /**
     * For the given commit, callback and process each changed file and its content.
     * Includes also pseudo-files (i.e., commit messages, comments)
     * 
     * @param gitRepo
     * @param commitRevId
     * @param includeHidden
     * @param callback 
     * @param checkContent
     */
    void visitFilesInCommit(String gitRepo, String commitRevId, boolean includeHidden, IFileBlobCallback callback, boolean checkContent);
   
   
    /**
     * Return the committer and commit date
     * 
     * @param gitRepo
     * @param branch
     * @param objectPath
     * @return file date information object
     */
    Optional<FileDateInfo> getDateAdded(String gitRepo, BranchInfo branch, String objectPath);

}
