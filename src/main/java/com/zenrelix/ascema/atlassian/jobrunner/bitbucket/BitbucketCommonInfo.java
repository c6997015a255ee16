/*
 * Holds the per-repository services and settings that Bitbucket processing shares: the REST
 * client, repository, search configuration, permissions with admin emails, and a BitbucketEnv
 * describing the URL prefix. The first constructor also records task id, progress state, repo API
 * helper and history mode. The second constructor takes an IRTMonitorCallback it does not store
 * and leaves those values null or default. The class also detects MIME types and builds named
 * ForkJoinPools sized by the parallelism value.
 */
package com.zenrelix.ascema.atlassian.jobrunner.bitbucket;

import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoApiHelper;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.repo.api.RepoException;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRepoUserGroupCache;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.BitBucketRest;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.rest.RepoPermissions;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketEnv;
import com.zenrelix.ascema.atlassian.jobrunner.bitbucket.types.BitbucketRepository;
import com.zenrelix.ascema.atlassian.rt.IRTMonitorCallback;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchFolderState;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.AtlassianSearchConfiguration;
import com.zenrelix.ascema.indexingcommon.endpoint.atlassian.BitbucketHistoryType;
import com.zenrelix.ascema.parsers.MimeType;
import com.zenrelix.ascema.parsers.ParserFactory;
import com.zenrelix.ascema.parsers.TikaMimeTypeDetector;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinWorkerThread;
import java.util.logging.Level;
import java.util.logging.Logger;

public class BitbucketCommonInfo {

    private final TikaMimeTypeDetector detector = ParserFactory.buildDetector();
    private final AtlassianSearchConfiguration searchConfig;
    private final BitbucketRepository repo;
    private final BitBucketRest rest;
    private final RepoApiHelper repoApiHelper;
    private final boolean isOnPrem;
    private final BitbucketEnv bitbucketEnv;
    private final RepoPermissions repoPermissions;
    private final String repoAdminEmails;
    /**
     * Always false, so isProcessOnlyFilenames never reports true.
     */
    private final boolean onlyProcessFilenames = false;

    private SearchFolderState searchFolderState;

    private String taskInstanceId;
    private int sleepBetweenFilesMs;
    /**
     * Defaults to 2 workers and drops to 1 when a delay between files is requested. getThreadPool
     * uses this value as the pool size.
     */
    private int parallelism = 2;
    private boolean parallelCommitsRatherThanBranches = false;
    private boolean isRT = false;

    private static final Logger LOG = Logger.getLogger(BitbucketCommonInfo.class.getName());

    public BitbucketCommonInfo(BitBucketRest rest, BitbucketRepository repo, int sleepBetweenFilesMs, AtlassianSearchConfiguration atlassianSearchConfig,
            String taskInstanceId, SearchFolderState progress, RepoApiHelper repoApiHelper, boolean isRT) throws RepoException {
        this.repo = repo;
        this.searchConfig = atlassianSearchConfig;
        this.repoApiHelper = repoApiHelper;
        this.isRT = isRT;
        if (sleepBetweenFilesMs > 0) {
            parallelism = 1;
        }
        // True only for history type ALL. The public setter can change it later. A null history
        // type throws NullPointerException here.
        parallelCommitsRatherThanBranches = atlassianSearchConfig.getHistoryType().equals(BitbucketHistoryType.ALL);
        this.taskInstanceId = taskInstanceId;
        this.searchFolderState = progress;
        this.rest = rest;
        // Permissions are looked up through BitBucketRepoUserGroupCache for this repository and
        // REST client, and the admin emails are taken from them.
        repoPermissions = BitBucketRepoUserGroupCache.getPermissionsForRepo(this.repo, this.rest);
        repoAdminEmails = this.repoPermissions.getAdminEmails();
        isOnPrem = rest.isOnPrem();
        // createBitBucketEnv reads the REST client through getRest(), so rest and repo must
        // already be assigned before this call.
        bitbucketEnv = createBitBucketEnv(isOnPrem);
    }

