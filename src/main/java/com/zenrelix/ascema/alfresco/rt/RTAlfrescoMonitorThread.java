/*
 * Polls an Alfresco access audit log in a loop and passes matching documents to a callback. run
 * registers on the event bus and then repeatedly fetches new audit entries. Each entry is resolved
 * to a CMIS object, and documents are filtered by repository root area and by a short-lived ignore
 * map. Files whose name matches the configured extensions or patterns go through the file cache to
 * the callback. Idle polls back off from 1 to 10 seconds, and failed loops from 1 to 30 seconds.
 * ActionChangingEvent messages fill the ignore map, and stop sets a volatile flag that the loop
 * checks on each pass.
 */
package com.zenrelix.ascema.alfresco.rt;

import com.zenrelix.ascema.alfresco.jobrunner.AlfrescoMonitor;
import com.zenrelix.ascema.alfresco.jobrunner.CmisObjectUtils;
import com.zenrelix.ascema.alfresco.jobrunner.HttpHelper;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.events.ActionChangingEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.ExtensionMatcher;
import com.zenrelix.ascema.core.jobrunner.FilenamePatternMatcher;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.rt.IRTMonitorThread;
import com.zenrelix.ascema.core.rt.IWatcher;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AlfrescoSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.rt.RTSearchConfiguration;
import com.google.common.eventbus.Subscribe;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.commons.data.RepositoryCapabilities;
import org.apache.chemistry.opencmis.commons.data.RepositoryInfo;
import org.apache.commons.collections4.map.PassiveExpiringMap;

public class RTAlfrescoMonitorThread implements IRTMonitorThread, IWatcher{

    private final static Logger LOG = Logger.getLogger(RTAlfrescoMonitorThread.class.getName());
    
    /**
     * Seconds spent in idle sleeps at the maximum poll interval; it grows by 10 per such sleep, so
     * 30 of them make 300.
     */
    private long count = 0;
    
    private final Session session;
    private final AccessAuditLog auditLog;
    private final IRTCallback callback;
            
    /**
     * Back-off bounds, all in seconds.
     */
    private final int min_interval = 1;
    private final int exponent = 2;
    private final int max_exception_interval = 30;
    private final int max_poll_interval = 10;
    
    /**
     * Back-off after a failed loop. It multiplies by exponent and is capped at 30, giving 1, 2, 4,
     * 8, 16, 30, and is reset to 1 by any loop that throws nothing.
     */
    private int exception_interval = min_interval;
    /**
     * Idle sleep length. It doubles 1, 2, 4, 8, then min(10, 16) = 10 and stays there, and returns
     * to 1 whenever a poll yields at least one entry.
     */
    private int poll_interval = min_interval;

    /**
     * Volatile so that a stop call made on another thread is seen by the loop in run.
     */
    private volatile boolean stop = false;

    private final ExtensionMatcher extensionMatcher;

    private final FilenamePatternMatcher filenamePatternMatcher;
        
    private final AlfrescoCustomModelHelper customModelHelper;
    private final AlfrescoFileCache cache;
    private final AlfrescoSearchConfiguration config;
    private final String hostname;
    /**
     * Ids of Alfresco items named by ActionChangingEvent; filterUnconfiguredAreas skips documents
     * whose id is present.
     */
    private final Map<String, String> ignoreActionsCache;

    public RTAlfrescoMonitorThread(
            Session _session, 
            String _hostname, 
            HttpHelper helper,
            RTSearchConfiguration searchConfig,
            AlfrescoFileCache _cache, 
            IRTCallback _callback) {
        session = _session;
        cache = _cache;
        callback = _callback;
        hostname = _hostname; 
        // Queries the repository as soon as the session is assigned, so construction needs a
        // working session.
        logRepo();
        auditLog = new AccessAuditLog(_hostname,  helper);
        customModelHelper = new AlfrescoCustomModelHelper(session);        
        this.extensionMatcher = new ExtensionMatcher(
                searchConfig.getCommon().isAllFileExtensions(),
                searchConfig.getCommon().getExtensions());
        this.filenamePatternMatcher =  new FilenamePatternMatcher(searchConfig.getCommon().getPatterns());
        this.config =searchConfig.getAlfresco();
        // Each entry expires 30 seconds after it is put. The synchronized wrapper guards puts from
        // event delivery and containsKey calls from the monitor loop.
        this.ignoreActionsCache = Collections.synchronizedMap( new PassiveExpiringMap<String, String>(30, TimeUnit.SECONDS));        
    }
    
       
    @Override
    public void stop(StopReason reason, String reasonString) {
        // The loop only sees the flag at its next while check, so it can exit after a current
        // sleep of up to 10 or 30 seconds. processFile also checks the flag, so the remaining
        // entries of a batch are skipped.
        customModelHelper.shutdown();
        stop = true;        
    } 
    
