/*
 * Runs one search job over an Alfresco repository: it opens a CMIS session, picks the top-level
 * areas the configuration enables, and starts one AlfrescoRootFolderIterator per area on the
 * inherited executor. Each iterator calls back into callback for every candidate document. There
 * the file is either sent as knowledge-base embeddings or matched, optionally acted on, and
 * reported as search results through the endpoint client. run blocks until every iterator
 * finishes, then reports completion with the search state's progress. The Actionator needs the
 * session, so it is created in run before any iterator starts.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.BaseSearchJobRunner;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionType;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.commons.lang3.tuple.Pair;

public class AlfrescoSearchJobRunner extends BaseSearchJobRunner implements IAlfrescoIterationCallback {

    static final Logger LOG = Logger.getLogger(AlfrescoSearchJobRunner.class.getName());
    private final AlfrescoSearchConfiguration config;
    private final AlfrescoFileCache cache;
    private Session cmisSession;
    private Actionator actionator = null;
    private final List<Action> actions;
    private final ActionsPerformedStore performedStore;

    public AlfrescoSearchJobRunner(WorkPackage wp, AlfrescoFileCache alfCache, ActionsPerformedStore performedStore) {
        // Assumes the command carries a common filter, since Optional.get throws
        // NoSuchElementException otherwise; the cast below likewise assumes a SearchCommand.
        super(wp, wp.job().command().getCommonFilter().get());
        this.cache = alfCache;
        this.performedStore = performedStore;
        SearchCommand command = (SearchCommand) job.command();
        UnifiedSearchConfiguration uConf = command.getConfig();
        this.config = uConf.getAlfresco();
        // Only actions configured for the Alfresco area are kept; an empty list turns off both
        // doAction and the ignoreFolder check.
        this.actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO));
    }

    @Override
    public void callback(AlfrescoFileInfo fi, Document doc, boolean onlySearchFileNamePatterns) {
        // Documents whose path falls under the value of a copy or move action are dropped before
        // any matching.
        if (ignoreFolder(fi) )  {
            return;
        }
        // A knowledge-base search sends one embedding per sub-part and never produces search
        // results or runs actions.
        if( isRunningKnowledgeBaseSearch==true ){
            for (FileInfoSubPart c : fi.getSubParts()) {
                sendEmbedding(c, fi);
            }
            return; 
        }
        // The lambda builds a retrieval result for a sub-part, reading the whole document stream
        // into memory; an IOException is logged and yields an empty result for that part instead
        // of failing the file.
        List<SearchResult> toSend = getMatches((subPart, partName) -> {
            try {
                byte[] content = doc.getContentStream().getStream().readAllBytes();
                RetrievalResult rr = createRetrievalResult(getDeviceNameInResults(), fi, subPart, NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO), partName);
                rr.setContent(content);
                rr.setStoredFilename(partName);
                rr.setIsEmail(false);
                return Optional.of(rr);
            } catch (IOException ex) {
                Logger.getLogger(AlfrescoSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
                return Optional.empty();
            }
        }, fi, NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO), "", onlySearchFileNamePatterns);
        if (toSend.isEmpty() == false) {
            if (shouldSetActionableId(NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO)) == true) {
                for (SearchResult res : toSend) {
                    res.setActionableId(fi.getUid());
                }
            }
            // Actions run at most once per document and never in a retrieval job; the single
            // outcome is attached to every result for that document.
            if (isRunningRetrievalJob == false && actions.isEmpty() == false) {
                ActionResult done = doAction(fi);
                for (SearchResult res : toSend) {
                    res.setActionResult(done);
                }
            }
            // getClientOrWait may block until a connection exists; each result is sent on its own
            // and a failed send is only logged.
            Optional<IEndpointClient> client = con.getClientOrWait();
            if (client.isPresent() == true) {
                for (SearchResult res : toSend) {
                    boolean ok = client.get().sendResult(res);
                    if (ok == false) {
                        LOG.log(Level.WARNING, "add result failed");
                    }
                }

            }
        }

    }

    @Override
    public void run() {
        Thread.currentThread().setName("Job Search Runner " + job.getTaskInstanceId());
        LOG.log(Level.INFO, "Start job {0}", job);
        // Without a session the job ends through onNoCloudConnection with the factory's reason,
        // before notifyStart is called.
        this.cmisSession = CMISSessionFac.getSession();
        if (this.cmisSession == null) {
            LOG.log(Level.WARNING, "No connection to alfresco {0}", CMISSessionFac.getLastFailureReason());
            super.onNoCloudConnection(CMISSessionFac.getLastFailureReason());
            return;
        }

        this.actionator = new Actionator(this.workPack, this.cmisSession, this.performedStore);

        LOG.log(Level.INFO, "Start Search");
        notifyStart();

        // iterate root folders
        Folder root = cmisSession.getRootFolder();

        List<FileableCmisObject> rootFolders = new ArrayList<>();
        // Depth -1 asks CMIS for every folder level, but only the top-level folders and, for Sites
        // and User Homes, their direct children are read here.
        List<Tree<FileableCmisObject>> ft = root.getFolderTree(-1);
        for (Tree<FileableCmisObject> tree : ft) {
            FileableCmisObject obj = tree.getItem();
            String name = obj.getName();
            // The folder name decides the area. Sites and User Homes add each child as its own
            // root, so every site or user home gets a separate iterator. Guest Home, Imap
            // Attachments, Shared and IMAP Home are added whole, and any other name is logged and
            // skipped. Matching is exact and case-sensitive.
            switch (name) {
                case "Sites" -> {
                    if (config.isSearchSites() == true) {

                        for (Tree<FileableCmisObject> children : tree.getChildren()) {
                            FileableCmisObject child = children.getItem();
                            LOG.log(Level.INFO, "Found site {0}", child.getName());
                            rootFolders.add(child);
                        }

                    }
                }
                case "Guest Home" -> {
                    if (config.isSearchGuestHome() == true) {
                        rootFolders.add(tree.getItem());
                    }
                }
                case "Imap Attachments" -> {
                    if (config.isSearchImapAttachments() == true) {
                        rootFolders.add(tree.getItem());
                    }
                }
                case "Shared" -> {
                    if (config.isSearchShared() == true) {
                        rootFolders.add(tree.getItem());
                    }
                }
                case "User Homes" -> {
                    if (config.isSearchUserHomes() == true) {
                        for (Tree<FileableCmisObject> children : tree.getChildren()) {
                            FileableCmisObject child = children.getItem();
                            LOG.log(Level.INFO, "Found user home {0}", child.getName());
                            rootFolders.add(child);
                        }
                    }
                }
                case "IMAP Home" -> {
                    if (config.isSearchImapHome() == true) {
                        rootFolders.add(tree.getItem());
                    }
                }
                default ->
                    LOG.log(Level.INFO, "Ignore root folder {0}", name);
            }
        }

        for (FileableCmisObject s : rootFolders) {
            // Each root gets its own top-level state keyed by object id; a root already complete
            // from an earlier run is not resubmitted.
            SearchFolderState folderState = searchState.addTopLevelWithSingleRoot(s.getId()).getFirstRoot().get();
            if( folderState.isComplete()==true){
                LOG.log(Level.INFO, "skipping already processed rootfolder {0} ", s.getName());
            } else{
                AlfrescoRootFolderIterator ic = new AlfrescoRootFolderIterator(cache, s, sleepBetweenFilesMs, this, searchCommon, folderState);
                // Future and iterator are kept together in the inherited allJobs list.
                allJobs.add(Pair.of(executor.submit(ic), ic));
            }
        }
        // wait for jobs to finish
        allJobs.forEach((f) -> {
                try {
                    // Waits on each task in submission order; an interrupt or a task exception is
                    // logged and the wait moves on to the next task.
                    f.getLeft().get();
                } catch (InterruptedException | ExecutionException ex) {
                    Logger.getLogger(AlfrescoSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
                }
            });

        // Shutdown follows the wait on every future, so notifyDone reports progress after all
        // iterators have ended.
        executor.shutdown();
        LOG.log(Level.INFO, "Finished Search");
        notifyDone(this.searchState.getProgress());
    }

    private ActionResult doAction(AlfrescoFileInfo info) {
        // Actions run immediately only when set to apply automatically and not deferred; otherwise
        // an empty result is returned and the repository is left unchanged.
        if (searchCommon.getActions().isApplyAutomatically() == true
                && searchCommon.getActions().isApplyActionsDeferred() == false
                && actions.isEmpty() == false) {
            return actionator.doActionFromFileInfo(actions, info);
        }
        return ActionResult.createEmptyResult();
    }

    private boolean ignoreFolder(AlfrescoFileInfo info) {
        if (actions != null && actions.isEmpty() == false) {
            for (Action act : actions) {
                if (act.getType().equals(ActionType.ALFRESCO_COPY) || act.getType().equals(ActionType.ALFRESCO_MOVE)) {
                    // Backslashes become forward slashes and both sides are lowercased before the
                    // prefix test, so a path \Sites\HR\a.pdf becomes /sites/hr/a.pdf and matches
                    // an action value of /Sites/HR.
                    if (info.getPath().replaceAll("\\\\", "/").toLowerCase().startsWith(act.getValue().toLowerCase())) {
                        return true;

                    }
                }
            }
            return false;

        }
        return false;
    }
}
