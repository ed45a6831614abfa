/*
 * Modal dialog that asks for the path of a certificate signing request file for one key alias. The
 * constructor builds the form with a default path of openDir/<alias>.csr. The Create, Cancel and
 * Browse buttons all route to actionPerformed, which tells them apart by action command. Create
 * makes the path end in .csr, makes sure its parent directory exists, and disposes the dialog.
 * Afterwards the caller reads getDoCreation and getCsrFile to decide whether to write the request
 * and where, while Browse only rewrites the text field.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.DefaultFocusTraversalPolicy;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;

public class CSRDialog extends JDialog implements ActionListener {
    /**
     * Caches the Class object from loadClass so the static debug initialiser resolves it only
     * once.
     */
    static Class keyPairDialogClass;
    private static final Debug debug = Debug.create(keyPairDialogClass == null ? (keyPairDialogClass = loadClass("com.sun.kvem.security.KeyPairDialog")) : keyPairDialogClass);
    private String input = null;
    private JTextField fileTextField = null;
    private JOptionPane optionPane;
    public final static String createCommand = ToolkitResources.getString("CSR_DLG.CREATE");
    public final static String cancelCommand = ToolkitResources.getString("CSR_DLG.CANCEL");
    public final static String browseCommand = ToolkitResources.getString("CSR_DLG.BROWSE");
    public final static String badPathNameWarning = ToolkitResources.getString("CSR_DLG.BAD_PATH_NAME");
    public final static String enterFileName = ToolkitResources.getString("CSR_DLG.FILE_NAME");
    JButton createButton, cancelButton, browseButton;
    String alias;
    /**
     * Set to true only by the Create action once the target directory exists or was created;
     * Cancel and closing the window leave it false.
     */
    private boolean doCreation = false;
    SecurityUI ui;

    /**
     * Holds the default path from creatUI until Create replaces it with the typed path plus
     * extension.
     */
    private File csrFile;

    protected final String defaultOpenDir = ToolkitDirs.APPDB;
    /**
     * Start directory for Browse; each approved pick moves it to that file's parent, so the next
     * browse opens there.
     */
    protected String openDir = defaultOpenDir;

    /** File chooser description. */
    private final String CERT_REQUEST_DESC =
            ToolkitResources.getString("CERT_REQUEST_DESC");

    /** File chooser default file extension. */
    private final String CERTIFICATE_FILE_EXT = "csr";

    /** File chooser title. */
    private String openFileTitle = ToolkitResources.getString("CERT_REQUEST_OPEN_FILE_TITLE");

    public CSRDialog(SecurityUI frame, String alias) {
        // Modal: a caller's setVisible(true) blocks until Create disposes the dialog or Cancel
        // hides it.
        super(frame, true);
        setFocusTraversalPolicy(new DefaultFocusTraversalPolicy());
        this.ui = frame;
        this.alias = alias;
        setTitle(ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ_TITLE"));
        creatUI();
        WindowUtils.center(this, frame);
        // Closing the window only hides it, the same as Cancel, so doCreation stays false.
        this.setDefaultCloseOperation(this.HIDE_ON_CLOSE);
    }

    /**
     * Creats the dialog ui
     */
    public void creatUI() {
        String msgString = ToolkitResources.getString("SECTOOL.SE.GEN_CERT_REQ_MESSAGE");
        JLabel fileLabel = new JLabel(enterFileName + ":");

        // Default suggestion, e.g. alias mykey gives mykey.csr inside the APPDB directory; no
        // browsing has happened yet, so openDir still equals defaultOpenDir here.
        csrFile = new File(openDir, alias + "." + CERTIFICATE_FILE_EXT);
        fileTextField = new JTextField(csrFile.getPath(), 20);
        fileTextField.setFocusable(true);

        JPanel labelPane = new JPanel();
        labelPane.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 20));

        GridBagLayout gridbag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        labelPane.setLayout(gridbag);

        // The label and text field share row 0 in columns 0 and 1 and stretch horizontally; the
        // same constraints object is reused, so only gridx changes between them.
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        c.gridx = 0;
        gridbag.setConstraints(fileLabel, c);
        labelPane.add(fileLabel);

        c.gridx = 1;
        gridbag.setConstraints(fileTextField, c);
        labelPane.add(fileTextField);

        browseButton = new JButton(this.browseCommand);
        browseButton.setMnemonic(ToolkitResources.getString("CSR_DLG.BROWSE_SHORTCUT").charAt(0));
        browseButton.setToolTipText(ToolkitResources.getString("CSR_DLG.BROWSE_TOOLTIP"));
        // Action commands equal the button labels, and actionPerformed dispatches on these
        // strings.
        browseButton.setActionCommand(this.browseCommand);
        browseButton.addActionListener(this);
        labelPane.add(browseButton);

        // buttons
        createButton = new JButton(this.createCommand);
        createButton.setMnemonic(ToolkitResources.getString("CSR_DLG.CREATE_SHORTCUT").charAt(0));
        createButton.setToolTipText(ToolkitResources.getString("CSR_DLG.CREATE_TOOLTIP"));
        createButton.setActionCommand(this.createCommand);
        createButton.addActionListener(this);

        cancelButton = new JButton(this.cancelCommand);
        cancelButton.setMnemonic(ToolkitResources.getString("CSR_DLG.CANCEL_SHORTCUT").charAt(0));
        cancelButton.setToolTipText(ToolkitResources.getString("CSR_DLG.CANCEL_TOOLTIP"));
        cancelButton.setActionCommand(this.cancelCommand);
        cancelButton.addActionListener(this);

        JPanel buttonPanel = new JPanel();
        // set the buttons focusable
        createButton.setFocusable(true);
        cancelButton.setFocusable(true);
        browseButton.setFocusable(true);
        // add the buttons
        buttonPanel.add(createButton);
        buttonPanel.add(cancelButton);

        Container contentPane = getContentPane();

        // read-only message area styled like a label
        JTextArea msg = new JTextArea(msgString, 4, 30);
        msg.setEditable(false);
        msg.setLineWrap(true);
        msg.setWrapStyleWord(true);
        // Copying the look-and-feel label colours and font makes the read-only wrapped text area
        // look like a multi-line label.
        msg.setBackground((Color) UIManager.get("Label.background"));
        msg.setForeground((Color) UIManager.get("Label.foreground"));
        msg.setFont((Font) UIManager.get("Label.font"));

        contentPane.add(msg, BorderLayout.NORTH);
        contentPane.add(labelPane, BorderLayout.CENTER);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        contentPane.setSize(800, 800);
    }

    public void actionPerformed(ActionEvent evt) {
        String str = evt.getActionCommand();
        if(str.equals(createCommand)) {
            // The typed text gets .csr appended when needed, e.g. keys/mykey becomes
            // keys/mykey.csr.
            csrFile = new File(createExtension(fileTextField.getText()));
            // A bare file name with no directory has a null parent and is written to the current
            // directory.
            if (csrFile.getParentFile() == null || csrFile.getParentFile().exists()) {
                doCreation = true;
            } else {
                // mkdirs creates every missing ancestor; if it fails, a warning is shown and
                // doCreation stays false, but the dialog still closes below.
                if(csrFile.getParentFile().mkdirs())
                    doCreation = true;
                else
                    this.warningMassage(this.badPathNameWarning + ": " +
                            csrFile.getPath());
            }
            // Disposing ends the modal wait whether or not the path was accepted, so the caller
            // must check getDoCreation.
            dispose();
        }
        if(str.equals(cancelCommand))
            setVisible(false);
        if(str.equals(browseCommand))
            selectNewFile();
    }

    private void selectNewFile() {
        String szDir = fileTextField.getText();
        File f = new File(szDir);
        // The field normally holds a file path, so it is used as the chooser's start only when it
        // names an existing directory; otherwise openDir is used.
        if (!f.exists() || !f.isDirectory()) {
            szDir = openDir;
        }
        SmartFileChooser fc = new SmartFileChooser(szDir);
        fc.allowOpenNonExistFiles(true);
        fc.addExtFilter(this.CERTIFICATE_FILE_EXT, this.CERT_REQUEST_DESC);
        fc.setDialogTitle(openFileTitle);
        fc.setApproveButtonMnemonic(ToolkitResources.getString(
                                            "OPEN_SHORTCUT").charAt(0));
        int rVal = fc.showOpenDialog(null);

        if (rVal == JFileChooser.APPROVE_OPTION) {
            // Only an approved pick changes the field and openDir; cancelling the chooser leaves
            // both as they were.
            openDir = fc.getSelectedFile().getParent();
            fileTextField.setText(fc.getSelectedFile().getPath());
        }
    }

    public boolean getDoCreation() {
        return doCreation;
    }

    /**
     * Before Create this is the default from creatUI; after Create it is the typed path with the
     * extension added, even when directory creation failed.
     */
    public File getCsrFile() {
        return csrFile;
    }

    private void warningMassage(String msg) {
        JOptionPane.showMessageDialog(this, msg, ToolkitResources.getString("WARNING"),
                JOptionPane.WARNING_MESSAGE);
    }

    /**
     * If the path specified by the "Enter File Name" text box
     * is not properly terminated with the ".csr" extension,
     * append it to the path. If it is properly terminated, do nothing.
     */
    private String createExtension(String path) {
        // A path shorter than four characters cannot end in .csr, and this check also keeps
        // substring from getting a negative index.
        if ( path.length() < 4) {
            return path + "." + CERTIFICATE_FILE_EXT;
        }
        // Compares the last four characters case-sensitively: a.csr is kept, a.CSR becomes
        // a.CSR.csr and a.txt becomes a.txt.csr.
        if (path.substring(path.length()-4).equals("." + CERTIFICATE_FILE_EXT)){
            return path;
        } else {
            return path + "." + CERTIFICATE_FILE_EXT;
        }
    }

    /**
     * Wraps ClassNotFoundException in the unchecked NoClassDefFoundError, keeping it as the cause,
     * so it can be called from a static field initialiser.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (java.lang.ClassNotFoundException e) {
            throw (java.lang.NoClassDefFoundError) new java.lang.NoClassDefFoundError().initCause(e);
        }
    }
}
