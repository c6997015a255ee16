/*
 * Reads the panel's e-mail field on each click and sends it through the server client; when a
 * client is present and accepts the address, it is recorded in the panel's user e-mail holder,
 * otherwise only a warning is logged.
 */
package unnamed;

import com.zenrelix.ascema.agent.ui.SettingsPanel;
import com.zenrelix.ascema.core.serverconnection.IEndpointClient;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The settings panel's e-mail "Set" button: sends the e-mail address typed in to the server.
 */
public class EmailButtonListener extends MouseAdapter {

    private static final Logger LOG = LogManager.getLogger();
    private final SettingsPanel panel;

    public EmailButtonListener(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        String email = panel.emailTextField.getText();
        Optional<IEndpointClient> client = panel.connection.getClient();
        // The && short-circuits, so updateEmail runs only when a client exists; no client or a
        // false return leaves the stored address as it was.
        if (client.isPresent() && client.get().updateEmail(email)) {
            // Set only after the server accepted it, so a rejected address is never kept locally.
            panel.userEmail.email = email;
            LOG.info("Sent email {}", email);
        } else {
            LOG.warn("Could not send email {}", email);
        }
    }
}
