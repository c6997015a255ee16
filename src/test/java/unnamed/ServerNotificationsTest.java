/*
 * Starts one agent, made of ServerConnectionManager, AgentContext and AppComponents, against a
 * StandInServer shared by all tests in the class. Each test types a server command or works the
 * settings panel, then polls until the settings, classification store or panel reflect the change.
 * Tests share the server, the settings and the temporary folder, and their order is not fixed, so
 * each one waits for its own effect rather than relying on a fresh state. When startServer skips
 * on a machine with other network interfaces, setup stops there and stop does nothing.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zenrelix.ascema.agent.ui.SettingsPanel;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.jobrunner.ClassificationLookup;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.discovery.encrypt.GeneralStringEncryption;
import com.zenrelix.ascema.endpointcommon.domain.DeviceType;
import com.zenrelix.ascema.endpointcommon.domain.Job;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineAction;
import com.zenrelix.ascema.endpointcommon.domain.QuarantineCommand;
import com.zenrelix.ascema.endpointcommon.messages.MessageType;
import com.zenrelix.ascema.endpointcommon.messages.UpdateEmailMessage;
import com.zenrelix.ascema.parsers.ParseResult;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * J18–J23 and U1: server notifications typed on the stand-in server reach the agent as the
 * program joins it (ServerConnectionManager, AgentContext, AppComponents) and change what they
 * should; the settings panel's controls act on the connection and the settings. Needs no display,
 * but a loopback-only network namespace (discovery starts with the connection manager).
 */
class ServerNotificationsTest {

    /**
     * Static, so one folder holds the server, the agent's home and every test's files.
     */
    @TempDir
    static Path dir;
    static StandInServer server;
    static ServerConnectionManager scm;
    static AgentContext context;
    static AppComponents components;

    @BeforeAll
    static void startAgentAndServer() throws Exception {
        server = StandInConnectionTest.startServer(dir);
        // Set after the server starts and before ServerConnectionManager is built, overwriting any
        // earlier value.
        System.setProperty(GeneralStringEncryption.PASSWORD_PROPERTY, "shared-with-the-server");
        scm = new ServerConnectionManager();
        context = new AgentContext(scm);
        components = new AppComponents(scm);
        // Waits up to 90 seconds for the connection to be ready; false or a timeout fails the
        // whole class setup.
        assertTrue(scm.waitReady().get(90, TimeUnit.SECONDS));
    }

    @AfterAll
    static void stop() throws Exception {
        // scm is null when startServer's assumption skipped the class, and then nothing was
        // started.
        if (scm != null) {
            // Stopped in reverse order of creation: context and components first, then the
            // connection manager, and the server last.
            context.stop();
            components.stopListening();
            scm.stop();
            server.stop();
        }
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // At most 300 checks 100 ms apart, about 30 seconds. The final assertion checks once more,
        // so a condition met during the last sleep still passes.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean(), what);
    }

    @Test
    void setCredentialsSwitchesAndStoresTheDeviceType() throws Exception {
        server.command("cloudset FILESERVER");
        // Switching back to ENDPOINT afterwards also checks that a second cloudset overrides the
        // first.
        await("device type FILESERVER", () -> SettingsFile.getInstance().getDeviceType() == DeviceType.FILESERVER);
        server.command("cloudset ENDPOINT");
        await("device type ENDPOINT", () -> SettingsFile.getInstance().getDeviceType() == DeviceType.ENDPOINT);
    }

    @Test
    void serverUiDetailsAreStoredAndQuarantinePlaceholderLinksToThem() throws Exception {
        server.command("ui");
        // The port is compared as the string "8080".
        await("server UI port stored", () -> "8080".equals(SettingsFile.getInstance().getServerUIPort()));
        Path file = Files.writeString(Files.createDirectories(dir.resolve("data")).resolve("q.txt"), "secret");
        new QuarantineHandler().execute(Job.createForUnitTests(
                new QuarantineCommand(1L, QuarantineAction.QUARANTINE, file.toString(), "", "group")));
        // After quarantine the data folder is expected to hold only the placeholder, so the first
        // listed file is read.
        try (var files = Files.list(dir.resolve("data"))) {
            String placeholder = Files.readString(files.findFirst().orElseThrow());
            assertTrue(placeholder.contains("http://127.0.0.1:8080/reports?deviceId=" + SettingsFile.getInstance().getUUID()
                    + "&onDevice=true&selectedStatus=2"), placeholder);
        }
    }

    @Test
    void newClassificationModelReplacesTheStoreAndClassifies() throws Exception {
        // The start-up request is seen before the timestamp is read, so the later increase is
        // compared against the store as it stood after start.
        await("model requested at start", () -> server.messages.stream().anyMatch(m -> m.getType() == MessageType.REQUEST_CLASSIFICATION_MODEL));
        Path invoice = Files.createDirectories(dir.resolve("train/invoice"));
        Path recipe = Files.createDirectories(dir.resolve("train/recipe"));
        Files.writeString(invoice.resolve("a.txt"), "invoice number amount due payment terms total VAT bill");
        Files.writeString(recipe.resolve("a.txt"), "recipe ingredients flour eggs sugar bake oven");
        long before = ClassificationLookup.getInstance().getStoreTimestamp();
        // Each label=folder pair names a class and the folder holding its training text.
        server.command("trainmodel invoice=" + invoice + " recipe=" + recipe);
        await("model replaced", () -> ClassificationLookup.getInstance().getStoreTimestamp() > before);
        // The text shares invoice's words and none of recipe's, so that class is expected.
        assertEquals("invoice", ClassificationLookup.getInstance()
                .classify("b.txt", new ParseResult("the amount due on this invoice", null)).getAscemaClassification().getName());
    }

    @Test
    void settingsPanelSendsEmailStoresLockAndReconnectsToANewServer() throws Exception {
        SettingsPanel panel = new SettingsPanel(scm, new EmailResolver(scm));
        server.command("email alice@example.com");
        // The panel must show the address the server sent.
        await("e-mail from the server shown", () -> panel.emailTextField.getText().equals("alice@example.com"));

        panel.emailTextField.setText("bob@example.com");
        // The listener is invoked directly with a null event, so no display or real mouse click is
        // needed.
        new EmailButtonListener(panel).mouseClicked(null);
        await("UPDATE_EMAIL sent", () -> server.messages.stream()
                .anyMatch(m -> m instanceof UpdateEmailMessage u && u.getEmail().equals("bob@example.com")));

        // The lock is the first JCheckBox among the panel's direct components.
        JCheckBox lock = (JCheckBox) Arrays.stream(panel.getComponents()).filter(JCheckBox.class::isInstance).findFirst().orElseThrow();
        lock.doClick();
        assertTrue(SettingsFile.getInstance().getLockPKey());
        // A second click toggles it back, since the settings stay in place for the other tests.
        lock.doClick();

        // Counting the REGISTER messages so far lets a new one after the server change be told
        // apart.
        long registers = server.messages.stream().filter(m -> m.getType() == MessageType.REGISTER).count();
        panel.serverTextField.setText("localhost");
        new ServerButtonListener(panel).mouseClicked(null);
        // localhost reaches the same server. Success needs the connection OK, the attempted host
        // changed, and one REGISTER more than before.
        await("registered again at localhost", () -> scm.getState().isConnectedOK() && "localhost".equals(scm.getState().getAttemptingHost())
                && server.messages.stream().filter(m -> m.getType() == MessageType.REGISTER).count() > registers);
        // Otherwise the panel would keep receiving events posted by later tests.
        EventBus.eventBus.unregister(panel);
    }
}
