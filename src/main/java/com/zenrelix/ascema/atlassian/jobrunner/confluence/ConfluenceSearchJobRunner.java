/*
 * Runs one Confluence search job. run() collects the spaces to search, either every space or the
 * configured spaces whose hostname matches this REST client's host, following the paged space
 * lists. It submits one iterator per space to the executor, using the on-premise or the cloud
 * iterator depending on the client. The iterators report each item back through callback(), which
 * either sends embeddings or builds search results, applies the configured Confluence actions and
 * sends the results to the endpoint client. A static set of object IDs is shared by every runner:
 * run() clears it at start and the iterators skip any ID in it.
 */
package com.zenrelix.ascema.atlassian.jobrunner.confluence;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluenceFileInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ConfluencePermissionsUndoStore;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.ParentInfo;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.cache.UserGroupSpaceCache;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestBase;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceRestOnPremise;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.rest.ConfluenceV2Rest;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.Space;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.SpaceCollection;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.types.User;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.AttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IAttachmentWrapper;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.IBaseConfluenceContent;
import com.zenrelix.ascema.atlassian.jobrunner.confluence.typewrappers.actionable.IContentHolder;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.AtlassianSpace;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;
import com.zenrelix.ascema.persist.actions.ActionsPerformedStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class ConfluenceSearchJobRunner extends BaseAtlassianSearchJobRunner implements IConfluenceIterationCallback {
    private final static Logger LOG =
            Logger.getLogger(ConfluenceSearchJobRunner.class.getName());
    private final AtlassianSearchConfiguration config;
    private final ConfluenceCache cache;
    private final ConfluencePermissionsUndoStore undoStore;
    /**
     * Stays null until addConfluenceJobs creates it, and doAction dereferences it, so actions can
     * only run for items reported by iterators submitted after that point.
     */
    private ConfluenceActionator actionator = null;
    private final ActionsPerformedStore performedStore;
    private final TopLevel topLevel;
    /**
     * Static, so one set serves every runner instance in the JVM; clearing it at the start of one
     * run also empties it for any other run in progress.
     */
    private static final Set<String> objectsAlreadyActioned = Collections.synchronizedSet(new HashSet<String>());
    /**
     * The job's actions filtered to the Confluence area, computed once here and read by
     * attachmentActionsAreForPage and doAction.
     */
    private final List<Action> confluence_actions;

    public ConfluenceSearchJobRunner(WorkPackage wp, TopLevel topLevel, ConfluenceCache cache
            , ConfluencePermissionsUndoStore undoStore, ActionsPerformedStore performedStore) {
        super(wp);
        this.topLevel = topLevel;
        this.cache = cache;
        this.undoStore = undoStore;
        this.performedStore = performedStore;
        // The job's command must be a SearchCommand, otherwise this cast throws
        // ClassCastException.
        SearchCommand command = (SearchCommand) job.command();
        UnifiedSearchConfiguration uConf = command.getConfig();
        config = uConf.getAtlassian();
        confluence_actions = searchCommon.getActions().getActionsForArea(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));
    }

    @Override
    public void callback(final ConfluenceFileInfo fi, IBaseConfluenceContent confluencecontent, NamedArea area, String actionableparentId,
                         boolean onlySearchFileNamePatterns, ConfluenceRestBase rest) {
        // A knowledge-base search only sends an embedding for each sub-part of the item and
        // returns; no matching, actions or result sending happen.
        if (isRunningKnowledgeBaseSearch) {
            for (FileInfoSubPart c : fi.getSubParts()) {
                sendEmbedding(c, fi);
            }
            return;
        }
        // The email defaults to the display name; for a non-anonymous user the looked-up email
        // replaces it, and the display name is kept when the lookup finds nothing.
        User user = confluencecontent.getLastModifiedBy(rest);
        String email = user.getDisplayName();
        if (!user.isAnonymousUser()) {
            Optional<String> emailOpt = UserGroupSpaceCache.getEmailFromUser(rest, user);
            email = emailOpt.isPresent() ? emailOpt.get() : confluencecontent.getLastModifiedBy(rest).getDisplayName();
        }
        // The lambda given to getMatches builds the RetrievalResult for a sub-part and part name,
        // fetching the item's content: attachments through their download link, and pages or
        // comments through getContents.
        List<SearchResult> toSend = getMatches((subPart, partName) -> {
            // Empty content is kept when an attachment has no download link, when its download
            // fails, or when the item is neither an attachment nor a content holder.
            byte[] content = "".getBytes();
            if (confluencecontent instanceof IAttachmentWrapper attachmentwrapper) {
                Optional<String> opt = attachmentwrapper.getDownloadLink();
                if (opt.isPresent()) {
                    try {
                        content = rest.downloadFromLinkWithoutDomain(opt.get());
                    } catch (NoAtlassianConnectionException | FiveHundredException | NotFoundException ex) {
                        Logger.getLogger(ConfluenceSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
                    }
                }
            } else if (confluencecontent instanceof IContentHolder) {
                IContentHolder contentHolder = (IContentHolder) confluencecontent;
                content = contentHolder.getContents(rest);
            }
            RetrievalResult rr = createRetrievalResult(credentials.getHost(), fi, subPart, area, partName);
            rr.setContent(content);
            rr.setStoredFilename(generateStoredFilename(partName, area.getCloudAreaType(), confluencecontent));
            rr.setIsEmail(false);
            return Optional.of(rr);
        }, fi, area, email, onlySearchFileNamePatterns);
        if (!toSend.isEmpty()) {
            // Retrieval jobs skip the confirm path, the actionable ID and the actions, but their
            // results are still sent below.
            if (!isRunningRetrievalJob) {
                // Confirm info carries the item's ID, version and type plus its path, parent ID
                // and actionable parent ID; its encoded string becomes the confirm path of every
                // result.
                ParentInfo info = new ParentInfo(fi.getConfirmInfo().getId(), fi.getPath(), fi.getParentId(), actionableparentId);
                ConfluenceConfirmInfo confirmInfo = new ConfluenceConfirmInfo(fi.getConfirmInfo().getId(), fi.getConfirmInfo().getVersion(), fi.getConfirmInfo().getType(), info);
                boolean setActionableId = shouldSetActionableId(NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_CONFLUENCE));
                for (SearchResult res : toSend) {
                    res.setConfirmPath(confirmInfo.encodeToString());
                    if (setActionableId) {
                        res.setActionableId(actionableparentId);
                    }
                }

                // Actions run once per item, not once per result, and a non-empty outcome is
                // attached to every result of that item.
                ActionResult done = doAction(fi, job.getTaskTemplateId(), confluencecontent, confirmInfo, rest);
                if (!done.isEmpty()) {
                    for (SearchResult res : toSend) {
                        res.setActionResult(done);
                    }
                }
            }
            // If no client is available, the results are dropped without a log message; a failed
            // send is logged and the loop goes on to the next result.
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
     * Returns true as soon as any Confluence action is one of the three restrict types;
     * IteratorCommon then uses the parent page's ID instead of the attachment's own ID as the
     * actionable ID. An empty action list gives false.
     */
    @Override
    public boolean attachmentActionsAreForPage() {
        if (!confluence_actions.isEmpty()) {
            for(Action a : confluence_actions){
                switch (a.getType()) {
                    case CONFLUENCE_RESTRICT_TO_OWNER:
                    case CONFLUENCE_RESTRICT_TO_USER:
                    case CONFLUENCE_RESTRICT_TO_GROUP:
                        return true;
                }
            }
        }
        return false;
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Confluence Search Runner " + job.getTaskInstanceId());
        LOG.log(Level.INFO, "Start job {0}", job);
        // Empties the shared actioned-object set before any iterator starts, so IDs recorded in an
        // earlier run no longer cause items to be skipped.
        clearObjectToActionedList();
        // The REST client is closed when this block ends, which is after every future in allJobs
        // has been waited on, because the iterators use the same client.
        try (ConfluenceRestBase rest = AtlassianRestFactory.getConfluence()) {
            if (config.isSearchConfluence()) {
                addConfluenceJobs(rest);
            }
            allJobs.forEach(f -> {
                try {
                    // get() blocks until that iterator finishes; an interruption or a failure in
                    // one iterator is logged and the loop still waits on the rest.
                    f.getKey().get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, null, ex);
                }
            });
            executor.shutdown();
            LOG.info("Finished confluence search");
        } catch (NoAtlassianConnectionException | FiveHundredException ex) {
            Logger.getLogger(ConfluenceSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
            super.onNoCloudConnection(ex.getMessage());
        }
    }

    private void addConfluenceJobs(ConfluenceRestBase rest) throws NoAtlassianConnectionException, FiveHundredException {
        // Creates the actionator before any iterator is submitted, so callbacks that reach
        // doAction find it already set.
        actionator = new ConfluenceActionator(rest, undoStore, performedStore, workPack);
        LOG.log(Level.INFO, "Start Confluence Search");
        List<Space> rootSpaces = new ArrayList<>();
        Optional<SpaceCollection> spaces = Optional.empty();
        if (config.isSearchAllSpaces()) {
            spaces = rest.getSpaces();
        } else {
            // Keeps only the configured spaces whose hostname equals this client's host; if none
            // match, nothing is submitted and the run finishes with no results.
            Set<AtlassianSpace> spacesToSearch = config.getSpecificSpaces().stream().filter(s -> s.getHostname().equals(rest.getHost())).collect(Collectors.toSet());
            if (spacesToSearch.isEmpty()) {
                LOG.info("No spaces to search, perhaps this task was created against a different confluence instance?");
                return;
            }
            spaces = rest.getSpecificSpaces(spacesToSearch);
        }
        // If the first page of spaces could not be fetched, the search ends with a warning and no
        // iterators are submitted.
        if (!spaces.isPresent()) {
            Logger.getLogger(ConfluenceSearchJobRunner.class.getName()).log(Level.WARNING, "Failed to get spaces");
            return;
        }
        // Adds each page's spaces and follows getMore while hasNext is true; if getMore returns
        // empty, the loop stops with the spaces collected so far.
        while (spaces.isPresent()) {
            spaces.get().getResults().forEach((space) -> {
                rootSpaces.add(space);
            });
            if (spaces.get().hasNext()) {
                spaces = rest.getMore(spaces.get());
            } else {
                spaces = Optional.empty();
            }
        }
        LOG.log(Level.INFO, "Found {0} spaces", rootSpaces.size());
        // One iterator per space, each given its own pause/resume folder state from topLevel keyed
        // by the space key.
        for (Space s : rootSpaces) {
            // An on-premise client is cast to ConfluenceRestOnPremise and any other client to
            // ConfluenceV2Rest; a client of neither type would throw ClassCastException.
            if(rest.isOnPrem()){
                ConfluenceOnPremIterator iter = new ConfluenceOnPremIterator((ConfluenceRestOnPremise)rest,
                        cache, s, sleepBetweenFilesMs, job.getPriority(), this, config, searchCommon,
                        topLevel.addOrGetRootFolder(s.getKey()));
                allJobs.add(Pair.of(executor.submit(iter), iter));
            }else{
                ConfluenceCloudIterator iter = new ConfluenceCloudIterator((ConfluenceV2Rest)rest,
                        cache, s, sleepBetweenFilesMs, job.getPriority(), this, config, searchCommon,
                        topLevel.addOrGetRootFolder(s.getKey()));
                allJobs.add(Pair.of(executor.submit(iter), iter));
            }
        }
    }

    /**
     * Returns an empty result unless actions are set to apply automatically, are not deferred, and
     * at least one Confluence action exists; otherwise the actionator applies the whole action
     * list to this item.
     */
    private ActionResult doAction(ConfluenceFileInfo fi, String origTaskInstanceId, IBaseConfluenceContent content, ConfluenceConfirmInfo confirm, ConfluenceRestBase rest) {
        if (!searchCommon.getActions().isApplyAutomatically() || searchCommon.getActions().isApplyActionsDeferred()) {
            return ActionResult.createEmptyResult();
        }
        if (!confluence_actions.isEmpty()) {
            return actionator.doAction(fi.getPath(), origTaskInstanceId, confluence_actions, content, confirm, rest);
        }
        return ActionResult.createEmptyResult();
    }

    /**
     * An attachment keeps its part name, and any other Confluence content is stored as text, so a
     * part named "Page" becomes "Page.txt"; any other area logs a warning and keeps the name.
     */
    private String generateStoredFilename(String partName, CloudPlatformAreaType cloudAreaType, IBaseConfluenceContent confluencecontent) {
        switch (cloudAreaType) {
            case ATLASSIAN_CONFLUENCE:
                if (confluencecontent instanceof AttachmentWrapper) {
                    return partName;
                } else {
                    return partName + ".txt";// it is the body
                }
            default:
                LOG.log(Level.WARNING, "Unknown cloud type {0}", cloudAreaType);
                return partName;
        }
    }

    /**
     * Records an object ID so that IteratorCommon.processContent skips it later; adding an ID
     * already present changes nothing.
     */
    public static void addObjectToActioned(String objectid) {
        synchronized (objectsAlreadyActioned) {
            if (!objectsAlreadyActioned.contains(objectid)) {
                objectsAlreadyActioned.add(objectid);
            }
        }
    }

    public static void clearObjectToActionedList() {
        synchronized (objectsAlreadyActioned) {
            objectsAlreadyActioned.clear();
        }
    }

    /**
     * Checked by IteratorCommon.processContent for every item before any date parsing or fetching.
     */
    public static boolean isObjectInActionedList(String objectid) {
        synchronized (objectsAlreadyActioned) {
            return objectsAlreadyActioned.contains(objectid);
        }
    }
    
}
