/*
 * Modal dialog that gathers the settings for a new keystore: an alias, the C and O parts of a
 * distinguished name, a target file and a store password. It does not write the keystore itself;
 * pressing Create checks the input, probes that the file can be created, then records success in
 * doCreation and disposes the dialog. The caller shows the dialog, which blocks because it is
 * modal, and afterwards reads getDoCreation() and, when it is true, the getters for the trimmed
 * values. Cancel and the window close button only hide the dialog, leaving doCreation false.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class NewKeyStoreDialog extends JDialog implements ActionListener {
    private final static Debug debug = Debug.create(NewKeyStoreDialog.class);
    private JTextField aliasTextField = null;
    private JTextField dnameTextField = null;
    private JTextField dnameText2Field = null;
    private JTextField fileTextField = null;
    private JTextField storepassTextField = null;

    private final static String KEYSTORE_FILE_EXT = "ks";

    /**
     * Directory used both as the starting folder of the file chooser and as the prefix of the
     * default keystore path.
     */
    private final String defaultOpenDir;

    /**
     * The button labels double as action commands, so actionPerformed tells the buttons apart by
     * comparing the command string with these localized texts.
     */
    public static final String browseCommand =
        ToolkitResources.getString("BROWSE");
    public static final String createCommand =
        ToolkitResources.getString("SECTOOL.CREATE_BUTTON");
    public static final String cancelCommand =
        ToolkitResources.getString("CANCEL");
    JButton browse, createButton, cancelButton;

    /**
     * Becomes true only when createKeystore accepts the input; nothing in this class resets it.
     */
    private boolean doCreation = false;
     
    public NewKeyStoreDialog(JFrame parent, String defaultOpenDir){
	super(parent, true);

	setTitle(ToolkitResources.getString("SECTOOL.NEW_KS_TITLE"));
	this.defaultOpenDir = defaultOpenDir;

	// The components are built before the dialog is centred over parent.
	creatUI();

	WindowUtils.center(this, parent);

	setDefaultCloseOperation(HIDE_ON_CLOSE);
    } // NewKeystoreDialog

    public void creatUI(){
	// create message
	String message = ToolkitResources.getString("SECTOOL.NEW_KS_MESSAGE");
       
	// create texts
	JLabel aliasText = new JLabel("Alias:");
	String dnamePart1 = "Dname:";
        JLabel dnamePart1Text = new JLabel(dnamePart1+"C=");
        JLabel dnamePart2Text = new JLabel("O=");
        JLabel fileText = new JLabel("File:");
        JLabel storepassText = new JLabel("storepass:");
	
	// create feilds
	aliasTextField = new JTextField("mykey", 20);
	dnameTextField = new JTextField("myserver", 20);
	dnameText2Field = new JTextField("Example Organization", 20);
	// The directory is concatenated with no separator, so it needs a trailing one: "/tmp/" gives
	// "/tmp/mykeystore.ks".
	fileTextField = new JTextField(defaultOpenDir+"mykeystore."+KEYSTORE_FILE_EXT, 20);
	storepassTextField = new JTextField("password", 20);

	// create buttons
	// browse button
	browse = new JButton(browseCommand);
	browse.setToolTipText(ToolkitResources.getString("BROWSE"));
	browse.setActionCommand(browseCommand);
	browse.addActionListener(this);

	JPanel smallPanel = new JPanel();
	smallPanel.setBorder(
	    BorderFactory.createEmptyBorder(0, 20, 0, 20));
	GridBagLayout gb = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();

	smallPanel.setLayout(gb);

	// One constraints object is reused for every cell; only gridx, gridy and insets change, so a
	// value set for one cell stays in effect until it is set again.
	c.fill = GridBagConstraints.HORIZONTAL;
	c.gridy = 0;

	c.gridx = 0;
	gb.setConstraints(aliasText, c);
	smallPanel.add(aliasText);
	c.gridx = 1;
	gb.setConstraints(aliasTextField, c);
	smallPanel.add(aliasTextField);

	c.gridy = 1;
	c.gridx = 0;
	gb.setConstraints(dnamePart1Text, c);
	smallPanel.add(dnamePart1Text);
	c.gridx = 1;
	gb.setConstraints(dnameTextField, c);
	smallPanel.add(dnameTextField);

	c.gridy = 2;
	c.gridx = 0;
	// left indentation so that "O=" lines up with "C="
	int marginBottom = dnamePart1Text.getFontMetrics(
	    dnamePart1Text.getFont()).stringWidth(dnamePart1);
	c.insets = 
	    new Insets(0, marginBottom, 0, 0);
	gb.setConstraints(dnamePart2Text, c);
	smallPanel.add(dnamePart2Text);
	// Reset the indent so the O field and the rows below it are not shifted right.
	c.insets = 
	    new Insets(0, 0, 0, 0);
	c.gridx = 1;
	gb.setConstraints(dnameText2Field, c);
	smallPanel.add(dnameText2Field);

	c.gridy = 3;
	c.gridx = 0;
	gb.setConstraints(fileText, c);
	smallPanel.add(fileText);
	c.gridx = 1;
       	gb.setConstraints(fileTextField, c);
	smallPanel.add(fileTextField);
	c.gridx = 2; 
	// A blank label in column 2 keeps a gap between the file field and the Browse button.
	JLabel emptyText = new JLabel(" ");
       	gb.setConstraints(emptyText, c);
	smallPanel.add(emptyText);
	c.gridx = 3;
	gb.setConstraints(browse, c);
	smallPanel.add(browse);

	c.gridy = 4;
	c.gridx = 0;
	gb.setConstraints(storepassText, c);
	smallPanel.add(storepassText);
	c.gridx = 1;
       	gb.setConstraints(storepassTextField, c);
	smallPanel.add(storepassTextField);

	// create button 
	createButton = new JButton(createCommand);
	// The mnemonic is the first character of the localized shortcut string.
	createButton.setMnemonic(ToolkitResources.getString
				 ("SECTOOL.CREATE_SHORTCUT").charAt(0));
	createButton.setToolTipText(ToolkitResources.getString
				    ("SECTOOL.CREATE_TOOLTIP"));
	createButton.setActionCommand(createCommand);
	createButton.addActionListener(this); //Register a listener

	// cancel button 
	cancelButton = new JButton(cancelCommand);
	cancelButton.setMnemonic(ToolkitResources.getString
				 ("SECTOOL.CANCEL_CREATION_SHORTCUT").charAt(0));
	cancelButton.setToolTipText(cancelCommand);
	cancelButton.setActionCommand(cancelCommand);
	cancelButton.addActionListener(this); //Register a listener

	JPanel buttonPane = new JPanel();
	buttonPane.add(createButton);
	buttonPane.add(cancelButton);
       
	//Lay out the main panel.
	Container contentPane = getContentPane();

	// message
	JTextArea massage =
	    new JTextArea(message, 4, 30);
	massage.setEditable(false);
	massage.setLineWrap(true);
	massage.setWrapStyleWord(true);
	// Label colours and font make the read-only text area look like a plain label while it still
	// wraps at word boundaries.
	massage.setBackground((Color)UIManager.get("Label.background"));
	massage.setForeground((Color)UIManager.get("Label.foreground"));
	massage.setFont((Font)UIManager.get("Label.font"));
	
	contentPane.add(massage, BorderLayout.NORTH);
	contentPane.add(smallPanel, BorderLayout.CENTER);
	contentPane.add(buttonPane, BorderLayout.SOUTH);
	contentPane.setSize(800, 800);
    } //creatUI

    public void actionPerformed(ActionEvent e) {
	String command = e.getActionCommand();
	
	// The three checks are independent ifs, each comparing the command against one button's label.
	if (command.equals(browseCommand)) {
	    SmartFileChooser fileChooser = new SmartFileChooser(defaultOpenDir);
	    
	    fileChooser.setDialogTitle(ToolkitResources.
				       getString("SECTOOL.CHOOSE_KS_FILE"));
	    fileChooser.addExtFilter(KEYSTORE_FILE_EXT, ToolkitResources.
				     getString("CERTIFICATE_FILE_FILTER_DESC"));
	    // Allowing files that do not exist lets the user type the name of a keystore that is still
	    // to be created.
	    fileChooser.allowOpenNonExistFiles(true);
	    fileChooser.setApproveButtonMnemonic(ToolkitResources.
						 getString("OPEN_SHORTCUT").charAt(0));
	    
	    int returnVal = fileChooser.showOpenDialog(null);
	    // The field changes only on approval; cancelling the chooser keeps the previous path.
	    if (returnVal == JFileChooser.APPROVE_OPTION) {
		fileTextField.setText(fileChooser.getSelectedFile().toString());
	    }
	} // browseCommand
	if (command.equals(createCommand)) {
	    createKeystore();
	}
	if (command.equals(cancelCommand)) {
	    // Hiding rather than disposing ends the modal wait with doCreation still false.
	    setVisible(false);
	}
    } // actionPerformed

    private void createKeystore() {
	File file = new File(getFileValue());
	try {
	    // Checks run in order and stop at the first failure: any empty field, except that the name
	    // needs only one of C or O; then a trimmed password shorter than six characters, so "
	    // abc12 " has length 5 and is rejected; then a file that already exists.
	    if (aliasTextField.getText().trim().equals("") ||
		(dnameTextField.getText().trim().equals("") &&
		 dnameText2Field.getText().trim().equals("")) ||
		fileTextField.getText().trim().equals("") ||
		storepassTextField.getText().trim().equals("")) {
		warningMassage(ToolkitResources.getString
			       ("SECTOOL.CHECK_DETAILS"));
	    } else if (storepassTextField.getText().trim().length() < 6) {
		warningMassage(ToolkitResources.getString
			       ("SECTOOL.CHECK_PASSWORD"));
	    } else if (file.exists()) {
		      warningMassage(ToolkitResources.getString
				     ("SECTOOL.FILE_EXISTS_MSG"));
	    } else if (file.createNewFile()) {
		file.delete();
		doCreation = true;
		dispose();
	    } else {
		warningMassage(ToolkitResources.getString
			       ("SECTOOL.MISSING_PERMISSION"));
	    }
	} catch (IOException e) {
	    // The exception text is appended so the warning shows why the probe failed.
	    warningMassage(ToolkitResources.getString
			   ("SECTOOL.MISSING_PERMISSION")+"\n"+e.toString());
	    debug.exception(1, e);
	}
    } // createKeystore

    public boolean getDoCreation() {
	return doCreation;
    } // getDoCreation
    
    public String getAliasValue() {
	if (aliasTextField == null) {
	    return null;
	} else {
	    return aliasTextField.getText().trim();
	}
    } // getAliasValue

    /**
     * Builds the name from the non-empty parts: C "US" and O "Acme" give "C=US, O=Acme"; only O
     * gives ", O=Acme", whose leading ", " is cut to leave "O=Acme"; both empty give an empty
     * string, which createKeystore rejects before creation is flagged.
     */
    public String getDnameValue() {
	String result = "";
	if (!dnameTextField.getText().trim().equals("")) {
	    result = result.concat("C="+dnameTextField.getText().trim());
	}
	if (!dnameText2Field.getText().trim().equals("")) {
	    result = result.concat(", O="+dnameText2Field.getText().trim());
	    if (result.startsWith(", O=")) {
		result = result.substring(2);
	    }
	} 
	return result;
    } // getDnameValue

    private void warningMassage(String warning){
	JOptionPane.showMessageDialog(this,
		       warning,
	    	       ToolkitResources.getString("WARNING"),
	    	       JOptionPane.WARNING_MESSAGE);
    }

    /**
     * Returns the field's current text, so after a Browse approval it is the chooser's selection.
     */
    public String getFileValue() {
	return fileTextField.getText().trim();
    } // getFileValue

    public String getStorepassValue() {
	return storepassTextField.getText().trim();
    } // getStorepassValue
} // class NewKeyStoreDialog
