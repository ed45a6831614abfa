/*
 * Swing panel that edits one proxy server's address, its list of listening points and an
 * authentication flag. The constructor builds the actions first, then the components, then the key
 * bindings, and finally the list listeners. Add opens a reusable ListeningPointDialog and appends
 * any returned points not already in the list. Remove asks for confirmation, then drops the
 * selected entries. The listeners enable Remove when something is selected and disable it once a
 * removal leaves the list empty, while the public getter and setter pairs load and read back the
 * edited values.
 */
package com.sun.kvem.sip.ui;

import com.sun.kvem.sip.IPAddress;
import com.sun.kvem.sip.ServerListeningPoint;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Panel to set up proxy server properties.
 */
public class ProxyPanel extends JPanel 
{
    /**
     * Shared by btnAdd and the Ctrl+A binding on the list, so both routes run
     * handleAddConnectionPoint.
     */
    private Action addAction;
    private JButton btnAdd;
    private JButton btnRemove;
    private JCheckBox cbAuthentication;
    /**
     * Shared by btnRemove and the Delete key binding; its enabled state is driven by the list
     * listeners set up in the constructor.
     */
    private Action deleteAction;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPanel jPanel4;
    private JScrollPane jScrollPane1;
    private JList lstPoints;
    private JTextField txtAddress;
    /**
     * Created on the first Add and reused afterwards, so its location is set only once, relative
     * to this panel.
     */
    private ListeningPointDialog lpDialog;
    /**
     * Parent passed to the listening point dialog when it is first created.
     */
    private JDialog owner;

