/*
 * Searches the branches of a cloned repository: it asks the repo helper for the branch list,
 * registers a resume sub-state for each branch to be searched, and hands each branch to a new
 * CommitProcessor. The default branch, when the list has one, is searched first. Other branches
 * follow only when the configuration does not restrict the search to the default branch, either in
 * parallel on a dedicated fork-join pool or one after another. A branch whose sub-state is already
 * complete is skipped, and a branch is marked complete once its commits have been processed.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchInfoCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BranchProcessor {

  private final BitbucketCommonInfo commonInfo;
  private final SearchFolderState searchState;
  private final static Logger LOG = Logger.getLogger(BranchProcessor.class.getName());
  private final IBitbucketIterationCallback bbRepoIteratorCallback;

  public BranchProcessor(BitbucketCommonInfo commonInfo, IBitbucketIterationCallback bbRepoIteratorCallback) {
    this.commonInfo = commonInfo;
    this.bbRepoIteratorCallback = bbRepoIteratorCallback;
    this.searchState = commonInfo.getSearchFolderState();
  }

  public void processBranches(BitbucketRepository repo,boolean stop) throws NoAtlassianConnectionException {

    // Branches are looked up by the repository's local filesystem name.
    BranchInfoCollection branchList = commonInfo.getRepoApiHelper().getBranches(commonInfo.getRepo().getRepoNameForLocalFilesystem());

    // When no main branch is found, no branch at all is searched, including the other branches.
    if (!branchList.getMain().isEmpty()) {
      BranchInfo main = branchList.getMain().get();

      // The count adds one for main, e.g. three other branches logs 4, even when only the default
      // branch will be searched.
      LOG.log(Level.INFO, "found {0} active branches", Integer.valueOf(branchList.getOtherBranches().size() + 1));

      // setup the Main branch state
      searchState.addorGetSubFolder(main.getPath());
      // Every branch's sub-state is registered before any branch is processed.
      if (!commonInfo.getSearchConfig().isOnlySearchDefaultBranch()) {
        // setup the other branch states
        branchList.getOtherBranches().forEach(b -> {
          searchState.addorGetSubFolder(b.getPath());
        });

      }
      // process main branch
      processBranch(main,stop);

      if (!commonInfo.getSearchConfig().isOnlySearchDefaultBranch()) {
        // Branches run in parallel only with parallelism above 1 and parallel effort not reserved
        // for commits. For example, parallelism 4 with commit-level parallelism off uses the pool,
        // while parallelism 1 runs the loop below.
        if (commonInfo.getParallelism() > 1 && !commonInfo.isParallelCommitsRatherThanBranches()) {
          // process all other branches in parallel on a dedicated pool
          ForkJoinPool branchThreadPool = null;
          try {

            branchThreadPool = commonInfo.getThreadPool(commonInfo.getRepo().getSlug() + "_branchThreadPool");
            // The parallel stream runs inside the submitted task, so its work uses this pool's
            // threads, and get() blocks until every branch has been handled.
            branchThreadPool.submit(() -> {
            branchList.getOtherBranches().parallelStream().forEach(branch -> {
              try {
                processBranch(branch,stop);
              } catch (NoAtlassianConnectionException ex1) {
                // A connection failure on one branch is logged and the other branches go on; the
                // failed branch stays unfinished.
                LOG.log(Level.WARNING, "processBranches>processBranch failed", ex1);
              }
            });
          }).get();

          } catch (InterruptedException | ExecutionException ex) {
            // An interrupt or task failure ends the wait with a warning, and the finally block
            // still shuts the pool down.
            LOG.log(Level.WARNING, "stopping branch pool {0}", ex.getMessage() );
          } finally {
            if (branchThreadPool != null) {
              branchThreadPool.shutdown();
            }
          }
        } else {
          // sequential loop over the other branches
          branchList.getOtherBranches().stream().forEach(branch -> {
            try {
              processBranch(branch,stop);
            } catch (NoAtlassianConnectionException ex1) {
              LOG.log(Level.WARNING, "processBranches>processBranch failed", ex1);
            }
          });
        }
      }
    }
  }

  private void processBranch(BranchInfo branch, boolean stop) throws NoAtlassianConnectionException {
    // stop is the value passed in at call time; when it is true, the branch's state is left
    // untouched.
    if (stop) {
      return;
    }
    
    LOG.log(Level.INFO, "Process branch {0}", branch.getPath());
    // Fetches the branch's sub-state, which processBranches registered under the same path.
    SearchFolderState branchState = commonInfo.getSearchFolderState().addorGetSubFolder(branch.getPath());
    if (branchState.isComplete()) {
      LOG.log(Level.INFO, "Already Processed branch {0}", branch.getName());
      return;
    }

    getCommitProcessor().processCommitsInBranch(branch,stop);

    // Reached only if processCommitsInBranch returns normally; an exception leaves the branch to
    // be searched again on resume.
    branchState.setFolderSearchFinished(true);
  }

  private CommitProcessor getCommitProcessor() throws NoAtlassianConnectionException {
    // Each call builds its own CommitProcessor, so branches processed in parallel do not share one
    // instance.
    var commitProcessor = new CommitProcessor(commonInfo, bbRepoIteratorCallback);
    return commitProcessor;
  }
}
