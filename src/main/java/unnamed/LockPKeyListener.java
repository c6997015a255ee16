package unnamed;

import com.zenrelix.ascema.agent.ui.SettingsPanel;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * The settings panel's "Lock Agent To This Server" check box.
 */
public class LockPKeyListener implements ItemListener {

    public LockPKeyListener(SettingsPanel panel) {
    }

    @Override
    public void itemStateChanged(ItemEvent e) {
        // Every change of the check box goes to the panel's static handler.
        SettingsPanel.onLockPKeyChanged(e);
    }
}
