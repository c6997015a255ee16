/*
 * Runs one Bitbucket search job. run opens a REST client and gathers repositories, either by
 * paging through all of them or by fetching each configured repository whose hostname prefixes the
 * credential host. It then submits one BitbucketRepositoryIterator per repository to the inherited
 * executor. Each iterator calls back into callback with file content, which is turned into search
 * results and sent to the endpoint client; in knowledge-base mode, each sub-part is sent as an
 * embedding instead. run waits on every submitted future before shutting the executor down.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.BaseAtlassianSearchJobRunner;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.NativeGitClientFinder;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoException;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.RepositoryCollection;
import com.zenrelix.ascema.atlassian.jobrunner.rest.AtlassianRestFactory;
import com.zenrelix.ascema.atlassian.jobrunner.rest.FiveHundredException;
import com.zenrelix.ascema.atlassian.jobrunner.rest.NoAtlassianConnectionException;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.jobrunner.pauseresume.TopLevel;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.domain.CloudPlatformAreaType;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchCommand;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.clouditems.BitbucketRepo;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.UnifiedSearchConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class BitBucketSearchJobRunner extends BaseAtlassianSearchJobRunner implements IBitbucketIterationCallback {

    private static final Logger LOG = Logger.getLogger(BitBucketSearchJobRunner.class.getName());

    private final AtlassianSearchConfiguration config;

    private final NamedArea area = NamedArea.fromCloud(CloudPlatformAreaType.ATLASSIAN_BITBUCKET);

    private final TopLevel topLevel;
    private final SettingsFile settings = SettingsFile.getInstance();

    public BitBucketSearchJobRunner(WorkPackage wp, TopLevel topLevel) {
        super(wp);
        this.topLevel = topLevel;
        // The cast assumes the job's command is a SearchCommand, and any other command type throws
        // ClassCastException here. Only the Atlassian section of the unified configuration is
        // kept.
        SearchCommand command = (SearchCommand) job.command();
        UnifiedSearchConfiguration uConf = command.getConfig();
        config = uConf.getAtlassian();

        QueueManager.getInstance(); // Ensure the queue manager singleton exists
    }

    @Override
    public void callback(byte[] content, BitbucketFileInfo fi, boolean onlyProcessFilenames, ISearchResultDecorator decorator) {
        // In knowledge-base mode no matching is done at all: every sub-part is embedded, and the
        // method returns before getMatches runs.
        if (isRunningKnowledgeBaseSearch) {
            for (FileInfoSubPart c : fi.getSubParts()) {
                sendEmbedding(c, fi);
            }
            return;
        }
        // getMatches supplies each sub-part and part name to this lambda, which builds the
        // RetrievalResult carrying the raw content and the stored filename.
        final List<SearchResult> toSend = getMatches((subPart, partName) -> {
            RetrievalResult rr = createRetrievalResult(credentials.getHost(), fi, subPart, area, partName);
            rr.setStoredFilename(generateStoredFilename(partName, fi.isIsFile()));
            rr.setContent(content);
            rr.setIsEmail(false);
            return Optional.of(rr);
        }, fi, area, fi.getLastModifiedBy(), onlyProcessFilenames);
        if (!toSend.isEmpty()) {
            // When no client is returned, the matched results are dropped without any log entry.
            Optional<IEndpointClient> client = con.getClientOrWait();
            if (client.isPresent()) {
                for (SearchResult res : toSend) {
                    decorator.decorate(res);
                    // A failed send is only logged, and the remaining results are still decorated
                    // and sent.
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
        Thread.currentThread().setName("BitBucket Search Runner " + job.getTaskInstanceId());
        LOG.info("Starting bitbucket search");
        try (BitBucketRest rest = AtlassianRestFactory.getBitBucket()) {
            // With Bitbucket search disabled no jobs are added, but the wait loop and shutdown
            // below still run.
            if (config.isSearchBitbucket()) {
                addJobs(rest);
            }
            allJobs.forEach((pair) -> {
                try {
                    // get blocks until that iterator finishes. An interruption or failure of one
                    // job is logged and the loop moves on to the next.
                    pair.getKey().get();
                } catch (InterruptedException | ExecutionException ex) {
                    LOG.log(Level.WARNING, null, ex);
                }

            });
            executor.shutdown();
        } catch (NoAtlassianConnectionException ex) {
            LOG.log(Level.WARNING, null, ex);
            // The missing connection is reported to the base class with the exception's message,
            // after logging.
            super.onNoCloudConnection(ex.getMessage());
        } catch (FiveHundredException ex) {
            Logger.getLogger(BitBucketSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
        }
        LOG.info("Finished bitbucket search");
    }

    private void addJobs(BitBucketRest rest) throws NoAtlassianConnectionException, FiveHundredException {
        final List<BitbucketRepository> repos = new ArrayList<>();
        NativeGitClientFinder clientFinder = new NativeGitClientFinder();
        ProcessedObjects processedObjects = new ProcessedObjects();
        if (config.isSearchAllRepos()) {
            // getAllRepositories returns the first page. getMore is called with the previous page
            // until it returns an empty Optional, so every page's repositories are collected.
            Optional<RepositoryCollection> opt = rest.getAllRepositories();
            while (opt.isPresent()) {
                repos.addAll(opt.get().getRepositories());
                opt = rest.getMore(opt.get());
            }
        } else {
            final String host = credentials.getHost();
            for (BitbucketRepo r : config.getSpecificRepos()) {
                // A configured repository is fetched only when the credential host starts with its
                // hostname. For example, hostname h matches host h:7990 but not any host beginning
                // differently. Repositories the REST call cannot find are skipped.
                if (host.startsWith(r.getHostname())) {
                    Optional<BitbucketRepository> opt = rest.getRepository(r);
                    if (opt.isPresent()) {
                        repos.add(opt.get());
                    }
                }
            }
        }
        LOG.log(Level.INFO, "Found {0} repositories", repos.size());
        for (BitbucketRepository r : repos) {
            // The local path joins the repository folder and full name with a backslash, e.g.
            // folder C:\repos and full name team/app give C:\repos\team/app.
            String repoPath = settings.getRepositoryFolder() + "\\" + r.getRepoFullName();
            r.setLocalPath(repoPath);
            try {
                // The same NativeGitClientFinder and ProcessedObjects instances are shared by
                // every iterator. A RepoException skips only this repository; the loop continues
                // with the next one.
                BitbucketRepositoryIterator iter = new BitbucketRepositoryIterator(r,
                        this.sleepBetweenFilesMs, this, config, this.searchCommon, job.getTaskInstanceId(),
                        topLevel.addOrGetRootFolder(r.getRepositoryPath()), clientFinder, processedObjects);
                this.allJobs.add(Pair.of(executor.submit(iter), iter));
            } catch (RepoException e) {
                LOG.log(Level.WARNING, "bitbucket not properly configured {0}", e.getMessage());
            }
        }
    }

    /**
     * File parts keep their name. Any other part gets a .txt suffix, e.g. name becomes name.txt.
     */
    private String generateStoredFilename(String partName, boolean isFile) {
        if (isFile) {
            return partName;
        }
        return partName + ".txt";
    }
}
