package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.JobsAvailableEvent;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J5: a JOB_AVAILABLE notification, posted on the event bus as the JMS client does, is scheduled
 * by the job runner manager that AppComponents wires up, and the job runs to its result.
 */
class AppComponentsTest {

    @Test
    void jobAvailableEventRunsTheJob(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("secret.txt"), "to be quarantined");

        try (JobHarness agent = new JobHarness()) {
            Job job = Job.createForUnitTests(new QuarantineCommand(7L, QuarantineAction.QUARANTINE, file.toString(), "", "group"));
            EventBus.eventBus.post(new JobsAvailableEvent(List.of(job), null));

            QuarantineResult result = agent.result(QuarantineResult.class);
            assertEquals(QuarantineResult.TYPE.QUARANTINED, result.getType());
            assertTrue(result.isSuccess(), result.getFailureReason());
            assertFalse(Files.exists(file));
            assertTrue(Files.exists(Path.of(result.getQuarantinePath() + ".enc")));
        }
    }
}
