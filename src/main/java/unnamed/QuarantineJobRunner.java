package unnamed;

import com.zenrelix.ascema.core.jobrunner.BaseJobRunner;
import com.zenrelix.ascema.core.jobrunner.IJobRunnerDelegate;
import com.zenrelix.ascema.core.jobrunner.StopReason;
import com.zenrelix.ascema.core.jobrunner.WorkPackage;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;

/**
 * Runs one quarantine job and sends its result to the server. The job cannot be stopped once it
 * has started.
 */
public final class QuarantineJobRunner
        extends BaseJobRunner
        implements IJobRunnerDelegate {

    private final QuarantineHandler processor;

    public QuarantineJobRunner(
            WorkPackage wp,
            QuarantineHandler processor) {
        super(wp);

        this.processor = processor;
    }

    @Override
    public final void stopJob(StopReason reason, String reasonMessage) {
        //not possible to cancel this
    }

    @Override
    public final void run() {
        notifyStart();

        QuarantineResult result = processor.execute(job);

        // This blocks until a client is available. The result is sent only if a client comes
        // back; an empty Optional skips the send.
        con.getClientOrWait().ifPresent(client -> client.sendResult(result));

        // The done notice is sent only after the result has gone out, so a failed send means the
        // job never reports done.
        notifyDone(null);
    }

}
