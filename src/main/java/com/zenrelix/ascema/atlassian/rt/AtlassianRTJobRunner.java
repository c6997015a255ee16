/*
 * Runs real-time monitoring of Jira, Confluence and Bitbucket. run() starts one monitor thread for
 * each enabled product, and one for each selected Bitbucket repository, through the base class,
 * then waits for them all. The threads report each changed item back through the three callback
 * methods. Each callback matches the item with getMatchesForRt, may apply automatic actions and
 * attach their result, and sends the results through the endpoint client. The caches and undo and
 * performed stores given to the constructor are not used here directly; they are passed on to the
 * monitor threads and to the Jira action helper.
 */
package com.zenrelix.ascema.atlassian.rt;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.BitbucketFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.ISearchResultDecorator;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceActionator;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.ConfluenceConfirmInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.ISimpleWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraActionator;
import com.zenrelix.ascema.atlassian.jobrunner.jira.JiraSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraCache;
import com.zenrelix.ascema.atlassian.jobrunner.jira.cache.JiraFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.jira.rest.JiraRest;
import com.zenrelix.ascema.atlassian.jobrunner.jira.types.Issue;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.rt.BaseRTSearchJobRunner;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PlatformSubType;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;
import com.zenrelix.ascema.persist.actions.SimpleUndoStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AtlassianRTJobRunner extends BaseRTSearchJobRunner implements IRTMonitorCallback {

  private final static Logger LOG = Logger.getLogger(AtlassianRTJobRunner.class.getName());
  private final JiraCache jiraCache;
  private final ConfluenceCache confluenceCache;
  private final ActionsPerformedStore performedStore;
  private final ConfluencePermissionsUndoStore confPermissionUndoStore;
  private final SimpleUndoStore secLevelUndoStore;

  public AtlassianRTJobRunner(WorkPackage wp,
          JiraCache cache, ConfluenceCache confCache,
          ConfluencePermissionsUndoStore confUndoStore,
          ActionsPerformedStore performedStore,
          SimpleUndoStore jiraUndo) {
    super(wp);

    confPermissionUndoStore = confUndoStore;
    this.performedStore = performedStore;
    jiraCache = cache;
    confluenceCache = confCache;
    secLevelUndoStore = jiraUndo;
  }

  @Override
  public void run() {

    // Without an Atlassian section the method returns before notifyStart, so neither a start nor a
    // pause is reported for this job.
    if (searchConfig.getAtlassian() == null) {
      LOG.warning("No config for rt atlassian?");
      return;
    }

    LOG.log(Level.INFO, "Start Atlassian RT Search");

    notifyStart();

    // Nothing is monitored without stored cloud credentials; the job is then reported as paused
    // straight away, pairing the notifyStart above.
    Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
    if (opt.isPresent()) {
      CloudCredentials credentials = opt.get();
      AtlassianSearchConfiguration config = searchConfig.getAtlassian();
      Set<PlatformSubType> subTypes = credentials.getSubTypes();

      // A product is monitored only when the search configuration enables it and the stored
      // credentials list its subtype; otherwise that part is logged and skipped.
      if (config.isSearchJira()) {
        if (subTypes.contains(PlatformSubType.JIRA)) {

          // The thread gets this runner as its callback, so what it finds arrives in
          // callback(Issue, ...).
          RTJiraMonitorThread thread = new RTJiraMonitorThread(searchConfig, jiraCache, this);
          runRTThread(thread);
        } else {
          LOG.info("Not configured for Jira, ignoring that part of job");
        }
      }

      if (config.isSearchConfluence()) {
        if (subTypes.contains(PlatformSubType.CONFLUENCE)) {
          RTConfluenceMonitorThread thread
                  = new RTConfluenceMonitorThread(workPack, confPermissionUndoStore, performedStore, searchConfig, confluenceCache, this);
          runRTThread(thread);

        } else {
          LOG.info("not configured for Confluence, ignoring that part of job");
        }
      }

      if (config.isSearchBitbucket()) {
        if (subTypes.contains(PlatformSubType.BITBUCKET)) {

          List<BitbucketRepository> repos = new ArrayList<>();

          // The REST client here only lists repositories and is closed when the block ends; each
          // Bitbucket monitor thread opens its own client.
          try ( BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {

            if (config.isSearchAllRepos()) {

              Optional<RepositoryCollection> repoopt = rest.getAllRepositories();

              // Follows the pages until getMore returns empty. For example, three pages give three
              // addAll calls, and the loop ends when the fourth request comes back empty.
              while (repoopt.isPresent()) {
                repos.addAll(repoopt.get().getRepositories());
                repoopt = rest.getMore(repoopt.get());
              }

            } else {

              String host = credentials.getHost();

              // A specific repository is looked up only when the credentials' host starts with
              // that entry's hostname. Entries for other hosts, and lookups that return empty, are
              // dropped without logging.
              for (BitbucketRepo r : config.getSpecificRepos()) {
                if (host.startsWith(r.getHostname())) {

                  Optional<BitbucketRepository> repoopt = rest.getRepository(r);
                  if (repoopt.isPresent()) {
                    repos.add(repoopt.get());
                  }
                }
              }
            }

          } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            // The failure is only logged, and any repositories gathered before it are still
            // monitored. For example, if the second page fails, the repositories from the first
            // page still get threads.
            Logger.getLogger(AtlassianRTJobRunner.class.getName()).log(Level.WARNING, null, ex);
          }

          // one monitor thread per repository
          repos.stream().forEachOrdered((repo) -> {

            RTBitbucketMonitorThread rtBBMonitorThread = new RTBitbucketMonitorThread(searchConfig, repo, this);
            runRTThread(rtBBMonitorThread);
          });

        } else {
          LOG.info("not configured for Bitbucket, ignoring that part of job");
        }
      }

      // Blocks until every started thread ends; only then is the job reported as paused.
      waitForCompletion();

      LOG.log(Level.INFO, "Finished Atlassian RT");

      notifyPaused(null);

    } else {
      LOG.warning("no credentials set for atlassian");
      notifyPaused(null);
    }

  }

  //-------------------------------------------------------------------------
  // bitbucket analyser callback
  @Override
  public void callback(BitbucketFileInfo fi, ISearchResultDecorator resultDecorator) {

    // The file-name-only flag is fixed to false here. In the Jira and Confluence callbacks the
    // monitor thread supplies it.
    boolean onlySearchFileNamePatterns = false;

    List<SearchResult> toSend = getMatchesForRt(fi, NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_BITBUCKET),
            fi.getLastModifiedBy(), onlySearchFileNamePatterns);
    if (!toSend.isEmpty()) {
      // getClientOrWait may block. If it returns empty, the matches are dropped without a log
      // entry.
      Optional<IEndpointClient> client = con.getClientOrWait();
      if (client.isPresent()) {
        // Each result is decorated by the thread's decorator just before it is sent. A failed send
        // is logged once per result and is not retried.
        toSend.stream().map((res) -> {
          resultDecorator.decorate(res);
          return res;
        }).map((res) -> client.get().sendResult(res)).filter((ok) -> (!ok)).forEachOrdered((_item) -> {
          LOG.log(Level.WARNING, "add result failed");
        });
      }
    }

  }

  //-------------------------------------------------------------------------
  // jira monitor callback
  @Override
  public void callback(Issue issue, JiraFileInfo fi, String email, boolean onlySearchFileNamePatterns, JiraRest rest) {

    List<SearchResult> toSend = getMatchesForRt(fi, NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA), email, onlySearchFileNamePatterns);
    if (!toSend.isEmpty()) {

      // The Jira issue id becomes each result's actionable id only when the area is configured for
      // actionable ids.
      if (shouldSetActionableId(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA))) {
        for (SearchResult res : toSend) {
          res.setActionableId(issue.getId());
        }
      }

      // Actions are tried before sending so their result can travel with the matches. A server
      // error leaves done empty, and a lost connection skips the attach step; in both cases the
      // results are still sent.
      try {

        ActionResult done = ActionResult.createEmptyResult();
        try {
          done = doActionJira(issue, fi, rest);
        } catch (FiveHundredException ex) {
          Logger.getLogger(JiraSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
        }
        if (!done.isEmpty()) {
          for (SearchResult res : toSend) {
            res.setActionResult(done);
          }
        }
      } catch (NoAtlassianConnectionException ex) {
        Logger.getLogger(AtlassianRTJobRunner.class.getName()).log(Level.WARNING, null, ex);
      }

      Optional<IEndpointClient> client = con.getClientOrWait();
      if (client.isPresent()) {
        for (SearchResult res : toSend) {
          boolean ok = client.get().sendResult(res);
          if (!ok) {
            LOG.log(Level.WARNING, "add result failed");
          }
        }
      }
    }
  }

  //-------------------------------------------------------------------------
  // confluence monitor callback
  @Override
  public void callback(ConfluenceActionator actionator, ConfluenceFileInfo fi, IBaseConfluenceContent confluencecontent, String actionableparentId,
          boolean onlySearchFileNamePatterns, ConfluenceRestBase rest) {

    // The reported user is the last modifier. An anonymous user is kept as its display name.
    // Otherwise the email comes from UserGroupSpaceCache, and if none is found the display name is
    // fetched again from the content and used instead.
    User user = confluencecontent.getLastModifiedBy(rest);

    String email = user.getDisplayName();
    if (!user.isAnonymousUser()) {

      Optional<String> emailOpt = UserGroupSpaceCache.getEmailFromUser(rest, user);

      email = emailOpt.isPresent() ? emailOpt.get() : confluencecontent.getLastModifiedBy(rest).getDisplayName();
    }

    List<SearchResult> toSend = getMatchesForRt(fi, NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE),
            email, onlySearchFileNamePatterns);
    if (!toSend.isEmpty()) {

      // The parent details and the confirm id, version and type go into one ConfluenceConfirmInfo.
      // Its encoded string becomes every result's confirm path.
      ParentInfo info = new ParentInfo(fi.getConfirmInfo().getId(),
              fi.getPath(), fi.getParentId(), actionableparentId);

      ConfluenceConfirmInfo confirmInfo
              = new ConfluenceConfirmInfo(fi.getConfirmInfo().getId(), fi.getConfirmInfo().getVersion(),
                      fi.getConfirmInfo().getType(), info);

      // Actions run before sending so the action result can be attached. They are tagged with this
      // job's task instance id.
      ActionResult done = doActionConfluence(actionator, fi, job.getTaskInstanceId(), confluencecontent, confirmInfo, rest);

      boolean setActionableId = shouldSetActionableId(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));

      // Unlike the Jira callback, the confirm path is set on every result whether or not
      // actionable ids are enabled; only the actionable parent id depends on that setting.
      for (SearchResult res : toSend) {
        res.setConfirmPath(confirmInfo.encodeToString());

        if (setActionableId) {
          res.setActionableId(actionableparentId);
        }
      }

      if (!done.isEmpty()) {
        for (SearchResult res : toSend) {
          res.setActionResult(done);
        }
      }

      Optional<IEndpointClient> client = con.getClientOrWait();
      if (client.isPresent()) {

        for (SearchResult res : toSend) {
          boolean ok = client.get().sendResult(res);
          if (!ok) {
            LOG.log(Level.WARNING, "add result failed");
          }
        }
      }
    }

  }

  /**
   * Only logged; the job does not stop or pause here.
   */
  @Override
  public void onNoCloudConnection(String reason) {
    LOG.log(Level.INFO, "no cloud connection  {0}", reason);
  }

  //-------------------------------------------------------------------------
  // actions methods
  private ActionResult doActionConfluence(ConfluenceActionator actionator, ConfluenceFileInfo fi,
          String origTaskInstanceId, ISimpleWrapper content, ConfluenceConfirmInfo confirm, ConfluenceRestBase rest) {

    // Actions run only when they are applied automatically and not deferred, and only if the
    // Confluence area has at least one action. Every other case returns an empty result, which the
    // callback treats as nothing to attach.
    if (searchCommon.getActions().isApplyAutomatically() && !searchCommon.getActions().isApplyActionsDeferred()) {

      List<Action> actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));
      if (!actions.isEmpty()) {
        return actionator.doAction(fi.getPath(), origTaskInstanceId, actions, content, confirm, rest);
      }
      return ActionResult.createEmptyResult();
    }

    return ActionResult.createEmptyResult();

  }

  /**
   * Uses the same gates as the Confluence method, plus a null issue check. A new JiraActionator is
   * built for each call with the security-level undo store and the performed store. Connection and
   * server errors are not caught here; they reach the Jira callback.
   */
  private ActionResult doActionJira(Issue issue, JiraFileInfo fileInfo, JiraRest rest)
          throws NoAtlassianConnectionException, FiveHundredException {

    if (searchCommon.getActions().isApplyAutomatically() && !searchCommon.getActions().isApplyActionsDeferred()) {

      if (issue == null) {
        return ActionResult.createEmptyResult();
      }

      List<Action> actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_JIRA));
      if (!actions.isEmpty()) {

        JiraActionator actionator = new JiraActionator(workPack, secLevelUndoStore, performedStore);
        return actionator.doActionFromIssue(issue, fileInfo.getPath(), actions, rest, job.getTaskInstanceId());
      }

      return ActionResult.createEmptyResult();
    }

    return ActionResult.createEmptyResult();
  }

}
