package com.sun.kvem.wma.sms;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;
import com.sun.kvem.wma.WMAConsole;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/** 
 * SendSMSDialog uses a dialog to collect data to send to the SMS 
 * or CBS client in the emulated WMA console.
 */
public class SendSMSDialog extends JDialog {

    /** Cached class object of this class, loaded lazily. */
    static Class sendSMSDialogClass;

    /**
     * This runs during class initialization, when sendSMSDialogClass is still null, so loadClass
     * runs and caches the result. The name string must match this class.
     */
    private static Debug debug = Debug.create(
      sendSMSDialogClass == null ? 
        (sendSMSDialogClass = 
          loadClass("com.sun.kvem.wma.sms.SendSMSDialog")) :
          sendSMSDialogClass);

    /** 
     * The interval in milliseconds at which this dialog's registeredClients
     * list is refreshed with the current list of known clients.
     */
    private static final int CLIENT_LIST_REFRESH_DELAY_MS = 2000;

    /** The width of the text area to type message text into. */
    private static final int MESSAGE_AREA_WIDTH_IN_CHARS = 45;

    /** The console that keeps the WMA Client running. */
    private WMAConsole console;

    /** Convenience pointer to I/O Stream to permit error reporting to user. */
    private PrintStream textOut;

    /** True if this SMS dialog, false if a CBS Dialog. */
    private boolean isSMS;

    /** Pane that holds the Text and Binary tabs. */
    private JTabbedPane tabs;

    /** Text tab on tabs. */
    private JPanel textTab;

    /** Binary tab on tabs. */
    private JPanel binaryTab;

    /**
     * String in the title that comes before the SMS or CBS.  Initialized in
     * the constructor from the WMA Console's resource bundle.
     */
    private String titleBase;

    /**
     * The JList showing targets of the outgoing message.  This list is also
     * user-modifiable.
     */
    private JList binaryList, textList;

    /**
     * The data model for binaryList and textList, initially containing those
     * connections that the client has declared when it registered for port
     * connections.  Items may be added to this model to reflect the entry of
     * additional destinations.
     */
    private DefaultListModel registeredClients;

    /**
     * The user-entered additional clients.  This list is a subset of
     * registeredClients.  We keep it so the entries survive the refreshes
     * made by the Poller thread.
     */
    private List additionalClients;

    /**
     * The button on binaryTab launching a dialog allowing the user to enter 
     * client connection URLs that have not yet been (or are not) registered.
     */
    private JButton binaryAddClients;

    /** As binaryAddClients, but on textTab. */
    private JButton textAddClients;

    /** PositiveIntField for entering the SMS port on the binaryTab. */
    private WMAConsole.PositiveIntField binarySMSPortField;

    /** As binarySMSPortField, but on the textTab. */
    private WMAConsole.PositiveIntField textSMSPortField;

    /**
     * PositiveIntField for entering the Message Identifier on the binaryTab. 
     */
    private WMAConsole.PositiveIntField binaryCBSPortField;

    /** As binaryCBSPortField, but on the textTab. */
    private WMAConsole.PositiveIntField textCBSPortField;

    /** The filename to read binary message contents from. */
    private JTextField fileName;

    /** Pops up a file browser. */
    private JButton browseButton;

    /** Browser for finding files to read binary message contents from. */
    private JFileChooser browser;

    /**
     * Container for the SMS address list and port field on the textTab.
     */
    private JPanel textSMSAddressPane;

    /**
     * Container for the SMS address list and port field on the binaryTab.
     */
    private JPanel binarySMSAddressPane;

    /**
     * Container for the CBS message identifier field on the textTab.
     */
    private JPanel textCBSAddressPane;

    /**
     * Container for the CBS message identifier field on the binaryTab.
     */
    private JPanel binaryCBSAddressPane;

    /**
     * Area into which the user enters the textual contents of the text
     * portion of the sent message.
     */
    private JTextArea messageArea;

    /** A Panel containing the components in textTab. */
    private JPanel textPane;

    /** A Panel containing the components in the binaryTab. */
    private JPanel binaryPane;

    /** The button pane on the dialog containing the Send and Cancel buttons. */
    private JPanel buttonPane;

    /** Button on textTab to clear messageArea. */
    private JButton clearMsgButton;

    /** Button to clear the filename text area. */
    private JButton clearFileNameButton;

    /** The button to send the message to its connections. */
    private JButton sendButton;

    /** The button to close the dialog without sending. */
    private JButton cancelButton;

    /**
     * The thread that periodically checks the WMAClient to see if it has  
     * addresses yet unknown to *this* and inserts them into the the 
     * registeredClients model.
     */
    private Thread pollerThread = null;

    /** Internationalized "WMA Console". */
    private static final String I18N_TITLE =
        ToolkitResources.getString("WMA_CONSOLE.TITLE");

    /** Internationalized "Text". */
    private static final String I18N_TEXT =
        ToolkitResources.getString("WMA_CONSOLE.TEXT");

