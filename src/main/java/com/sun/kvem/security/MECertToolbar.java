/*
 * Shows a Swing window for managing certificates in an ME keystore, handing nearly all keystore
 * work to an MEKeystoreView whose list and detail panels fill a split pane. createUI binds each
 * localized action to a listener and places it on the File and Action menus and the toolbar.
 * Delete, import and toggle listeners change the ME keystore and then save it. Before each SE
 * import the SE view is dropped, so getKeystoreView asks for an SE keystore under appDB and an
 * alias. Delete and enable start disabled and follow the key list selection through
 * setActionFromListListener.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

public class MECertToolbar extends SecurityUI implements Runnable {

    private static Debug debug = Debug.create(MECertToolbar.class);

    // menu bar, toolbar
    private JMenuBar  menubar = new JMenuBar();
    private JToolBar  toolbar = new JToolBar();

    // me_ks_view, se_ks_view
    MEKeystoreView meKeystoreView = new MEKeystoreView(this);
    /**
     * Built eagerly, but ImportSECertAction nulls it before every import, so getKeystoreView
     * always replaces this instance with one it prompts for.
     */
    SEKeystoreView seKeystoreView = new SEKeystoreView(this);

    /** Actions for the menu bar and toolbar */
    ActionImpl openAction = new ActionImpl(
        ToolkitResources.getString("MECERT.OPEN"),
        ToolkitResources.getString("OPEN_SHORTCUT").charAt(0),
        ToolkitResources.getString("MECERT.OPEN_TOOLTIP"));

    ActionImpl importCertAction = new ActionImpl(
        ToolkitResources.getString("MECERT.IMPORT_CERT") + "...",
        ToolkitResources.getString("MECERT.IMPORT_CERT_SHORTCUT").charAt(0), 
        ToolkitResources.getString("MECERT.IMPORT_CERT_TOOLTIP"));

    ActionImpl importSECertAction = new ActionImpl(
        ToolkitResources.getString("MECERT.IMPORT_SE_CERT"),
        ToolkitResources.getString("MECERT.IMPORT_SE_CERT_SHORTCUT").charAt(0),
        ToolkitResources.getString("MECERT.IMPORT_SE_CERT_TOOLTIP"));

    ActionImpl deleteAction = new ActionImpl(
        ToolkitResources.getString("MECERT.DELETE"),
        ToolkitResources.getString("MECERT.DELETE_SHORTCUT").charAt(0),
        ToolkitResources.getString("MECERT.DELETE_TOOLTIP"));

    ActionImpl exitAction = new ActionImpl(
        ToolkitResources.getString("EXIT"),
        ToolkitResources.getString("EXIT_SHORTCUT").charAt(0),
        ToolkitResources.getString("EXIT_TOOLTIP"));

    ActionImpl enableAction = new ActionImpl(
        ToolkitResources.getString("MECERT.ENABLE_CERT"),
        ToolkitResources.getString("MECERT.ENABLE_CERT_SHORTCUT").charAt(0),
        ToolkitResources.getString("MECERT.ENABLE_CERT_TOOLTIP"));

    /**
     * An action to Delete the selected certificates.
     * This action pops up a dialog
     */
    class DeleteAction implements ActionListener {
        /**
         * Saves whether or not the user confirmed the delete; with no keystore file open,
         * saveKeystore falls back to a save-as chooser.
         */
        public void actionPerformed(ActionEvent ae) {

            // Delete the MEkey  only when user confirmed
            meKeystoreView.ConfirmAndDeleteKey();

            // Save keystore
            meKeystoreView.saveKeystore();
        }
    }

    /**
     * Action to open a keystore file.
     */
    class OpenAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            // openKeystoreFile switches keystoreFile only when checkKeystore accepts the chosen
            // file, so the title refresh after it shows either the new name or the old one.
            meKeystoreView.openKeystoreFile(MECertToolbar.this);
            setTitle();
        }
    }

    class ImportCertAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {

            // import the certificate
            meKeystoreView.importCertificate();
            meKeystoreView.saveKeystore();
        }
    }

    class ImportSECertAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {

            // Clearing the cached SE view forces the ui.getKeystoreView call inside
            // importCertFromSeKeystore to run the SE file and alias prompts again instead of
            // reusing an earlier pick.
            seKeystoreView = null;
            // import from SE keystore
            meKeystoreView.importCertFromSeKeystore();
            meKeystoreView.saveKeystore();
        }
    }

    class ExitAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            dispose();
        }
    }

    class EnableAction implements ActionListener {
        /**
         * toggleCertState works on the key last shown by a single-row selection; this action is
         * enabled only while the list selection is non-empty.
         */
        public void actionPerformed(ActionEvent ae) {
            // enable/disable a cert
            meKeystoreView.toggleCertState();
        }
    }

    /**
     * Field initializers run first, so meKeystoreView already exists and has tried to load
     * _main.mks from appDB; setTitle can therefore include that file name.
     */
    public MECertToolbar() {
        setTitle();
        createUI();
    }

    protected String getIconName() {
        return "ManageCertificatesIcon.png";
    }

    /**
     * Main method to allow this to run as a standalone
     */
    public static void main(String[] args) {
        try {
            MECertToolbar peu = new MECertToolbar();
            peu.setVisible(true);
        } catch(Exception ex) {
            debug.exception(1, ex);
            debug.warning(ex.toString());
        }
    }

    public void run() {
        setVisible(true);

    }

    /**
     * Basic UI for this MECertToolbar, this has the basic menu and a toolbar
     * Add listener for the menu items.
     */
    protected void createUI() {
        openAction.addActionListener(new OpenAction());
        deleteAction.addActionListener(new DeleteAction());
        // Stays disabled until setActionFromListListener reports a non-empty selection.
        deleteAction.setEnabled(false);
        importCertAction.addActionListener(new ImportCertAction());
        importSECertAction.addActionListener(new ImportSECertAction());
        exitAction.addActionListener(new ExitAction());
        enableAction.addActionListener(new EnableAction());
        // Same rule as delete: no enable or disable without a selected certificate.
        enableAction.setEnabled(false);

        JMenu menu = new JMenu(ToolkitResources.getString("FILE"));
        menu.setMnemonic(ToolkitResources.getString("FILE_SHORTCUT").charAt(0));
        menu.add(openAction);
        menu.addSeparator();
        menu.add(exitAction);
        menubar.add(menu);

        JMenu menu2 = new JMenu(ToolkitResources.getString("SECTOOL.ACTION"));
        menu2.setMnemonic(ToolkitResources.getString("SECTOOL.ACTION_SHORTCUT").charAt(0));
        menu2.add(importSECertAction);
        menu2.add(importCertAction);
        menu2.addSeparator();
        menu2.add(deleteAction);
        menubar.add(menu2);

        setJMenuBar(menubar);

        // toolbar with Open, Import and Enable actions
        toolbar.add(openAction);
        toolbar.addSeparator();
        toolbar.add(importCertAction);
        toolbar.addSeparator();
        toolbar.add(enableAction);

        getContentPane().add(toolbar, BorderLayout.NORTH);

        // key list on the left, key details on the right
        JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                meKeystoreView.getKeyListPanel(),
                meKeystoreView.getKeyDetailPanel());
        // Gives the key list 250 pixels of the 600-pixel-wide window set below, leaving the rest
        // for details.
        sp.setDividerLocation(250);
        sp.setContinuousLayout(true);
        getContentPane().add(sp);

        setSize(600, 400);
        // call the createUI from the super class
        super.createUI();
    }

    /**
     * Get SE keystore from the appDB directory
     */
    protected SEKeystoreView getKeystoreView() {
        // Only builds and prompts when no view is cached; otherwise the existing view is returned
        // unchanged.
        if (seKeystoreView == null) {
            seKeystoreView = new SEKeystoreView(this);
            seKeystoreView.removeMouseListener();

            File keystoreFile = SEKeystoreView.showOpenKeystoreFile(this,
                                        new File(ToolkitDirs.APPDB));
            // The user cancelled the file chooser, so there is nothing to import from.
            if (keystoreFile == null) {
                return null;
            }
            seKeystoreView.setKeystoreFile(keystoreFile);
            // checkKeystore fills the list model; a file it rejects yields null so the caller
            // imports nothing.
            if (! seKeystoreView.checkKeystore(keystoreFile)) {
                return null;
            }
            // An empty SE keystore still returns the view; the caller then finds no selected
            // aliases and imports nothing.
            if (seKeystoreView.getListModel().isEmpty()) {
                JOptionPane.showMessageDialog(this,
                    ToolkitResources.getString("MECERT.NO_CERT"),
                    ToolkitResources.getString("MECERT.MESSAGE"),
                    JOptionPane.INFORMATION_MESSAGE);
                meKeystoreView.getKeyList().updateUI();
            } else {
                JSplitPane sp = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                        seKeystoreView.getKeyListPanel(),
                        seKeystoreView.getKeyDetailPanel());
                // Preselects the first alias so pressing OK without clicking imports exactly one
                // certificate.
                seKeystoreView.getKeyList().setSelectedIndex(0);
                if (JOptionPane.showConfirmDialog(this, sp,
                        ToolkitResources.getString("MECERT.SELECT_ALIAS"),
                        JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
                        != JOptionPane.OK_OPTION) {
                    // Cancel or closing the dialog drops the view, so this returns null and the
                    // caller skips the import.
                    seKeystoreView = null;
                }
            }
        }

        return seKeystoreView;
    }

    /**
     * Sets the title to the project name only unless a keystore file is 
     * open - in which case the keystore file name is added.
     */
    public void setTitle() {
        String title = ToolkitResources.getString("MECERT.TITLE");
        // With _main.mks open the title becomes the localized title followed by " [_main.mks]";
        // with no file, only the title.
        if (meKeystoreView.getKeystoreFile() != null) {
            super.setTitle(title + " [" + meKeystoreView.getKeystoreFile().getName() +"]");
        } else {
            super.setTitle(title);
        }
    }


    /**
     * The ME list selection handler passes lsm.isSelectionEmpty() here, so true disables both
     * actions and false enables both.
     */
    void setActionFromListListener(boolean isKeystoreFileEmpty) {
        if (isKeystoreFileEmpty) {
            deleteAction.setEnabled(false);
            enableAction.setEnabled(false);
        } else {
            deleteAction.setEnabled(true);
            enableAction.setEnabled(true);
        }
    }
    
    
    /**
     * Hook that MEKeystoreView calls after a successful open or create; nothing extra is needed in
     * this window.
     */
    public void setActionAfterOpen() {
    }
    
    /**
     * If keystore file has been altered, check if user really wants to
     * quit without saving the file.
     */
    private boolean checkBeforeExit(KeystoreView kv) {
        // ksFileChanged is set by deletes and imports and cleared only by a successful save, so
        // the prompt appears only for unsaved edits.
        if (kv.ksFileChanged) {
            Object [] options = {
                ToolkitResources.getString("SECTOOL.EXIT_WITHOUT_SAVE"),
                ToolkitResources.getString("SECTOOL.SAVE_AND_EXIT"),
                ToolkitResources.getString("CANCEL")};

            SmartInputDialog dlg = new SmartInputDialog(this,
                         ToolkitResources.getString("SECTOOL.TITLE"),
                         ToolkitResources.format("SECTOOL.FILE_NOT_SAVED_MESSAGE",
                                                    kv.keystoreFile),
                         options);
            dlg.pack();
            WindowUtils.center(dlg, this);

            dlg.setVisible(true);

            // The first option exits without saving, the second saves and then exits, and any
            // other answer such as cancel returns false to stay open.
            if (dlg.getInputValue().equals(options[0])) {
                return true;
            } else if (dlg.getInputValue().equals(options[1])) {
                kv.saveKeystore();
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }
}