    @Subscribe
    void handleActionChangingEvent(ActionChangingEvent ev){
        if(ev.getArea().equals(NamedArea.fromCloud(CloudPlatformAreaType.ALFRESCO))){
           ignoreActionsCache.put(ev.getItemId(), ev.getItemId());       
        }
    }
         
    @Override
    public void run() {
        
        // Returns before registering on the event bus, so no unregister is needed on this path.
        if (session == null) {
            Logger.getLogger(RTAlfrescoMonitorThread.class.getName()).log(Level.WARNING, "No session - ending alfresco monitor");
            return;
        }
        // Registered for the whole loop so ActionChangingEvent handlers fill the ignore map. Any
        // break still reaches the unregister after the loop.
        EventBus.eventBus.register(this);
        
        while (!stop) {
            try {
                boolean newEvent = false;
                
                AccessAuditList events = auditLog.getNewEntries();
                
                if (events != null) {
                    for (AccessAuditEntry ev : events.getEntries()) {
                        // Any entry in the batch counts as activity, even one whose processing
                        // then fails.
                        newEvent = true;                        
                        // Catching per entry keeps one bad entry from aborting the rest of the
                        // batch or triggering the exception back-off.
                        try {
                            processAccessAuditEntry(ev);
                        } catch (Exception e) {
                            LOG.log(Level.WARNING, "Could not process audit entry {0}: {1}", new Object[]{ev, e});
                        }
                    }
                }
                
                if (!newEvent) {
                     // Counted before sleeping, and only at the 10-second cap, so count tracks
                     // time spent in long idle polls.
                     if(poll_interval == max_poll_interval){
                         count += poll_interval;                
                     }                                         
                     TimeUnit.SECONDS.sleep(poll_interval);
                     // exponential increase in poll interval
                     poll_interval = Math.min(max_poll_interval, poll_interval * 2);
                     
                 } else {
                     // Activity resets polling to 1 second so bursts of events are picked up
                     // quickly.
                     poll_interval = min_interval;
                 }

                // reset retry interval after successful loop without
                // exception.
                exception_interval = min_interval;
                
            } catch (InterruptedException ex) {
                Logger.getLogger(RTAlfrescoMonitorThread.class.getName()).log(Level.INFO, "Alfresco monitor loop exiting on sleep interupted");
                // An interrupt during the idle sleep ends the monitor instead of retrying.
                break;
            }
            catch (Exception e) {
                // Failures from getNewEntries or other loop code land here. The loop sleeps the
                // current back-off and doubles it for the next failure.
                Logger.getLogger(RTAlfrescoMonitorThread.class.getName()).log(
                        Level.WARNING,
                        "Backing off {0} seconds. Exception in Alfresco monitor loop: {1}",
                        new Object[]{exception_interval, e});
                try{
                    TimeUnit.SECONDS.sleep(exception_interval);
                }
                catch(InterruptedException ex){
                    Logger.getLogger(RTAlfrescoMonitorThread.class.getName()).log(Level.WARNING, null, ex);
                    break;
                    
                }
                // exponential increase in retry interval
                exception_interval = Math.min(max_exception_interval, exception_interval * exponent);
            }
                                    
            // Called after both branches, so it runs once per pass, including after a failure.
            logAlive();
        }
        EventBus.eventBus.unregister(this);        
        Logger.getLogger(RTAlfrescoMonitorThread.class.getName()).log(Level.INFO, "Alfresco monitor loop done");        
    }
    
    /**
     * Resolves one audit entry to a CMIS object and sends documents through the area filter to
     * processFile; sites and folders are only logged.
     */
    private void processAccessAuditEntry(AccessAuditEntry entry) {
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.FINE, "Process AccessAudit Event {0}", entry);
        
        String objectId = entry.getObjectId();
       
        // Site creation is logged only, with no object lookup.
        if (entry.isCreateSite()) {
            LOG.log(Level.INFO,  "site added {0}", entry.getName());
            
            return;
        }
        CmisObject obj;
        
        // An empty id falls back to a lookup by the entry's path. A null id throws here, and run's
        // per-entry catch logs it.
        if(objectId.isEmpty()){
            obj = CmisObjectUtils.getObjectFromPath(entry.getPath(), session);
        }
        else{
            obj = CmisObjectUtils.getObject(objectId, session);     
        }       
        
        // Logged only; processing of the object continues.
        if(entry.isSiteCollaboratorChange()){
            LOG.info("site collaboration change");
        }
               
