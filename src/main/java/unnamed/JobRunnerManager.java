/*
 * Owns the agent's running jobs. For each scheduled job it starts a runner on one of three thread
 * pools and keeps the runner and its Future in runningJobs, keyed by Job. Pause, cancel and
 * lost-connection events arrive because the constructor registers with the event bus; each one
 * looks the job up by task instance id, stops it and removes it. A cloud credentials change stops
 * the protection runners that no longer match.
 */
package unnamed;

import com.zenrelix.ascema.core.events.CancelJobEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.PauseJobEvent;
import com.zenrelix.ascema.core.events.SetCloudSettingsEvent;
import com.zenrelix.ascema.core.jobrunner.IJobRunnerDelegate;
import com.zenrelix.ascema.core.jobrunner.LostConnectionEvent;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.database.jobrunner.DatabaseSearchJobRunner;
import com.zenrelix.ascema.endpointcommon.domain.BaseCommand;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.tuple.Pair;

public class JobRunnerManager {

    static final Logger logger = Logger.getLogger(JobRunnerManager.class.getName());
    /**
     * Entries leave this map when a job is stopped through an event or when scheduleJob finds its
     * state finished.
     */
    final Map<Job, Pair<IJobRunnerDelegate, Future<?>>> runningJobs = new HashMap<>();

    public final ExecutorService cachedPool = Executors.newCachedThreadPool();
    /**
     * At most two jobs on this pool run at once, and further submissions queue. Most job types use
     * it, while protection and quarantine runners get unbounded cached pools.
     */
    public final ExecutorService fixedPool = Executors.newFixedThreadPool(2);
    public final ExecutorService protectPool = Executors.newCachedThreadPool();

    /**
     * Confirm and protection runners get this context whole, while unified, knowledge-base and
     * retrieval runners get only its registry.
     */
    public final ProtectionManager sharedContext = new ProtectionManager();
    /**
     * Shared between protection and quarantine runners.
     */
    final QuarantineHandler quarantineContext = new QuarantineHandler();

    public JobRunnerManager() {
        // Registers at construction, so the @Subscribe methods below receive events from the
        // shared event bus.
        EventBus.eventBus.register(this);
    }

    @Subscribe
    public void notifyCredentailsChange(SetCloudSettingsEvent ev) {

        logger.log(Level.INFO, "Stopping any RT jobs running as cloud credentials are changing");
        List<Job> toRemove = new ArrayList<>();
        for (Job j : runningJobs.keySet()) {
            Pair<IJobRunnerDelegate, Future<?>> run = runningJobs.get(j);
            IJobRunnerDelegate p = run.getLeft();
            // Only protection runners are affected. One is paused when its device type differs
            // from the new credential type or when the event marks a new host.
            if (p instanceof RTSearchJobRunnerSelector) {
                RTSearchJobRunnerSelector r = (RTSearchJobRunnerSelector) p;
                if (!ev.getCredentials().getType().equals(r.deviceType) || ev.isIsNewHost()) {
                    stopJob(j, StopReason.PAUSE, "Device type or host changed");
                    toRemove.add(j);
                    logger.log(Level.INFO, "Stopping RT job {0}", j.getDisplayName());
                }
            }
        }
        // Removal waits until the key-set loop ends, because removing from a HashMap while
        // iterating its key set would throw ConcurrentModificationException.
        for (Job j : toRemove) {
            runningJobs.remove(j);

        }

    }

