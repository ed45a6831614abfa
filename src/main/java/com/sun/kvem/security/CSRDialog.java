package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * CSRDialog interacts with the user to get the path and file name
 * for the cetificate request file.
 * 
 */
public class CSRDialog extends JDialog implements ActionListener {
    
    /**
     * Debugging support.
     */
    private static final Debug debug = Debug.create(KeyPairDialog.class);
    
    /**
     * The input text.
     */
    private String input = null;
    
    /**
     * The input text field.
     */
    private JTextField fileTextField = null;
    
    /**
     * The option pane.
     */
    private JOptionPane optionPane;

    /**
     * The "Create" command.
     */
    public final static String createCommand = ToolkitResources. 
	getString("CSR_DLG.CREATE");

    /**
     * The "Cancel" command.
     */
    public final static String cancelCommand = ToolkitResources.
	getString("CSR_DLG.CANCEL");
    
    /**
     * The "Browse" command.
     */
    public final static String browseCommand = ToolkitResources.
    	getString("CSR_DLG.BROWSE");
    
    /**
     * Bad path name warning.
     */
    public final static String badPathNameWarning = 
        ToolkitResources.getString("CSR_DLG.BAD_PATH_NAME");
    
    /**
     * The message telling the user to enter a file name.
     */
    public final static String enterFileName = 
	ToolkitResources.getString("CSR_DLG.FILE_NAME");
    
    /**
     * The create button.
     */
    JButton createButton;
    
    /**
     * The cancel button.
     */
    JButton cancelButton;

    /**
     * The "Browse" button.
     */
    JButton browseButton;
    
    /**
     * Alias of owner private key.
     */
    String alias;
    
    /**
     * Is there to be a file creation?
     */
    private boolean doCreation = false;
    
    /**
     * The parent SecurityUI object.
     */
    SecurityUI ui;
    
    /**
     * The result file.
     */
    private File csrFile;
    
    /**
     * The user's initial default open directory.
     */
    protected final String defaultOpenDir = ToolkitDirs.APPDB;

    /**
     * The current working directory. The directory to open next from,
     * which maybe the last open directory.
     */
    protected String openDir = defaultOpenDir;

    /**
     * The description of certificate request files in the file chooser.
     */
    private final String CERT_REQUEST_DESC = 
        ToolkitResources.getString("CERT_REQUEST_DESC");

    /**
     * File extension.
     */
    private final String CERTIFICATE_FILE_EXT = "csr";

    /**
     * Message.
     */
    private String openFileTitle =
        ToolkitResources.getString("CERT_REQUEST_OPEN_FILE_TITLE");

    /**
     * The CSRDialog constructor.
     */
    public CSRDialog(SecurityUI ui, String alias) {
	// Modal, so the caller blocks until the dialog is hidden or disposed and can then read the
	// result.
	super(ui, true);
        setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());

	// The SecurityUI is used to position on the parent.
	this.ui = ui;
	
	// The alias is used to construct the default file name.
	this.alias = alias;

	// Set the title.
	setTitle(ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ_TITLE"));

	// Create the UI.
	creatUI();
	
	// Place on the parent.
	WindowUtils.center(this, ui);
	// Closing the window only hides it, leaving doCreation as it was.
	setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    }

