/*
 * Polls one Bitbucket repository every 15 seconds until stop() is called, or until a connection or
 * server error ends the loop. Depending on the setting, it watches either the default branch or
 * the branch list fetched once at start. The first pass only records each branch's head hash.
 * Later passes take the first commit in each list as the newest and walk down to the recorded
 * head. Each new commit is converted to a CommitInfo, checked for comments and handed to a fresh
 * RTCommitProcessor, which reports through the callback.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketCommonInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.CommitProcessorHelpers;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.RTCommitProcessor;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Branch;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BranchCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.Commit;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitCollection;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.CommitInfo;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Polls a Bitbucket repository for new commits and hands them to the RT
 * commit processor.
 */
public class RTBitbucketMonitorThread implements IRTMonitorThread {

  private final static Logger LOG = Logger.getLogger(RTBitbucketMonitorThread.class.getName());

  /**
   * Volatile so a stop() from another thread is seen by the polling loop. Its current value is
   * also passed to each commit's processing.
   */
  private volatile boolean stop = false;
  /**
   * Set once the REST client is open. It stays null if opening the client fails, hence the null
   * check in the final log.
   */
  private BitbucketCommonInfo commonInfo;
  private final RTSearchConfiguration searchConfig;
  private final BitbucketRepository repo;
  private final IRTMonitorCallback callback;
  /**
   * Maps a branch name to the last head hash seen. In default-branch mode the single key is
   * "defaultBranch".
   */
  private final HashMap<String, String> lastCommitForBranch;

  public RTBitbucketMonitorThread(RTSearchConfiguration searchConfig, BitbucketRepository repo, IRTMonitorCallback callback) {
    this.lastCommitForBranch = new HashMap<>();
    this.searchConfig = searchConfig;
    this.repo = repo;
    this.callback = callback;
  }

  @Override
  public void stop(StopReason reason, String reasonString) {
    stop = true;
  }

  @Override
  public void run() {

    LOG.log(Level.INFO, "RT Bitbucket monitor thread processing - started for Repo {0} @ {1}",
            new Object[]{repo.getFullName(),
              LocalDateTime.now().atOffset(ZoneOffset.UTC)
              .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)});

    try ( BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
      commonInfo = new BitbucketCommonInfo(rest, repo, callback, searchConfig.getAtlassian(), true);

      Optional<BranchCollection> optBranches = Optional.empty();

      if (!searchConfig.getAtlassian().isOnlySearchDefaultBranch()) {
        // The branch list is read only once, before polling starts, and every later pass reuses
        // it.
        optBranches = rest.getRepoBranches(commonInfo.getRepo());
      }

      //the first pass only records the head commit of each branch.
      boolean justFetchHead = true;

      while (!stop) {

        if (searchConfig.getAtlassian().isOnlySearchDefaultBranch()) {
          Optional<CommitCollection> optColl = rest.getCommitsForRepo(commonInfo.getRepo());
          processCommits(justFetchHead, "defaultBranch", optColl, rest);
        } else {
          Map<Branch, Optional<CommitCollection>> commitsInBranch = rest.getCommitsForRepoBranches(commonInfo.getRepo(), optBranches);

          for (Map.Entry<Branch, Optional<CommitCollection>> entry : commitsInBranch.entrySet()) {
            processCommits(justFetchHead, entry.getKey().getName(), entry.getValue(), rest);
          }
        }

        // From the second pass on, new commits are processed instead of only recorded.
        justFetchHead = false;

        //go to sleep
        try {
          // An interrupt only logs and the loop continues, so only the stop flag or an exception
          // ends polling.
          Thread.sleep(15000);
        } catch (InterruptedException ex) {
          LOG.log(Level.INFO, ex.getMessage());
        }

      }
    } catch (NoAtlassianConnectionException | FiveHundredException ex) {
      // Any connection or server error, including one raised while processing a commit, ends
      // monitoring of this repository for good.
      LOG.log(Level.WARNING, null, ex);
    }