    /**
     * The callback parameter is not stored. repoApiHelper is null, taskInstanceId and
     * searchFolderState stay null, and parallelCommitsRatherThanBranches stays false.
     */
    public BitbucketCommonInfo(BitBucketRest rest, BitbucketRepository repo, IRTMonitorCallback callback, AtlassianSearchConfiguration searchConfig, boolean isRT) {
        this.repo = repo;
        this.isRT = isRT;
        this.rest = rest;
        repoPermissions = BitBucketRepoUserGroupCache.getPermissionsForRepo(this.repo, this.rest);
        repoAdminEmails = repoPermissions.getAdminEmails();
        isOnPrem = rest.isOnPrem();
        bitbucketEnv = createBitBucketEnv(isOnPrem);

        if (sleepBetweenFilesMs > 0) {
            parallelism = 1;
        }
        this.repoApiHelper = null;
        this.searchConfig = searchConfig;
    }

    /**
     * On-premise: the prefix is server URL followed by context (server S and context C give SC),
     * and the host is S. Cloud: the prefix is the repository URL built from workspace name and
     * slug, and the host stays an empty string.
     */
    private BitbucketEnv createBitBucketEnv(boolean isOnPrem) {
        String bitbucketHost = "";
        String serverUrlPrefix;
        if (isOnPrem) {
            serverUrlPrefix = getRest().getServerUrl() + getRest().getContext();
            bitbucketHost = getRest().getServerUrl();
        } else {  // Cloud
            serverUrlPrefix = getRest().getRepositoryUrl(repo.getWorkspaceName(), repo.getSlug());
        }
        BitbucketEnv myBitbucketEnv = new BitbucketEnv(isOnPrem, bitbucketHost, serverUrlPrefix);
        return myBitbucketEnv;
    }

    public AtlassianSearchConfiguration getSearchConfig() {
        return searchConfig;
    }

    public RepoApiHelper getRepoApiHelper() {
        return repoApiHelper;
    }

    public BitbucketRepository getRepo() {
        return repo;
    }

    public RepoPermissions getRepoPermissions() {
        return repoPermissions;
    }

    public String getTaskInstanceId() {
        return taskInstanceId;
    }

    public boolean isProcessOnlyFilenames() {
        return onlyProcessFilenames;
    }

    public int getParallelism() {
        return parallelism;
    }

    public SearchFolderState getSearchFolderState() {
        return searchFolderState;
    }

    public String getRepoAdminEmails() {
        return repoAdminEmails;
    }

    public boolean isParallelCommitsRatherThanBranches() {
        return parallelCommitsRatherThanBranches;
    }

    public void setParallelCommitsRatherThanBranches(boolean parallelCommitsRatherThanBranches) {
        this.parallelCommitsRatherThanBranches = parallelCommitsRatherThanBranches;
    }

    public BitbucketEnv getBitbucketEnv() {
        return bitbucketEnv;
    }

    public MimeType getMimeType(String filePath, byte[] content) {
        Path path = Paths.get(filePath);
        return getMimeType(path, content);
    }

    /**
     * Detection uses both the content bytes and the file name. FileSystemException is caught
     * before its parent IOException to log a distinct message. Either failure yields
     * MimeType.INVALID instead of propagating.
     */
    public MimeType getMimeType(Path filePath, byte[] content) {
        MimeType type;
        try {
            type = detector.getType(content, filePath.getFileName().toString());
        } catch (FileSystemException ex) {
            LOG.log(Level.WARNING, "FileSystemException detecting type for {0} - {1}", new Object[]{filePath.toAbsolutePath(), ex.getMessage()});
            type = MimeType.INVALID;
        } catch (IOException ex) {
            LOG.log(Level.WARNING, "IOException detecting type for {0} - {1}", new Object[]{filePath.toAbsolutePath(), ex.getMessage()});
            type = MimeType.INVALID;
        }
        return type;
    }

    /**
     * Each call builds a new pool that is not kept here. Threads are named name-0, name-1, and so
     * on, from their pool index. Uncaught exceptions are only logged by message. Passing false
     * selects LIFO ordering for forked tasks.
     */
    public ForkJoinPool getThreadPool(String name) {
        ForkJoinPool.ForkJoinWorkerThreadFactory threadFactory
                = pool -> {
                    ForkJoinWorkerThread thread = ForkJoinPool.defaultForkJoinWorkerThreadFactory.newThread(pool);
                    thread.setName(name + "-" + thread.getPoolIndex());
                    return thread;
                };

        Thread.UncaughtExceptionHandler handler = (t, e) -> {
            LOG.warning(e.getMessage());
        };
        ForkJoinPool forkJoinPool = new ForkJoinPool(getParallelism(), threadFactory, handler, false);
        return forkJoinPool;
    }

    public boolean isRT() {
        return isRT;
    }

    public BitBucketRest getRest() {
        return rest;
    }

}
