package unnamed;

import com.zenrelix.ascema.agent.ui.DetailsPanel;
import com.zenrelix.ascema.agent.ui.SettingsPanel;
import com.zenrelix.ascema.core.events.AlertEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.events.ServerUIEvent;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.zenrelix.ascema.endpointcommon.messages.servernotification.ServerUIDetails;
import com.google.common.eventbus.Subscribe;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GraphicsEnvironment;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The desktop side of the agent: resolves the user's e-mail, shows the settings panel in a window
 * and the details of each alert below it, and stores the server's UI address for the quarantine
 * placeholders. Without a display (a service or a headless run) alerts are only logged.
 */
public class AgentContext {

    private static final Logger LOG = LogManager.getLogger();

    /**
     * Every alert's details panel gets this font and these panel colours.
     */
    private static final TextTheme alertText = new TextTheme(new Font(Font.SANS_SERIF, Font.PLAIN, 14), Color.BLACK);
    private static final PanelTheme alertPanel = new PanelTheme(new Color(255, 250, 230), Color.BLACK);

    private final ServerConnectionManager connection;
    private final EmailResolver emailResolver;
    /**
     * These three fields are set and read only on the Swing event thread, and stay null when there
     * is no display.
     */
    private JFrame window = null;
    private SettingsPanel settingsPanel = null;
    private DetailsPanel detailsPanel = null;

    public AgentContext(ServerConnectionManager connection) {
        this.connection = connection;
        this.emailResolver = new EmailResolver(connection);
        if (GraphicsEnvironment.isHeadless()) {
            LOG.info("No display - running without a window");
        } else {
            // The window is built later on the event thread, so an alert or the resolved e-mail
            // can arrive while the fields are still null.
            SwingUtilities.invokeLater(this::showWindow);
            // the resolver's one thread runs this after its start-up lookup (GET_EMAIL), which ends
            // after the window is built: show the e-mail it found
            emailResolver.executor.execute(() -> SwingUtilities.invokeLater(this::showResolvedEmail));
        }
        // Registered in both modes. Without a display, onAlert still logs each alert, and
        // showDetails returns at once.
        EventBus.eventBus.register(this);
    }

    private void showWindow() {
        settingsPanel = new SettingsPanel(connection, emailResolver);
        window = new JFrame(ProductInfo.productName);
        // closing the window only hides it, the agent keeps running
        window.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
        window.getContentPane().add(settingsPanel, BorderLayout.NORTH);
        window.pack();
        window.setVisible(true);
    }

    private void showResolvedEmail() {
        // An empty result leaves whatever is already in the field.
        if (settingsPanel != null && !emailResolver.email.isEmpty()) {
            settingsPanel.emailTextField.setText(emailResolver.email);
        }
    }

    /**
     * Shows an alert from the server or a job: its title, text and the link to its report.
     */
    @Subscribe
    public void onAlert(AlertEvent event) {
        StringBuilder text = new StringBuilder();
        text.append(event.getAlert().getTitle()).append('\n').append(event.getAlert().getBody());
        ServerUIDetails details = event.getDetails();
        if (details != null) {
            // The link uses the e-mail resolved so far and the device type from the settings file.
            text.append("\n\n").append(details.getLink(emailResolver.email, SettingsFile.getInstance().getDeviceType()));
        }
        LOG.info("Alert: {}", text);
        // The text is built on the bus thread, and the Swing change is queued to the event thread.
        SwingUtilities.invokeLater(() -> showDetails(text.toString()));
    }

    private void showDetails(String text) {
        if (window == null) {
            return;
        }
        // Only the latest alert is shown: the previous details panel is replaced, not stacked.
        if (detailsPanel != null) {
            window.getContentPane().remove(detailsPanel);
        }
        detailsPanel = new DetailsPanel(text);
        detailsPanel.setTheme(alertText, alertPanel);
        window.getContentPane().add(detailsPanel, BorderLayout.CENTER);
        window.pack();
        window.setVisible(true);
        window.toFront();
    }

    /**
     * Stores where the server's UI is, so that quarantine placeholders link to it. A server that
     * calls itself localhost is reached under the address the agent connected to.
     */
    @Subscribe
    public void onServerUI(ServerUIEvent event) {
        ServerUIDetails details = event.getUidetails();
        SettingsFile settings = SettingsFile.getInstance();
        // Must run before the host is read and stored, so a localhost host is already replaced.
        details.updateHostFromAgentView(settings.getServerUrl());
        settings.setServerUIProtocol(details.getProtocol());
        settings.setServerUIHostOrServerUrl(details.getHostname());
        settings.setServerUIPort(details.getPort());
        settings.setServerUIAlertUrl(details.getIndividualReportsUrl());
        LOG.info("Server UI at {}", details);
    }

    /**
     * Stops listening, stops the e-mail lookup and closes the window.
     */
    public void stop() {
        // Unregistered first, so no new alert is queued during shutdown. shutdownNow interrupts a
        // lookup in progress.
        EventBus.eventBus.unregister(this);
        emailResolver.stopped = true;
        emailResolver.executor.shutdownNow();
        EventBus.eventBus.unregister(emailResolver);
        // Queued after any pending showWindow, so a window that is built late is still disposed.
        SwingUtilities.invokeLater(() -> {
            if (settingsPanel != null) {
                EventBus.eventBus.unregister(settingsPanel);
            }
            if (window != null) {
                window.dispose();
            }
        });
    }
}
