/*
 * Walks one Alfresco folder depth first, or handles a single document, and hands each document
 * that passes the job's filters to a callback, running as one task on the job's executor. Folder
 * progress lives in SearchFolderState nodes keyed by CMIS object id, so a resumed job skips
 * subtrees already marked complete. Each document is counted and checked against the date,
 * extension and filename-pattern matchers inherited from BaseIterator. It is then looked up in the
 * shared AlfrescoFileCache and passed on only when the cache yields info for it. The inherited
 * stop flag and thread interruption end the walk early and keep the current folder from being
 * marked finished.
 */
package com.zenrelix.ascema.alfresco.jobrunner;

import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileCache;
import com.zenrelix.ascema.alfresco.jobrunner.cache.AlfrescoFileInfo;
import com.zenrelix.ascema.core.jobrunner.BaseIterator;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.FileableCmisObject;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;

public class AlfrescoRootFolderIterator extends BaseIterator implements Runnable {

    private static final Logger LOG = Logger.getLogger(AlfrescoRootFolderIterator.class.getName());

    private final FileableCmisObject rootObject;
    private final IAlfrescoIterationCallback callback;
    private final AlfrescoFileCache cache;
    /**
     * Read once at construction; when true every document name is logged as it is reached.
     */
    private boolean TRACE_LOG = SettingsFile.getInstance().getLogAllFiles();
    /**
     * Host used to build document links; empty when no credentials are stored.
     */
    private final String alfrescoHost;

    AlfrescoRootFolderIterator(AlfrescoFileCache cache, FileableCmisObject s, int sleepBetweenFilesMs, IAlfrescoIterationCallback callback,
            SearchFilterCommon searchConfig, SearchFolderState searchState) {
        super(sleepBetweenFilesMs, searchConfig, searchState);
        // The object is replaced by the proxy from ProxyHandler.newInstance and cast back, so
        // every later call on rootObject goes through that proxy.
        this.rootObject = (FileableCmisObject) ProxyHandler.newInstance(s);
        this.callback = callback;
        this.cache = cache;
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isPresent()) {
            this.alfrescoHost = opt.get().getHost();
        } else {
            this.alfrescoHost = "";
        }

    }

    @Override
    public String getLoggingName() {
        return rootObject.getName();
    }

    @Override
    public void run() {
        Thread.currentThread().setName("Search Folder " + rootObject.getName());
        if (CmisObjectUtils.isFolder(rootObject)) {
            // The root's own state node sits under the job state, keyed by object id; a root
            // already complete is skipped whole.
            SearchFolderState folderstate = searchState.addorGetSubFolder(rootObject.getId());
            if( folderstate.isComplete()==true){
                LOG.log(Level.INFO, "skipping already processed {0} ", rootObject.getName());
            } else{
             processFolder((Folder) rootObject, folderstate );   
            }
            
        } else {
            if (CmisObjectUtils.isDocument(rootObject)) {
                processFile((Document) rootObject);
            } else {
                LOG.log(Level.INFO, "ignoring object {0} of type {1}", new Object[]{rootObject.getName(), rootObject.getBaseType()});
            }

        }
        // After a stop the state is left unfinished, so a later resume revisits this root.
        if (stop == false) {
            searchState.setFolderSearchFinished(true);
        }

    }

    private void processFile(Document doc) {
        if (stop == true || Thread.currentThread().isInterrupted() == true) {
            return;
        }
        if (TRACE_LOG == true) {
            LOG.log(Level.INFO, "process {0}", doc.getName());
        }

        Instant ftModify = doc.getLastModificationDate().toInstant();
        Instant ftCreate = doc.getCreationDate().toInstant();

        boolean isSymbolicLink = false;
        if (isSymbolicLink == true) {
            LOG.log(Level.INFO, "Ignoring file symbolic link {0}", doc.getName());
        } else {
            // Counted before any filter, so progress covers every document reached, matching or
            // not.
            searchState.fileProcessed(doc.getContentStreamLength());
            boolean dateOk = datesOK(ftModify, ftCreate);
            // Colons become spaces before matching, so a name such as a:b.txt is tested as a
            // b.txt.
            String name = doc.getName().replaceAll(":", " ");
            boolean process = (dateOk == true && extensionMatcher.matches(name) == true);
            // A document failing the date or extension check can still be reported on its name
            // alone when a filename pattern matches; such a document also skips the MIME type
            // check below.
            boolean processOnlyFilename = false;
            if (process == false) {
                processOnlyFilename = filenamePatternMatcher.matches(name);
            }
            if (process == true || processOnlyFilename == true) {
                String link = CmisObjectUtils.makeLink(this.alfrescoHost, doc);
                Optional<AlfrescoFileInfo> info = cache.getFileInfo(doc, extensionMatcher, link, callback);
                if (info.isPresent() && (processOnlyFilename == true || info.get().supportedMimeType(extensionMatcher) == true)) {
                    callback.callback(info.get(), doc, processOnlyFilename);
                }

            }

        }
        // Pauses after each document reached, matched or not; zero means no pause.
        if (sleepBetweenFilesMs != 0) {
            try {
                TimeUnit.MILLISECONDS.sleep(sleepBetweenFilesMs);
            } catch (InterruptedException e) {
            }
        }
    }

    
    private void processFolder(Folder folder, SearchFolderState parentSearchStateFolder) {

        try {
            if (stop == true || Thread.currentThread().isInterrupted() == true) {
                return;
            }

            // Children are handled in the order the server lists them; each subfolder gets its own
            // state node under this folder's node and is recursed into unless already complete.
            for (CmisObject obj : folder.getChildren()) {
                if (CmisObjectUtils.isFolder(obj)) {
                    SearchFolderState folderstate = parentSearchStateFolder.addorGetSubFolder(obj.getId());
                    if( folderstate.isComplete()==true){
                        LOG.log(Level.INFO, "skipping already processed subfolder {0} ", obj.getName());
                    } else{
                        processFolder((Folder) obj, folderstate );
                    }
                } else if (CmisObjectUtils.isDocument(obj)) {
                    processFile((Document) obj);
                } else {
                     LOG.log(Level.INFO, "ignoring sub object {0} of type {1}", new Object[]{obj.getName(), obj.getBaseType()});
                }
            }
            if (stop == false) {
                parentSearchStateFolder.setFolderSearchFinished(true);
            }
        } catch (CmisRuntimeException ex) {
            // A CMIS failure while listing or handling this folder's children leaves only this
            // folder unfinished; a failure inside a subfolder is caught by that subfolder's own
            // call, so its siblings still run.
            LOG.log(Level.WARNING, "Failed to process folder {0}  {1}", new Object[]{folder.getPath(), ex.getLocalizedMessage()});
            parentSearchStateFolder.setFolderSearchFinished(false);
        }

    }

}
