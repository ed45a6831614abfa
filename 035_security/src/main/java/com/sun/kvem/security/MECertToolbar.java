/*
 * Builds a certificate-manager window for an ME keystore. A File menu, an Action menu and a
 * toolbar share ActionImpl objects, and each object's listener is an inner class that calls into
 * meKeystoreView; the import and delete listeners save the keystore straight after. The ME
 * keystore's list and detail panels fill a split pane. getKeystoreView supplies an SE keystore
 * view on demand by asking the user for a file and an entry. setActionFromListListener and
 * setTitle keep the actions and the window title in step with the ME view.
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
    private JMenuBar menubar = new JMenuBar();
    private JToolBar toolbar = new JToolBar();
    /**
     * Both views are constructed with this window. meKeystoreView backs the main panels and every
     * menu and toolbar action.
     */
    MEKeystoreView meKeystoreView = new MEKeystoreView(this);
    /**
     * Starts non-null, so getKeystoreView returns it untouched until ImportSECertAction clears it;
     * the next call then rebuilds it from a file the user picks.
     */
    SEKeystoreView seKeystoreView = new SEKeystoreView(this);

    /**
     * Each action takes its label, its mnemonic (the first character of a resource string) and its
     * tooltip from ToolkitResources. An action added to both a menu and the toolbar is the same
     * object in both places.
     */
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
    /**
     * Appears only on the toolbar, not in any menu.
     */
    ActionImpl enableAction = new ActionImpl(
    		ToolkitResources.getString("MECERT.ENABLE_CERT"),
    		ToolkitResources.getString("MECERT.ENABLE_CERT_SHORTCUT").charAt(0),
    		ToolkitResources.getString("MECERT.ENABLE_CERT_TOOLTIP"));
    
    public MECertToolbar() {
       
        setTitle();
        createUI();                
    }

    /**
     * Standalone entry point; an exception thrown while building or showing the window is logged
     * through debug instead of escaping main.
     */
    public static void main(String[] args) {
        try {
            new MECertToolbar().setVisible(true);
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
        }
    }
    
    /**
     * Shows the window for a caller that holds it as a Runnable.
     */
    public void run() {
        setVisible(true);
    }
    
    protected void createUI() {
    	openAction.addActionListener(new OpenAction());
        deleteAction.addActionListener(new DeleteAction());
        // Delete and enable start off; setActionFromListListener turns them on once the key list
        // is non-empty.
        deleteAction.setEnabled(false);
        importCertAction.addActionListener(new ImportCertAction());
        importSECertAction.addActionListener(new ImportSECertAction());
        exitAction.addActionListener(new ExitAction());
        enableAction.addActionListener(new EnableAction());
        enableAction.setEnabled(false);

        JMenu fileMenu = new JMenu(ToolkitResources.getString("FILE"));
        fileMenu.setMnemonic(ToolkitResources.getString("FILE_SHORTCUT").charAt(0));
        fileMenu.add(openAction);
        fileMenu.addSeparator();
        fileMenu.add(exitAction);
        menubar.add(fileMenu);

        JMenu actionMenu = new JMenu(ToolkitResources.getString("SECTOOL.ACTION"));
        actionMenu.setMnemonic(ToolkitResources.getString("SECTOOL.ACTION_SHORTCUT").charAt(0));
        actionMenu.add(importSECertAction);
        actionMenu.add(importCertAction);
        actionMenu.addSeparator();
        actionMenu.add(deleteAction);

        menubar.add(actionMenu);
        this.setJMenuBar(menubar);
		
        toolbar.add(openAction);
        toolbar.addSeparator();
        toolbar.add(importCertAction);
        toolbar.addSeparator();
        toolbar.add(enableAction);
        
        // The toolbar goes to NORTH; the split pane, added below without a constraint, takes the
        // remaining space of the content pane.
        getContentPane().add(toolbar, BorderLayout.NORTH);
        
		JSplitPane pane =  new JSplitPane(
		       JSplitPane.HORIZONTAL_SPLIT,
		       meKeystoreView.getKeyListPanel(),
		       meKeystoreView.getKeyDetailPanel());
		// 250 pixels of the 600-pixel-wide window go to the key list on the left.
		pane.setDividerLocation(250);
		pane.setContinuousLayout(true);
		getContentPane().add(pane);
						
		this.setSize(600, 400);
		// The superclass step runs last, after every component and the size are in place.
		super.createUI();
	 }

    protected String getIconName() {
    	return "ManageCertificatesIcon.png";
    }
   
    /**
     * Rebuilds the view only when the field is null: the user picks a keystore file starting in
     * ToolkitDirs.APPDB. Null comes back if the chooser returns no file or checkKeystore rejects
     * the file. An empty keystore shows a notice and still returns the view. Otherwise the SE list
     * and details appear in an OK/Cancel dialog, and any answer but OK clears the field so that
     * null is returned.
     */
    protected SEKeystoreView getKeystoreView() {
        if (seKeystoreView == null) {
            seKeystoreView = new SEKeystoreView(this);
            seKeystoreView.removeMouseListener();
            File file = SEKeystoreView.showOpenKeystoreFile(this,
                                   new File(ToolkitDirs.APPDB));

            if (file == null) return null;

            seKeystoreView.setKeystoreFile(file);
            if (!seKeystoreView.checkKeystore(file)) return null;
            if (seKeystoreView.getListModel().isEmpty()) {
                    JOptionPane.showMessageDialog(this,
                        ToolkitResources.getString("MECERT.NO_CERT"),
                        ToolkitResources.getString("MECERT.MESSAGE"),
                        JOptionPane.INFORMATION_MESSAGE);
                    meKeystoreView.getKeyList().updateUI();
            } else {
                JSplitPane pane =  new JSplitPane(
                                            JSplitPane.HORIZONTAL_SPLIT,
                                            seKeystoreView.getKeyListPanel(),
                                            seKeystoreView.getKeyDetailPanel());

                // Preselecting the first entry means pressing OK without clicking still leaves an
                // entry selected.
                seKeystoreView.getKeyList().setSelectedIndex(0);
                int rc  = JOptionPane.showConfirmDialog(this, pane,
                          ToolkitResources.getString("MECERT.SELECT_ALIAS"),
                          JOptionPane.OK_CANCEL_OPTION, -1);
                if (rc != JOptionPane.OK_OPTION) {
                    // Clearing the field makes this call return null and forces a new prompt on
                    // the next call.
                    seKeystoreView = null;
                }
            }
        }
        return seKeystoreView;
    }
    
    class OpenAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            meKeystoreView.openKeystoreFile(MECertToolbar.this);
            // Refreshed after opening so the title shows the newly opened file name.
            setTitle();
        }         
    }
    
    class ExitAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            MECertToolbar.this.dispose();
        }         
    }

    class ImportSECertAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            seKeystoreView = null;  // force the user to select a cert
            meKeystoreView.importCertFromSeKeystore();
            // The ME keystore is written to disk at once after each import; delete does the same.
            meKeystoreView.saveKeystore();
        }         
    }
    
    class ImportCertAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            meKeystoreView.importCertificate();
            meKeystoreView.saveKeystore();
        }         
    }
    
    class EnableAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            meKeystoreView.toggleCertState();
        }         
    }
    
    class DeleteAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            meKeystoreView.ConfirmAndDeleteKey();
            meKeystoreView.saveKeystore();
        }         
    }
    
    
    /**
     * Appends the bare file name in brackets: an open file named ks.jks gives the resource title
     * followed by " [ks.jks]", and no open file gives the plain title.
     */
    public void setTitle() {
        String title = ToolkitResources.getString("MECERT.TITLE");
        if (meKeystoreView.getKeystoreFile() != null)
            setTitle(title + " [" + meKeystoreView.getKeystoreFile().getName() + "]");
        else
            setTitle(title);
    }
    
    public void setActionAfterOpen() {
    }
    
    /**
     * Both actions follow the list: isEmpty true turns delete and enable off, and false turns both
     * on.
     */
    void setActionFromListListener(boolean isEmpty) {            
        if(isEmpty){            
            deleteAction.setEnabled(false);            
            enableAction.setEnabled(false);
        } else {            
            deleteAction.setEnabled(true);            
            enableAction.setEnabled(true);
        }
    }
    
    /**
     * Returns whether closing may go ahead. It returns true at once when the view has no unsaved
     * changes. Otherwise it asks with three options: discard returns true, save calls saveKeystore
     * and then returns true, and any other answer returns false.
     */
    private boolean checkBeforeExit(KeystoreView keystoreView) {
        if(keystoreView.ksFileChanged) {

            Object[] options = { ToolkitResources.getString("SECTOOL.EXIT_WITHOUT_SAVE"),
                                 ToolkitResources.getString("SECTOOL.SAVE_AND_EXIT"),
                                 ToolkitResources.getString("CANCEL") };
                                 
            SmartInputDialog saveDialog = new SmartInputDialog(this,
                                        ToolkitResources.getString("SECTOOL.TITLE"),
                                        ToolkitResources.format("SECTOOL.FILE_NOT_SAVED_MESSAGE",
                                                                keystoreView.keystoreFile),
                                        options);
            saveDialog.pack();
            WindowUtils.center(saveDialog, this);
            saveDialog.setVisible(true);
            // Answers are matched against the same option strings passed to the dialog.
            if(saveDialog.getInputValue().equals(options[0])) {
                return true;    // don't save and exit
            } else if(saveDialog.getInputValue().equals(options[1])) {
                keystoreView.saveKeystore();    // save and exit
                return true;
            } else {
                return false;   // cancel
            }

        }
        return true;
    }
}
