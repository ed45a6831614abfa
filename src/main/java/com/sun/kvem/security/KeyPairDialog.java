/*
 * Modal dialog that collects an alias and six subject-name parts for a new key pair. The
 * constructor builds the controls through creatUI and centers the dialog on its parent. Create
 * checks that no field is blank and that the alias is not already listed in the parent's keystore
 * view. If a check fails, a warning is shown and the dialog stays open; otherwise doCreation is
 * set and the dialog is disposed. Cancel or closing only hides it, so the caller reads
 * getDoCreation, then getAliasValue and getDnameValue once the modal call returns.
 */
package com.sun.kvem.security;

import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class KeyPairDialog extends JDialog implements ActionListener {

    // textfield used to hold the entered alias
    private JTextField aliasTextField = null;

    // textfield used to hold the subject name
    private JTextField[] snTextFields;

    /**
     * Resource keys for the subject-name labels, one text field each; index i here and in
     * dnamesKey must name the same attribute, so the two arrays keep the same length and order.
     */
    private String[] snFieldNames =
    {"KEY_PAIR_DLG.COMMON", "KEY_PAIR_DLG.ORG_UNIT", "KEY_PAIR_DLG.ORG",
        "KEY_PAIR_DLG.CITY", "KEY_PAIR_DLG.STATE", "KEY_PAIR_DLG.CODE"};

    /**
     * DN prefixes that getDnameValue concatenates; all but the first carry a leading ", " so
     * joined parts are separated, and a leading separator left when CN is empty is stripped later.
     */
    private final String[] dnamesKey =  {"CN=", ", OU=", ", O=", ", L=",
                                        ", ST=", ", C="};

    /**
     * The localized button text doubles as the action command, so actionPerformed matches events
     * by comparing against these strings.
     */
    public static final String createCommand = ToolkitResources.getString(
            "SECTOOL.CREATE_BUTTON");

    public static final String cancelCommand = ToolkitResources.getString(
            "KEY_PAIR_DLG.CANCEL");

    JButton createButton;

    JButton cancelButton;

    // indicates whether "create key pair" button is clicked.
    private boolean doCreation = false;

    SecurityUI ui;

    public KeyPairDialog(SecurityUI parent) {

        // Modal, so the caller's setVisible(true) blocks until the dialog is hidden or disposed.
        super(parent, true);
        setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
        ui = parent;
        setTitle(ToolkitResources.getString("SECTOOL.SE.NEW_PAIR_TITLE"));
        creatUI();
        WindowUtils.center(this, ui);
        // Closing the window behaves like Cancel: the dialog is hidden and doCreation stays false.
        setDefaultCloseOperation(javax.swing.JFrame.HIDE_ON_CLOSE);
    }

    public void creatUI() {
        String theMessageForAlias = ToolkitResources.getString(
                "SECTOOL.SE.NEW_PAIR_MESSAGE");

        JLabel theNewAliasLabel = new JLabel(ToolkitResources.getString(
                "KEY_PAIR_DLG.ALIAS"));
        // Only the alias is pre-filled; the subject fields start empty and must all be filled
        // before Create is accepted.
        aliasTextField = new JTextField("mykey", 20);
        aliasTextField.setFocusable(true);

        // We will use GBL for alias label and textfield, SN label and textfields
        JPanel newAliasPanel = new JPanel();

        // The Subject Name label and textfield will be inside a border
        JPanel subjectNamePanel = new JPanel();
        subjectNamePanel.setBorder(
            BorderFactory.createTitledBorder(ToolkitResources.getString(
            "KEY_PAIR_DLG.SUBJECT_NAME")));

        GridBagLayout subjectNameLayout = new GridBagLayout();
        GridBagLayout newAliasLayout = new GridBagLayout();

        GridBagConstraints constraints = new GridBagConstraints();

        subjectNamePanel.setLayout(subjectNameLayout);
        newAliasPanel.setLayout(newAliasLayout);

        constraints.fill = GridBagConstraints.HORIZONTAL;
        // Configure GBC for alias label and textfield
        constraints.gridy = 0;
        constraints.gridx = 0;
        constraints.ipadx = 8;
        newAliasLayout.setConstraints(theNewAliasLabel, constraints);
        newAliasPanel.add(theNewAliasLabel);

        constraints.gridx = 1;
        newAliasLayout.setConstraints(aliasTextField, constraints);
        newAliasPanel.add(aliasTextField);

        // Create SN label and textfield
        snTextFields = new JTextField[snFieldNames.length];

        // Configure GBC for the SN label and textfield
        constraints.gridy = 0;
        // Each pass puts a label in column 0 and its field in column 1. After the first row, gridy
        // is RELATIVE (-1), so each later component drops below the last one in its column, giving
        // one row per attribute.
        for (int i = 0; i < snFieldNames.length; i++) {
            constraints.gridx = 0;
            constraints.ipadx = 10;

            snTextFields[i] = new JTextField("", 20);
            snTextFields[i].setFocusable(true);
            JLabel theLabel = new JLabel(ToolkitResources.getString(
                    snFieldNames[i]));

            subjectNameLayout.setConstraints(theLabel, constraints);
            subjectNamePanel.add(theLabel);

            constraints.gridx = 1;
            constraints.ipadx = 0;
            // Insets are set only after the first label, so that label has no bottom gap, while
            // every later label and every field gets 4 pixels below it.
            constraints.insets = new Insets(0, 0, 4, 0);
            subjectNameLayout.setConstraints(snTextFields[i], constraints);
            subjectNamePanel.add(snTextFields[i]);
            constraints.gridy = -1;
        }

        // Place the bordered subject name panel below the alias row
        constraints.gridy = 2;
        constraints.gridx = 0;
        constraints.gridwidth = 3;
        constraints.insets = new Insets(10, 0, 5, 0);

        newAliasLayout.setConstraints(subjectNamePanel, constraints);
        newAliasPanel.add(subjectNamePanel);

        // Create the panel for Create and Cancel buttons
        createButton = new JButton(createCommand);
        // The mnemonic is the first character of the resource string, so that string must not be
        // empty or charAt(0) throws.
        createButton.setMnemonic(ToolkitResources.getString(
                "SECTOOL.CREATE_SHORTCUT").charAt(0));
        createButton.setToolTipText(ToolkitResources.getString(
                "SECTOOL.CREATE_TOOLTIP"));
        createButton.setActionCommand(createCommand);
        createButton.addActionListener(this);

        cancelButton = new JButton(cancelCommand);
        cancelButton.setMnemonic(ToolkitResources.getString(
                "SECTOOL.CANCEL_CREATION_SHORTCUT").charAt(0));
        cancelButton.setToolTipText(cancelCommand);
        cancelButton.setActionCommand(cancelCommand);
        cancelButton.addActionListener(this);

        JPanel buttonPanel = new JPanel();
        createButton.setFocusable(true);
        cancelButton.setFocusable(true);

        buttonPanel.add(createButton);
        buttonPanel.add(cancelButton);

        // Add the message, alias label, alias text field into the panelForMessage
        JTextArea theMessageArea = new JTextArea(theMessageForAlias, 4, 30);
        theMessageArea.setEditable(false);
        theMessageArea.setLineWrap(true);
        theMessageArea.setWrapStyleWord(true);
        // A read-only, word-wrapped text area given the look-and-feel label colors and font, so
        // the long message reads like a wrapping label.
        theMessageArea.setBackground((Color)UIManager.get("Label.background"));
        theMessageArea.setForeground((Color)UIManager.get("Label.foreground"));
        theMessageArea.setFont((Font)UIManager.get("Label.font"));

        JPanel panelForMessage = new JPanel(new BorderLayout(0, 0));
        panelForMessage.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panelForMessage.add(theMessageArea, BorderLayout.NORTH);
        panelForMessage.add(newAliasPanel, BorderLayout.CENTER);
        panelForMessage.add(buttonPanel, BorderLayout.SOUTH);
        panelForMessage.setSize(800, 800);

        // Add the whole panel to the dialog
        getContentPane().add(panelForMessage);
    }

    /**
     * Both checks run for each event; a command that matches neither is ignored.
     */
    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();

        if (actionCommand.equals(createCommand)) {
            createKeyPair();
        }

        if (actionCommand.equals(cancelCommand)) {
            setVisible(false);
        }
    }

    /**
     * Blank fields are checked before the alias lookup, so aliasExists only ever sees a non-empty
     * trimmed alias.
     */
    private void createKeyPair() {

        if (aliasTextField.getText().trim().equals("") ||
            subjectNameHasBlankField()) {
            warningMassage(ToolkitResources.getString(
                    "SECTOOL.CHECK_DETAILS"));
        } else {
            // Check if the new alias exists in the keystore
            if (aliasExists()) {
                warningMassage(ToolkitResources.getString(
                        "SECTOOL.SE.ALIAS.EXISTS"));
            } else {
                // The flag is set before dispose so that, when the modal call returns, the caller
                // sees true.
                doCreation = true;
                dispose();
            }
        }
    }

    /**
     * return the value of <code>doCreation</code>. The value is <code>true</code>
     * if the user confirmed the creation with valid details, otherwise
     * <code>false</code>.
     *
     * @return boolean indicating whether a key pair needs to be generated.
     */
    public boolean getDoCreation() {
        // Nothing resets this flag, so once set it stays true for this dialog instance.
        return doCreation;
    }

    private boolean aliasExists() {
        String theNewAlias = getAliasValue();
        // DefaultListModel.indexOf matches with equals, so the comparison is exact and
        // case-sensitive on the trimmed alias; for example, " mykey " is trimmed to "mykey" and
        // matches an entry "mykey".
        int existIndex = ui.getKeystoreView().getListModel().indexOf(theNewAlias);

        return existIndex == -1 ? false : true;
    }

    private boolean subjectNameHasBlankField() {
        for (int i = 0; i < snTextFields.length; i++) {
            // Whitespace-only input counts as blank; the first blank field found returns true.
            if (snTextFields[i].getText().trim().equals("")) {
                return true;
            }
        }
        return false;
    }

    /**
     * get the entered alias.
     *
     * @return entered alias.
     */
    public String getAliasValue() {
        // Guards calls made before creatUI has built the field.
        if (aliasTextField == null)
            return null;
        return aliasTextField.getText().trim();
    }

    /**
     * get the entered subject name, it returns a String based on RFC 2253.
     *
     * @return the distingushed name string for entered subject name value.
     */
    public String getDnameValue() {
        StringBuffer stringBuffer = new StringBuffer("");

        for (int i = 0; i < snTextFields.length; i++) {

            // previousEscape is reset for each field, so an escape never carries across
            // attributes.
            String snString = snTextFields[i].getText().trim();
            boolean previousEscape = false;

            StringBuffer tempBuffer = new StringBuffer("");

            if (!snString.equals("")) {
                // The tokenizer returns the delimiters ; , and " as tokens of their own, so each
                // can be escaped individually.
                StringTokenizer snTokenizer = new StringTokenizer(snString,
                        ";,\"",
                        true);

                // Add escapes according to RFC 2253
                while (snTokenizer.hasMoreTokens()) {
                    String toke = snTokenizer.nextToken();

                    if (toke.equals(";") || toke.equals(",") ||
                        toke.equals("\"")) {
                        // A delimiter right after a token ending in a backslash is already escaped
                        // and is copied as is. For example, a\,b gives tokens "a\" and ",", so the
                        // result stays a\,b.
                        if (previousEscape) {
                            tempBuffer.append(toke);
                            previousEscape = false;
                        } else {
                            // An unescaped delimiter gets a backslash; for example, Acme, Inc
                            // splits into "Acme", "," and " Inc" and becomes Acme\, Inc.
                            tempBuffer.append("\\" + toke);
                        }
                    } else {
                        if (toke.endsWith("\\")) {
                            previousEscape = true;
                        }
                        tempBuffer.append(toke);
                    }
                } // while

                // Empty fields are skipped along with their prefix; for example, CN Alice, an
                // empty OU and O Acme give CN=Alice, O=Acme.
                stringBuffer.append(dnamesKey[i] + tempBuffer);
            }
        }

        // When CN is empty the first part appended begins with ", "; for example, only OU Dev
        // gives ", OU=Dev", which becomes "OU=Dev". If every field is empty, the result is "".
        if (stringBuffer.toString().startsWith(", ")) {
            return stringBuffer.toString().substring(2);
        } else {
            return stringBuffer.toString();
        }
    }

    private void warningMassage(String argMassage) {
        // Parented on this dialog, so the modal warning appears over it and the dialog stays open
        // for correction.
        JOptionPane.showMessageDialog(this, argMassage,
                ToolkitResources.getString("WARNING"),
                JOptionPane.WARNING_MESSAGE);
    }
}
