/*
 * Searches one Bitbucket repository on its own thread: it builds the shared per-repo context,
 * clones the repository locally, then searches its metadata and branches. When no native git
 * client is found, runs for the same repository name take turns through a shared queue. Each run
 * polls every five seconds until its turn, removes itself afterward, and the last one out deletes
 * the local copy. The repository's resume state is marked finished only after an unstopped run
 * with a successful clone. Connection failures and other exceptions leave it unfinished, and only
 * the first kind is reported through the callback.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.NativeGitClientFinder;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoApiHelper;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoException;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BitbucketRepositoryIterator extends BaseIterator implements Runnable {

  private static final Logger LOG = Logger.getLogger(BitbucketRepositoryIterator.class.getName());

  private final QueueManager queueManager = QueueManager.getInstance();
  private final BitbucketRepository repo;

  private final AtlassianSearchConfiguration searchConfig;
  private final IBitbucketIterationCallback callback;
  private final String taskInstanceId;
  private final NativeGitClientFinder gitClientfinder;

  private final SearchFolderState searchFolderState;

  /**
   * Set by createCommonInfo at the start of run and null until then, which is why the finally
   * block checks it.
   */
  private BitbucketCommonInfo commonInfo;
  private MetadataProcessor metaDataProcessor;
  private BranchProcessor branchProcessor;
  private boolean isRepoProcessingCompleted = false;
  /**
   * Read from hasGit in createCommonInfo; when false, the queue decides when this run may clone.
   */
  private boolean isGitClientInstalled;
  private final String repoName;

  BitbucketRepositoryIterator(
    BitbucketRepository repo,
    int sleepBetweenFilesMs,
    IBitbucketIterationCallback callback,
    AtlassianSearchConfiguration searchConfig,
    SearchFilterCommon common,
    String taskInstanceId,
    SearchFolderState progress,
    NativeGitClientFinder finder, ProcessedObjects gObj) throws RepoException, NoAtlassianConnectionException {

    super(sleepBetweenFilesMs, common, progress);
    this.repo = repo;
    this.callback = callback;
    this.searchConfig = searchConfig;
    this.gitClientfinder = finder;
    this.searchFolderState = progress;
    this.taskInstanceId = taskInstanceId;
    this.repoName = repo.getFullName();
  }

  @Override
  public String getLoggingName() {
    return repo.getName();
  }

  @Override
  public void run() {

    // Names the worker thread after the repository slug so its log lines can be told apart.
    Thread.currentThread().setName("repo: " + repo.getSlug());
    // A repo marked complete by an earlier run is skipped before any REST connection is opened.
    if (searchState.isComplete()) {
      LOG.log(Level.INFO, "Already processed, skipping repo {0}", repo.getFullName());
      return;
    }

    LOG.log(Level.INFO, "Process Repo {0}", repo.getRepoFullName());

    // try-with-resources closes the REST client whether processing ends normally or throws.
    try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
      createCommonInfo(rest);

      // Without native git, this run joins the queue keyed by repo name and task id before it may
      // clone.
      if (!isGitClientInstalled) {
        queueManager.addToQueue(repoName, commonInfo.getTaskInstanceId());
      }

      isRepoProcessingCompleted=false;
      boolean cloneFailed = false;
      
      // Loops until the repo has been handled once or the stop flag is set, so a stop also ends
      // waiting in the queue.
      while (!isRepoProcessingCompleted && !stop) {

        // With git installed there is no waiting; otherwise only the run that is next in the queue
        // proceeds.
        if (isGitClientInstalled || queueManager.isNextInQueue(repoName, commonInfo.getTaskInstanceId())) {
          LOG.log(Level.INFO, "Processing starting for repo: {0} ,task: {1}", new Object[]{repoName, commonInfo.getTaskInstanceId()});
          // A failed clone skips metadata and branches, but the loop is still marked done, so it
          // exits instead of retrying.
          boolean stepStatusIsSuccess = commonInfo.getRepoApiHelper().cloneRepoLocally(commonInfo.getRepo());
          cloneFailed = !stepStatusIsSuccess;

          if (stepStatusIsSuccess) {
            metaDataProcessor.searchMetadata();
            branchProcessor.processBranches(commonInfo.getRepo(),stop);
          }

          if (searchConfig.isSearchPullRequests() && !stop) {
            LOG.info("search pull-request not supported yet!");
          }

          isRepoProcessingCompleted = true;
          LOG.log(Level.INFO, "Processing over for repo: {0} ,task: {1}", new Object[]{repoName, commonInfo.getTaskInstanceId()});

        } else {

          // Re-checks the queue, then sleeps five seconds before polling again. An interrupt is
          // only logged, so waiting continues.
          if (!isGitClientInstalled && !queueManager.isNextInQueue(repoName, commonInfo.getTaskInstanceId())) {
            try {
              Thread.sleep(5_000);
            } catch (InterruptedException ex) {
              LOG.log(Level.WARNING, null, ex);
            }
            continue;
          }
        }
      }

      // The repo is marked finished only when it was not stopped and its clone succeeded, so a
      // resumed run searches it again.
      if (!stop && !cloneFailed) {
        searchState.setFolderSearchFinished(true);
      }
    } catch (NoAtlassianConnectionException ex) {

      // A lost connection leaves the repo unfinished so a later run searches it again, and the
      // callback receives the reason.
      searchState.setFolderSearchFinished(false);

      callback.onNoCloudConnection(ex.getMessage());

    } catch (Exception e) {
      // Any other failure is logged under the repo name and also leaves the repo unfinished.
      LOG.log(Level.WARNING, repoName, e);

      searchState.setFolderSearchFinished(false);
    } finally {

      // commonInfo is null when createCommonInfo failed before assigning it, and then this run has
      // no queue entry to remove.
      if (!isGitClientInstalled && commonInfo != null) {
        queueManager.removeFromQueue(repoName, commonInfo.getTaskInstanceId());
        // The local clone is deleted only once no run for this repo name is left in the queue, so
        // it is not removed while another run still waits for it.
        if (queueManager.isQueueEmpty(repoName)) {
          commonInfo.getRepoApiHelper().deleteLocalRepoIfNeeded();
        }
      }
    }

    LOG.log(Level.INFO, "Finished {0}", repoName);

  }

  /**
   * The order matters: the common info needs the repo helper and this repo's sub-state, both
   * processors share that common info, and the git check reads the helper held by the common info.
   */
  private void createCommonInfo(BitBucketRest rest) throws NoAtlassianConnectionException, RepoException {

    var repoApiHelper = new RepoApiHelper(repo.getRepoNameForLocalFilesystem(), searchConfig, gitClientfinder);

    commonInfo = new BitbucketCommonInfo(
      rest,
      repo,
      sleepBetweenFilesMs,
      searchConfig,
      taskInstanceId,
      searchFolderState.addorGetSubFolder(repo.getRepositoryPath()), repoApiHelper, false);

    metaDataProcessor = new MetadataProcessor(commonInfo, callback);
    branchProcessor = new BranchProcessor(commonInfo, callback);

    isGitClientInstalled = commonInfo.getRepoApiHelper().hasGit();
  }

}
