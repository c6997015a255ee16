/*
 * Abstract base for search jobs that finds pattern matches in files, reports per-file problems to
 * the endpoint client, and stops its running work on request. The constructor reads the saved
 * search state from the search manager, records whether the command is a knowledge-base search,
 * and builds a MatcherWrapper. Both match methods, the device name and the encryptor all go
 * through that MatcherWrapper. Each error callback cleans up the reason text, gets a client from
 * the connection, and sends a result or logs a server error. stopJob stops every tracked task that
 * has not finished, shuts the executor down, then sends the notification that fits the stop
 * reason.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.fileinfo.FileInfoBase;
import com.zenrelix.ascema.core.fileinfo.FileInfoSubPart;
import com.zenrelix.ascema.core.jobrunner.matching.MatcherWrapper;
import com.zenrelix.ascema.core.jobrunner.pauseresume.SearchState;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.IMatchTextEncryptor;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.BaseResult;
import com.zenrelix.ascema.endpointcommon.domain.EmbeddingResult;
import com.zenrelix.ascema.endpointcommon.domain.NamedArea;
import com.zenrelix.ascema.endpointcommon.domain.PasswordProtectedResult;
import com.zenrelix.ascema.endpointcommon.domain.PatternConfig;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.RetrievalResult;
import com.zenrelix.ascema.endpointcommon.domain.SearchResult;
import com.zenrelix.ascema.endpointcommon.domain.UnprocessableFileResult;
import com.zenrelix.ascema.endpointcommon.domain.actions.Action;
import com.zenrelix.ascema.endpointcommon.domain.actions.ActionCollection;
import com.zenrelix.ascema.endpointcommon.domain.searchconfig.SearchFilterCommon;
import com.zenrelix.ascema.indexingcommon.endpoint.cloudcommon.CloudCredentials;
import com.zenrelix.ascema.parsers.exceptions.UnprocessableFileException;
import com.pff.PSTException;
import com.pff.PSTFile;
import com.pff.PSTMessage;
import com.pff.PSTObject;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.MimeMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public abstract class BaseSearchJobRunner extends BaseJobRunner implements IIterationErrorsCallback {

    private static final Logger LOG = Logger.getLogger(BaseSearchJobRunner.class.getName());

    /**
     * Each pair joins a submitted task's future to the hook that stops it; stopJob walks this list
     * and stops only the tasks whose futures are not done.
     */
    protected final List<Pair<Future<?>, IStoppable>> allJobs = new ArrayList<>();
    /**
     * Can be null; stopJob checks for null before reading progress from it.
     */
    protected final SearchState searchState;
    protected final Collection<PatternConfig> patternConfigs;
    protected final SearchFilterCommon searchCommon;
    private final MatcherWrapper matchesWrapper;
    /**
     * True only when the job's command type is KNOWLEDGEBASE_SEARCH.
     */
    protected final boolean isRunningKnowledgeBaseSearch;

    /**
     * Base logic for regular and retrieval search jobs.
     *
     * @param wp
     * @param filterCommon
     */
    protected BaseSearchJobRunner(final WorkPackage wp, final SearchFilterCommon filterCommon) {
        super(wp);
        this.searchState = wp.searchMgr().getState(wp.con(), wp.job());
        isRunningKnowledgeBaseSearch = wp.job().command().getCommandType().equals(BaseCommand.CommandType.KNOWLEDGEBASE_SEARCH);
        this.searchCommon = filterCommon;
        this.patternConfigs = filterCommon.getPatterns();
        // Reads the inherited runSubPartsInParallel, so it must come after super(wp).
        this.matchesWrapper = new MatcherWrapper(wp, filterCommon, runSubPartsInParallel);
    }

    /**
     * Stops the pool at once and cancels the work still queued in it, so a run() waiting on that
     * work's futures does not wait forever.
     */
    protected static void shutdownNowAndCancelQueued(ExecutorService pool) {
        // shutdownNow returns the tasks that never started and interrupts running workers.
        // Cancelling queued Futures, such as the FutureTask wrappers that submit creates, makes
        // get() on them end with a CancellationException. Queued entries that are not Futures are
        // only dropped.
        for (Runnable r : pool.shutdownNow()) {
            if (r instanceof Future) ((Future<?>) r).cancel(false);
        }
    }

    /**
     * Stop a search job.
     *
     * @param reason
     * @param message
     */
    @Override
    public void stopJob(final StopReason reason, String message) {

        // Flag
        isForceStopping = true;

        LOG.log(Level.INFO, "search job ending{0} {1}", new Object[]{workPack.job(), reason});

        // Iterate all work being performed
        for (Pair<Future<?>, IStoppable> f : allJobs) {
            // Work that has already finished is skipped, so stop is sent only to tasks still
            // pending or running.
            if (!f.getLeft().isDone()) {
                f.getRight().stop(reason, message);
            }
        }

        // Runs after the per-task stop calls, so each task first gets the stop reason and message
        // before the pool interrupts it.
        shutdownNowAndCancelQueued(executor);
        try {
            // Waits at most 10 seconds and ignores the result, so the notification below is sent
            // even if some workers are still running. An interruption is only logged.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            LOG.log(Level.WARNING, ex.getLocalizedMessage());
        }

        // Stays null when there is no search state, and the notify call then gets null progress.
        Progress p = null;
        if (this.searchState != null) {
            p = searchState.getProgress();
        }

        // There is one case for each of the four StopReason values.
        switch (reason) {
            case CANCEL:
                notifyCanceled(p);

                // Only a cancel removes the task instance from the search manager; pause,
                // quiet-time and lost-connection stops leave it in place.
                this.workPack.searchMgr().removeCanceled(workPack.job().getTaskInstanceId());
                break;
            case PAUSE:
                notifyPaused(p);
                break;
            case QUIET_TIME:
                notifyPausedForQuietTime(p);
                break;
            case LOST_CONNECTION:
                notifyUnavailable(p, message);
                break;
        }
    }

    /**
     * Reads the PST container at filePath, loads the object whose descriptor node id is stored on
     * the sub-part, and returns that message as MIME bytes. It returns an empty array if the id is
     * null or empty, is not numeric, or points to a non-message node, or if MIME conversion, PST
     * access or I/O fails.
     */
    protected byte[] extractEmailFromContainer(FileInfoSubPart subPart, String filePath) {
        String descriptorNodeId = subPart.getEmailParts().getDescriptorNodeId();
        if (descriptorNodeId != null && !descriptorNodeId.isEmpty()) {
            try {
                // A non-numeric id such as "abc" throws NumberFormatException, which the outer
                // catch handles by falling through to the empty array.
                Long nodeId = Long.valueOf(descriptorNodeId);
                PSTFile pstFile = new PSTFile(filePath);
                // Closes the handle that PSTFile opened, including on the early return of the
                // bytes.
                try (java.io.RandomAccessFile pstHandle = pstFile.getFileHandle()) {
                    PSTObject obj = PSTObject.detectAndLoadPSTObject(pstFile, nodeId);
                    // Node type 4 is a message
                    if (obj.getNodeType() != 4) {
                        LOG.log(Level.INFO, "Unknown pst object type {0}", obj.getNodeType());
                    } else {
                        PSTMessage msg = (PSTMessage) obj;

                        Optional<MimeMessage> mimeMessageOpt = MailMessageUtils.createMimeMessageFromPst(msg);
                        if (!mimeMessageOpt.isPresent()) {
                            LOG.log(Level.WARNING, "Failed to extract {0}", subPart.getEmailParts().getDescriptorNodeId());
                        } else {
                            MimeMessage mm = mimeMessageOpt.get();
                            try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                                // Writes the whole MIME message, headers included, into memory.
                                mm.writeTo(bytes);
                                return bytes.toByteArray();
                            } catch (MessagingException ex) {
                                Logger.getLogger(BaseSearchJobRunner.class.getName()).log(Level.WARNING, null, ex);
                            }
                        }
                    }
                }
            } catch (PSTException | IOException | NumberFormatException ex) {
                Logger.getLogger(BaseSearchJobRunner.class.getName()).log(Level.WARNING, "extractEmail", ex);
            }
        }
        // The one failure value: callers see only a zero-length array and never the cause.
        return new byte[]{};
    }

    /**
     * Get a list of matches for this file (retrieval search).
     *
     * @param fi The file.
     * @param area
     * @param email
     * @param onlySearchFileNamePatterns If true, only search for filename
     * patterns on the file.
     * @return A list of matches in the document.
     */
    protected List<SearchResult> getMatchesForRt(FileInfoBase fi, NamedArea area, String email,
            boolean onlySearchFileNamePatterns) {
        // Retrieval variant: passes no retrieval-result callback and tags matches as
        // RT_PROTECT_RESULT.
        return matchesWrapper.getMatches(null, fi, area, email, onlySearchFileNamePatterns, BaseResult.ResultType.RT_PROTECT_RESULT);
    }

    /**
     * Get a list of matches for this file (full search).
     *
     * @param retCreator A callback to create RetrievalResults - null if not
     * needed.
     * @param fi The file.
     * @param area
     * @param email
     * @param onlySearchFileNamePatterns If true, only search for filename
     * patterns on the file.
     * @return A list of matches in the document.
     */
    protected List<SearchResult> getMatches(ICreateRetrievalResultCallback retCreator,
            FileInfoBase fi, NamedArea area, String email, boolean onlySearchFileNamePatterns) {

        // Full-search variant: passes the caller's callback, which may be null, and tags matches
        // as SEARCH_RESULT.
        return matchesWrapper.getMatches(retCreator, fi, area, email, onlySearchFileNamePatterns, BaseResult.ResultType.SEARCH_RESULT);
    }

    protected RetrievalResult createRetrievalResult(String host, FileInfoBase fi, FileInfoSubPart subPart,
            NamedArea area, String partName) {

        String subPath = subPart.getSubPath();

        // A null or empty sub-path is replaced by partName, so a part with no sub-path and
        // partName "a.docx" gets "a.docx" as its sub-path.
        if (subPath == null || subPath.isEmpty()) {
            subPath = partName;
        }

        RetrievalResult rr = new RetrievalResult(this.job, host, fi.getPath(), fi.getFileDates(), subPath, subPart.getInfo(), area,
                fi.getPermissions());
        return rr;
    }

    /**
     * Extract the extension from a given file path.
     *
     * @param filePath
     * @return
     */
    protected String getFileExt(String filePath) {
        // Returns the last extension with its dot: "report.tar.gz" gives ".gz", while "README"
        // gives "". A path with no file-name element, such as a root, also gives "". An invalid
        // path string throws, is logged, and gives "".
        try {
            Path p = Paths.get(filePath);
            if (p == null) {
                return "";
            }

            Path fileName = p.getFileName();
            if (fileName == null) {
                return "";
            }

            String name = fileName.toString();
            int dot = name.lastIndexOf(".");
            // Covers both no dot (-1) and a leading dot (0), so ".bashrc" gives "".
            if (dot <= 0) {
                return "";
            }

            // Notice that we include the dot where we return.
            return name.substring(dot);
        } catch (Exception e) {
            LOG.severe(e.getLocalizedMessage());
        }

        return "";
    }

    /**
     * Determine whether we should add actionable id or not.
     *
     * @param area
     *
     * @return
     */
    protected boolean shouldSetActionableId(NamedArea area) {
        // Retrieval jobs never get an actionable id. Otherwise the result is true only if at least
        // one action is configured for this area.
        if (isRunningRetrievalJob) {
            return false;
        }
        ActionCollection actsIn = searchCommon.getActions();
        List<Action> actions = actsIn.getActionsForArea(area);
        return !actions.isEmpty();
    }

    @Override
    public void onPasswordProtected(String filepath, String link, String reason) {
        LOG.log(Level.INFO, "Password protected {0}", filepath);
        // Swaps a known library message for user-facing text and passes any other text through
        // unchanged.
        reason = UnprocessableMessageMappings.sanitise(reason);

        // Suppress in full search since the encryption search will supply it.
        if (!matchesWrapper.isHasEncryptedFilesPattern()) {
            // If no client is returned, the result is dropped without a log entry.
            Optional<IEndpointClient> client = workPack.con().getClientOrWait();
            if (client.isPresent()) {
                PasswordProtectedResult result = new PasswordProtectedResult(workPack.job(),
                        matchesWrapper.getDeviceNameInResults(), filepath, link, reason);

                boolean ok = client.get().sendResult(result);
                // A failed send is only logged and is not retried.
                if (!ok) {
                    LOG.log(Level.WARNING, "add pw protected result failed");
                }
            }
        }
    }

    @Override
    public void onUnprocessable(UnprocessableFileException ex, String link) {
        String reason = ex.getReasonString();
        // Cleaned up before logging, so the log shows the same text that is sent.
        reason = UnprocessableMessageMappings.sanitise(reason);
        LOG.log(Level.INFO, "Unprocessable {0} {1}", new Object[]{ex.getPath(), reason});

        // We send this one whether it's a retrieval job or not.
        Optional<IEndpointClient> client = workPack.con().getClientOrWait();
        if (client.isPresent()) {
            UnprocessableFileResult result = new UnprocessableFileResult(workPack.job(),
                    matchesWrapper.getDeviceNameInResults(), ex.getPath(), reason, ex.getReasonType(), link);
            boolean ok = client.get().sendResult(result);
            if (!ok) {
                LOG.log(Level.WARNING, "add unprocessable result failed");
            }
        }
    }

    @Override
    public void onServerFiveHundred(String path, String reason, NamedArea area) {
        reason = UnprocessableMessageMappings.sanitise(reason);
        LOG.log(Level.INFO, "server 500 audit {0} {1}", new Object[]{path, reason});

        // We send this one whether it's a retrieval job or not.
        Optional<IEndpointClient> client = workPack.con().getClientOrWait();

        String host = "";
        // The host is an empty string when no cloud credentials are saved in settings.
        Optional<CloudCredentials> opt = SettingsFile.getInstance().getCloudCredentials();
        if (opt.isPresent()) {
            host = opt.get().getHost();
        }

        if (client.isPresent()) {
            // Sent as a server-error log entry for the task instance, not as a result object.
            client.get().logServerError(workPack.job().getTaskInstanceId(), host, path, reason, area);
        }
    }

    @Override
    public void onNoCloudConnection(String reason) {
        // Only sets the force-stop flag and posts a LostConnectionEvent carrying the task instance
        // id to the global bus; it does not call stopJob.
        this.isForceStopping = true;

        // Posted globally on the event bus.
        EventBus.eventBus.post(new LostConnectionEvent(this.job.getTaskInstanceId(), reason));
    }

    protected void sendEmbedding(FileInfoSubPart part, FileInfoBase fi) {
        try {
            EmbeddingResult res = new EmbeddingResult(this.job, matchesWrapper.getDeviceNameInResults(), fi.getPath(),
                    part.getSubPath(), part.getLink(), fi.getFileDates(), fi.getOwner());

            // The body text goes into the result compressed. An IOException raised while building
            // the result is logged and nothing is sent.
            res.compress(part.getBodyText());
            res.setMetadata(part.getMetadataStrings());

            Optional<IEndpointClient> client = con.getClientOrWait();
            if (client.isPresent()) {
                boolean ok = client.get().sendResult(res);
                if (!ok) {
                    // A failed send is only logged.
                    LOG.log(Level.WARNING, "add result failed");
                }
            }

        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * The device name lives in the matcher, so match results and the error results above use the
     * same value.
     */
    public String getDeviceNameInResults() {
        return matchesWrapper.getDeviceNameInResults();
    }

    public void setDeviceNameInResults(String deviceNameInResults) {
        this.matchesWrapper.setDeviceNameInResults(deviceNameInResults);
    }

    public IMatchTextEncryptor getEnc() {
        return matchesWrapper.getEnc();
    }

}
