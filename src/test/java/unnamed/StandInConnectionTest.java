package unnamed;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.core.settings.WorkingFolder;
import com.zenrelix.ascema.endpointcommon.jms.JMSCerts;
import com.zenrelix.ascema.endpointcommon.messages.MessageType;

import java.io.PrintStream;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Certificates;
import standin.StandInServer;

/**
 * The agent's own connection code (ServerConnectionManager, JmsEndpointClient) against the
 * stand-in server on 127.0.0.1: it registers, and a ping is answered. Discovery starts with the
 * connection manager, so this runs only inside a loopback-only network namespace (.ci/run).
 */
class StandInConnectionTest {

    /**
     * The agent's working folder under dir, the stand-in server started on a free port and the
     * agent's settings and certificates pointed at it; skipped outside a loopback-only namespace.
     */
    static StandInServer startServer(Path dir) throws Exception {
        // Skips unless every interface is down or loopback; an interface whose state cannot be
        // read also causes a skip.
        assumeTrue(NetworkInterface.networkInterfaces().noneMatch(StandInConnectionTest::upAndNotLoopback),
                "needs a loopback-only network namespace");
        // user.home points under dir only while setBasePathForTesting runs, and the real value is
        // restored after.
        String home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createDirectories(dir.resolve("home")).toString());
        WorkingFolder.setBasePathForTesting();
        System.setProperty("user.home", home);
        EventBus.start();
        int port;
        // Binding port 0 gets a free port from the system, and the socket is closed again so the
        // server can bind that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server's output goes to a discarding stream.
        StandInServer server = new StandInServer(dir.resolve("standin"), port, new PrintStream(PrintStream.nullOutputStream()));
        server.start();
        // ensure returns one password, used below for both the agent's key store and its trust
        // store.
        String pass = Certificates.ensure(dir.resolve("standin/certs"));
        System.setProperty(JMSCerts.KEY_STORE, dir.resolve("standin/certs/agent.p12").toString());
        System.setProperty(JMSCerts.KEY_STORE_PASSWORD, pass);
        System.setProperty(JMSCerts.TRUST_STORE, dir.resolve("standin/certs/agent-trust.p12").toString());
        System.setProperty(JMSCerts.TRUST_STORE_PASSWORD, pass);
        SettingsFile settings = SettingsFile.getInstance();
        // The agent's settings are pointed at the server's loopback address and the chosen port.
        settings.setServerUrl("127.0.0.1");
        settings.setMessageServerPort(port);
        settings.setLockPKey(false);
        return server;
    }

    @Test
    void registersAndPingIsAnswered(@TempDir Path dir) throws Exception {
        StandInServer server = startServer(dir);
        ServerConnectionManager scm = new ServerConnectionManager();
        try {
            assertTrue(scm.waitReady().get(90, TimeUnit.SECONDS));
            assertTrue(server.messages.stream().anyMatch(m -> m.getType() == MessageType.REGISTER));
            Optional<IEndpointClient> client = scm.getClient();
            assertTrue(client.isPresent());
            // The client is cast to JmsEndpointClient to call ping, which must return true.
            assertTrue(((JmsEndpointClient) client.get()).ping());
            assertTrue(server.messages.stream().anyMatch(m -> m.getType() == MessageType.PING));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the connection or server
            // running.
            scm.stop();
            server.stop();
        }
    }

    private static boolean upAndNotLoopback(NetworkInterface n) {
        try {
            return n.isUp() && !n.isLoopback();
        } catch (SocketException ex) {
            // A query failure counts as an interface that is up and not loopback, so the test is
            // skipped.
            return true;
        }
    }
}