    /**
     * Create the UI.
     */
    public void creatUI() {
	
	// The default file is the alias plus ".csr" in the current open directory; for alias "mykey"
	// it is "mykey.csr" under openDir.
	csrFile = new File(openDir, alias + "." + CERTIFICATE_FILE_EXT);
	
	String label = 
	    ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ_MESSAGE");

	// Get the content pane.
	Container ctp = getContentPane();
	
	// Create the UI components.
	JTextArea textArea = new JTextArea(label);
	JLabel fileLabel = new JLabel();
	fileTextField = new JTextField();
	browseButton = new JButton(browseCommand);
	createButton = new JButton(createCommand);
	cancelButton = new JButton(cancelCommand);
	
	// Set the content pane layout.
	ctp.setLayout(new GridBagLayout());
	
	// Set the label text area attributes.
	textArea.setBackground(UIManager.getDefaults().
	    getColor("Label.background"));
	textArea.setColumns(30);
	textArea.setEditable(false);
	textArea.setLineWrap(true);
	textArea.setRows(4);
	textArea.setWrapStyleWord(true);
	textArea.setBorder(null);
	textArea.setFont((Font)UIManager.get("Label.font"));
	
	// Set the label text area constraints.
	GridBagConstraints labelGbc = new GridBagConstraints();
	labelGbc.gridwidth = 3;
	labelGbc.fill = GridBagConstraints.BOTH;
	labelGbc.anchor = GridBagConstraints.NORTHWEST;
	labelGbc.weighty = 1.0;
	labelGbc.insets = new Insets(12, 12, 24, 12);
	ctp.add(textArea, labelGbc);
	
	// Set the input label text.
	fileLabel.setText(enterFileName + ":");
	
	// Set the input label constraints.
	GridBagConstraints fileLabelGbc = new GridBagConstraints();
	fileLabelGbc.gridx = 0;
	fileLabelGbc.gridy = 1;
	fileLabelGbc.fill = GridBagConstraints.VERTICAL;
	fileLabelGbc.anchor = GridBagConstraints.WEST;
	fileLabelGbc.insets = new Insets(0, 12, 0, 6);
	ctp.add(fileLabel, fileLabelGbc);
	
	// Set the text field initial text.
	fileTextField.setText(csrFile.getPath());
	
	// Set the text field constraints.
	GridBagConstraints inputGbc = new GridBagConstraints();
	inputGbc.gridx = 1;
	inputGbc.gridy = 1;
	inputGbc.fill = GridBagConstraints.HORIZONTAL;
	inputGbc.anchor = GridBagConstraints.WEST;
	inputGbc.weightx = 1.0;
	inputGbc.insets = new Insets(0, 0, 0, 6);
	ctp.add(fileTextField, inputGbc);
	
	// Set the browse button constraints.
	GridBagConstraints browseGbc = new GridBagConstraints();
	browseGbc.gridx = 2;
	browseGbc.gridy = 1;
	browseGbc.anchor = GridBagConstraints.WEST;
	browseGbc.weighty = 1.0;
	browseGbc.insets = new Insets(0, 0, 0, 12);
	ctp.add(browseButton, browseGbc);
	
	// Set the create button constraints.
	GridBagConstraints createGbc = new GridBagConstraints();
	createGbc.gridx = 1;
	createGbc.gridy = 2;
	createGbc.anchor = GridBagConstraints.NORTHEAST;
	createGbc.weightx = 1.0;
	createGbc.insets = new Insets(24, 0, 12, 6);
	ctp.add(createButton, createGbc);
	
	// Set the cancel button constraints.
	GridBagConstraints cancelGbc = new GridBagConstraints();
	cancelGbc.gridx = 2;
	cancelGbc.gridy = 2;
	cancelGbc.anchor = GridBagConstraints.NORTHEAST;
	cancelGbc.fill = GridBagConstraints.HORIZONTAL;
	cancelGbc.insets = new Insets(24, 0, 12, 12);
	ctp.add(cancelButton, cancelGbc);

	// Set the browse button attributes.
	browseButton.setMnemonic(ToolkitResources.
	    getString("CSR_DLG.BROWSE_SHORTCUT").charAt(0));
	browseButton.setToolTipText(
	    ToolkitResources.getString("CSR_DLG.BROWSE_TOOLTIP"));
	browseButton.setActionCommand(browseCommand);
	browseButton.addActionListener(this);

	// Set the create button attributes.
	createButton.setMnemonic(ToolkitResources.
	    getString("CSR_DLG.CREATE_SHORTCUT").charAt(0));
	createButton.setToolTipText(
	    ToolkitResources.getString("CSR_DLG.CREATE_TOOLTIP"));
	createButton.setActionCommand(createCommand);
	createButton.addActionListener(this);
	
	// Set the cancel button attributes.
	cancelButton.setMnemonic(ToolkitResources.
	    getString("CSR_DLG.CANCEL_SHORTCUT").charAt(0));
	cancelButton.setToolTipText(
	    ToolkitResources.getString("CSR_DLG.CANCEL_TOOLTIP"));
	cancelButton.setActionCommand(cancelCommand);
	cancelButton.addActionListener(this);
	
	// Set the content pane size.
	ctp.setMinimumSize(new Dimension(500, 150));
	ctp.setPreferredSize(new Dimension(500, 150));
    }