    public void scheduleJob(Job job, ServerUIDetails uidetails, IServerConnection serverConnection) {

        Set<Job> finished = new HashSet<>();
        for (Entry<Job, Pair<IJobRunnerDelegate, Future<?>>> x : runningJobs.entrySet()) {
            Job currentJob = x.getKey();
            IJobRunnerDelegate jobRunner = x.getValue().getLeft();
            // A job whose task instance id matches a running runner is not started twice; the
            // existing runner is told to notify start again instead.
            if (currentJob.getTaskInstanceId().equals(job.getTaskInstanceId()) && jobRunner.getState().isRunning()) {
                logger.log(Level.WARNING, "Job already running - not starting again {0}", job);
                runningJobs.get(currentJob).getLeft().notifyStart();
                return;
            }
            if (jobRunner.getState() != null && jobRunner.getState().isFinished()) {
                finished.add(currentJob);
            }
        }

        // Finished runners are pruned only here, so runningJobs can hold finished jobs until the
        // next job is scheduled.
        for (Job f : finished) {
            runningJobs.remove(f);
            logger.log(Level.INFO, "Remove finished job {0}", f);
        }
        BaseCommand command = job.command();

        WorkPackage wp = new WorkPackage(SearchStateManager.getInstance(), job,
                uidetails == null ? Optional.empty() : Optional.of(uidetails), serverConnection);

        // Each command type maps to one runner, and unified and knowledge-base searches share
        // UnifiedSearchJobRunner. An unknown type is logged and nothing is stored.
        switch (command.getCommandType()) {
            case CONFIRM:
                ConfirmJobRunnerDelegate sj = new ConfirmJobRunnerDelegate(wp, sharedContext);
                Future<?> f = fixedPool.submit(sj);
                runningJobs.put(job, Pair.of(sj, f));
                break;

            case UNIFIED_SEARCH:
                UnifiedSearchJobRunner sjr = new UnifiedSearchJobRunner(wp, sharedContext.registry);
                Future<?> usf = fixedPool.submit(sjr);
                runningJobs.put(job, Pair.of(sjr, usf));
                break;
            case KNOWLEDGEBASE_SEARCH:
                UnifiedSearchJobRunner ksr = new UnifiedSearchJobRunner(wp, sharedContext.registry);
                Future<?> kb = fixedPool.submit(ksr);
                runningJobs.put(job, Pair.of(ksr, kb));
                break;
            case PERFORM_ACTIONS:
                ActionsJobRunnerSelector aj = new ActionsJobRunnerSelector(wp);
                Future<?> af = fixedPool.submit(aj);
                runningJobs.put(job, Pair.of(aj, af));
                break;
            case PERFORM_DEFERRED_ACTION:
                DeferredJobRunnerDelegate dj = new DeferredJobRunnerDelegate(wp);
                Future<?> df = fixedPool.submit(dj);
                runningJobs.put(job, Pair.of(dj, df));
                break;
            case PROTECT:
                RTSearchJobRunnerSelector rt = new RTSearchJobRunnerSelector(wp, sharedContext, quarantineContext);
                // Protection runners go to their own cached pool, so they never occupy one of the
                // two fixed-pool threads.
                Future<?> rtf = protectPool.submit(rt);
                runningJobs.put(job, Pair.of(rt, rtf));
                break;
            case QUARANTINE:
                QuarantineJobRunner qj = new QuarantineJobRunner(wp, quarantineContext);
                Future<?> qf = cachedPool.submit(qj);
                runningJobs.put(job, Pair.of(qj, qf));
                break;
            case RETRIEVAL:
                RetrievalJobRunnerSelector rj = new RetrievalJobRunnerSelector(wp, sharedContext.registry);

                Future<?> rf = fixedPool.submit(rj);
                runningJobs.put(job, Pair.of(rj, rf));
                break;
            case DATABASE_SEARCH:
                DatabaseSearchJobRunner dbsr = new DatabaseSearchJobRunner(wp);
                Future<?> dbf = fixedPool.submit(dbsr);
                runningJobs.put(job, Pair.of(dbsr, dbf));
                break;
            default:
                logger.log(Level.WARNING, "Unknown job type {0}", command.getCommandType());
                break;
        }
        logger.log(Level.INFO, "Running {0} jobs", runningJobs.size());
    }

    @Subscribe
    public void onJobLostCloudConnection(LostConnectionEvent ev) {
        this.stopJobById(ev.getJobId(), StopReason.LOST_CONNECTION, ev.getReason());
    }

    @Subscribe
    public void onJobCancel(CancelJobEvent ev) {
        this.stopJobById(ev.getJobId(), StopReason.CANCEL, "");
    }

    @Subscribe
    public void onJobPause(PauseJobEvent ev) {
        StopReason reason = StopReason.PAUSE;
        // A pause for quiet time is passed on as QUIET_TIME instead of PAUSE.
        if (ev.isForQuietTime()) {
            reason = StopReason.QUIET_TIME;
        }
        this.stopJobById(ev.getJobId(), reason, "");
    }

    private void stopJobById(String taskInstanceId, StopReason reason, String reasonString) {

        Job job = null;

        // Only the first job with the matching task instance id is stopped and removed. When none
        // matches, the warning logs the stop reason, not the id.
        for (Job j : runningJobs.keySet()) {
            if (j.getTaskInstanceId().equals(taskInstanceId)) {
                job = j;
                stopJob(j, reason, reasonString);
                break;
            }
        }
        if (job != null) {
            runningJobs.remove(job);
        } else {
            logger.log(Level.WARNING, "Failed to find running job for {0}", reason);
        }

        logger.log(Level.INFO, "Running {0} jobs", runningJobs.size());

    }

    /**
     * job must be a key of runningJobs, and every caller passes a key taken from the map.
     */
    private void stopJob(Job job, StopReason reason, String reasonString) {
        Pair<IJobRunnerDelegate, Future<?>> runDetail = runningJobs.get(job);
        // The runner is asked to stop first, then cancel(true) interrupts its thread if it is
        // still running. The entry stays in the map for the caller to remove.
        runDetail.getLeft().stopJob(reason, reasonString);
        Future<?> f = runDetail.getRight();
        f.cancel(true);
        logger.log(Level.INFO, "{0} sent to {1}", new Object[]{reason, job});
    }

}
