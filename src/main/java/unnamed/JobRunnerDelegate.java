package unnamed;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.IJobRunnerDelegate;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.endpointcommon.domain.JobState;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a job runner on its own single-thread executor and forwards stop requests,
 * start notifications and state queries to it.
 */
public class JobRunnerDelegate implements IJobRunnerDelegate, Runnable {

    /**
     * Stays null until set elsewhere; every method then does nothing, and getState reports FAILED.
     */
    protected BaseJobRunner jobRunner = null;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void stopJob(StopReason reason, String detailedReason) {
        // The executor is shut down even when there is no runner, so after this call run() can no
        // longer submit work.
        if (jobRunner != null) {
            jobRunner.stopJob(reason, detailedReason);
        }      
        executor.shutdown();    
    }

    @Override
    public void run() {
        if (jobRunner != null) {
            // Submits the runner asynchronously and returns at once; the shutdown lets the single
            // thread end once the runner is done.
            executor.submit(jobRunner);
            executor.shutdown();
        }
    }

    @Override
    public void notifyStart() {
        if (jobRunner != null) {
            jobRunner.notifyStart();
        }
    }

    @Override
    public JobState getState() {
        if (jobRunner != null) {
            return jobRunner.getState();
        }
        return JobState.FAILED;
    }
}
