package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.JobsAvailableEvent;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineResult;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J5: a JOB_AVAILABLE notification, posted on the event bus as the JMS client does, is scheduled
 * by the job runner manager that AppComponents wires up, and the job runs to its result.
 */
class AppComponentsTest {

    private static final BlockingQueue<Object> sentResults = new LinkedBlockingQueue<>();

    @BeforeAll
    static void start() throws Exception {
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("agenthome").toString());
        WorkingFolder.setBasePathForTesting();
        System.setProperty("user.home", home);
        EventBus.start();
    }

    /**
     * The server side: hands out a client whose every call succeeds and records the results sent.
     */
    private static Object answer(Object proxy, Method m, Object[] args, Object client) {
        switch (m.getName()) {
            case "sendResult" -> sentResults.add(args[0]);
            case "hashCode" -> {
                return System.identityHashCode(proxy);
            }
            case "equals" -> {
                return proxy == args[0];
            }
            default -> {
            }
        }
        if (m.getReturnType() == Optional.class) {
            return Optional.of(client);
        }
        return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
    }

    @Test
    void jobAvailableEventRunsTheJob(@TempDir Path dir) throws Exception {
        ClassLoader cl = getClass().getClassLoader();
        Object client = Proxy.newProxyInstance(cl, new Class<?>[]{IEndpointClient.class}, (p, m, a) -> answer(p, m, a, null));
        IServerConnection con = (IServerConnection) Proxy.newProxyInstance(cl, new Class<?>[]{IServerConnection.class},
                (p, m, a) -> answer(p, m, a, client));
        Path file = Files.writeString(dir.resolve("secret.txt"), "to be quarantined");

        AppComponents components = new AppComponents(con);
        try {
            Job job = Job.createForUnitTests(new QuarantineCommand(7L, QuarantineAction.QUARANTINE, file.toString(), "", "group"));
            EventBus.eventBus.post(new JobsAvailableEvent(List.of(job), null));

            QuarantineResult result = assertInstanceOf(QuarantineResult.class, sentResults.poll(60, TimeUnit.SECONDS));
            assertEquals(QuarantineResult.TYPE.QUARANTINED, result.getType());
            assertTrue(result.isSuccess(), result.getFailureReason());
            assertFalse(Files.exists(file));
            assertTrue(Files.exists(Path.of(result.getQuarantinePath() + ".enc")));
        } finally {
            components.stopListening();
        }
    }
}
