/*
 * Sets up and reports on a single job. The constructor picks a thread-pool size, a per-file pause
 * and whether sub-parts may run in parallel from allocated memory, device type and job priority,
 * then builds a fixed executor. The notify methods send each state change to the endpoint client
 * when one is available and record it in the local state field either way. Done, failed and
 * action-result reports are skipped once isForceStopping is set, while start, cancel, pause,
 * quiet-time pause and lost-connection reports always go out.
 */
package com.zenrelix.ascema.core.jobrunner;

import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IEndpointClientFac;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.deviceinfo.AgentDiagnostics;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.JobState;
import com.zenrelix.ascema.endpointcommon.domain.Progress;
import com.zenrelix.ascema.endpointcommon.domain.actions.command.ActionResult;

import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class for job runners.
 */
public abstract class BaseJobRunner implements Runnable {

    private static final Logger LOG = Logger.getLogger(BaseJobRunner.class.getName());

    protected final WorkPackage workPack;
    protected int sleepBetweenFilesMs;
    protected final ExecutorService executor;

    /**
     * True only when the job's command type is RETRIEVAL; fixed at construction.
     */
    protected final boolean isRunningRetrievalJob;

    private JobState state;

    // whether to run parts of the job in parallel
    protected boolean runSubPartsInParallel;

    /**
     * Volatile so a stop requested from another thread suppresses done, failed and action-result
     * reports in the running thread.
     */
    protected volatile boolean isForceStopping = false;

    abstract public void stopJob(StopReason reason, String errorMessage);

    protected final Job job;
    protected final IEndpointClientFac con;

    /**
     * Initialize certain members of the job runner.
     */
    protected BaseJobRunner(WorkPackage wp) {
        this.workPack = wp;
        this.con = wp.con();
        this.job = wp.job();
        this.isRunningRetrievalJob = job.command().getCommandType().
                equals(BaseCommand.CommandType.RETRIEVAL);
        state = JobState.NOT_STARTED;
        int nThreads = 1;
        sleepBetweenFilesMs = 0;
        runSubPartsInParallel = true;

        // Integer division truncates to whole megabytes: 1,500,000,000 bytes gives 1430, which
        // lands in the moderate band below.
        long memoryMeg = AgentDiagnostics.getAllocatedMemoryBytes() / (1024 * 1024);
        LOG.log(Level.INFO, " {0}MB Memory", memoryMeg);
        // The compensation divides the thread counts below: 1 above 2048 MB, 2 from 1025 to 2048
        // MB, 4 at 1024 MB or less, and either low band also turns off parallel sub-parts whatever
        // the priority.
        int memoryCompensation = 1; // No compensation
        if (memoryMeg <= (1024)) {
            // really low on memory
            memoryCompensation = 4;
            runSubPartsInParallel = false;
        } else if (memoryMeg <= (2048)) {
            // moderately low on memory
            memoryCompensation = 2;
            runSubPartsInParallel = false;
        }

        SettingsFile settings = SettingsFile.getInstance();
        DeviceType type = settings.getDeviceType();
        // thread count and pacing depend on device type and job priority
        if (type.isCloud()) {
            switch (job.getPriority()) {
                case HIGHEST:
                    // Integer division: compensation 4 gives 2 threads, compensation 2 gives 4.
                    nThreads = 8 / memoryCompensation;
                    break;
                case HIGH:
                    // 6/4 truncates to 1 and 6/2 gives 3.
                    nThreads = 6 / memoryCompensation;
                    break;
                case MEDIUM:
                    // 4/4 gives 1 and 4/2 gives 2.
                    nThreads = 4 / memoryCompensation;
                    break;
                case LOW:
                    // Compensation 2 still gets two threads here; only the lowest memory band
                    // drops to one.
                    if (memoryCompensation == 4) {
                        nThreads = 1;
                    } else {
                        nThreads = 2;
                    }
                    runSubPartsInParallel = false;
                    sleepBetweenFilesMs = 1;
                    break;
                case LOWEST:
                    nThreads = 1;
                    runSubPartsInParallel = false;
                    sleepBetweenFilesMs = 10;
                    break;
                // An unmatched priority keeps the single thread and zero pause set above.
                default:
                    runSubPartsInParallel = false;
                    break;
            }

        } else {

            switch (job.getPriority()) {
                case HIGHEST:
                    // 4/4 gives 1 and 4/2 gives 2, so the lowest memory band runs a single thread.
                    nThreads = 4 / memoryCompensation;
                    break;
                case HIGH:
                    // not divided, so the thread count never drops to zero
                    switch (memoryCompensation) {
                        case 2:
                            nThreads = 2;
                            break;
                        case 4:
                            nThreads = 1;
                            break;
                        default:
                            nThreads = 3;
                            break;
                    }
                    break;
                case MEDIUM:
                    if (memoryCompensation == 4) {
                        nThreads = 1;
                    } else {
                        nThreads = 2;
                    }
                    runSubPartsInParallel = false;
                    break;
                case LOW:
                    nThreads = 1;
                    sleepBetweenFilesMs = 10;
                    runSubPartsInParallel = false;
                    break;
                case LOWEST:
                    nThreads = 1;
                    sleepBetweenFilesMs = 100;
                    runSubPartsInParallel = false;
                    break;
                default:
                    runSubPartsInParallel = false;
                    break;
            }
        }

        // The pool size is fixed for the runner's life; every branch above leaves nThreads at 1 or
        // more.
        this.executor = Executors.newFixedThreadPool(nThreads);

        LOG.log(Level.INFO, "Running {0} threads in search. subPartsInParallel is {1}",
                new Object[]{nThreads, runSubPartsInParallel});
    }

