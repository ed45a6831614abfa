/*
 * Edits two lists in a Swing panel: SIP user registrations, held as UserRegistration objects, and
 * domain names, held as strings, each in a DefaultListModel. Add, edit and delete actions for each
 * list are built first. The side buttons, right-click menus, the list's own keyboard shortcuts and
 * double-click all share them, and each action picks its list from the event source. Callers fill
 * the lists with setRegistrations and setDomains and read them back with getRegistrations and
 * getDomains. The constructor must run initActions before initComponents, since the buttons take
 * their actions there, and must run bindKeysToActions after both.
 */
package com.sun.kvem.sip.ui;

import com.sun.kvem.sip.UserRegistration;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class RegistrarPanel extends javax.swing.JPanel {
    /**
     * These are static, so they hold the actions built by the most recently constructed panel;
     * every listener and handler in this class reaches the actions through these fields.
     */
    private static UIAction deleteDomainAction;
    private static UIAction addDomainAction;
    private static UIAction editDomainAction;
    private static UIAction deleteRegAction;
    private static UIAction addRegAction;
    private static UIAction editRegAction;

    /**
     * Parent window for the registration dialog built in the constructor.
     */
    private JDialog owner;
    /**
     * A single dialog instance, reused for every add and edit of a registration; it is given the
     * current domain model before each showing.
     */
    private RegistrationDialog regDialog;
    /**
     * Records which list last took focus or opened a popup menu; the popup handlers set it and
     * read it back to pick the selection that drives enablement and where the menu appears.
     */
    private JList listUsed;


    /** Creates new form RegistrarPanel */
    public RegistrarPanel(JDialog owner) {
        this.owner = owner;

        // Initialize actions
        initActions();

        // Initialize components
        initComponents();

        // Additional actions/handlers
        bindKeysToActions();

        // Initialize dialog 
        regDialog = new RegistrationDialog(owner, true);
        regDialog.setLocationRelativeTo(this);

        // Register to receive events from list
        lstDomains.addListSelectionListener (new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // This listener only enables. Clearing the selection leaves edit and delete
                // enabled until the list empties (see intervalRemoved) or a popup menu resets them
                // from the current selection.
                if (!lstDomains.isSelectionEmpty()) {
                    deleteDomainAction.setEnabled(true);
                    editDomainAction.setEnabled(true);
                }
            }
        });

        lstRegistrations.addListSelectionListener (new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!lstRegistrations.isSelectionEmpty()) {
                    deleteRegAction.setEnabled(true);
                    editRegAction.setEnabled(true);
                }
            }
        });

       // Attached to the model created in initComponents; setDomains and setRegistrations refill
       // that same model instead of replacing it, so these listeners stay attached.
       lstDomains.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {}
            public void intervalRemoved(ListDataEvent e) {
                // The size after the removal decides. Deleting two of three domains leaves one, so
                // edit and delete stay enabled; deleting the last leaves zero and disables both.
                deleteDomainAction.setEnabled(lstDomains.getModel().getSize()>0);
                editDomainAction.setEnabled(lstDomains.getModel().getSize()>0);
            }
            public void contentsChanged(ListDataEvent e) {}
        });

        lstRegistrations.getModel().addListDataListener(new ListDataListener() {
            public void intervalAdded(ListDataEvent e) {}
            public void intervalRemoved(ListDataEvent e) {
                // Same rule as for domains, applied to the registration actions.
                deleteRegAction.setEnabled(lstRegistrations.getModel().getSize()>0);
                editRegAction.setEnabled(lstRegistrations.getModel().getSize()>0);
            }
            public void contentsChanged(ListDataEvent e) {}
        });
    }

    /**
     * Builds the three domain actions as anonymous UIAction subclasses and derives each
     * registration action by cloning one. The clone keeps the same actionPerformed body and
     * accelerator, and only its tooltip and mnemonic are replaced afterwards.
     */
    private void initActions() {
        // Initialize delete domain action
        deleteDomainAction = new UIAction(ToolkitResources.getString("REMOVE"), null,
            ToolkitResources.getString("SIP.REMOVE_DOMAIN_TOOLTIP"),
            ToolkitResources.getString("SIP.REMOVE_DOMAIN_SHORTCUT").charAt(0),
            KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,0), false) {

            public void actionPerformed(ActionEvent e) {
                Object obj = e.getSource();

                // The source tells the two lists apart: key bindings and double-clicks pass the
                // list, and buttons pass themselves. A source that matches neither a list nor its
                // button does nothing.
                if (obj.equals(lstDomains) || obj.equals(btnRemoveDomain)) {
                    performDeleteDomainAction();
                } else if (obj.equals(lstRegistrations) || obj.equals(btnRemoveRegistration)) {
                    performDeleteRegistrationAction();
                }
            }
        };

        // Initialize delete registration action; the accelerator comes from the clone
        deleteRegAction = (UIAction)deleteDomainAction.clone();
        // Because the clone runs the same dispatching body, pressing Delete in the registration
        // list reaches performDeleteRegistrationAction through the source check above.
        deleteRegAction.putValue(Action.SHORT_DESCRIPTION,ToolkitResources.getString("SIP.REMOVE_REGISTRATION_TOOLTIP"));
        deleteRegAction.putValue(Action.MNEMONIC_KEY,new Integer(UIAction.getMnemonic(ToolkitResources.getString("SIP.REMOVE_REGISTRATION_SHORTCUT").charAt(0))));


        // Initialize add domain action
        addDomainAction = new UIAction(ToolkitResources.getString("ADD"), null,
            ToolkitResources.getString("SIP.ADD_DOMAIN_TOOLTIP"),
            ToolkitResources.getString("SIP.ADD_DOMAIN_SHORTCUT").charAt(0),
            KeyStroke.getKeyStroke(KeyEvent.VK_A,InputEvent.CTRL_DOWN_MASK),
            true) {

            public void actionPerformed(ActionEvent e) {
                Object obj = e.getSource();
                
                if (obj.equals(lstDomains) || obj.equals(btnAddDomain)) {
                    handleAddDomainDialog();
                } else if (obj.equals(lstRegistrations) || obj.equals(btnAddRegistration)) {
                    handleAddRegistrationDialog();
                }
            }
        };

        // Initialize add registration action; the accelerator comes from the clone
        addRegAction = (UIAction)addDomainAction.clone();
        addRegAction.putValue(Action.SHORT_DESCRIPTION,ToolkitResources.getString("SIP.ADD_REGISTRATION_TOOLTIP"));
        addRegAction.putValue(Action.MNEMONIC_KEY,new Integer(UIAction.getMnemonic(ToolkitResources.getString("SIP.ADD_REGISTRATION_SHORTCUT").charAt(0))));

        // Initialize edit domain action
        editDomainAction = new UIAction(ToolkitResources.getString("EDIT"), null,
            ToolkitResources.getString("SIP.EDIT_DOMAIN_TOOLTIP"),
            ToolkitResources.getString("SIP.EDIT_DOMAIN_SHORTCUT").charAt(0),
            KeyStroke.getKeyStroke(KeyEvent.VK_E,InputEvent.CTRL_DOWN_MASK),
            false) {

            public void actionPerformed(ActionEvent e) {
                Object obj = e.getSource();

                if (obj.equals(lstDomains) || obj.equals(btnEditDomain)) {
                    handleEditDomainDialog();
                } else if (obj.equals(lstRegistrations) || obj.equals(btnEditRegistration)) {
                    handleEditRegistrationDialog();
                }
            }
        };

        // Initialize edit registration action; the accelerator comes from the clone
        editRegAction = (UIAction)editDomainAction.clone();
        editRegAction.putValue(Action.SHORT_DESCRIPTION,ToolkitResources.getString("SIP.EDIT_REGISTRATION_TOOLTIP"));
        editRegAction.putValue(Action.MNEMONIC_KEY,new Integer(UIAction.getMnemonic(ToolkitResources.getString("SIP.EDIT_REGISTRATION_SHORTCUT").charAt(0))));
    }

    /**
     * Each list gets its own ActionMap and focused InputMap, so the same names and keystrokes
     * (Delete, Ctrl+A, Ctrl+E) act on whichever list has keyboard focus. The keystrokes are read
     * back from each action's ACCELERATOR_KEY, so changing an accelerator in initActions also
     * changes the binding.
     */
    private void bindKeysToActions() {
        // Bind actions to keys
        lstDomains.getActionMap().put("delete",deleteDomainAction);
        lstDomains.getActionMap().put("add",addDomainAction);
        lstDomains.getActionMap().put("edit",editDomainAction);

        lstDomains.getInputMap(JComponent.WHEN_FOCUSED).put(
            (KeyStroke)deleteDomainAction.getValue(Action.ACCELERATOR_KEY),
            "delete");

        lstDomains.getInputMap(JComponent.WHEN_FOCUSED).put(
            (KeyStroke)addDomainAction.getValue(Action.ACCELERATOR_KEY),
            "add");

        lstDomains.getInputMap(JComponent.WHEN_FOCUSED).put(
            (KeyStroke)editDomainAction.getValue(Action.ACCELERATOR_KEY),
            "edit");

        // The registration actions carry the domain accelerators through the clone, so both lists
        // answer to identical keys.
        lstRegistrations.getActionMap().put("delete",deleteRegAction);
        lstRegistrations.getActionMap().put("add",addRegAction);
        lstRegistrations.getActionMap().put("edit",editRegAction);

        lstRegistrations.getInputMap(JComponent.WHEN_FOCUSED).put(
            (KeyStroke)deleteRegAction.getValue(Action.ACCELERATOR_KEY),
            "delete");

        lstRegistrations.getInputMap(JComponent.WHEN_FOCUSED).put(
            (KeyStroke)addRegAction.getValue(Action.ACCELERATOR_KEY),
            "add");

        lstRegistrations.getInputMap(JComponent.WHEN_FOCUSED).put(
            (KeyStroke)editRegAction.getValue(Action.ACCELERATOR_KEY),
            "edit");
    }

    /**
     * Asks for confirmation first. On Yes every selected domain is removed; on No, or on closing
     * the prompt, nothing changes. With no selection the prompt still appears but the loop removes
     * nothing.
     */
    private void performDeleteDomainAction() {
         if (JOptionPane.showConfirmDialog(this,
                           ToolkitResources.getString("SIP.REMOVE_DOMAIN_DLG_MESSAGE"),
                           ToolkitResources.getString("SIP.REMOVE_DOMAIN_DLG_TITLE"),
                           JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                 == JOptionPane.YES_OPTION) {

                // The selected values are snapshotted before any removal, so shifting indices
                // during the loop cannot skip entries. removeElement drops the first equal
                // element, so with duplicate strings the earliest copy goes.
                Object[] selections = lstDomains.getSelectedValues();

                for (int i=0; i<selections.length; i++) {
                    ((DefaultListModel)lstDomains.getModel())
                        .removeElement(selections[i]);
                }
         }
    }

    public void performDeleteRegistrationAction() {
         if (JOptionPane.showConfirmDialog(this,
                           ToolkitResources.getString("SIP.REMOVE_REGISTRATION_DLG_MESSAGE"),
                           ToolkitResources.getString("SIP.REMOVE_REGISTRATION_DLG_TITLE"),
                           JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE)
                 == JOptionPane.YES_OPTION) {
                // Same snapshot-then-remove as for domains, matching entries by UserRegistration
                // equality.
                Object[] selections = lstRegistrations.getSelectedValues();
                for (int i=0; i<selections.length; i++) {
                    ((DefaultListModel)lstRegistrations.getModel())
                        .removeElement(selections[i]);
                }
         }
    }

    /**
     * Copies the model into a new array in display order; an empty list gives a zero-length array.
     */
    public UserRegistration[] getRegistrations() {
        ListModel lm = lstRegistrations.getModel();
        UserRegistration[] regs = new UserRegistration[lm.getSize()];
        for (int i=0; i<regs.length; i++) {
            // The cast holds because the only elements this class adds to the registration model
            // are UserRegistration objects.
            regs[i]=(UserRegistration)lm.getElementAt(i);
        }
        return regs;
    }

    public void setRegistrations(UserRegistration[] regs) {
        // Clears and refills the existing model in array order. Clearing fires intervalRemoved at
        // size zero, which disables edit and delete, and refilling does not re-enable them because
        // intervalAdded has no body. A zero-length array leaves the list empty.
        DefaultListModel dlm = (DefaultListModel)lstRegistrations.getModel();
        dlm.removeAllElements();
        for (int i=0; i<regs.length; i++) {
            dlm.addElement(regs[i]);
        }
    }

    /**
     * Same copy as getRegistrations, applied to the domain strings.
     */
    public String[] getDomains() {
        ListModel lm = lstDomains.getModel();
        String[] regs = new String[lm.getSize()];
        for (int i=0; i<regs.length; i++) {
            regs[i]=(String)lm.getElementAt(i);
        }
        return regs;
    }

    public void setDomains(String[] domains) {
        // Same refill as setRegistrations. Duplicates in the array are kept, unlike the add
        // dialog, which skips values already present.
        DefaultListModel dlm = (DefaultListModel)lstDomains.getModel();
        dlm.removeAllElements();
        for (int i=0; i<domains.length; i++) {
            dlm.addElement(domains[i]);
        }
    }



    // Called from within constructor to initialize form.
    private void initComponents() {
        // Builds two stacked sections, registrations above domains. Each is a label over a scroll
        // pane, with a column of three buttons on its right.
        jPanel1 = new JPanel();
        jLabel1 = new JLabel();
        jPanel3 = new JPanel();
        jScrollPane1 = new JScrollPane();
        lstRegistrations = new ToolTipedList(new DefaultListModel());
        // The renderer gives each registration row its own tooltip and text; see
        // ToolTipCellRenderer.
        lstRegistrations.setCellRenderer(new ToolTipCellRenderer());

        jPanel5 = new JPanel();
        jPanel4 = new JPanel();
        btnAddRegistration = new JButton();
        btnEditRegistration = new JButton();
        btnRemoveRegistration = new JButton();
        jPanel2 = new JPanel();
        jLabel2 = new JLabel();
        jPanel6 = new JPanel();
        jScrollPane2 = new JScrollPane();
        lstDomains = new JList(new DefaultListModel());
        jPanel7 = new JPanel();
        jPanel8 = new JPanel();
        btnAddDomain = new JButton();
        btnEditDomain = new JButton();
        btnRemoveDomain = new JButton();

        // Both sections use weighty 1.0 and fill BOTH in a one-column GridBagLayout, so extra
        // height is split evenly between them.
        setLayout(new GridBagLayout());

        setBorder(new EmptyBorder(new java.awt.Insets(8, 8, 8, 8)));
        setName("mainPanel");
        setPreferredSize(new java.awt.Dimension(360, 249));

        jPanel1.setLayout(new BorderLayout(0, 4));

        // With setLabelFor, the label's mnemonic moves focus to the list, which also sets listUsed
        // through the focus listener.
        jLabel1.setDisplayedMnemonic(ToolkitResources.getString("SIP.REGISTRATIONS_SHORTCUT").charAt(0));
        jLabel1.setLabelFor(lstRegistrations);
        jLabel1.setText(ToolkitResources.getString("SIP.REGISTRATIONS")+":");
        jPanel1.add(jLabel1, BorderLayout.NORTH);

        jPanel3.setLayout(new BorderLayout(8, 4));

        jPanel3.setMinimumSize(new java.awt.Dimension(200, 105));
        jPanel3.setPreferredSize(new java.awt.Dimension(300, 91));
        jScrollPane1.setPreferredSize(new Dimension(200, 10));
        lstRegistrations.setToolTipText(ToolkitResources.getString("SIP.REGISTRATIONS_TOOLTIP"));
        lstRegistrations.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                lstRegistrationsFocusGained(evt);
            }
        });
        lstRegistrations.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lstRegistrationsMouseClicked(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                lstRegistrationsMouseReleased(evt);
            }
        });

        jScrollPane1.setViewportView(lstRegistrations);

        jPanel3.add(jScrollPane1, BorderLayout.CENTER);

        // The FlowLayout wrapper keeps the three-row GridLayout at its preferred height at the top
        // of the east region instead of stretching it. The GridLayout makes the three buttons
        // equal in size, with 4 pixels between them.
        jPanel5.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        jPanel4.setLayout(new GridLayout(3, 1, 0, 4));

        // setAction makes the button take its text, tooltip, mnemonic and enabled state from the
        // shared action. The button then fires that action with itself as source, which the
        // action's dispatch relies on.
        btnAddRegistration.setAction(addRegAction);
        btnAddRegistration.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonEventHandler(evt);
            }
        });

        jPanel4.add(btnAddRegistration);

        btnEditRegistration.setAction(editRegAction);
        btnEditRegistration.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonEventHandler(evt);
            }
        });

        jPanel4.add(btnEditRegistration);

        btnRemoveRegistration.setAction(deleteRegAction);
        btnRemoveRegistration.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonEventHandler(evt);
            }
        });

        jPanel4.add(btnRemoveRegistration);

        jPanel5.add(jPanel4);

        jPanel3.add(jPanel5, BorderLayout.EAST);

        jPanel1.add(jPanel3, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.fill = GridBagConstraints.BOTH;
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints1.weightx = 1.0;
        gridBagConstraints1.weighty = 1.0;
        gridBagConstraints1.insets = new java.awt.Insets(0, 0, 2, 0);

        add(jPanel1, gridBagConstraints1);

        jPanel2.setLayout(new BorderLayout(0, 4));

        jPanel2.setMinimumSize(new java.awt.Dimension(200, 95));

        jLabel2.setText(ToolkitResources.getString("SIP.DOMAINS")+":");
        jLabel2.setLabelFor(lstDomains);
        jLabel2.setDisplayedMnemonic(ToolkitResources.getString("SIP.DOMAINS_SHORTCUT").charAt(0));
        jPanel2.add(jLabel2, BorderLayout.NORTH);

        jPanel6.setLayout(new BorderLayout(8, 4));

        jPanel6.setPreferredSize(new java.awt.Dimension(300, 91));
        jScrollPane2.setPreferredSize(new Dimension(200, 100));
        lstDomains.setToolTipText(ToolkitResources.getString("SIP.DOMAINS_TOOLTIP"));
        lstDomains.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent evt) {
                lstDomainsFocusGained(evt);
            }
        });
        lstDomains.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent evt) {
                lstDomainsMouseClicked(evt);
            }

            public void mouseReleased(MouseEvent evt) {
                lstDomainsMouseReleased(evt);
            }
        });

        jScrollPane2.setViewportView(lstDomains);

        jPanel6.add(jScrollPane2, BorderLayout.CENTER);

        jPanel7.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        jPanel8.setLayout(new GridLayout(3, 1, 0, 4));

        btnAddDomain.setAction(addDomainAction);
        btnAddDomain.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonEventHandler(evt);
            }
        });

        jPanel8.add(btnAddDomain);

        btnEditDomain.setAction(editDomainAction);

        jPanel8.add(btnEditDomain);

        btnRemoveDomain.setAction(deleteDomainAction);

        jPanel8.add(btnRemoveDomain);

        jPanel7.add(jPanel8);

        jPanel6.add(jPanel7, BorderLayout.EAST);

        jPanel2.add(jPanel6, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        gridBagConstraints2.fill = GridBagConstraints.BOTH;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        // Together with the 2-pixel bottom inset on the registrations section, this leaves a
        // 4-pixel gap between the two sections.
        gridBagConstraints2.insets = new java.awt.Insets(2, 0, 0, 0);

        add(jPanel2, gridBagConstraints2);

    }

    /**
     * Only a click count of exactly 2 opens the editor, so the third event of a triple click, with
     * count 3, is ignored. The action is called directly, not through the button, so its enabled
     * flag is not checked; with nothing selected, handleEditDomainDialog returns early on index
     * -1.
     */
    private void lstDomainsMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            // The list is passed as source so that the edit action's dispatch picks the domain
            // branch.
            editDomainAction.actionPerformed(new ActionEvent(evt.getSource(),evt.getID(),"edit"));
        }
    }

    private void lstRegistrationsMouseClicked(MouseEvent evt) {
        if (evt.getClickCount() == 2) {
            // Same as the domain list: the registration list as source selects
            // handleEditRegistrationDialog.
            editRegAction.actionPerformed(new ActionEvent(evt.getSource(),evt.getID(),"edit"));
        }
    }

    /**
     * Keeps listUsed pointing at the list that last had focus.
     */
    private void lstDomainsFocusGained(FocusEvent evt) {
        listUsed = lstDomains;
    }

    private void lstRegistrationsFocusGained(FocusEvent evt) {
        listUsed = lstRegistrations;
    }

    /**
     * Shows a fresh menu at the click point when the release is the platform's popup trigger.
     * Enablement is first reset from the current selection. Because the menu, buttons and keys
     * share the same action objects, they all show the same state.
     */
    private void lstRegistrationsMouseReleased(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            listUsed = lstRegistrations;

            deleteRegAction.setEnabled(!listUsed.isSelectionEmpty());
            editRegAction.setEnabled(!listUsed.isSelectionEmpty());

            JPopupMenu menu = new JPopupMenu();
            // Menu items built from actions show the action's text and follow its enabled state.
            menu.add(addRegAction);
            menu.add(editRegAction);
            menu.add(deleteRegAction);

            menu.show(listUsed, evt.getX(), evt.getY());
        }
    }

    /**
     * Same as the registrations popup, applied to the domain list and its actions.
     */
    private void lstDomainsMouseReleased(MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            listUsed = lstDomains;

            deleteDomainAction.setEnabled(!listUsed.isSelectionEmpty());
            editDomainAction.setEnabled(!listUsed.isSelectionEmpty());
        
            JPopupMenu menu = new JPopupMenu();
            menu.add(addDomainAction);
            menu.add(editDomainAction);
            menu.add(deleteDomainAction);

            menu.show(listUsed, evt.getX(), evt.getY());
        }
    }

    private void buttonEventHandler(ActionEvent evt) {
    }


    /**
     * Accepts the text only if the dialog was not cancelled (null), the text is non-empty and it
     * does not start with a space. For example, " a.b" is rejected, while "a.b " is kept with its
     * trailing space. A value equal to an existing domain, compared case-sensitively, is silently
     * skipped.
     */
    private void handleAddDomainDialog() {
        String value = JOptionPane.showInputDialog(this,
            ToolkitResources.getString("SIP.ADD_DOMAIN_DLG_MESSAGE")+":",
            ToolkitResources.getString("SIP.ADD_DOMAIN_DLG_TITLE"),
            JOptionPane.QUESTION_MESSAGE);

        if (value != null &&
            value.length() > 0 &&
            !value.startsWith(" ")){

            DefaultListModel dlm = (DefaultListModel)lstDomains.getModel();
            if (!dlm.contains(value)) {
                dlm.addElement(value);
            }
        }
    }

    /**
     * Reads getStatus right after setVisible(true), which relies on the dialog blocking until it
     * is closed. The live domain model is handed over first, so the dialog's choices match the
     * current list. A registration equal to one already listed is not added again.
     */
    private void handleAddRegistrationDialog() {
        // Set domains
        regDialog.setDomains(lstDomains.getModel());
        // Show dialog
        regDialog.setVisible(true);
        // Get result
        if (regDialog.getStatus() == JOptionPane.OK_OPTION) {
            UserRegistration reg = regDialog.getRegistration();
            DefaultListModel dlm = (DefaultListModel)lstRegistrations.getModel();
            if (!dlm.contains(reg)) {
                dlm.addElement(reg);
            }
        }

    }

    /**
     * Edits the lowest selected domain (getSelectedIndex returns the smallest selected index),
     * prefilling the input with its current text. The same rule as adding applies: the text must
     * be non-empty and must not start with a space. Cancel leaves the entry unchanged.
     */
    private void handleEditDomainDialog() {
        int selIndex = lstDomains.getSelectedIndex();
        if (selIndex < 0) {
            return;
        }
        String oldValue = (String)lstDomains.getSelectedValue();

        String newValue = JOptionPane.showInputDialog(this,
            ToolkitResources.getString("SIP.EDIT_DOMAIN_DLG_TITLE"),
            oldValue);

        if (newValue != null &&
            newValue.length() > 0 &&
            !newValue.startsWith(" ")){

            DefaultListModel dlm = (DefaultListModel)lstDomains.getModel();
            // set replaces the entry in place and keeps its position; no duplicate check is made
            // here.
            dlm.set(selIndex, newValue);
        }
    }

    /**
     * Edits the lowest selected registration in the shared dialog, which is loaded with the
     * current domains and the selected entry. On OK the result replaces the entry at the same
     * index; any other status leaves it unchanged.
     */
    private void handleEditRegistrationDialog() {
        int selIndex = lstRegistrations.getSelectedIndex();
        if (selIndex < 0) {
            return;
        }
        UserRegistration reg = (UserRegistration)lstRegistrations.getSelectedValue();

        // Set domains
        regDialog.setDomains(lstDomains.getModel());
        // Set registration
        regDialog.setRegistration(reg);
        // Show dialog
        regDialog.setVisible(true);
        // Get result
        if (regDialog.getStatus() == JOptionPane.OK_OPTION) {
            reg = regDialog.getRegistration();
            DefaultListModel dlm = (DefaultListModel)lstRegistrations.getModel();
            dlm.setElementAt(reg, selIndex);
        }
    }


    // Variables declaration 
    private JButton btnAddDomain;
    private JButton btnAddRegistration;
    private JButton btnEditDomain;
    private JButton btnEditRegistration;
    private JButton btnRemoveDomain;
    private JButton btnRemoveRegistration;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JPanel jPanel5;
    private JPanel jPanel6;
    private JPanel jPanel7;
    private JPanel jPanel8;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JList lstDomains;
    private JList lstRegistrations;
    // End of variables declaration


    
    class ToolTipCellRenderer extends  DefaultListCellRenderer {
        /**
         * DefaultListCellRenderer returns itself as the component, so setToolTipText and setText
         * on this renderer change comp. Only UserRegistration values get a description tooltip;
         * other values keep the default rendering.
         */
        @Override
        public Component getListCellRendererComponent(JList list,Object value,int index,
		                                              boolean isSelected,boolean cellHasFocus){

            JComponent comp = (JComponent) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

            if (value instanceof UserRegistration) {
                UserRegistration reg = (UserRegistration)value;

                setToolTipText(reg.getDescription());
                setText(reg.toString());
            }

            return comp;
        }
    }
}