    /**
     * The event handler.
     */
    public void actionPerformed(ActionEvent e) {
	String cmd = e.getActionCommand();

	// Create always disposes the dialog, even when the parent directory cannot be made; callers
	// must check getDoCreation rather than assume a file was chosen.
	if (cmd.equals(createCommand)) {
	    csrFile = new File(createExtension(fileTextField.getText()));
	    
	    // A bare file name has no parent and lives in the current directory.
	    if (csrFile.getParentFile() == null
	            || csrFile.getParentFile().exists()) {
		doCreation = true;
	    } else {
		// mkdirs creates every missing ancestor; if it fails, doCreation stays false and only a
		// warning is shown.
		if (csrFile.getParentFile().mkdirs()) {
		    doCreation = true;
		} else {
                    warningMassage(
                        badPathNameWarning + ": " + csrFile.getPath());
		}
	    }
	    dispose();
	}
	// Cancel only hides the dialog, so doCreation keeps whatever value it had before.
	if (cmd.equals(cancelCommand)) {
	    setVisible(false);
	}
	// Browse leaves the dialog open and only updates the text field.
	if (cmd.equals(browseCommand)) {
	    selectNewFile();
	}
    }
    
    /**
     * Use a file chooser to pick the request file.
     */
    private void selectNewFile() {
        
        // Get the starting directory.

        String dir = fileTextField.getText();
        // The starting directory is the field text only when it names an existing directory; a
        // file path such as the default "mykey.csr" falls back to openDir.
        File file = new File(dir);
        if (! (file.exists() && file.isDirectory()) ) {
            dir = openDir;
        }

        // Create file chooser.
        SmartFileChooser fileChooser = new SmartFileChooser(dir);
        // The request file is usually new, so choosing a name that does not exist yet must be
        // allowed.
        fileChooser.allowOpenNonExistFiles(true);
        
        // Add filter.
        fileChooser.addExtFilter(
            CERTIFICATE_FILE_EXT , CERT_REQUEST_DESC);
        
        // Set the dialog title.
        fileChooser.setDialogTitle(openFileTitle);
        
        // Set the approve button mnemonic.
        fileChooser.setApproveButtonMnemonic(
            ToolkitResources.getString("OPEN_SHORTCUT").charAt(0));
        
        // Pop up the dialog box.
        int result = fileChooser.showOpenDialog(null);
        
        // If the result is approved, remember the directory and show the path.
        if (result == JFileChooser.APPROVE_OPTION) {
            // The chosen file's directory becomes openDir, so the next browse starts there.
            openDir = fileChooser.getSelectedFile().getParent();
            fileTextField.setText(fileChooser.getSelectedFile().getPath());
        }
    }
    
    /**
     * Return the doCreate flag.
     */
    public boolean getDoCreation() {
	return doCreation;
    }
    
    /**
     * Get the result file.
     */
    public File getCsrFile() {
	return csrFile;
    }
    
    /**
     * A warning massage box.
     * @param msg The message to show in the box.
     */
    private void warningMassage(String msg) {
        JOptionPane.showMessageDialog(this,
            msg,
            ToolkitResources.getString("WARNING"),
            JOptionPane.WARNING_MESSAGE);
    }
    
    /**
     * Create an extension name.
     */
    private String createExtension(String fileName) {
        // Names shorter than four characters cannot already end in ".csr", so the extension is
        // appended; "ab" becomes "ab.csr".
        if (fileName.length() < 4) {
            return fileName + "." + CERTIFICATE_FILE_EXT;
        } else if (fileName.substring(
            fileName.length() - 4).equals("." + CERTIFICATE_FILE_EXT)) {
            return fileName;
        } else {
            return fileName + "." + CERTIFICATE_FILE_EXT;
        }
    }
}