    public void notifyStart() {
        // getClientOrWait may return empty; the state change is then recorded locally without
        // being sent.
        Optional<IEndpointClient> client = workPack.con().getClientOrWait();
        if (client.isPresent()) {
            client.get().updateJobState(workPack.job(), JobState.RUNNING,
                    null, "", ActionResult.createEmptyResult());
        }
        state = JobState.RUNNING;
    }

    protected void notifyDone(Progress finalProgress) {
        if (!isForceStopping) {
            Optional<IEndpointClient> client = workPack.con().getClientOrWait();
            if (client.isPresent()) {
                client.get().updateJobState(workPack.job(), JobState.DONE, finalProgress,
                        "", ActionResult.createEmptyResult());
            }
            // The search manager is told the task instance is done only when final progress was
            // given; a null progress still reports DONE to the endpoint.
            if (finalProgress != null) {
                workPack.searchMgr().done(workPack.job().getTaskInstanceId());
            }
            state = JobState.DONE;
        }
    }

    protected void notifyFailed() {
        if (!isForceStopping) {
            Optional<IEndpointClient> client = workPack.con().getClientOrWait();
            if (client.isPresent()) {
                client.get().updateJobState(workPack.job(), JobState.FAILED,
                        null, "", ActionResult.createEmptyResult());
            }
            state = JobState.FAILED;
        }
    }

    /**
     * Unlike done and failed, cancellation is reported even while force-stopping.
     */
    protected void notifyCanceled(Progress finalProgress) {

        Optional<IEndpointClient> client = workPack.con().getClientOrWait();
        // make sure client is marked cancelled
        if (client.isPresent()) {
            client.get().updateJobState(workPack.job(), JobState.CANCELLED, finalProgress,
                    "", ActionResult.createEmptyResult());
        }
        state = JobState.CANCELLED;
    }

    protected void notifyPaused(Progress finalProgress) {
        Optional<IEndpointClient> client = workPack.con().getClientOrWait();
        if (client.isPresent()) {
            client.get().updateJobState(workPack.job(), JobState.PAUSED, finalProgress,
                    "", ActionResult.createEmptyResult());
        }
        state = JobState.PAUSED;
    }

    protected void notifyPausedForQuietTime(Progress finalProgress) {
        Optional<IEndpointClient> client = workPack.con().getClientOrWait();
        if (client.isPresent()) {
            client.get().updateJobState(workPack.job(), JobState.PAUSED_QUIET_TIME,
                    finalProgress, "", ActionResult.createEmptyResult());
        }
        state = JobState.PAUSED_QUIET_TIME;
    }

    /**
     * The reason text goes to the endpoint alongside LOST_CLOUD_CONNECTION; the other notifiers
     * send an empty string.
     */
    protected void notifyUnavailable(Progress finalProgress, String reason) {
        Optional<IEndpointClient> client = workPack.con().getClientOrWait();
        if (client.isPresent()) {
            client.get().updateJobState(workPack.job(), JobState.LOST_CLOUD_CONNECTION,
                    finalProgress, reason, ActionResult.createEmptyResult());
        }
        state = JobState.LOST_CLOUD_CONNECTION;
    }

    /**
     * The parameter shadows the field, hence this.state below; any JobState may be reported with
     * the given action result, and progress is sent as null.
     */
    protected void notifyActionResult(JobState state, ActionResult actionResult) {
        if (!isForceStopping) {
            Optional<IEndpointClient> client = workPack.con().getClientOrWait();
            if (client.isPresent()) {
                client.get().updateJobState(workPack.job(), state, null, "",
                        actionResult);
            }
            this.state = state;
        }
    }

    public boolean isIsRunningRetrievalJob() {
        return isRunningRetrievalJob;
    }

    public JobState getState() {
        return state;
    }

}