    LOG.log(Level.INFO, "Quiting run for Repo {0} @ {1}",
            new Object[]{commonInfo != null ? commonInfo.getRepo().getFullName() : repo.getFullName(),
              LocalDateTime.now().atOffset(ZoneOffset.UTC)
              .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)});

  }

  private void processCommits(boolean justGetHead, String branchName, Optional<CommitCollection> optCol,
          BitBucketRest rest)
          throws NoAtlassianConnectionException, FiveHundredException {

    int numOfCommitsProcessed = 0;

    if (optCol.isPresent()) {

      CommitCollection coll = optCol.get();
      List<Commit> commits = coll.getCommits();
      if (commits.isEmpty()) {
        return;
      }

      //an unknown branch has an empty oldHead, so all fetched commits are processed.
      String oldHead = lastCommitForBranch.getOrDefault(branchName, "");
      // The head is recorded before the walk. For example, with old head C and fetched list E, D,
      // C, B, commits E and D are processed, the count is 2, and E becomes the new head.
      String newHead = commits.get(0).getHash();

      lastCommitForBranch.put(branchName, newHead);

      if (!justGetHead) {
        if (!commits.isEmpty()) {

          //now process back until the old head.
          for (Commit commit : commits) {

            // If the old head is not in the fetched list, every fetched commit is processed.
            if (commit.getHash().equals(oldHead)) {
              break; //break, because we have all the rest.
            }

            dealWithCommit(commit, rest);
            numOfCommitsProcessed++;
          }
        }
      } else {

        LOG.log(Level.INFO, "Head commit is {0} for {1}",
                new Object[]{newHead, branchName});

      }

      // Logs only the first seven characters of the new head hash.
      LOG.log(Level.FINE, "RT Bitbucket monitor thread processed {0} commits"
              + " (last commit was {1}) in Repo {2} - branch {3}   @ {4}",
              new Object[]{numOfCommitsProcessed,
                newHead.substring(0, 7),
                commonInfo.getRepo().getFullName(),
                branchName,
                LocalDateTime.now().atOffset(ZoneOffset.UTC)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)});

    } else {
      // An empty result leaves the recorded head unchanged, so the next pass compares against the
      // same hash.
      LOG.log(Level.WARNING, "loop failed to find new commits in {0}", commonInfo.getRepo().getFullName());
    }
  }

  private void dealWithCommit(Commit commit, BitBucketRest rest)
          throws NoAtlassianConnectionException, FiveHundredException {

    LOG.log(Level.INFO, "RTP Bitbucket processing - commit {0} , {1}",
            new Object[]{commit.getHash(), commit.getMessage()});

    CommitInfo commitInfo = convertCommitToCommitInfo(commit, rest);

    //are there comments for this commit?
    commitInfo = CommitProcessorHelpers.updateIfCommitHasComments(commonInfo, commitInfo);

    // A new processor is built for every commit. It gets the stop flag's value at the moment of
    // the call.
    getCommitProcessor(commonInfo).processDiffsInCommitForRT(commitInfo, stop);

  }

  private CommitInfo convertCommitToCommitInfo(Commit commit, BitBucketRest rest) {

    //cloud dates are ISO offset strings, on-prem dates are epoch millis.
    Instant commitDateInstant = null;
    // Cloud dates are parsed as ISO offset strings. On-premises dates are parsed as epoch
    // milliseconds, so "1500" becomes 1.5 seconds after the epoch. An empty or null on-premises
    // date leaves the instant null.
    if (!rest.isOnPrem()) {

      commitDateInstant = convertDateStrToInstant(
              DateTimeFormatter.ISO_OFFSET_DATE_TIME, commit.getDate());
    } else {
      if (commit.getDate() != null && !commit.getDate().isEmpty()) {
        commitDateInstant = Instant.ofEpochMilli(Long.parseLong(commit.getDate()));
      }
    }

    // The modifier is the author's email, or the display name when the email is empty. A missing
    // author gives empty strings for both.
    String author = commit.getAuthor() != null ? commit.getAuthor().getDisplayName() : "";
    String lastModified = commit.getAuthor() != null ? commit.getAuthor().getEmailAddress() : "";
    if (lastModified.isEmpty()) {
      lastModified = author;
    }

    // The commit message is passed for two fields of CommitInfo.
    CommitInfo commitInfo
            = new CommitInfo(commit.getHash(),
                    author,
                    lastModified,
                    commit.getMessage(),
                    commit.getMessage(), commitDateInstant);
    return commitInfo;
  }

  private RTCommitProcessor getCommitProcessor(BitbucketCommonInfo commonInfo)
          throws NoAtlassianConnectionException {

    RTCommitProcessor commitProcessor = new RTCommitProcessor(commonInfo, callback);

    return commitProcessor;

  }

  private Instant convertDateStrToInstant(DateTimeFormatter dateFormat, String dateStr) {

    // The parsed offset is kept through to the instant, so differently offset strings for the same
    // moment give equal instants.
    ZonedDateTime zdt = ZonedDateTime.parse(dateStr, dateFormat);
    return zdt.toInstant();
  }
}
