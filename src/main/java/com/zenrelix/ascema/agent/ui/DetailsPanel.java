/*
 * A Swing panel that shows one block of text in a scrolling text area. The constructor lays out
 * the widgets and then fills in the text, and setTheme can later recolour and refont it from a
 * text theme and a panel theme.
 */
package com.zenrelix.ascema.agent.ui;

import unnamed.TextTheme;
import unnamed.PanelTheme;

public class DetailsPanel extends javax.swing.JPanel {

    private static final long serialVersionUID = 42L;

    /**
     * Creates new form DetailsPanel
     */
    public DetailsPanel(String detailsText) {
        // Must run before setText, because initComponents is what creates jTextArea1.
        initComponents();
        jTextArea1.setText(detailsText);
    }

    /**
     * Font and text colour come from the text theme, and both backgrounds come from the panel
     * theme, so the area and its scroll pane match.
     */
    public void setTheme(TextTheme text, PanelTheme panel) {
        jTextArea1.setFont(text.font);
        jTextArea1.setForeground(text.foreground);
        jTextArea1.setBackground(panel.background);
        jScrollPane1.setBackground(panel.background);
        jScrollPane1.setForeground(panel.foreground);
    }
    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        // The 20 columns and 5 rows only set the area's own preferred size, while the scroll
        // pane's size comes from the layout below.
        jTextArea1.setColumns(20);
        jTextArea1.setRows(5);
        jScrollPane1.setViewportView(jTextArea1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The scroll pane prefers 954 pixels of width and may grow without limit, with the default
        // container gap on each side.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 954, Short.MAX_VALUE)
                .addContainerGap())
        );
        // In height it prefers 349 pixels and likewise grows to fill the panel.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 349, Short.MAX_VALUE)
                .addContainerGap())
        );
    }

    // Variables declaration
    private javax.swing.JScrollPane jScrollPane1;
    private javax.swing.JTextArea jTextArea1;

}