    public ProxyPanel(JDialog owner) {
        this.owner = owner;

        // initActions must run before initComponents, because the buttons take these actions.
        // bindKeysToActions must run after it, because it needs lstPoints to exist.
        initActions();
        initComponents();
        bindKeysToActions();

        // connection point list selection listener
        lstPoints.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Only ever enables; clearing the selection here leaves Remove enabled while items
                // remain.
                if (!lstPoints.isSelectionEmpty())
                    deleteAction.setEnabled(true);
            }
        });

        // connection point list data events listener
        lstPoints.getModel().addListDataListener(new ListDataListener() {
            // Adding items does not enable Remove by itself; that waits for a selection.
            public void intervalAdded(ListDataEvent e) {
            }

            public void intervalRemoved(ListDataEvent e) {
                // Runs after any removal, including the clear done by setListeningPoints. For
                // example, removing the only item leaves size 0, so Remove is disabled.
                deleteAction.setEnabled(lstPoints.getModel().getSize() > 0);
            }

            public void contentsChanged(ListDataEvent e) {
            }
        });
    }

    /**
     * Initialize actions for this panel.
     */
    private void initActions() {
        addAction = new UIAction(ToolkitResources.getString("ADD"), null,
                ToolkitResources.getString("SIP.ADD_PORT_TOOLTIP"),
                ToolkitResources.getString("SIP.ADD_PORT_SHORTCUT").charAt(0),
                KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_DOWN_MASK), true) {
            public void actionPerformed(ActionEvent e) {
                handleAddConnectionPoint();
            }
        };

        deleteAction = new UIAction(ToolkitResources.getString("REMOVE"), null,
                ToolkitResources.getString("SIP.REMOVE_PORT_TOOLTIP"),
                ToolkitResources.getString("SIP.REMOVE_PORT_SHORTCUT").charAt(0),
                KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), false) {
            public void actionPerformed(ActionEvent e) {
                handleRemoveConnectionPoint();
            }
        };
    }

    /**
     * Bind actions to specific keyboard keys.
     */
    private void bindKeysToActions() {
        // Keystrokes are read back from each action's ACCELERATOR_KEY, so the bindings follow
        // whatever keys initActions gave the actions.
        lstPoints.getActionMap().put("delete", deleteAction);
        lstPoints.getActionMap().put("add", addAction);
        // WHEN_IN_FOCUSED_WINDOW makes Delete and Ctrl+A work anywhere in the window, not only
        // when the list has focus.
        lstPoints.getInputMap(WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) deleteAction.getValue(Action.ACCELERATOR_KEY), "delete");
        lstPoints.getInputMap(WHEN_IN_FOCUSED_WINDOW).put((KeyStroke) addAction.getValue(Action.ACCELERATOR_KEY), "add");
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        jPanel4 = new JPanel();
        jLabel1 = new JLabel();
        txtAddress = new JTextField();
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        // The three methods that change the list cast the model to DefaultListModel, so the model
        // must stay of that type.
        lstPoints = new JList(new DefaultListModel());
        jPanel2 = new JPanel();
        jPanel3 = new JPanel();
        btnAdd = new JButton();
        btnRemove = new JButton();
        jLabel2 = new JLabel();
        cbAuthentication = new JCheckBox();

        setLayout(new GridBagLayout());

        setBorder(new EmptyBorder(new java.awt.Insets(4, 4, 4, 4)));
        setPreferredSize(new Dimension(460, 280));
        jPanel4.setLayout(new FlowLayout(FlowLayout.LEFT, 4, 0));

        jLabel1.setDisplayedMnemonic(ToolkitResources.getString("SIP.IP_ADDRESS_SHORTCUT").charAt(0));
        jLabel1.setLabelFor(txtAddress);
        jLabel1.setText(ToolkitResources.getString("SIP.ADDRESS") + ":");
        jPanel4.add(jLabel1);

        txtAddress.setToolTipText(ToolkitResources.getString("SIP.ADDRESS_TOOLTIP"));
        txtAddress.setPreferredSize(new Dimension(100, 19));
        jPanel4.add(txtAddress);

        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(4, 0, 0, 0);
        add(jPanel4, gridBagConstraints1);

        jPanel1.setLayout(new BorderLayout(0, 4));

        jPanel1.setBorder(new EmptyBorder(new java.awt.Insets(1, 1, 1, 1)));
        jScrollPane1.setPreferredSize(new Dimension(128, 132));
        lstPoints.setToolTipText(ToolkitResources.getString("SIP.LISTENING_POINT_TOOLTIP"));
        jScrollPane1.setViewportView(lstPoints);

        jPanel1.add(jScrollPane1, BorderLayout.CENTER);

        jPanel2.setLayout(new FlowLayout(FlowLayout.CENTER, 0, 0));

        jPanel2.setBorder(new EmptyBorder(new java.awt.Insets(0, 8, 1, 1)));
        jPanel3.setLayout(new BorderLayout(0, 3));

        btnAdd.setAction(addAction);
        btnAdd.setActionCommand("add listener");
        jPanel3.add(btnAdd, BorderLayout.NORTH);

        btnRemove.setAction(deleteAction);
        btnRemove.setActionCommand("remove listener");
        // Remove starts disabled because the list starts empty with nothing selected.
        btnRemove.setEnabled(false);
        jPanel3.add(btnRemove, BorderLayout.SOUTH);

        jPanel2.add(jPanel3);

        jPanel1.add(jPanel2, BorderLayout.EAST);

        jLabel2.setText(ToolkitResources.getString("SIP.LISTENING_POINTS") + ":");
        jLabel2.setDisplayedMnemonic(ToolkitResources.getString("SIP.LISTENING_PORTS_SHORTCUT").charAt(0));
        jLabel2.setLabelFor(lstPoints);
        jPanel1.add(jLabel2, BorderLayout.NORTH);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 0;
        gridBagConstraints2.gridy = 1;
        // The list section spans two grid columns, fills vertically and takes all spare space, so
        // it grows with the dialog while the address row and checkbox keep their height.
        gridBagConstraints2.gridwidth = 2;
        gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.weighty = 1.0;
        gridBagConstraints2.insets = new Insets(4, 4, 4, 4);
        add(jPanel1, gridBagConstraints2);

        cbAuthentication.setMnemonic(ToolkitResources.getString("SIP.USE_AUTHENTICATION_SHORTCUT").charAt(0));
        cbAuthentication.setText(ToolkitResources.getString("SIP.AUTHENTICATION"));
        cbAuthentication.setToolTipText(ToolkitResources.getString("SIP.AUTHENTICATION_TOOLTIP"));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        gridBagConstraints3.gridx = 0;
        gridBagConstraints3.gridy = 2;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.weightx = 1.0;
        gridBagConstraints3.insets = new Insets(0, 0, 4, 0);
        add(cbAuthentication, gridBagConstraints3);

    }

    /**
     * Return current IP address for the editing Proxy server.
     * 
     * @return - current IP address for the editing Proxy server.
     */
    public IPAddress getAddress() {
        // Builds a new IPAddress from the raw field text on every call; the panel itself does no
        // validation.
        return new IPAddress(txtAddress.getText());
    }

    /**
     * Set IP the address to edit the corresponding Proxy server.
     * 
     * @param address -
     *            the new IP address value.
     */
    public void setAddress(IPAddress address) {
        // A null address throws NullPointerException here.
        txtAddress.setText(address.toString());
    }

    /**
     * Return all listening points for the editing Proxy server.
     * 
     * @return - all listening points for the editing Proxy server.
     */
    public ServerListeningPoint[] getListeningPoints() {
        ListModel model = lstPoints.getModel();
        // An empty list yields a zero-length array. The cast below holds because the code in this
        // panel only ever adds ServerListeningPoint objects.
        ServerListeningPoint[] points = new ServerListeningPoint[model.getSize()];

        for (int i = 0; i < model.getSize(); i++) {
            points[i] = (ServerListeningPoint) model.getElementAt(i);
        }

        return points;
    }

    /**
     * Set the list of listening points to edit the corresponding Proxy server.
     * 
     * @param points -
     *            the listening points list
     */
    public void setListeningPoints(ServerListeningPoint[] points) {
        // A null points array throws NullPointerException at points.length after the list has
        // already been cleared.
        DefaultListModel model = (DefaultListModel) lstPoints.getModel();

        // cleanup listening point list
        model.removeAllElements();
        for (int i = 0; i < points.length; i++)
            model.addElement(points[i]);
    }

    /**
     * Set or reset flag to use authentication of client's requests.
     * 
     * @param selected -
     *            use authentication flag value.
     */
    public void useAuthorization(boolean selected) {
        cbAuthentication.setSelected(selected);
    }

    /**
     * Return flag to use authentication of client's requests.
     * 
     * @return - flag to use authentication of client's requests.
     */
    public boolean isUsedAuthentication() {
        return cbAuthentication.isSelected();
    }

    /**
     * Handle add listening point to the list.
     */
    private void handleAddConnectionPoint() {
        // Lazy creation means the dialog keeps its previous state between uses.
        if (lpDialog == null) {
            lpDialog = new ListeningPointDialog(owner, true);
            lpDialog.setLocationRelativeTo(this);
        }
        // The status is read right after setVisible returns, so this relies on the dialog blocking
        // until it is closed.
        lpDialog.setVisible(true);

        // Any status other than APPROVE_OPTION discards the dialog's result and leaves the list
        // unchanged.
        if (lpDialog.getStatus() == JFileChooser.APPROVE_OPTION) {
            ServerListeningPoint[] points = lpDialog.getListeningPoints();
            DefaultListModel model = (DefaultListModel) lstPoints.getModel();

            // collect data about listening points and add them to the list.
            for (int i = 0; i < points.length; i++) {
                // contains compares with equals, so duplicates are skipped. For example, if the
                // dialog returns A and B while the list already holds B, only A is appended.
                if (!model.contains(points[i]))
                    model.addElement(points[i]);
            }

        }

    }

    /**
     * Handle user's response how to remove listening point from the list.
     */
    private void handleRemoveConnectionPoint() {
        // Nothing is removed unless the user answers Yes; No or closing the dialog leaves the list
        // unchanged.
        if (JOptionPane.showConfirmDialog(this, ToolkitResources
                .getString("SIP.REMOVE_POINT_MESSAGE"), ToolkitResources
                .getString("SIP.REMOVE_POINT_TITLE"),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
            // getSelectedValues returns an array taken before the loop, so removing elements from
            // the model while iterating does not disturb it. removeElement drops the first equal
            // entry for each selected value.
            Object[] items = lstPoints.getSelectedValues();
            for (int i = 0; i < items.length; i++)
                ((DefaultListModel) lstPoints.getModel()).removeElement(items[i]);
        }
    }

}
