/*
 * Shows a modal dialog that collects an alias and six subject-name parts for a new key pair.
 * Create runs createKeyPair: the alias and every subject field must be non-blank, and the alias
 * must not already be listed by the owner's SE keystore view. If both checks pass, doCreation is
 * set and the dialog is disposed. Cancel or closing the window only hides it, so doCreation stays
 * false. Once the modal call returns, the caller reads getDoCreation, getAliasValue and
 * getDnameValue; getDnameValue joins the fields into an escaped distinguished-name string.
 */
package com.sun.kvem.security;

import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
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

    private JTextField aliasTextField = null;
    /**
     * One text field per entry of snFieldNames, at the same index; creatUI sizes and fills this
     * array.
     */
    private JTextField[] snTextFields ;

    /**
     * Resource keys for the subject-field labels. Index i here, in snTextFields and in dnamesKey
     * all refer to the same name part, so the three arrays must stay in the same order and length.
     */
    private String[] snFieldNames =  {
        "KEY_PAIR_DLG.COMMON",            
        "KEY_PAIR_DLG.ORG_UNIT",            
        "KEY_PAIR_DLG.ORG",                
        "KEY_PAIR_DLG.CITY",                
        "KEY_PAIR_DLG.STATE",                
        "KEY_PAIR_DLG.CODE",        
    };	       
    /**
     * Attribute prefixes used by getDnameValue. Only the first has no leading ", ", so a result
     * that starts with a later attribute has its leading ", " stripped there.
     */
    private final String[] dnamesKey 
            = {"CN=", ", OU=", ", O=", ", L=", ", ST=", ", C="};


    /**
     * These button labels also serve as the action commands that actionPerformed compares against.
     */
    public static final String createCommand = 
            ToolkitResources.getString("SECTOOL.CREATE_BUTTON");
    public static final String cancelCommand = 
            ToolkitResources.getString("KEY_PAIR_DLG.CANCEL"); 

    JButton createButton;

    JButton cancelButton;

    /**
     * Becomes true only when createKeyPair's checks pass; cancel, window close and failed checks
     * leave it false.
     */
    private boolean doCreation = false;

    SecurityUI ui;

    public KeyPairDialog(SecurityUI ui) {
        // The dialog is modal (true), so setVisible(true) blocks the caller until the dialog is
        // hidden or disposed.
        super(ui, true);
        setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
        this.ui = ui;
        setTitle(ToolkitResources.getString("SECTOOL.SE.NEW_PAIR_TITLE"));
        // The components must exist before the dialog is centred on its owner.
        creatUI();
        WindowUtils.center(this, ui);
        // Closing the window only hides it, which leaves doCreation false, the same as Cancel.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
    }

    public void creatUI() {
        String message = ToolkitResources.getString("SECTOOL.SE.NEW_PAIR_MESSAGE");
        JLabel aliasLabel 
            = new JLabel(ToolkitResources.getString("KEY_PAIR_DLG.ALIAS"));
        // The alias starts as "mykey"; every subject field starts empty, so the user must fill all
        // six before Create is accepted.
        aliasTextField = new JTextField("mykey", 20);
	aliasTextField.setFocusable(true);
        JPanel mainPanel = new JPanel();
        JPanel dnamePanel = new JPanel();
        dnamePanel.setBorder(BorderFactory.createTitledBorder(
            ToolkitResources.getString( "KEY_PAIR_DLG.SUBJECT_NAME")));
        
        GridBagLayout dnameGI = new GridBagLayout();
        GridBagLayout mainGI = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();
        dnamePanel.setLayout(dnameGI);
        mainPanel.setLayout(mainGI);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridy = 0;
        gbc.gridx = 0;
        mainGI.setConstraints(aliasLabel, gbc);
        mainPanel.add(aliasLabel);
        gbc.gridx = 1;
        mainGI.setConstraints(aliasTextField, gbc);
        mainPanel.add(aliasTextField);
        // Sized from snFieldNames, so adding a label key adds a field; dnamesKey needs a matching
        // prefix or getDnameValue fails with an index error.
        snTextFields = new JTextField[snFieldNames.length];
        gbc.gridy = 0;

        for (int i = 0; i < snFieldNames.length; i++) {
            gbc.gridx = 0;
            // ipadx widens only the label column; it is reset to 0 before the field is placed.
            gbc.ipadx = 10;
            snTextFields[i] =  new JTextField("",20);
	   snTextFields[i].setFocusable(true);
            JLabel snLabel 
                = new JLabel(ToolkitResources.getString(snFieldNames[i]));        
            dnameGI.setConstraints(snLabel, gbc);
            dnamePanel.add(snLabel);
            gbc.gridx = 1;
            gbc.ipadx = 0;
            dnameGI.setConstraints(snTextFields[i], gbc); 
            dnamePanel.add(snTextFields[i]);
            // After the first row, RELATIVE puts each following label-and-field pair on its own
            // row below the previous one.
            gbc.gridy = GridBagConstraints.RELATIVE; 
        }
        // gbc is shared, so the gridwidth and insets set here apply only to dnamePanel, which
        // spans three columns under the alias row.
        gbc.gridy = 2;
        gbc.gridx = 0;
        gbc.gridwidth = 3;
        gbc.insets =  new Insets(10,0,5,0);
        mainGI.setConstraints(dnamePanel, gbc);
        mainPanel.add(dnamePanel);


        //add command buttons
        createButton = new JButton(createCommand);
        // The mnemonic is the first character of the resource text, so that text must not be empty
        // or charAt(0) throws.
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

        Container contentPanel = getContentPane();
        JTextArea helpTextArea = new JTextArea(message, 4, 30);
        helpTextArea.setEditable(false);
        helpTextArea.setLineWrap(true);
        helpTextArea.setWrapStyleWord(true);
        // The read-only help text takes the label colours and font so that it looks like a label
        // rather than an input box.
        helpTextArea.setBackground(
            (Color)UIManager.get("Label.background"));
        helpTextArea.setForeground(
            (Color)UIManager.get("Label.foreground"));
        helpTextArea.setFont((Font)UIManager.get("Label.font"));
        contentPanel.add(helpTextArea, BorderLayout.NORTH);
        contentPanel.add(mainPanel, BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        contentPanel.setSize(800, 800);
    }

    public void actionPerformed(ActionEvent e) {
        String actionCommand = e.getActionCommand();
        // The two checks are independent ifs, and each runs whenever its command string matches.
        if (actionCommand.equals(createCommand)) {
             createKeyPair();
        }        
        if (actionCommand.equals(cancelCommand)) {
             this.setVisible(false);
        }        
    }

    private void createKeyPair() {
        // Whitespace-only input counts as blank. The duplicate check runs only after every field
        // has passed.
        if (aliasTextField.getText().trim().equals("") || subjectNameHasBlankField() ) {           
            warningMassage(
                ToolkitResources.getString("SECTOOL.CHECK_DETAILS"));
        } else {
            if (aliasExists()) {
                warningMassage(ToolkitResources.getString("SECTOOL.SE.ALIAS.EXISTS"));
            } else {
                // The flag is set before dispose so the caller, waking from the modal call, sees
                // the creation request.
                doCreation = true;
                this.dispose();
            }
        }
    }

    public boolean getDoCreation() {
        return doCreation;
    }
         
    private boolean aliasExists() {
        String aliasValue = getAliasValue();
        // indexOf compares with equals, so only an exact match with the trimmed alias counts;
        // "MyKey" does not match "mykey".
        if (ui.getSEKeystoreView().getListModel().indexOf(aliasValue) == -1) {
            return false;
        } else {
            return true;
        }
    }

    private boolean subjectNameHasBlankField() {
        for (int i = 0; i < snTextFields.length; i++) {
            if (snTextFields[i].getText().trim().equals("")) {
                return true;
            }            
        } 
        return false;
    }

    /**
     * Returns null only before creatUI has built the field; otherwise it returns the trimmed text.
     */
    public String getAliasValue() {
        if (aliasTextField == null) {
        return null;
        }
        return aliasTextField.getText().trim();
    }

    public String getDnameValue() {
        // Each non-empty field adds its prefix and its escaped value; empty fields are skipped
        // entirely.
        StringBuffer dnameBuffer = new StringBuffer("");
        for (int i = 0; i < snTextFields.length; i++) {
               String value = snTextFields[i].getText().trim();
                // position is 1 when the previous token ended with a backslash, meaning the next
                // separator is already escaped by the user. It is reset for each field.
                int position = 0;
                StringBuffer tempBuffer
                        = new StringBuffer("");
                if (!value.equals("")) {
                    StringTokenizer snValue
                        = new StringTokenizer(value, ";,\"", true);
                    while (snValue.hasMoreTokens()) {
                        String temp = snValue.nextToken();
                        if ((temp.equals(";") || (temp.equals(",") || 
                                                   temp.equals("\"")))) {
                            if (position == 0) {
                                // An unescaped separator gets a backslash. For example "Acme, Inc"
                                // yields the tokens "Acme", "," and " Inc", which become "Acme\,
                                // Inc".
                                tempBuffer.append("\\" + temp);
                            } else {
                                // The separator is already escaped, so it is copied as is. For
                                // example "Acme\, Inc" stays "Acme\, Inc" rather than gaining a
                                // second backslash.
                                tempBuffer.append(temp);
                                position = 0;
                            }
                        } else {
                            if (temp.endsWith("\\")) {
                                position = 1;
                            }
                            tempBuffer.append(temp);
                        }
                    }
                    dnameBuffer.append(dnamesKey[i] + tempBuffer);
                }
        }              
        // Strips the leading separator when the common-name field is empty: an OU of "Dev" with an
        // empty CN gives ", OU=Dev", which becomes "OU=Dev".
        if (dnameBuffer.toString().startsWith(", ")) {
            return dnameBuffer.toString().substring(2);
        } else {
            return dnameBuffer.toString();
        }
    }

    /**
     * Shows a modal warning over this dialog; the dialog stays open so the user can correct the
     * input.
     */
    private void warningMassage(String message) {
        JOptionPane.showMessageDialog(this, message, 
            ToolkitResources.getString("WARNING"), JOptionPane.WARNING_MESSAGE);
    }
}
