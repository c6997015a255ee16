package unnamed;

import com.zenrelix.ascema.agent.ui.SettingsPanel;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * The settings panel's server "Set" button: connects to the server address typed in.
 */
public class ServerButtonListener extends MouseAdapter {

    private final SettingsPanel panel;

    public ServerButtonListener(SettingsPanel panel) {
        this.panel = panel;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        // The field is read at click time, so the address passed is the text as it stands then.
        panel.connection.changeServerManually(panel.serverTextField.getText());
    }
}
