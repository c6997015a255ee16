/*
 * A Swing panel for the server address, the user's email and a lock-to-this-server checkbox, kept
 * in step with the connection through the event bus. The constructor builds the widgets and fills
 * them from the current connection state, the settings file and the email resolver, then registers
 * for ConnectionStateChangeEvent and EmailChangedOnServerEvent. The buttons and the checkbox pass
 * their events to listener classes that are given this panel. Those listeners can reach the public
 * fields: the connection, the email resolver, the waiting future and the two text fields.
 */
package com.zenrelix.ascema.agent.ui;

import com.zenrelix.ascema.core.events.ConnectionStateChangeEvent;
import com.zenrelix.ascema.core.events.EmailChangedOnServerEvent;
import com.zenrelix.ascema.core.events.EventBus;
import com.zenrelix.ascema.core.serverconnection.ConnectionState;
import com.zenrelix.ascema.core.serverconnection.IServerConnection;
import com.zenrelix.ascema.core.settings.SettingsFile;
import com.google.common.eventbus.Subscribe;

import java.awt.event.ItemEvent;
import java.util.concurrent.Future;

import unnamed.EmailResolver;
import unnamed.ServerButtonListener;
import unnamed.EmailButtonListener;
import unnamed.LockPKeyListener;

public class SettingsPanel extends javax.swing.JPanel {

    private static final long serialVersionUID = 42L;
    public final IServerConnection connection;
    public final EmailResolver userEmail;
    /**
     * Starts as null, and nothing in this class assigns it.
     */
    public Future<Boolean> waiting = null;

    /**
     * Creates new form SettingsPanel
     */
    public SettingsPanel( IServerConnection connection, EmailResolver userEmail) {
        this.connection = connection;
        this.userEmail = userEmail;
        initComponents();
        // This writes the attempting host into the server field, and the next line then overwrites
        // it, so at startup the saved server URL is shown.
        updateConnectionState(connection.getState() );
        serverTextField.setText(SettingsFile.getInstance().getServerUrl() );
        emailTextField.setText(userEmail.email );
        // Registration comes last so that no event can reach the handlers before the widgets
        // exist.
        EventBus.eventBus.register(this);
    }

    /**
     * Guava calls this for each ConnectionStateChangeEvent posted after registration.
     */
    @Subscribe
    public void updateStateListener(ConnectionStateChangeEvent connectionState) {
        updateConnectionState(connectionState.getState());
    }

    /**
     * Shows the email reported by the server, replacing whatever the user had typed.
     */
    @Subscribe
    public void updateEmailListener(EmailChangedOnServerEvent emailChanged) {
        emailTextField.setText(emailChanged.getEmail() );
    }

    /**
     * The server field shows the host being tried, and the email field and its button are usable
     * only while there is a connection.
     */
    private void updateConnectionState(ConnectionState state) {
        SettingsFile f = SettingsFile.getInstance();
        serverTextField.setText(state.getAttemptingHost());
        statusLabel.setText(state.getStateDisplayString() );
        if ( state.isNoConnection() ) {
            emailTextField.setEditable(false);
            emailButton.setEnabled(false);
        }
        else {
            emailTextField.setEditable(true);
            emailButton.setEnabled(true);
        }
        // The checkbox is re-read from settings on every state change, and setSelected fires an
        // ItemEvent to the registered listener only when the value actually changes.
        jCheckBox1.setSelected(f.getLockPKey());
    }

    /**
     * SELECTED stores true and DESELECTED stores false, and the method is static, so it works
     * without a panel instance.
     */
    public static void onLockPKeyChanged(java.awt.event.ItemEvent evt) {
        SettingsFile settings = SettingsFile.getInstance();
        settings.setLockPKey(evt.getStateChange() == ItemEvent.SELECTED);
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new javax.swing.JLabel();
        serverTextField = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        emailTextField = new javax.swing.JTextField();
        serverButton = new javax.swing.JButton();
        emailButton = new javax.swing.JButton();
        statusLabel = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jCheckBox1 = new javax.swing.JCheckBox();

        setFont(getFont());

        jLabel1.setText("Server Address");

        // Placeholder text, which the constructor replaces with the saved server URL.
        serverTextField.setText("jTextField1");

        jLabel2.setText("Your Company Email Address");

        // Placeholder text, which the constructor replaces with the resolver's email.
        emailTextField.setText("jTextField2");

        serverButton.setText("Set");
        // The listener gets this panel so it can read the text fields and the connection.
        serverButton.addMouseListener(new ServerButtonListener(this) );

        emailButton.setText("Set");
        emailButton.addMouseListener(new EmailButtonListener(this));

        statusLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Placeholder text, which updateConnectionState replaces with the state's display string.
        statusLabel.setText("jLabel3");

        jLabel3.setText("Lock Agent To This Server");

        jCheckBox1.addItemListener(new LockPKeyListener(this));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The labels sit in a column indented 48 pixels, and the fields, buttons, status label and
        // checkbox form a second column after an unrelated-size gap.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(48, 48, 48)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(statusLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 341, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(emailTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 350, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(30, 30, 30)
                        .addComponent(emailButton))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(serverTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 309, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(38, 38, 38)
                        .addComponent(serverButton))
                    .addComponent(jCheckBox1))
                .addContainerGap(85, Short.MAX_VALUE))
        );

        // Linking gives both fields the larger preferred width, so the 309-pixel server field is
        // drawn 350 pixels wide like the email field.
        layout.linkSize(javax.swing.SwingConstants.HORIZONTAL, new java.awt.Component[] {emailTextField, serverTextField});

        // From the top come the status label, the server row and the checkbox row, then a
        // stretchable gap of at least 72 pixels that pushes the email row down to 63 pixels above
        // the bottom.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(statusLabel)
                .addGap(19, 19, 19)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(serverTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel1)
                    .addComponent(serverButton))
                .addGap(43, 43, 43)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel3)
                    .addComponent(jCheckBox1))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 72, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(emailTextField, javax.swing.GroupLayout.PREFERRED_SIZE, 41, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel2)
                    .addComponent(emailButton))
                .addGap(63, 63, 63))
        );

        // Both fields prefer a height of 41, so linking them keeps them equal if either preferred
        // height later changes.
        layout.linkSize(javax.swing.SwingConstants.VERTICAL, new java.awt.Component[] {emailTextField, serverTextField});

    }

    // Variables declaration
    private javax.swing.JButton emailButton;
    public javax.swing.JTextField emailTextField;
    private javax.swing.JCheckBox jCheckBox1;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JLabel jLabel3;
    private javax.swing.JButton serverButton;
    public javax.swing.JTextField serverTextField;
    private javax.swing.JLabel statusLabel;

}
