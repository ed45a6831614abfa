/*
 * Shows a Swing dialog where the user enters a display name, a user name, a domain picked from a
 * combo box, an optional password and a list of contact URIs, and turns those fields into a
 * UserRegistration. A caller loads the domains with setDomains, may prefill the fields with
 * setRegistration, shows the dialog, and once it is hidden reads getStatus and getRegistration.
 * The OK and Cancel buttons, the Escape key and the window close box all end in a status change;
 * OK and Cancel only hide the dialog, so the widgets keep their values afterwards. Adding, editing
 * and removing contacts go through three actions. Each is bound both to a button or mouse gesture
 * and to a keystroke on the list, opens a small JOptionPane, and edits the list's DefaultListModel
 * in place.
 */
package com.sun.kvem.sip.ui;

import com.sun.kvem.sip.UserRegistration;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RegistrationDialog extends JDialog {
    /**
     * OK and CANCEL are the only two values getStatus can return, and btnActionHandler and the
     * window listener set one or the other.
     */
    public static final int OK = 0;
    public static final int CANCEL = 1;

    /**
     * Starts at 0, which equals OK, and is changed by btnActionHandler and by closing the window.
     */
    private int status;
    /**
     * getRegistration rebuilds this from the user and domain fields before it uses it, so the
     * value setRegistration stores here is not the one passed to the new UserRegistration.
     */
    private String sipAddress;

    /**
     * These fields are static, so each new dialog replaces them with actions that call its own
     * handlers. The list selection listener reads the fields when an event fires, while
     * bindKeysToActions stores the action objects that exist when it runs.
     */
    private static AbstractAction deleteAction;
    private static AbstractAction editAction;
    private static AbstractAction addAction;

    private javax.swing.JButton btnAdd;
    private javax.swing.JButton btnCancel;
    private javax.swing.JButton btnOk;
    private javax.swing.JButton btnRemove;
    private javax.swing.JCheckBox cbPassword;
    private javax.swing.JComboBox cmbDomains;
    private javax.swing.JPanel controlsPanel;
    private javax.swing.JLabel lblDisplayName;
    private javax.swing.JLabel lblContacts;
    private javax.swing.JPanel contactsPanel;
    private javax.swing.JPanel buttonPanel;
    private javax.swing.JScrollPane contactsScrollPane;
    private javax.swing.JLabel lblAddress;
    private javax.swing.JLabel lblPassword;
    private javax.swing.JLabel lblUser;
    private javax.swing.JList lstContacts;
    private javax.swing.JPanel mainPanel;
    private javax.swing.JTextField txtDisplayName;
    private javax.swing.JPasswordField txtPassword;
    private javax.swing.JTextField txtUser;

    public RegistrationDialog(java.awt.Dialog parent, boolean modal) {
        super(parent, modal);

        // The order matters. initActions must run before initComponents because the Add and Remove
        // buttons take their text and behaviour from addAction and deleteAction. bindKeysToActions
        // needs lstContacts, which initComponents creates.
        initActions();
        initComponents();
        bindKeysToActions();

        //Add a list selection listener to handle enabling
        //of the delete and edit contact actions.
        lstContacts.addListSelectionListener(new ListSelectionListener() {
            // This fires on every selection change, including one caused by clearing or removing
            // rows.
            public void valueChanged(ListSelectionEvent evt) {
                // deleteAction is on only while a row is selected.
                deleteAction.setEnabled(!lstContacts.isSelectionEmpty());

                // Edit stays enabled after any selection change, even an empty one;
                // handleEditContact returns at once when no row is selected.
                editAction.setEnabled(true);
            }
        });

        //Set the default button for the dialog.
        getRootPane().setDefaultButton(btnOk);

        //Set up escape key and tie into default cancel button.
        javax.swing.ActionMap am = getRootPane().getActionMap();
        // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Escape work while focus is in any field of the
        // dialog, not only when the root pane itself has focus.
        int mapName = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
        InputMap inputMap = getRootPane().getInputMap(mapName);
        String cancelString = "CANCEL";
        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        // The string "CANCEL" is only the key that links this input-map entry to the action-map
        // entry below; it is not the button's action command.
        inputMap.put(escapeKey, cancelString);

        class CancelAction extends AbstractAction {
            public void actionPerformed(ActionEvent e) {
                // Builds an event carrying the command "cancel", so Escape takes the same path as
                // a click on Cancel: status becomes CANCEL and the dialog is hidden.
                btnActionHandler(new java.awt.event.ActionEvent(btnCancel,
                        0, "cancel"));
            }
        }

        // The key must equal cancelString, or Escape finds no action to run.
        am.put(cancelString, new CancelAction());
        getRootPane().setActionMap(am);
    }

    private void initActions() {
        // Each shortcut resource gives only its first character, so an empty resource string would
        // throw StringIndexOutOfBoundsException while the dialog is being built. Delete is bound
        // with no modifier key.
        deleteAction = new UIAction(ToolkitResources.getString("REMOVE"), null,
                ToolkitResources.getString("SIP.REMOVE_CONTACT_TOOLTIP"),
                ToolkitResources.getString("SIP.REMOVE_CONTACT_SHORTCUT").charAt(0),
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), false) {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Removal is not immediate: handleRemoveContact first asks for confirmation.
                handleRemoveContact();
            }
        };

        // Add needs no selected row, so the list selection listener never changes this action's
        // state.
        addAction = new UIAction(ToolkitResources.getString("ADD"), null,
                ToolkitResources.getString("SIP.ADD_CONTACT_TOOLTIP"),
                ToolkitResources.getString("SIP.ADD_CONTACT_SHORTCUT").charAt(0),
                KeyStroke.getKeyStroke(KeyEvent.VK_A,
                java.awt.event.InputEvent.CTRL_DOWN_MASK), true) {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleAddContact();
            }
        };

        // Ctrl+E and a double click on the list both lead to handleEditContact.
        editAction = new UIAction(ToolkitResources.getString("EDIT"), null,
                ToolkitResources.getString("SIP.EDIT_CONTACT_TOOLTIP"),
                ToolkitResources.getString("SIP.EDIT_CONTACT_SHORTCUT").charAt(0),
                KeyStroke.getKeyStroke(KeyEvent.VK_E,
                java.awt.event.InputEvent.CTRL_DOWN_MASK), false) {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                handleEditContact();
            }
        };

    }

    private void bindKeysToActions() {
        // The action-map keys "delete", "edit" and "add" must match the names used in the
        // input-map entries below.
        lstContacts.getActionMap().put("delete", deleteAction);
        lstContacts.getActionMap().put("edit", editAction);
        lstContacts.getActionMap().put("add", addAction);

        // Each keystroke is read back from the action's ACCELERATOR_KEY, so changing an
        // accelerator in initActions changes this binding too. WHEN_FOCUSED means these keys act
        // only while the contacts list has keyboard focus.
        lstContacts.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)deleteAction.getValue(Action.ACCELERATOR_KEY), "delete");
        lstContacts.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)addAction.getValue(Action.ACCELERATOR_KEY), "add");
        lstContacts.getInputMap(JComponent.WHEN_FOCUSED).put((KeyStroke)editAction.getValue(Action.ACCELERATOR_KEY), "edit");
    }

    /**
     * Initializes GUI components.
     */
    private void initComponents() {
        mainPanel = new javax.swing.JPanel();
        controlsPanel = new javax.swing.JPanel();
        txtUser = new javax.swing.JTextField();
        lblUser = new javax.swing.JLabel();
        lblAddress = new javax.swing.JLabel();
        lblPassword = new javax.swing.JLabel();
        cbPassword = new javax.swing.JCheckBox();
        txtPassword = new javax.swing.JPasswordField();
        // The combo box is given a DefaultComboBoxModel because setDomains casts its model to that
        // class; any other model type would make those casts throw ClassCastException.
        cmbDomains = new javax.swing.JComboBox(new DefaultComboBoxModel());
        lblDisplayName = new javax.swing.JLabel();
        txtDisplayName = new javax.swing.JTextField();
        contactsPanel = new javax.swing.JPanel();
        contactsScrollPane = new javax.swing.JScrollPane();
        // The list needs a DefaultListModel because the contact handlers, getRegistration and
        // setContacts all cast its model to that class.
        lstContacts = new javax.swing.JList(new DefaultListModel());
        btnRemove = new javax.swing.JButton();
        btnAdd = new javax.swing.JButton();
        lblContacts = new javax.swing.JLabel();
        buttonPanel = new javax.swing.JPanel();
        btnOk = new javax.swing.JButton();
        btnCancel = new javax.swing.JButton();

        // With DISPOSE_ON_CLOSE, the close box disposes the dialog, while OK, Cancel and Escape
        // only hide it.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        // Closing the window counts as Cancel.
        addWindowListener(new java.awt.event.WindowAdapter() {
            // This runs only for the window close box; hiding through setVisible(false) does not
            // trigger windowClosing.
            public void windowClosing(java.awt.event.WindowEvent evt) {
                status = CANCEL;
            }
        });
        setTitle(ToolkitResources.getString("SIP.REGISTRATION_DLG_TITLE"));
        setName("RegistrationDialog");
        setResizable(false);
        mainPanel.setLayout(new java.awt.BorderLayout());

        mainPanel.setBorder(new javax.swing.border.EmptyBorder(new Insets(16,8,8,8)));
        // The main panel's preferred size is fixed at 320 by 200. pack() at the end sizes the
        // dialog from this plus the button panel, and setResizable(false) keeps that size.
        mainPanel.setPreferredSize(new java.awt.Dimension(320, 200));
        controlsPanel.setLayout(new java.awt.GridBagLayout());

        controlsPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(0, 0, 0, 0)));
        txtUser.setToolTipText(ToolkitResources.getString("SIP.USERNAME_TOOLTIP"));
        txtUser.setPreferredSize(new java.awt.Dimension(100, 19));
        // The controls grid puts labels in column 0 and fields in column 1, with the check box in
        // column 2 of the password row. The rows are display name 0, user 1, domain 2 and password
        // 3.
        java.awt.GridBagConstraints gridBagConstraints24 = new java.awt.GridBagConstraints();
        gridBagConstraints24.gridx = 1;
        gridBagConstraints24.gridy = 1;
        gridBagConstraints24.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints24.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints24.weightx = 1.0;
        gridBagConstraints24.weighty = 1.0;
        gridBagConstraints24.insets = new java.awt.Insets(0, 3, 4, 0);
        controlsPanel.add(txtUser, gridBagConstraints24);

        lblUser.setText(ToolkitResources.getString("SIP.USERNAME") + ":");
        lblUser.setLabelFor(txtUser);
        lblUser.setDisplayedMnemonic(ToolkitResources.getString("SIP.USERNAME_SHORTCUT").charAt(0));
        java.awt.GridBagConstraints gridBagConstraints20 = new java.awt.GridBagConstraints();
        gridBagConstraints20.gridx = 0;
        gridBagConstraints20.gridy = 1;
        gridBagConstraints20.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints20.weightx = 1.0;
        gridBagConstraints20.weighty = 1.0;
        controlsPanel.add(lblUser, gridBagConstraints20);

        lblAddress.setText(ToolkitResources.getString("SIP.DOMAIN") + ":");
        lblAddress.setLabelFor(cmbDomains);
        lblAddress.setDisplayedMnemonic(ToolkitResources.getString("SIP.DOMAIN_SHORTCUT").charAt(0));
        java.awt.GridBagConstraints gridBagConstraints23 = new java.awt.GridBagConstraints();
        gridBagConstraints23.gridx = 0;
        gridBagConstraints23.gridy = 2;
        gridBagConstraints23.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints23.weightx = 1.0;
        gridBagConstraints23.weighty = 1.0;
        controlsPanel.add(lblAddress, gridBagConstraints23);

        lblPassword.setText(ToolkitResources.getString("SIP.PASSWORD") + ":");
        lblPassword.setLabelFor(txtPassword);
        lblPassword.setDisplayedMnemonic(ToolkitResources.getString("SIP.PASSWORD_SHORTCUT").charAt(0));
        // The label starts disabled to match the unticked check box; cbPasswordActionPerformed and
        // setRegistration change its state later.
        lblPassword.setEnabled(false);
        java.awt.GridBagConstraints gridBagConstraints22 = new java.awt.GridBagConstraints();
        gridBagConstraints22.gridx = 0;
        gridBagConstraints22.gridy = 3;
        gridBagConstraints22.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints22.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints22.weightx = 1.0;
        gridBagConstraints22.weighty = 1.0;
        controlsPanel.add(lblPassword, gridBagConstraints22);

        cbPassword.setText(ToolkitResources.getString("SIP.USE_PASSWORD"));
        cbPassword.setMnemonic(ToolkitResources.getString("SIP.USE_PASSWORD_SHORTCUT").charAt(0));
        cbPassword.setToolTipText(ToolkitResources.getString("SIP.PASSWORD_CHECKBOX_TOOLTIP"));
        // An ActionListener fires only on a user click, not on setSelected, which is why
        // setRegistration sets the enabled states itself.
        cbPassword.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbPasswordActionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints16 = new java.awt.GridBagConstraints();
        gridBagConstraints16.gridx = 2;
        gridBagConstraints16.gridy = 3;
        gridBagConstraints16.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints16.weightx = 1.0;
        gridBagConstraints16.weighty = 1.0;
        gridBagConstraints16.insets = new java.awt.Insets(0, 3, 0, 0);
        controlsPanel.add(cbPassword, gridBagConstraints16);

        txtPassword.setToolTipText(ToolkitResources.getString("SIP.PASSWORD_TOOLTIP"));
        txtPassword.setPreferredSize(new java.awt.Dimension(100, 19));
        java.awt.GridBagConstraints gridBagConstraints19 = new java.awt.GridBagConstraints();
        gridBagConstraints19.gridx = 1;
        gridBagConstraints19.gridy = 3;
        gridBagConstraints19.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints19.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints19.insets = new java.awt.Insets(0, 3, 0, 0);
        controlsPanel.add(txtPassword, gridBagConstraints19);

        cmbDomains.setToolTipText(ToolkitResources.getString("SIP.DOMAIN_TOOLTIP"));
        cmbDomains.setPreferredSize(new java.awt.Dimension(100, 19));
        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 2;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(0, 3, 4, 0);
        controlsPanel.add(cmbDomains, gridBagConstraints2);

        lblDisplayName.setText(ToolkitResources.getString("SIP.DISPLAY_NAME") + ":");
        lblDisplayName.setLabelFor(txtDisplayName);
        lblDisplayName.setDisplayedMnemonic(ToolkitResources.getString("SIP.DISPLAY_NAME_SHORTCUT").charAt(0));
        java.awt.GridBagConstraints gridBagConstraints13 = new java.awt.GridBagConstraints();
        gridBagConstraints13.gridx = 0;
        gridBagConstraints13.gridy = 0;
        gridBagConstraints13.anchor = java.awt.GridBagConstraints.WEST;
        controlsPanel.add(lblDisplayName, gridBagConstraints13);

        txtDisplayName.setToolTipText(ToolkitResources.getString("SIP.DISPLAY_NAME_TOOLTIP"));
        txtDisplayName.setPreferredSize(new java.awt.Dimension(100, 19));
        // No gridx or gridy is set, so both stay RELATIVE. GridBagLayout then places this field
        // next to the component added just before it, the display name label at column 0, row 0.
        java.awt.GridBagConstraints gridBagConstraints14 = new java.awt.GridBagConstraints();
        gridBagConstraints14.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints14.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints14.insets = new java.awt.Insets(0, 3, 4, 0);
        controlsPanel.add(txtDisplayName, gridBagConstraints14);

        mainPanel.add(controlsPanel, BorderLayout.NORTH);

        contactsPanel.setLayout(new java.awt.GridBagLayout());

        contactsPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(4, 0, 0, 0)));
        lstContacts.setToolTipText(ToolkitResources.getString("SIP.DOUBLECLICK_TOOLTIP"));
        // The click count lets lstContactsMouseClicked tell a double click from a single one.
        lstContacts.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                lstContactsMouseClicked(evt);
            }
        });

        contactsScrollPane.setViewportView(lstContacts);

        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 0;
        gridBagConstraints7.gridy = 1;
        // The list spans rows 1 and 2 of column 0. Add sits in row 1 anchored south and Remove in
        // row 2 anchored north, so the two buttons stack beside the list and meet near its middle.
        gridBagConstraints7.gridheight = 2;
        gridBagConstraints7.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.weighty = 1.0;
        gridBagConstraints7.insets = new java.awt.Insets(4, 0, 0, 4);
        contactsPanel.add(contactsScrollPane, gridBagConstraints7);

        // setAction takes the button's text, tooltip, mnemonic and enabled state from
        // deleteAction. The command is set afterwards because setAction configures the action
        // command from the action. The extra listener passes "remove-contact" to btnActionHandler,
        // which matches neither of its branches.
        btnRemove.setAction(deleteAction);
        btnRemove.setActionCommand("remove-contact");
        btnRemove.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnActionHandler(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints9 = new java.awt.GridBagConstraints();
        gridBagConstraints9.gridx = 1;
        gridBagConstraints9.gridy = 2;
        gridBagConstraints9.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints9.anchor = java.awt.GridBagConstraints.NORTH;
        contactsPanel.add(btnRemove, gridBagConstraints9);

        btnAdd.setAction(addAction);
        btnAdd.setActionCommand("add-contact");
        btnAdd.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnActionHandler(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints8 = new java.awt.GridBagConstraints();
        gridBagConstraints8.gridx = 1;
        gridBagConstraints8.gridy = 1;
        gridBagConstraints8.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints8.anchor = java.awt.GridBagConstraints.SOUTH;
        gridBagConstraints8.insets = new java.awt.Insets(4, 0, 4, 0);
        // Add follows the same pattern as Remove: the action does the work, and the "add-contact"
        // command reaches btnActionHandler without effect.
        contactsPanel.add(btnAdd, gridBagConstraints8);

        lblContacts.setText(ToolkitResources.getString("SIP.CONTACTS") + ":");
        lblContacts.setLabelFor(lstContacts);
        lblContacts.setDisplayedMnemonic(ToolkitResources.getString("SIP.CONTACTS_SHORTCUT").charAt(0));
        java.awt.GridBagConstraints gridBagConstraints10 = new java.awt.GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 0;
        gridBagConstraints10.anchor = java.awt.GridBagConstraints.WEST;
        contactsPanel.add(lblContacts, gridBagConstraints10);

        mainPanel.add(contactsPanel, java.awt.BorderLayout.CENTER);

        getContentPane().add(mainPanel, java.awt.BorderLayout.CENTER);

        buttonPanel.setLayout(new java.awt.FlowLayout(java.awt.FlowLayout.CENTER, 4, 0));

        buttonPanel.setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(8, 4, 8, 4)));
        btnOk.setText(ToolkitResources.getString("OK"));
        // The mnemonic is the first character of the trimmed label, so leading spaces in the
        // resource are skipped; an empty or all-space string would throw.
        btnOk.setMnemonic(ToolkitResources.getString("OK").trim().charAt(0));
        // "ok" and "cancel" must match the strings tested in btnActionHandler.
        btnOk.setActionCommand("ok");
        btnOk.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnActionHandler(evt);
            }
        });

        buttonPanel.add(btnOk);

        btnCancel.setText(ToolkitResources.getString("CANCEL"));
        btnCancel.setMnemonic(ToolkitResources.getString("CANCEL").trim().charAt(0));
        btnCancel.setActionCommand("cancel");
        btnCancel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnActionHandler(evt);
            }
        });

        buttonPanel.add(btnCancel);

        getContentPane().add(buttonPanel, java.awt.BorderLayout.SOUTH);

        // pack() sizes the dialog to its components' preferred sizes; it must come after every
        // component is added.
        pack();

    }

    /**
     * Handles mouse clicks on contacts.
     *
     * @param evt the mouse event
     */
    private void lstContactsMouseClicked(java.awt.event.MouseEvent evt) {
        // Only a count of exactly two opens the editor, so a third rapid click with count 3 is
        // ignored.
        if (evt.getClickCount() == 2) {
            handleEditContact();
        }

    }

    /**
     * Handles button presses of OK and Cancel by setting the dialog status
     * and hiding the dialog.
     *
     * @param evt The button event.
     */
    private void btnActionHandler(java.awt.event.ActionEvent evt) {
        // Any command other than "ok" or "cancel", such as "add-contact" or "remove-contact" from
        // the contact buttons, falls through both branches and leaves status and visibility
        // unchanged.
        String command = evt.getActionCommand();

        if (command.equals("ok")) {
            status = OK;
            // For a modal dialog, hiding it returns control to the caller of setVisible(true),
            // which can then read getStatus and getRegistration from the still-filled widgets.
            setVisible(false);
        } else if (command.equals("cancel")) {
            status = CANCEL;
            setVisible(false);
        }

    }

    /**
     * Brings up a dialog to edit a contact uri.
     */
    private void handleEditContact() {
        // The index is checked first, so with no selection (index -1) the method returns before
        // any dialog appears.
        int index = lstContacts.getSelectedIndex();
        if (index < 0) {
            return;
        }
        String oldUri = (String)lstContacts.getSelectedValue();

        // This overload fills the input box with the old URI and returns null when the user
        // cancels.
        String newUri = javax.swing.JOptionPane.showInputDialog(this,
                ToolkitResources.getString("SIP.EDIT_CONTACT_DLG_URI") + ":",
                oldUri);

        // A null result from a cancel, an empty string, or text starting with a space leaves the
        // row unchanged. Only the first character is checked, so " sip:x" is rejected but "sip:x "
        // is accepted.
        if (newUri == null || newUri.length() <= 0) {
            return;
        } else if (newUri.startsWith(" ")) {
            return;
        }

        ((DefaultListModel)lstContacts.getModel()).set(index, newUri);

    }

    /**
     * Brings up a dialog to add a new contact uri.
     */
    private void handleAddContact() {
        // This overload shows a title and starts with an empty text box; it also returns null on
        // cancel.
        String newUri = javax.swing.JOptionPane.showInputDialog(this,
                ToolkitResources.getString("SIP.EDIT_CONTACT_DLG_URI") + ":",
                ToolkitResources.getString("SIP.EDIT_CONTACT_DLG_TITLE"),
                javax.swing.JOptionPane.QUESTION_MESSAGE);

        // The same rules as in handleEditContact apply: cancelled, empty, or leading-space input
        // adds nothing.
        if (newUri == null || newUri.length() <= 0) {
            return;
        } else if (newUri.startsWith(" ")) {
            return;
        }

        DefaultListModel model = (DefaultListModel)lstContacts.getModel();

        // contains compares with equals, so an exact duplicate is dropped without any message. A
        // value that differs only in case or trailing spaces counts as new and is added at the
        // end.
        if (model.contains(newUri)) {
            //XXX handle duplicates?
        } else {
            model.addElement(newUri);
        }

    }

    /**
     * Removes a contact uri from the JList of contacts.
     */
    private void handleRemoveContact() {
        // A Yes/No confirm returns YES_OPTION only for Yes; No or closing the box returns another
        // value, and nothing is removed.
        int ret = JOptionPane.showConfirmDialog(this,
                ToolkitResources.getString("SIP.REMOVE_CONTACT_DLG_MESSAGE"),
                ToolkitResources.getString("SIP.REMOVE_CONTACT_DLG_TITLE"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (ret == JOptionPane.YES_OPTION) {
            // The index is read after the confirm dialog closes, so the row removed is whichever
            // is selected at that moment.
            int index = lstContacts.getSelectedIndex();
            ((DefaultListModel)lstContacts.getModel()).remove(index);
        }
    }

    /**
     * Handles enabling and disabling of the password text field.
     *
     * @param evt the action event
     */
    private void cbPasswordActionPerformed(java.awt.event.ActionEvent evt) {
        // The same check box decides in getRegistration whether any password is passed on at all.
        boolean usePassword = cbPassword.isSelected();

        lblPassword.setEnabled(usePassword);
        txtPassword.setEnabled(usePassword);
    }

    /**
     * Gets the status of the dialog: OK or CANCEL.
     *
     * @return the status of the dialog
     */
    public int getStatus() {
        // Valid once the dialog is hidden: the OK button gives OK, while the Cancel button, Escape
        // and the close box give CANCEL.
        return status;
    }

    /**
     * Gets the UserRegistration for the registration, this will create a registration
     * from the current values in the text fields: i.e. changing them AFTER pressing
     * OK on the dialog and then calling this method WILL give you back the new values,
     * NOT the values associated with the registration before the text fields
     * were possibly modified.
     *
     * @return the user registration
     */
    public UserRegistration getRegistration() {
        // Reads the live list, so contacts added or removed since OK was pressed are included.
        DefaultListModel model = (DefaultListModel)lstContacts.getModel();
        String[] contacts = new String[model.size()];

        // copyInto fills a new array sized to the model, so later list edits do not change the
        // returned contacts; an empty list gives a zero-length array.
        model.copyInto(contacts);

        String displayName = txtDisplayName.getText();
        String user = txtUser.getText();
        // This is null when the combo box has no selection, for example before setDomains has
        // added any entries.
        String domain = (String)cmbDomains.getSelectedItem();

        sipAddress = "sip:" + user + "@" + domain;

        // The password is passed only while the check box is ticked; otherwise null is passed,
        // even if text is left in the password field.
        return new UserRegistration(displayName, user, sipAddress, domain,
                (cbPassword.isSelected() ? txtPassword.getText() : null),
                contacts);
    }

    /**
     * Sets the domains combo box models list of entries across from a list model.
     *
     * @param model The list model containing the domains from the client.
     */
    public void setDomains(ListModel model) {
        // The size is read once before the loop. Each element is cast to String, so any other
        // element type throws ClassCastException.
        int size = model.getSize();

        DefaultComboBoxModel cbModel = (DefaultComboBoxModel)cmbDomains.getModel();
        // Clearing first makes this call replace the domain entries rather than add to them;
        // duplicates in the source are kept.
        cbModel.removeAllElements();

        for (int i = 0; i < size; i++) {
            cbModel.addElement((String)model.getElementAt(i));
        }

    }

    /**
     * Sets the domains combo box models list of entries across from an array.
     *
     * @param domains The domains to add to the the combo box
     */
    public void setDomains(String[] domains) {
        // A null array throws NullPointerException at domains.length, after the cast succeeds but
        // before anything is cleared.
        DefaultComboBoxModel cbModel = (DefaultComboBoxModel)cmbDomains.getModel();
        cbModel.removeAllElements();

        // Entries keep the array's order, and an empty array leaves the combo box empty.
        for (int i = 0; i < domains.length; i++) {
            cbModel.addElement(domains[i]);
        }

    }

    /**
     * Sets the current dialog's field values according to the supplied UserRegistration.
     * Typically this is called so the UserRegistration can be changed/edited without
     * changing actual values in the registration. Calling this method will wipe out any
     * changes made to the registration that have not been commited. If you do not call
     * this method it is assumed you are entering a new registration so values default
     * for that mode of operation.
     *
     * @param reg The user registration containing the values to fill out the dialog
     */
    public void setRegistration(final UserRegistration reg) {
        // A non-editable combo box keeps its current selection when the item is not in its list,
        // so setDomains must run first for the domain to show.
        cmbDomains.setSelectedItem(reg.getDomain());
        // Contacts are replaced, not merged, so earlier list contents are lost.
        setContacts(reg);

        txtUser.setText(reg.getUser());
        sipAddress = reg.getSIPAddress();

        final String pass = reg.getPassword();

        txtDisplayName.setText(reg.getDisplayName());

        // A null password means "no password": the box is unticked and the field is cleared and
        // disabled. Any non-null value ticks the box and fills the field.
        if (pass != null) {
            lblPassword.setEnabled(true);
            cbPassword.setSelected(true);
            txtPassword.setText(pass);
            txtPassword.setEnabled(true);
        } else {
            // Clearing the field keeps a password from an earlier registration from staying hidden
            // behind the disabled field and coming back if the box is ticked.
            txtPassword.setText("");
            lblPassword.setEnabled(false);
            cbPassword.setSelected(false);
            txtPassword.setEnabled(false);
        }

    }

    /**
     * Sets the contacts for the current list by clearing out any already there
     * and adding the contacts of the given registration.
     *
     * @param reg the registration whose contact uri's are listed
     */
    private void setContacts(final UserRegistration reg) {
        // The list is cleared first, so calling setRegistration twice shows only the second
        // registration's contacts.
        DefaultListModel model = (DefaultListModel)lstContacts.getModel();
        model.removeAllElements();

        // A null Vector would throw NullPointerException at iterator(). Each element is cast to
        // String, so the Vector must hold only strings.
        Vector contacts = reg.getContacts();

        String s;

        // The contacts are added in the Vector's iteration order, which is the order the list
        // shows.
        for (Iterator i = contacts.iterator(); i.hasNext(); ) {
            s = (String)i.next();
            model.addElement(s);
        }

    }

}
