/*
 * Shows a modal dialog that asks for one line of text, checks it as the user types, and returns it
 * to the caller. A static open method builds the dialog, and init stores the label, title and
 * initial value, builds the widgets, places the window and shows it. Because the dialog is modal,
 * setVisible blocks until a button disposes it, and only then does open read the value field. The
 * OK button is enabled only while the trimmed text is non-empty, matches a file-name pattern and
 * is not among the restricted values.
 */
package com.sun.kvem.location.ui.lmsmanager.util;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class GetStringDialog extends JDialog {
    private static Debug debug = Debug.create(GetStringDialog.class);
    private String label = null;
    private String title = null;
    private String value = null;
    /**
     * Rejected entries, filled by toList, are compared against the trimmed text with
     * List.contains, so matching is exact and case-sensitive.
     */
    private List restrictedValues = null;
    /**
     * Accepts 1 to 255 characters, none of which is a backslash, slash, colon, asterisk, question
     * mark, double quote, angle bracket or vertical bar; for example "notes.txt" matches and "a/b"
     * does not.
     */
    private final String FILENAME_REGEXP = "^[^\\\\/:\\*\\?\\\"<>\\|]{1}[^\\\\/:\\*\\?\\\"<>\\|]{0,254}$"; // NOI18N

    private GetStringDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    private GetStringDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    /**
     * Returns null when the user cancels or accepts empty text, and the typed text on OK. If the
     * window is closed from its title bar, it returns the initial value, because that path never
     * touches the value field. The restricted array must not be null, since toList iterates it.
     */
    public static String open(String label, String title, String value, Point point, String[] restricted, Dialog owner) {
        GetStringDialog dlg = new GetStringDialog(owner, true);
        dlg.init(label, title, value, point, restricted, owner);
        return dlg.getValue();
    }

    public static String open(String label, String title, String value, Point point, String[] restricted, Frame owner) {
        GetStringDialog dlg = new GetStringDialog(owner, true);
        dlg.init(label, title, value, point, restricted, owner);
        return dlg.getValue();
    }

    /**
     * The default button is set only after initComponents has created btnOk, so Enter fires OK
     * whenever it is enabled; setVisible comes last because it blocks until the dialog is
     * disposed.
     */
    private void init(String label, String title, String value, Point point, String[] restricted, Component relativeTo) {
        this.title = title;
        this.label = label;
        this.value = value;
        restrictedValues = toList(restricted);
        initComponents();
        if (point != null) {
            setLocation(point);
        }
        else {
            setLocationRelativeTo(relativeTo);
        }
        getRootPane().setDefaultButton(btnOk);
        setVisible(true);
    }

    private String getValue() {
        return value;
    }

    /**
     * <p> Builds the dialog's components and layout.</p>
     */
    private void initComponents() {
        mainPanel = new JPanel();
        lblName = new JLabel();
        txtValue = new JTextField();
        controlsPanel = new JPanel();
        btnCancel = new JButton();
        btnOk = new JButton();
        // Dispose on close, together with the modal flag, lets setVisible in init return when the
        // window is closed.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setTitle(title);
        setModal(true);
        setName("GetStringDialog");
        setResizable(false);
        mainPanel.setLayout(new GridBagLayout());
        mainPanel.setBorder(new EmptyBorder(new Insets(8, 8, 4, 8)));
        mainPanel.setMinimumSize(new Dimension(0, 0));
        mainPanel.setPreferredSize(new Dimension(350, 46));
        lblName.setText(label);
        GridBagConstraints gridBagConstraints;
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 4, 0, 4);
        mainPanel.add(lblName, gridBagConstraints);
        // A null initial value shows as an empty field. OK starts enabled whatever this text is;
        // the check runs only after a key release or a property change on the field.
        txtValue.setText(value == null ? "" : value);
        txtValue.setPreferredSize(new Dimension(200, 20));
        txtValue.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent evt) {
                txtValuePropertyChange(evt);
            }
        });
        txtValue.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                txtValueKeyReleased(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 4, 0, 0);
        mainPanel.add(txtValue, gridBagConstraints);
        getContentPane().add(mainPanel, BorderLayout.CENTER);
        controlsPanel.setLayout(new GridBagLayout());
        controlsPanel.setBorder(new EmptyBorder(new Insets(4, 8, 8, 8)));
        btnCancel.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_CANCEL")); // NOI18N
        // The resource string must be non-empty, since charAt(0) throws otherwise.
        btnCancel.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_CANCEL_SHORTCUT").charAt(0)); // NOI18N
        btnCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                GetStringDialog.this.actionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        controlsPanel.add(btnCancel, gridBagConstraints);
        btnOk.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_OK")); // NOI18N
        btnOk.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_OK_SHORTCUT").charAt(0)); // NOI18N
        btnOk.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                GetStringDialog.this.actionPerformed(evt);
            }
        });
        // OK sits to the left of Cancel; its weightx of 1 with an EAST anchor takes the spare
        // width and pushes both buttons to the right edge.
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.insets = new Insets(0, 0, 0, 4);
        controlsPanel.add(btnOk, gridBagConstraints);
        getContentPane().add(controlsPanel, BorderLayout.SOUTH);
        pack();
    }

    /**
     * Re-checks after each key release so that OK tracks the text as it is typed.
     */
    private void txtValueKeyReleased(KeyEvent evt) {
        String txt = txtValue.getText();
        btnOk.setEnabled(!isTextRestricted(txt));
    }

    private void txtValuePropertyChange(PropertyChangeEvent evt) {
        String txt = txtValue.getText();
        btnOk.setEnabled(!isTextRestricted(txt));
    }

    /**
     * Both buttons share this handler and are told apart by the event source; either branch
     * disposes the dialog, which unblocks init and lets open return value.
     */
    private void actionPerformed(ActionEvent evt) {
        Object source = evt.getSource();
        if (source == btnCancel) {
        value = null;
        close();
        }
        else if (source == btnOk) {
        // The stored value is the raw, untrimmed text, although the check ran on the trimmed form;
        // only a completely empty field becomes null.
        value = txtValue.getText();
        if (value.length() == 0) {
        value = null;
        }
        close();
        }
    }

    void close() {
        dispose();
    }

    /**
     * Trims first, so " Home " is tested as "Home". It returns true if the text is empty, does not
     * match FILENAME_REGEXP, or is in restrictedValues; with restricted {"Home"} this returns true
     * and OK is disabled.
     */
    private boolean isTextRestricted(String text) {
        String txt = text == null ? "" : text.trim(); // NOI18N
        return (txt.length() == 0) || (!Pattern.matches(FILENAME_REGEXP, txt)) || (restrictedValues.contains(txt));
    }

    /**
     * <p> Builds the list of rejected values; it always contains the empty string.</p>
     */
    private List toList(String[] values) {
        List list = new ArrayList();
        list.add(new String("")); 
        // Null elements are added as they are; a null array throws NullPointerException here.
        for (int i = 0; i < values.length; i ++) {
            debug.println(3, values[i] != null ? values[i] : "null");  // NOI18N
            list.add(values[i]);
        }
        return list;
    }
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOk;
    private javax.swing.JPanel controlsPanel;
    private javax.swing.JLabel lblName;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JTextField txtValue;
}
