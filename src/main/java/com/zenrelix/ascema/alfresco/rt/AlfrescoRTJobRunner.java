/*
 * Runs real-time scanning of an Alfresco repository for one work package. run opens a CMIS session
 * and builds the Actionator that applies configured actions. It then starts an
 * RTAlfrescoMonitorThread with this object as its callback and blocks until that thread completes.
 * For each file the monitor reports, callback matches it against the search rules. It then
 * optionally applies the Alfresco-area actions once, attaches the result to every match, and sends
 * the matches to the endpoint server.
 */
package com.zenrelix.ascema.alfresco.rt;

import com.zenrelix.ascema.alfresco.jobrunner.Actionator;
import com.zenrelix.ascema.alfresco.jobrunner.CMISSessionFac;
import com.zenrelix.ascema.alfresco.jobrunner.HttpHelper;
import com.zenrelix.ascema.alfresco.jobrunner.NotLoggedInException;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.rt.BaseRTSearchJobRunner;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.List;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Session;

public class AlfrescoRTJobRunner extends BaseRTSearchJobRunner implements IRTCallback {

  private static final Logger LOG = Logger.getLogger(AlfrescoRTJobRunner.class.getName());
  private final AlfrescoFileCache cache;
  /**
   * Fixed when the runner is built. An empty list skips action handling in callback entirely.
   */
  private final List<Action> actions;
  /**
   * Assigned in run before the monitor thread is created; doAction uses it.
   */
  private Actionator actionator = null;
  private final ActionsPerformedStore performedStore;

  public AlfrescoRTJobRunner(WorkPackage wp, AlfrescoFileCache cache, ActionsPerformedStore performedStore) {
    super(wp);
    this.cache = cache;
    this.performedStore = performedStore;

    this.actions = searchCommon.getActions().getActionsForArea(
            NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO));
  }

  @Override
  public void run() {
    try {
      LOG.log(Level.INFO, "Start Alfresco RT Search");
      AlfrescoSearchConfiguration config = searchConfig.getAlfresco();
      // Without an Alfresco configuration, or without a session below, the run returns before
      // notifyStart and reports neither start nor failure.
      if (config == null) {
        LOG.warning("No config for rt atlassian?");
        return;
      }

      Session cmisSession = CMISSessionFac.getSession();

      if (cmisSession == null) {
        LOG.log(Level.WARNING, "No connection to alfresco {0}", CMISSessionFac.getLastFailureReason());
        return;
      }
      HttpHelper helper = new HttpHelper();

      this.actionator = new Actionator(workPack, cmisSession, performedStore);
      notifyStart();

      RTAlfrescoMonitorThread thread = new RTAlfrescoMonitorThread(
              cmisSession, helper.getHost(), helper, searchConfig, cache, this);
      
      runRTThread(thread);
      // Blocks until the monitor thread finishes; the run then reports paused rather than
      // finished.
      waitForCompletion();
      
      LOG.log(Level.INFO, "Finished Alfresco RT Search");

      notifyPaused(null);
    } catch (NotLoggedInException ex) {
      Logger.getLogger(AlfrescoRTJobRunner.class.getName()).log(Level.WARNING, null, ex);
      notifyFailed();
    }
  }

  @Override
  public void callback(AlfrescoFileInfo fi, Document doc, boolean processOnlyFilename) {
    // processOnlyFilename is passed to the matcher unchanged.
    List<SearchResult> toSend = this.getMatchesForRt(fi,
            NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO), "", processOnlyFilename);

    if (!toSend.isEmpty()) {
      ActionResult done;

      // When the area calls for it, each match carries the repository node uid as its actionable
      // id.
      if (this.shouldSetActionableId(NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO))) {
        for (SearchResult res : toSend) {
          res.setActionableId(fi.getUid());
        }
      }

      // doAction runs once per file, not once per match, and its single result is attached to
      // every match.
      if (!actions.isEmpty()) {
        done = doAction(fi);
        for (SearchResult res : toSend) {
          res.setActionResult(done);
        }
      }

      // May wait for a connection. When no client is returned, the matches are not sent.
      Optional<IEndpointClient> client = con.getClientOrWait();

      if (client.isPresent()) {
        for (SearchResult res : toSend) {
          boolean ok = client.get().sendResult(res);
          // A failed send is only logged, and the remaining matches are still sent.
          if (!ok) {
            LOG.log(Level.WARNING, "add result failed");
          }
        }
      }
    }
  }

  private ActionResult doAction(AlfrescoFileInfo info) {
    // Actions run inline only when set to apply automatically and not deferred. Otherwise an empty
    // result is attached, so the matches are still reported.
    if (searchCommon.getActions().isApplyAutomatically()
            && !searchCommon.getActions().isApplyActionsDeferred() && !actions.isEmpty()) {
      return actionator.doActionFromFileInfo(actions, info);
    } else {
      return ActionResult.createEmptyResult();
    }
  }

}