    /** Internationalized "Binary". */
    private static final String I18N_BINARY =
        ToolkitResources.getString("WMA_CONSOLE.BINARY");

    // The main container for all the panels for this dialog.
    private JComponent content;

    /**
     * Create a sendSMSDialog for a given WMAConsole.
     * @param console the containing console for the dialog
     * @param out the stream to report results and errors to
     */
    public SendSMSDialog(WMAConsole console, PrintStream out) {
        // The title starts empty and is set in setSMS once SMS or CBS is known.
        super(console, "");

        this.console = console;
        textOut = out;
        titleBase = ToolkitResources.getString("WMA_CONSOLE.DIALOG.TITLE");
        registeredClients = new DefaultListModel();
        additionalClients = new Vector();

        initUI();
    }

    /**
     * Adds a client entered as a String to those on which a message 
     * may be sent, and selects it.
     * @param entry the address to add; ignored if null
     */
    void addExtraClient(String entry) {
        if (entry != null) {
            synchronized (registeredClients) {
                // New entries go at the end of the extra-client block, which always sits at the
                // front of the model. With two extras already added, the new one lands at index 2,
                // ahead of every known receiver. The insert and the add share the
                // registeredClients lock with the poller, so a refresh cannot rebuild the model
                // between them.
                registeredClients.insertElementAt(
                    entry, additionalClients.size());
                additionalClients.add(entry);
            }

            // A JTabbedPane shows only the selected tab's component, so visibility tells which tab
            // is current. The new entry is selected in that tab's list only.
            if (textTab.isVisible()) {
                textList.setSelectedValue(entry, true);
            } else {
                binaryList.setSelectedValue(entry, true);
            }
        }
    }

    /**
     * Creates and initializes all the constituent User Interface elements 
     * of this dialog.
     */
    private void initUI() {
        // Both lists share one model, so an entry added or refreshed shows up in both. Each list
        // keeps its own selection.
        binaryList = new JList(registeredClients);
        textList = new JList(registeredClients);
        tabs = new JTabbedPane();
        textTab = new JPanel();
        binaryTab = new JPanel();
        binaryAddClients =
            new JButton(ToolkitResources.getString("WMA_CONSOLE.DIALOG." + 
                                                   "ADD_CLIENTS"));
        // Each shortcut resource must be non-empty. charAt(0) throws on an empty string.
        binaryAddClients.setMnemonic(
            ToolkitResources.getString(
               "WMA_CONSOLE.DIALOG.ADD_CLIENTS_SHORTCUT").charAt(0));
        textAddClients =
            new JButton(ToolkitResources.getString("WMA_CONSOLE.DIALOG." + 
                                                   "ADD_CLIENTS"));
        textAddClients.setMnemonic(
            ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.ADD_CLIENTS_SHORTCUT").charAt(0));
        fileName = new JTextField();
        browseButton =
            new JButton(ToolkitResources.getString("BROWSE"));
        browseButton.setMnemonic(
            ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.BROWSE_SHORTCUT").charAt(0));
        browser = new JFileChooser();

        JLabel binarySMSLabel =
            new JLabel(ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.SMS_PORT_LABEL"));
        JLabel textSMSLabel =
            new JLabel(ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.SMS_PORT_LABEL"));
        JLabel binaryCBSLabel =
            new JLabel(ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.CBS_PORT_LABEL"));
        JLabel textCBSLabel =
            new JLabel(ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.CBS_PORT_LABEL"));
        binarySMSPortField = new WMAConsole.PositiveIntField(5);
        textSMSPortField = new WMAConsole.PositiveIntField(5);
        binaryCBSPortField = new WMAConsole.PositiveIntField(5);
        textCBSPortField = new WMAConsole.PositiveIntField(5);

        sendButton = new JButton(ToolkitResources.getString(
                                     "WMA_CONSOLE.DIALOG.SEND"));
        sendButton.setMnemonic(
            ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.SEND_SHORTCUT").charAt(0));
        cancelButton = new JButton(ToolkitResources.getString("CANCEL"));
        cancelButton.setMnemonic(
            ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.CANCEL_SHORTCUT").charAt(0));
        clearMsgButton = new JButton(ToolkitResources.getString(
                                         "WMA_CONSOLE.DIALOG.CLEAR"));
        clearMsgButton.setMnemonic(
                ToolkitResources.getString(
                    "WMA_CONSOLE.DIALOG.CLEAR_SHORTCUT").charAt(0));

        clearMsgButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent ae) {
                messageArea.setText("");
            }
        });

        clearFileNameButton = new JButton(ToolkitResources.getString(
                                         "WMA_CONSOLE.DIALOG.CLEAR"));
        clearFileNameButton.setMnemonic(
                ToolkitResources.getString(
                    "WMA_CONSOLE.DIALOG.CLEAR_SHORTCUT").charAt(0));

        clearFileNameButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent ae) {
                fileName.setText("");
            }
        });

        cancelButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent ae) {
                setVisible(false);
            }
        });

        sendButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent ae) {
                // Send in a separate thread, off the event thread.
                new Thread(new Runnable() { 
                    public void run() { send(); }
                }).start();
            }
        });

        // Dialog for adding clients.
        final AddClientsDialog addClientsDialog = new AddClientsDialog();

        ActionListener onAddClients = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Show the dialog.
                addClientsDialog.setVisible(true);
                addClientsDialog.toFront();
                // pack comes before centering so WindowUtils.center works with the dialog's real
                // size.
                addClientsDialog.pack();

                WindowUtils.center(addClientsDialog, null);
            }
        };

        textAddClients.addActionListener(onAddClients);
        binaryAddClients.addActionListener(onAddClients);

        GridBagLayout textLayout = new GridBagLayout();
        GridBagLayout binaryLayout = new GridBagLayout();
        textTab.setLayout(textLayout);
        binaryTab.setLayout(binaryLayout);

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        // REMAINDER puts each pane added with these constraints on its own row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.anchor = GridBagConstraints.WEST;

        textSMSAddressPane = makeAddressPane(
            textList, textAddClients, textSMSLabel, textSMSPortField);

        // setConstraints keeps a copy, so changing the shared constraints object later does not
        // alter panes already set.
        textLayout.setConstraints(textSMSAddressPane, constraints);
        textTab.add(textSMSAddressPane);

        textCBSAddressPane = new JPanel();
        textCBSAddressPane.setLayout(new BoxLayout(textCBSAddressPane,
                                                   BoxLayout.Y_AXIS));
        textCBSAddressPane.setBorder(
                BorderFactory.createEmptyBorder(15, 5, 5, 0));

        textCBSLabel.setAlignmentX(0.0f);
        textCBSAddressPane.add(textCBSLabel);

        textCBSPortField.setAlignmentX(0.0f);

        Dimension preferredSize = null;
        // Pinning the maximum and minimum to the preferred size stops BoxLayout from stretching
        // the field across the pane.
        preferredSize = textCBSPortField.getPreferredSize();
        textCBSPortField.setMaximumSize(preferredSize);
        textCBSPortField.setMinimumSize(preferredSize);

        textCBSAddressPane.add(textCBSPortField);

        textLayout.setConstraints(textCBSAddressPane, constraints);
        textTab.add(textCBSAddressPane);

        binarySMSAddressPane = makeAddressPane(
            binaryList, binaryAddClients, binarySMSLabel, binarySMSPortField);

        binaryLayout.setConstraints(binarySMSAddressPane, constraints);
        binaryTab.add(binarySMSAddressPane);

        binaryCBSAddressPane = new JPanel();
        binaryCBSAddressPane.setLayout(new BoxLayout(binaryCBSAddressPane,
                                                     BoxLayout.Y_AXIS));
        binaryCBSAddressPane.setBorder(
                BorderFactory.createEmptyBorder(15, 5, 5, 0));

        binaryCBSLabel.setAlignmentX(0.0f);
        binaryCBSAddressPane.add(binaryCBSLabel);

        preferredSize = binaryCBSPortField.getPreferredSize();
        binaryCBSPortField.setMaximumSize(preferredSize);
        binaryCBSPortField.setMinimumSize(preferredSize);
        binaryCBSPortField.setAlignmentX(0.0f);

        binaryCBSAddressPane.add(binaryCBSPortField);

        binaryLayout.setConstraints(binaryCBSAddressPane, constraints);
        binaryTab.add(binaryCBSAddressPane);

        // Set up the text area.
        messageArea = new JTextArea(5, MESSAGE_AREA_WIDTH_IN_CHARS);
        JScrollPane messageScrollPane = new JScrollPane(messageArea);
        messageScrollPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        textPane = new JPanel();
        textPane.setLayout(new BorderLayout());
        textPane.setBorder(BorderFactory.createTitledBorder(
          BorderFactory.createEtchedBorder(), 
          ToolkitResources.getString("WMA_CONSOLE.DIALOG.MESSAGE")));

        textPane.add(messageScrollPane);

        JPanel messageButtonPane = new JPanel();
        messageButtonPane.setLayout(new BoxLayout(messageButtonPane, 
                                                  BoxLayout.X_AXIS));
        messageButtonPane.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));

        messageButtonPane.add(Box.createHorizontalGlue());
        messageButtonPane.add(clearMsgButton);
        messageButtonPane.add(Box.createHorizontalGlue());

        messageButtonPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        textPane.add(messageButtonPane, BorderLayout.SOUTH);

        textPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        // From here on, panes get the extra space. textPane grows in both directions, so the
        // message area takes up the spare room.
        constraints.weighty = 1.0;
        constraints.weightx = 1.0;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.anchor = GridBagConstraints.CENTER;

        textLayout.setConstraints(textPane, constraints);
        textTab.add(textPane);

        // Set up the panes to send the SMS Binary and the file names. 
        binaryPane = new JPanel();
        binaryPane.setLayout(new BoxLayout(binaryPane, BoxLayout.Y_AXIS));
        binaryPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        JLabel browseLabel =
            new JLabel(ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.BROWSE_LABEL"));
        browseLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        binaryPane.add(browseLabel);

        JPanel filePane = new JPanel();
        filePane.setLayout(new BoxLayout(filePane, BoxLayout.X_AXIS));

        Dimension size = fileName.getPreferredSize();
        // The field can widen without limit but keeps its preferred height. Its preferred and
        // minimum width is 300.
        fileName.setMaximumSize(new Dimension(Short.MAX_VALUE, size.height));
        fileName.setPreferredSize(new Dimension(300, size.height));
        fileName.setMinimumSize(new Dimension(300, size.height));

        filePane.add(fileName);
        filePane.add(Box.createRigidArea(new Dimension(5, 0)));
        filePane.add(clearFileNameButton);
        filePane.add(Box.createRigidArea(new Dimension(5, 0)));
        filePane.add(browseButton);

        filePane.setAlignmentX(Component.LEFT_ALIGNMENT);

        binaryPane.add(filePane);

        binaryPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        // binaryPane still has weighty 1.0 but fills only horizontally, so it widens without
        // growing taller.
        constraints.fill = GridBagConstraints.HORIZONTAL;

        binaryLayout.setConstraints(binaryPane, constraints);
        binaryTab.add(binaryPane);

        browseButton.addActionListener(new ActionListener () {
            public void actionPerformed(ActionEvent ae) {
                if (browser.showOpenDialog(SendSMSDialog.this) ==
                    JFileChooser.APPROVE_OPTION) {
                    try {
                        // If the canonical path cannot be resolved, the field keeps its previous
                        // text.
                        fileName.setText(
                            browser.getSelectedFile().getCanonicalPath());
                    } catch (java.io.IOException ioe) {
                        // do nothing.
                    }
                }
            }
        });

        buttonPane = new JPanel();
        buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
        buttonPane.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        buttonPane.add(Box.createHorizontalGlue());
        buttonPane.add(sendButton);
        buttonPane.add(Box.createRigidArea(new Dimension(15, 0)));
        buttonPane.add(cancelButton);
        buttonPane.add(Box.createHorizontalGlue());

        buttonPane.setAlignmentX(Component.CENTER_ALIGNMENT);

        // End button and Add Clients JPanels setup.
        // -----------------------------------------------------------
        content = new JPanel();
        content.setLayout(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        getContentPane().add(content);

        content.add(tabs);
        tabs.addTab(I18N_TEXT, textTab);
        tabs.addTab(I18N_BINARY, binaryTab);

        content.add(buttonPane, BorderLayout.SOUTH);
        // -----------------------------------------------------------
    }

    /**
     * Builds the pane holding the address list, the add clients button and
     * the port field.
     */
    private JPanel makeAddressPane(
            JList list,
            JButton addClientsButton,
            JLabel smsLabel,
            JTextField smsPortField) {

        JPanel pane;
        JPanel alignLeft;

        pane = new JPanel();
        pane.setLayout(new BoxLayout(pane, BoxLayout.Y_AXIS));
        pane.setBorder(BorderFactory.createEmptyBorder(15, 5, 5, 0));

        // Set up the label on the left side of the notebook panel.
        alignLeft = new JPanel();
        alignLeft.setLayout(new BoxLayout(alignLeft, BoxLayout.X_AXIS));
        alignLeft.setBorder(BorderFactory.createEmptyBorder(0, 2, 5, 0));
        JLabel sendToLabel = new JLabel(
            ToolkitResources.getString("WMA_CONSOLE.DIALOG.SEND_TO_SELECTED"));
        sendToLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
        alignLeft.add(sendToLabel);
        alignLeft.add(Box.createHorizontalGlue());
        pane.add(alignLeft);

        // Set up the list pane, on the left side of the notebook panel.
        alignLeft = new JPanel();
        alignLeft.setLayout(new BoxLayout(alignLeft, BoxLayout.X_AXIS));

        JScrollPane scrollPane = new JScrollPane(list);
        list.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 0));
        scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

        // Preferred, minimum and maximum are all 200 by 106, so the list's scroll pane never
        // resizes.
        Dimension prefSize = new Dimension(200, 106);
        scrollPane.setPreferredSize(prefSize);
        scrollPane.setMinimumSize(prefSize);
        scrollPane.setMaximumSize(prefSize);

        alignLeft.add(scrollPane);

        alignLeft.add(Box.createHorizontalStrut(10));

        // Set up the text entry fields and the add clients button, next to
        // the list.
        JPanel appPropsPane = new JPanel();
        appPropsPane.setLayout(new BoxLayout(appPropsPane, BoxLayout.Y_AXIS));

        smsLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 2));

        addClientsButton.setAlignmentX(Component.LEFT_ALIGNMENT);
        appPropsPane.add(addClientsButton);
        appPropsPane.add(Box.createVerticalGlue());

        JPanel portPane = new JPanel();
        portPane.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
        portPane.setLayout(new BoxLayout(portPane, BoxLayout.Y_AXIS));
        portPane.add(smsLabel);

        Dimension preferredSize = smsPortField.getPreferredSize();
        smsPortField.setMaximumSize(preferredSize);
        smsPortField.setMinimumSize(preferredSize);
        smsPortField.setAlignmentX(Component.LEFT_ALIGNMENT);
        portPane.add(smsPortField);

        appPropsPane.add(portPane);

        appPropsPane.setAlignmentX(Component.LEFT_ALIGNMENT);
        alignLeft.add(appPropsPane);
        alignLeft.add(Box.createHorizontalGlue());
        pane.add(alignLeft);

        pane.setAlignmentX(Component.CENTER_ALIGNMENT);
        return pane;
    } 

    /**
     * Starts the thread that periodically refreshes registeredClients with
     * the current list received from getWMAClient().
     */
    private synchronized void setupPoller() {
        // A new poller thread is built only when none exists. setVisible(false) sets the field
        // back to null, so the next show builds a fresh thread.
        if (pollerThread == null) {
            Runnable poller = new Runnable() {
                public void run() {
                    // The loop ends when setVisible(false) sets pollerThread to null or the
                    // console stops running. Both are checked once per cycle, so the thread may
                    // finish one more refresh and sleep of up to CLIENT_LIST_REFRESH_DELAY_MS after
                    // the dialog is hidden.
                    while (pollerThread != null && console.isRunning()) {
                        try {
                            // This is the same lock addExtraClient takes, so the model is never
                            // rebuilt while an extra client is being inserted.
                            synchronized(registeredClients) {
                                Object[] old = registeredClients.toArray();
                                String[] curr =
                                    console.getWMAClient().getKnownReceivers();

                                // Do some comparison here, just for overhead
                                // reduction.
                                boolean doUpdate = true;
                                // Arrays.equals is order-sensitive. It skips the rebuild only when
                                // the model holds exactly curr's elements in curr's order.
                                if (Arrays.equals(old, curr)) {
                                    // Don't save the state and repaint.
                                    doUpdate = false;
                                }

                                if (doUpdate) {
                                    // Save the client selections.
                                    Object[] tSelected = textList.getSelectedValues();
                                    Object[] bSelected = binaryList.getSelectedValues();
                                    // The model is rebuilt as extras first, then receivers in
                                    // reverse. With extras [A] and curr [r1, r2], it becomes [A,
                                    // r2, r1].
                                    registeredClients.removeAllElements();

                                    // Add the saved elements before any new  
                                    // ones we pick up.
                                    for (int i = 0;
                                         i < additionalClients.size(); i++) {
                                         registeredClients.addElement(
                                            additionalClients.get(i));
                                    }

                                    // Add the known receivers in reverse
                                    // order.
                                    for (int i = curr.length; i > 0; i--) {
                                        registeredClients.addElement(
                                            curr[i - 1]);
                                    }

                                    // Restore the selected indices.
                                    if (tSelected.length != 0) {
                                        List list = new Vector();
                                        int l = tSelected.length;
                                        for (int i = 0; i < l; i++) {
                                            int newIdx =
                                              registeredClients.indexOf(
                                                tSelected[i]);

                                            if (newIdx != -1) {
                                                list.add(new Integer(newIdx));
                                            }
                                        }
                                        int numSelected = list.size();
                                        int[] selected = new int[numSelected];
                                        for (int i = 0; i < selected.length; i++) {
                                            selected[i] =
                                                ((Integer) list.get(i)).intValue();
                                        }

                                        textList.setSelectedIndices(selected);
                                    }

                                    // Handle the binary list.
                                    if (bSelected.length != 0) {
                                        List list = new Vector();
                                        int l = bSelected.length;

                                        for (int i = 0; i < l; i++) {
                                            int newIdx =
                                                 registeredClients.indexOf(
                                                  bSelected[i]);

                                            if (newIdx != -1) {
                                                list.add(
                                                  new Integer(newIdx));
                                            }
                                        }

                                        int numSelected = list.size();
                                        int[] selected = new int[numSelected];

                                        for (int i = 0; i < selected.length; i++) {
                                            selected[i] = 
                                              ((Integer) list.get(i)).intValue();
                                        }
                                        binaryList.setSelectedIndices(
                                            selected);
                                    }

                                    // Repaint.
                                    textList.repaint();
                                    binaryList.repaint();
                                }
                            }
                        } catch (Throwable t) {
                            t.printStackTrace();
                            textOut.println("Failed to refresh client list.");
                        }

                        try {
                            // sleep is static, so this pauses the poller thread itself. An
                            // interrupt only cuts the wait short and the loop continues.
                            Thread.currentThread().sleep(
                              CLIENT_LIST_REFRESH_DELAY_MS);
                        } catch (Throwable t) {
                            // never mind.  Go back to the beginning.
                        }
                     }

                     // Out of the polling loop; exit.
                     debug.println(3, 
                                   "Returning from Poller's run().");
                }
            };

            pollerThread = new Thread(poller);
            pollerThread.start();
        }
    }

    /**
     * Shows or hides the dialog based on the passed boolean.
     * @param modal if set to true, shows the dialog; otherwise, hides
     * it.
     */
    public void setVisible(boolean modal) {
        if (modal) {
            // Poller setup runs before the dialog is shown, so the list is refreshing while it is
            // on screen. The parameter named modal only selects showing or hiding.
            setupPoller();
        } else {
            // Clearing the field is what stops the poller loop in setupPoller.
            pollerThread = null;
        }

        super.setVisible(modal);
    }

    /**
     * Valorize this dialog as an SMS Dialog (if <CODE>isSMS</CODE> is 
     * <CODE>true</CODE>) or a CBS Dialog (if <CODE>isSMS</CODE> is 
     * <CODE>false</CODE>).  Adjusts the visibility of the sms/cbs message 
     * ID fields and sms/cbs client connection addresses, the titles, etc. 
     * by using the passed value to set a private field that guides the 
     * adjustment.
     * @param isSMS true if this dialog should indicate content for SMS,
     * false if this dialog should indicate content for CBS.
     */
    public void setSMS(boolean isSMS) {
        String s;

        this.isSMS = isSMS;

        if (this.isSMS) {
            s = ToolkitResources.getString("WMA_CONSOLE.SMS");
            setTitle(console.getPhoneNumber() + " - " + titleBase +
                     " - " + s);
            // Index 0 is the Text tab and index 1 the Binary tab, in the order they were added in
            // initUI.
            tabs.setTitleAt(0, I18N_TEXT + " " + s);
            tabs.setTitleAt(1, I18N_BINARY + " " + s);
            textSMSAddressPane.setVisible(true);
            binarySMSAddressPane.setVisible(true);
            textCBSAddressPane.setVisible(false);
            binaryCBSAddressPane.setVisible(false);
        } else {
            s = ToolkitResources.getString("WMA_CONSOLE.CBS");
            setTitle(console.getPhoneNumber() + " - " + titleBase +
                     " - " + s);
            tabs.setTitleAt(0, I18N_TEXT + " " + s);
            tabs.setTitleAt(1, I18N_BINARY + " " + s);

            textSMSAddressPane.setVisible(false);
            binarySMSAddressPane.setVisible(false);
            textCBSAddressPane.setVisible(true);
            binaryCBSAddressPane.setVisible(true);
        }

        int consoleWidth = console.getTextAreaPreferredSize().width;
        // The minimum size is set before pack so the dialog is at least the console text area
        // width plus 10 pixels wide and 130 high. Centering comes after pack, once the final size
        // is known.
        content.setMinimumSize(new Dimension(consoleWidth + 10, 130));

        pack();

        WindowUtils.center(this, null);
    }

    /**
     * Reads the contents of the file named in fileName.
     */
    byte[] getFileContents() throws IOException {
        byte[] result = null;
        File file = new File(fileName.getText());

        // canRead is false for a missing file too. The user is told, and the IOException stops the
        // send.
        if (!file.canRead()) {
            JOptionPane.showMessageDialog(this, 
                "Unable to read the file " + fileName.getText(), 
                I18N_TITLE, JOptionPane.ERROR_MESSAGE);
            throw new IOException("Can't read file");
        }

        BufferedInputStream in = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            in = new BufferedInputStream(new FileInputStream(file));
            int c = 0; 

            // The whole file is read into memory one byte at a time. The buffered stream keeps
            // each read from going to the file system.
            while ((c = in.read()) != -1) {
              baos.write(c);
            }

            result = baos.toByteArray();
        } catch (Throwable t) {
           debug.exception(1, t);
           JOptionPane.showMessageDialog(
                this, 
                ToolkitResources.getString("WMA_CONSOLE.DIALOG.FILE_ERROR"), 
                I18N_TITLE, JOptionPane.ERROR_MESSAGE);
           throw new IOException("Can't read file.");
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ioe) {
                    // nothing to do
                }
            }
        }

        // This guard means the method never returns null; an empty file gives a zero-length array.
        if (result == null) {
            result = new byte[0];
        }

        return result;
    }

    /**
     * Depending on whether this is SMS or CBS and binary or text, return
     * either the binarySMSPortField, textSMSPortField, 
     * binaryCBSPortField, or textCBSPortField.  If isSMS and binaryTab,
     * return binarySMSPortField.  If isSMS and textTab, return 
     * textSMSPortField.  If CBS and binaryTab, return binaryCBSPortField.
     * If CBS and textTab, return textCBSPortField.
     */
    JTextField getAproposPortField() {
        if (isSMS) {
            // The choice depends on the visible tab, which is the selected one. It must match the
            // tab test used in send, or the port would be read from the other tab.
            if (binaryTab.isVisible()) {
                return binarySMSPortField;
            }
            return textSMSPortField;
        } else {
            if (binaryTab.isVisible()) {
                return binaryCBSPortField;
            }
            return textCBSPortField;
        }
    }

    /**
     * Builds a Message from the text area or from the file specified
     * and sends it to the selected addresses.
     */
    private void send() {
        Object[] selectedAddresses = null;
	JTextField aproposField = getAproposPortField();
        String portStr = null;
        byte[] fileContent = null;
        Message msg = null;

	// If cbs, there must be a message id.
	if (!isSMS) {
		// CBS needs a message ID. The SMS port may be left empty, in which case no port is set on
		// the message.
		portStr = aproposField.getText();
		if (portStr == null || portStr.length() < 1) {
          JOptionPane.showMessageDialog(
            this, 
            ToolkitResources.getString("WMA_CONSOLE.DIALOG.CBS_PORT_REQUIRED"), 
            I18N_TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
	}	

        // Construct the Message.
        if (binaryTab.isVisible()) {
            fileContent = null;
            try {
                // getFileContents has already shown an error dialog before throwing, so the send
                // just stops here.
                fileContent = getFileContents();
            } catch (IOException ioe) {
                return;
            }
            msg = new Message(fileContent);
        } else {
            String s = messageArea.getText();
            // This guard makes sure the Message is always built from a non-null string; missing
            // text becomes an empty message.
            if (s == null) {
                s = "";
            }

            msg = new Message(s);
        }

        debug.println(3, "Message constructed: " + msg);

        // Parse the addresses on which to send the message.
        // Either a list of selected SMS addresses, or a single empty
        // address for CBS.
        if (isSMS) {
            JList list;

            if (textTab.isVisible()) {
                list = textList;
            } else {
                list = binaryList;
            }
            Object[] selected = list.getSelectedValues();

            if (selected.length < 1) {
                JOptionPane.showMessageDialog(
                    this, 
                    ToolkitResources.getString(
                          "WMA_CONSOLE.DIALOG.NO_ADDRESSES"), 
                    I18N_TITLE, JOptionPane.ERROR_MESSAGE);
                return;
            } else {
                selectedAddresses = selected;
            }
        } else {
            // CBS has no destination list. It sends once with an empty address.
            selectedAddresses = new String[] {""};
        }

        // Now parse the port, which may be a message ID for CBS
        // or a port for SMS.
        int port = -1;
        portStr = aproposField.getText();

        if (portStr != null && portStr.length() > 0) {
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException nfe) {
                String portOrMessageID;

                if (isSMS) {
                    portOrMessageID =
                      ToolkitResources.getString(
                          "WMA_CONSOLE.DIALOG.PORT");
                } else {
                    portOrMessageID =
                      ToolkitResources.getString(
                          "WMA_CONSOLE.DIALOG.MESSAGE_ID");
                }

                JOptionPane.showMessageDialog(
                    this, 
                    ToolkitResources.format(
                        "WMA_CONSOLE.DIALOG.BAD_PORT", 
                        new Object[] { portOrMessageID }),
                    I18N_TITLE, JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        String protocol = "cbs"; // the default

        if (isSMS) {
            protocol = "sms";
            // Only SMS messages carry a from-address, built from the console's phone number.
            msg.setFromAddress(protocol + "://" + console.getPhoneNumber());
        } 

        // Send out the message.
        for (int i = 0; i < selectedAddresses.length; i++) {
            msg.setToAddress(protocol + "://" + selectedAddresses[i]);

            // A port of -1 means none was entered, so the message keeps its own port. A parsed
            // negative number is skipped the same way.
            if (port > -1) {
                msg.setToPort(port);
            }

            try {
                debug.println(3, "sending message to " + 
                              msg.getToAddress() + " to WMAClient.");

                console.getWMAClient().send(msg);
                textOut.println("Sent " + protocol + " to " + 
                                msg.getToAddress() + ".");
            } catch (SecurityException se) {
                // A SecurityException ends the whole send. Addresses after this one are not tried,
                // and the dialog stays open.
                JOptionPane.showMessageDialog(
                    this, 
                    ToolkitResources.getString(
                        "WMA_CONSOLE.DIALOG.RESERVED_PORT"), 
                    I18N_TITLE, JOptionPane.ERROR_MESSAGE);
                return;
            } catch (IllegalArgumentException iae) {
                // Failures are told apart only by the text of the exception message. A message
                // containing "255" is shown as too big, one starting with "Host format:" as a bad
                // address, and one containing "65535" as a bad port or message ID. Any other
                // message shows no dialog. Every branch stops sending to the remaining addresses
                // and leaves the dialog open.
                String lc = iae.getMessage();

                if (lc.indexOf("255") >= 0) {
                    // Message too long.
                    JOptionPane.showMessageDialog(
                      this, 
                      ToolkitResources.getString(
                        "WMA_CONSOLE.DIALOG.MESSAGE_TOO_BIG"), 
                      I18N_TITLE, JOptionPane.ERROR_MESSAGE);
                } else if (lc.startsWith("Host format:")) {
                    JOptionPane.showMessageDialog(
                      this, 
                      ToolkitResources.format(
                        "WMA_CONSOLE.DIALOG.INVALID_ADDRESS", 
                        new Object[] { selectedAddresses[i] }), 
                      I18N_TITLE, JOptionPane.ERROR_MESSAGE);
                } else if (lc.indexOf("65535") >= 0) {
                    String portOrMessageID;

                    if (isSMS) {
                        portOrMessageID =
                          ToolkitResources.getString(
                            "WMA_CONSOLE.DIALOG.PORT");
                    } else {
                        portOrMessageID =
                          ToolkitResources.getString(
                            "WMA_CONSOLE.DIALOG.MESSAGE_ID");
                    }

                    JOptionPane.showMessageDialog(
                      this, 
                      ToolkitResources.format(
                        "WMA_CONSOLE.DIALOG.BAD_PORT", 
                        new Object[] { portOrMessageID }),
                      I18N_TITLE, JOptionPane.ERROR_MESSAGE);
                }
                return;
			} catch (Exception e) {
				// Other exceptions are only logged, and the loop goes on to the next address.
				textOut.println("Error sending message to " + msg.getToAddress() + ": " + e.getMessage());
				e.printStackTrace();
            }
        }

        // Reached only when no check or send failure returned early. Hiding the dialog also stops
        // the poller.
        setVisible(false);
    }

    /**
     * Loads the named class, turning a missing class into a
     * NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // initCause returns Throwable, hence the cast. The ClassNotFoundException is kept as
            // the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().
                                         initCause(e);
        }
    }

    /**
     * Dialog used to add clients URLs to those that the emulated 
     * application may send messages to via the SMS or CBS Dialog.
     */
    private class AddClientsDialog extends JDialog { 

        /** Field for entering the client. */
        private JTextField field;

        /** 
         * Button for cancelling the entry of a client and closing the dialog
         * without modifications to the client list.
         */
        private JButton cancel;

        /** 
         * Button for accepting the entry of a client and closing the dialog.
         */
        private JButton ok;

        /** 
         * Constructor.  Sets up the layout of the dialog.
         */
        AddClientsDialog() {
            super(SendSMSDialog.this, 
                  ToolkitResources.getString(
                    "WMA_CONSOLE.DIALOG.ADD_CLIENTS_TITLE"));
            
            field = new JTextField();
            cancel = new JButton(ToolkitResources.getString("CANCEL"));
            cancel.setMnemonic(
              ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));

            ok = new JButton(ToolkitResources.getString("OK"));
            ok.setMnemonic(
              ToolkitResources.getString("OK_SHORTCUT").charAt(0));

            JPanel contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout());
            contentPanel.setBorder(
                BorderFactory.createEmptyBorder(5, 5, 5, 5));

            JLabel label = new JLabel(ToolkitResources.getString(
                "WMA_CONSOLE.DIALOG.ENTER_EXTRA_CLIENTS"));
            label.setBorder(BorderFactory.createEmptyBorder(0, 2, 3, 0));
            contentPanel.add(label, BorderLayout.NORTH);
            field.setPreferredSize(
              new Dimension(150, field.getPreferredSize().height));
            contentPanel.add(field);

            JPanel buttonPanel = new JPanel();
            // Centered buttons with a 50-pixel horizontal gap and a 5-pixel vertical gap.
            buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 50, 5));
            buttonPanel.setBorder(
                BorderFactory.createEmptyBorder(3, 0, 0, 0));
            buttonPanel.add(ok);
            buttonPanel.add(cancel);
            contentPanel.add(buttonPanel, BorderLayout.SOUTH);

            ok.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent ae) {
                    // The dialog hides first; addExtraClient then ignores the null that getEntry
                    // returns for an empty field.
                    setVisible(false);
                    addExtraClient(getEntry());
                }
            });

            cancel.addActionListener(new ActionListener () {
                public void actionPerformed(ActionEvent ae) {
                    setVisible(false);
                }
            });

            getContentPane().add(contentPanel);
        } 

        /**
         * Retrieves what the user has typed into field.
         * @return the text in field if it isn't empty, null 
         * otherwise.
         */
        String getEntry() {
            String result = null;
            result = field.getText();

            // Empty text gives null, which addExtraClient ignores. The field is never cleared, so
            // reopening the dialog shows the last entry.
            if (result.length() > 0) {
               return result;
            }

            return null;
        }
    } 
}