        if (obj == null) {
            Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.WARNING,  "null object {0}",  entry);   
            return;
        }

        
        
        if (CmisObjectUtils.isDocument(obj)) {
            Document doc = (Document) obj;
            Optional<Folder> parent = CmisObjectUtils.getFolder(doc);
                       
           // The filter runs before the parent check, so filtered documents never trigger the
           // version lookup below.
           boolean shouldProcess = filterUnconfiguredAreas(doc);
            
            if(shouldProcess){    
                 // For a document with no parent folder, the latest version is fetched instead;
                 // false means it is not limited to major versions.
                 if(parent.isEmpty()){
                    System.err.println("No parents " + obj);
                    doc = doc.getObjectOfLatestVersion(false);
                }

                processFile(doc);
            }
        } else if (CmisObjectUtils.isFolder(obj)) {
            LOG.log(Level.INFO, "Folder event {0}", obj.getName());            
        } else {
            System.err.println("What is this? " + obj.getBaseTypeId() + " " + obj.getDescription());
        }
    }  
    
    /**
     * Matches the document name and, if the cache yields file info, invokes the callback;
     * processOnlyFilename tells the callback the match came only from a name pattern.
     */
    private void processFile(Document doc) {

        if (stop || Thread.currentThread().isInterrupted()){
            return;
        }
        String name = doc.getName();
        // Colons become spaces before both matchers, e.g. "a:b.txt" is matched as "a b.txt".
        name = name.replaceAll(":", " ");

        boolean process = extensionMatcher.matches(name);
        boolean processOnlyFilename = false;
        
        // The pattern matcher is consulted only when the extension fails, so processOnlyFilename
        // is true only for pattern-but-not-extension matches.
        if (!process) {
            processOnlyFilename = filenamePatternMatcher.matches(name);
        }
        
        if (process || processOnlyFilename) {
            String link = CmisObjectUtils.makeLink(hostname, doc);
            // An empty result from the cache ends processing with no callback.
            Optional<AlfrescoFileInfo> info = cache.getFileInfo(doc, extensionMatcher, link, callback);

            if (info.isPresent()) {
                // Name-only matches skip the MIME check; extension matches must also have a MIME
                // type supported by the extension matcher.
                if(processOnlyFilename || info.get().supportedMimeType(extensionMatcher)) {
                    callback.callback(info.get(), doc, processOnlyFilename);
                }                
            }
        }
    }    

    
    private void logAlive() {
        // Logs on every pass while count is a multiple of 300. That covers every pass while count
        // is still 0, and again after each further 30 idle 10-second sleeps.
        if (count % 300 == 0) {
            Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Alfresco loop lives");
        }
    }
    
    private void logRepo(){
        RepositoryInfo repoInfo = session.getRepositoryInfo();

        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Product name: {0}", repoInfo.getProductName());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Product version: {0}", repoInfo.getProductVersion());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Product vendor: {0}", repoInfo.getVendorName());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "CMIS version supported: {0}", repoInfo.getCmisVersionSupported());

        RepositoryCapabilities caps = repoInfo.getCapabilities();
         Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Partial list of capabilities...");
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Joins? {0}", caps.getJoinCapability());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "ACLs? {0}", caps.getAclCapability());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Changes? {0}", caps.getChangesCapability());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Queries? {0}", caps.getQueryCapability());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Content stream updates? {0}", caps.getContentStreamUpdatesCapability());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Renditions? {0}", caps.getRenditionsCapability());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Multifiling? {0}", caps.isMultifilingSupported());
        Logger.getLogger(AlfrescoMonitor.class.getName()).log(Level.INFO, "Version-specific filing? {0}", caps.isVersionSpecificFilingSupported());
    }

    /**
     * Returns false for ids in the ignore map and for documents under a root folder whose search
     * flag is off or that has no flag. Paths without a root segment return true.
     */
    private boolean filterUnconfiguredAreas(Document doc) {
        String objectPath = CmisObjectUtils.getPath(doc);
        // For "/Sites/team/doc.txt" the split gives ["", "Sites", "team", "doc.txt"], so paths[1]
        // is the root folder "Sites".
        String[] paths = objectPath.split("/");
        
        // Checked before the area test, so a recent action suppresses the event in every area.
        if(ignoreActionsCache.containsKey(doc.getId())){
                LOG.log(Level.INFO, "ignore event for recent action {0}", doc.getName());
                return false;
            } 
        // Paths with no root segment are processed: "/" splits to an empty array and "doc" to
        // ["doc"].
        if(paths.length > 1){
            String  path = paths[1];
            
            // Each known root returns true only when its flag is set; otherwise break falls
            // through to the shared log line and false.
            switch(path){
                case "Guest Home" : 
                if(config.isSearchGuestHome()){
                    return true;
                }
                break;
                case "IMAP Home" : 
                if(config.isSearchImapHome()){
                    return true;
                }
                break;
                case "Imap Attachments" : 
                if(config.isSearchImapAttachments()){
                    return true;
                }
                break;
                case "Shared" : 
                if(config.isSearchShared()){
                    return true;
                }
                break;
                case "Sites" : 
                if(config.isSearchSites()){
                     return true;
                }
                break;
                case "User Homes" : 
                if(config.isSearchUserHomes()){
                    return true;
                }
                break;
                // Unknown roots log here and again below, then return false.
                default:
                LOG.log(Level.INFO, "Ignore root folder {0}", path);
                break;
            }
            LOG.log(Level.INFO, "ignore event on unselected area {0}", path);
            return false;
        }
        else{
            return true;
        }
    }
}
