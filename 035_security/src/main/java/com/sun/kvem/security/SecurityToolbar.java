/*
 * Builds a two-tab keystore manager: tab 0 holds an SE keystore's list and detail panels, and tab
 * 1 holds an ME keystore's. currentKS points at the view on the selected tab. New, Open, Save,
 * Save As, Import and Delete all act on currentKS, so TabChangeListener swaps it and recomputes
 * every action's enabled state. Export always imports into the ME view from the SE keystore, and
 * Sign Jar passes this window to SUNJavaKeystoreJarSigner. The window's close button and the Exit
 * action both run checkBeforeExit on both views, and the window is disposed only if neither prompt
 * is cancelled.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SecurityToolbar extends SecurityUI implements Runnable {
    private static Debug debug = Debug.create(SecurityToolbar.class);
    /**
     * Tab indices. They must match the order of the addTab calls in createUI: SE first, then ME.
     */
    private static final int SE_TAB_FOCUSED = 0;
    private static final int ME_TAB_FOCUSED = 1;
    
    private JMenuBar menubar = new JMenuBar();
    private JToolBar toolbar = new JToolBar();
    SEKeystoreView seKeystoreView = new SEKeystoreView(this);
    MEKeystoreView meKeystoreView = new MEKeystoreView(this);
    /**
     * Starts on the SE view because tab 0 is the first tab added; TabChangeListener reassigns it
     * on every tab switch.
     */
    KeystoreView currentKS = seKeystoreView;

    private JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
    

    /**
     * Each action takes its label, its mnemonic (the first character of a resource string) and its
     * tooltip from ToolkitResources. Actions placed both in a menu and on the toolbar are the same
     * object in both places.
     */
    ActionImpl newAction = new ActionImpl(
            ToolkitResources.getString("SECTOOL.NEW"),
            ToolkitResources.getString("SECTOOL.NEW_SHORTCUT").charAt(0),
            ToolkitResources.getString("SECTOOL.NEW_TOOLTIP"));
    ActionImpl openAction = new ActionImpl(
            ToolkitResources.getString("SECTOOL.OPEN"),
            ToolkitResources.getString("SECTOOL.OPEN_SHORTCUT").charAt(0),
            ToolkitResources.getString("SECTOOL.OPEN_TOOLTIP"));
    ActionImpl saveAction = new ActionImpl(
            ToolkitResources.getString("SECTOOL.SAVE"),
            ToolkitResources.getString("SECTOOL.SAVE_SHORTCUT").charAt(0),
            ToolkitResources.getString("SECTOOL.SAVE_TOOLTIP"));
    ActionImpl saveAsAction = new ActionImpl(
            ToolkitResources.getString("SECTOOL.SAVE_AS"),
            ToolkitResources.getString("SECTOOL.SAVE_AS_SHORTCUT").charAt(0),
            ToolkitResources.getString("SECTOOL.SAVE_AS_TOOLTIP"));
    ActionImpl importCertAction = new ActionImpl(
            ToolkitResources.getString("SECTOOL.IMPORT_CERT"),
            ToolkitResources.getString("SECTOOL.IMPORT_CERT_SHORTCUT").charAt(0),
            ToolkitResources.getString("SECTOOL.IMPORT_CERT_TOOLTIP"));
    ActionImpl exportCertAction = new ActionImpl(
            ToolkitResources.getString("SECTOOL.EXPORT_CERT"),
            ToolkitResources.getString("SECTOOL.EXPORT_CERT_SHORTCUT").charAt(0),
            ToolkitResources.getString("SECTOOL.EXPORT_CERT_TOOLTIP"));
    ActionImpl signJarAction = new ActionImpl(
            ToolkitResources.getString("SECTOOL.SIGN_JAR"),
            ToolkitResources.getString("SECTOOL.SIGN_JAR_SHORTCUT").charAt(0),
            ToolkitResources.getString("SECTOOL.SIGN_JAR_TOOLTIP"));
    ActionImpl deleteAction = new ActionImpl(
            ToolkitResources.getString("SECTOOL.DELETE"),
            ToolkitResources.getString("SECTOOL.DELETE_SHORTCUT").charAt(0),
            ToolkitResources.getString("SECTOOL.DELETE_TOOLTIP"));
    ActionImpl exitAction = new ActionImpl(
            ToolkitResources.getString("EXIT"),
            ToolkitResources.getString("EXIT_SHORTCUT").charAt(0),
            ToolkitResources.getString("EXIT_TOOLTIP"));


    public SecurityToolbar() {
    	// The frame does nothing on close by itself, so this listener decides. The && skips the ME
    	// prompt when the SE prompt is cancelled, and the window is disposed only when both checks
    	// return true.
    	this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener( new WindowAdapter()
        { public void windowClosing(WindowEvent event){
            if(checkBeforeExit(seKeystoreView)&&
               checkBeforeExit(meKeystoreView)) dispose();
        }});
        setTitle();
        createUI();
    }

    public static void main(String[] args) {
        // Any exception from construction or display is logged through debug rather than escaping
        // main.
        try {
        SecurityToolbar sec = new SecurityToolbar();            
        sec.setVisible(true);            
        } catch(Exception ex) {
            debug.exception(1, ex); 
            debug.warning(ex.toString());
        }            
    }        
    
    /**
     * Shows the window for a caller that holds it as a Runnable.
     */
    public void run() {
        setVisible(true);
    }
 
    protected void createUI() {

        newAction.addActionListener(new NewAction());
        openAction.addActionListener(new OpenAction());
        saveAction.addActionListener(new SaveAction());
        // Save, Save As and Import stay off until a keystore file is open, through
        // setActionAfterOpen or a tab switch. Delete, export and sign wait for list entries.
        saveAction.setEnabled(false);
        saveAsAction.addActionListener(new SaveAsAction());
        saveAsAction.setEnabled(false);
        deleteAction.addActionListener(new DeleteAction());
        deleteAction.setEnabled(false);
        importCertAction.addActionListener(new ImportCertAction());
        importCertAction.setEnabled(false);
        // Listener class names here start in lower case and share their names with the action
        // fields.
        exportCertAction.addActionListener(new exportCertAction());
        signJarAction.addActionListener(new signJarAction());
        exportCertAction.setEnabled(false);
        signJarAction.setEnabled(false);
        exitAction.addActionListener(new ExitAction());        

        JMenu fileMenu = new JMenu(ToolkitResources.getString("FILE"));
        fileMenu.setMnemonic(ToolkitResources.getString("FILE_SHORTCUT").charAt(0));
        fileMenu.add(newAction);
        fileMenu.add(openAction);
        fileMenu.add(saveAction);
        fileMenu.add(saveAsAction);
        fileMenu.addSeparator();
        fileMenu.add(exitAction);
        menubar.add(fileMenu);

        JMenu actionMenu = new JMenu(ToolkitResources.getString("SECTOOL.ACTION"));
        actionMenu.setMnemonic(ToolkitResources.getString("SECTOOL.ACTION_SHORTCUT").charAt(0));
        actionMenu.add(exportCertAction);
        actionMenu.add(importCertAction);
        actionMenu.addSeparator();
        actionMenu.add(deleteAction);
        menubar.add(actionMenu);

        this.setJMenuBar(menubar);
        
        toolbar.add(newAction);
        toolbar.add(openAction);
        // Sign Jar is on the toolbar only; export and import are in the Action menu only.
        toolbar.add(signJarAction);
        toolbar.add(saveAction);
        toolbar.addSeparator();
        getContentPane().add(toolbar, BorderLayout.NORTH);
                           
        JSplitPane leftPane =  new JSplitPane(
                                        JSplitPane.HORIZONTAL_SPLIT,
                                        seKeystoreView.getKeyListPanel(),
                                        seKeystoreView.getKeyDetailPanel());


        JSplitPane rightPane =  new JSplitPane(
                                        JSplitPane.HORIZONTAL_SPLIT,
                                        meKeystoreView.getKeyListPanel(),
                                        meKeystoreView.getKeyDetailPanel());

        // The ME list gets 250 pixels and the SE list only 70; both panes redraw continuously
        // while the divider is dragged.
        rightPane.setDividerLocation(250);  
        leftPane.setDividerLocation(70);    

        leftPane.setContinuousLayout(true);
        rightPane.setContinuousLayout(true);

        // The SE pane is added first and the ME pane second, giving the indices SE_TAB_FOCUSED and
        // ME_TAB_FOCUSED.
        tabbedPane.addTab(ToolkitResources.getString("SECTOOL.J2SE_TAB"), leftPane);
        tabbedPane.addTab(ToolkitResources.getString("SECTOOL.J2ME_TAB"), rightPane);
        tabbedPane.setMnemonicAt(SE_TAB_FOCUSED, ToolkitResources.getString("SECTOOL.J2SE_TAB_SHORTCUT").charAt(0));
        tabbedPane.setMnemonicAt(ME_TAB_FOCUSED, ToolkitResources.getString("SECTOOL.J2ME_TAB_SHORTCUT").charAt(0));
        // Fires on every tab switch and keeps currentKS and the action states in step with the
        // visible tab.
        tabbedPane.addChangeListener(new TabChangeListener());        
        
        getContentPane().add(tabbedPane);
        
        this.setSize(600, 400);
        WindowUtils.center(this, null);
    }

    /**
     * Returns the SE view made with the window, with no prompt or file selection.
     */
    protected SEKeystoreView getKeystoreView() {
    	return seKeystoreView;
    }

    protected MEKeystoreView getMEKeystoreView() {
    	return meKeystoreView;
    }
    protected String getIconName() {
        return "sign-win.gif";
    }

    /**
     * Uses whichever view is on the selected tab, so switching tabs changes the file name shown.
     */
    public void setTitle() {
        String title = ToolkitResources.getString("SECTOOL.TITLE");
        if (currentKS.getKeystoreFile() != null)
            setTitle(title + " [" + currentKS.getKeystoreFile().getName() + "]");
        else
            setTitle(title);
    }
    
    /**
     * Only turns the file-level actions on once currentKS has a file; it never turns them off.
     * Turning them off is left to TabChangeListener when the new tab has no file.
     */
    public void setActionAfterOpen() {
        if (currentKS.getKeystoreFile() != null) {
            saveAction.setEnabled(true);
            saveAsAction.setEnabled(true);
            importCertAction.setEnabled(true);
            
        }
    }
    
    public void setSelectedTab(int tabIndex) {
        tabbedPane.setSelectedIndex(tabIndex);
    }
    
    /**
     * Example: on the SE tab, a non-empty list turns delete, export and sign on. On the ME tab, a
     * non-empty list turns delete on and leaves export and sign as they were. An empty list on
     * either tab turns all three off.
     */
    void setActionFromListListener(boolean isEmpty) {            
        if(isEmpty){            
            deleteAction.setEnabled(false);
            exportCertAction.setEnabled(false);
            signJarAction.setEnabled(false);
        } else {            
            deleteAction.setEnabled(true);
            if (currentKS.isSEKeyStore()) {
                exportCertAction.setEnabled(true);
                signJarAction.setEnabled(true);
            }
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
                                 ToolkitResources.getString("SECTOOL.CANCEL") };
                                 
            SmartInputDialog saveDialog = new SmartInputDialog(this,
                                      ToolkitResources.getString("SECTOOL.TITLE"),
                                      ToolkitResources.format("SECTOOL.FILE_NOT_SAVED_MESSAGE",
                                                              keystoreView.keystoreFile),
                                                              options);
            saveDialog.pack();
            WindowUtils.center(saveDialog, this);
            saveDialog.setVisible(true);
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
    
    class NewAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // createKeystore runs on a new thread, so actionPerformed returns straight away and
            // the event thread is not held while it runs.
            new Thread (
            new Runnable() {
            public void run() {
            currentKS.createKeystore();
            }})            
            .start();            
        }          
    }
    class OpenAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {                               
            currentKS.openKeystoreFile();
            // The title is refreshed after opening so it shows the new file name.
            setTitle();
        }          
    }    
    class SaveAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            currentKS.saveKeystore();
        }          
    }    
    class SaveAsAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            currentKS.saveAsKeystore();
        }          
    }    
    class ImportCertAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {                        
            currentKS.importCertificate();          
        }          
    }

    class exportCertAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Always imports into meKeystoreView from the SE keystore, whichever tab is selected.
            // The action is enabled only while currentKS is an SE keystore.
            meKeystoreView.importCertFromSeKeystore();
        }
    }
    
    class signJarAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // A new signer is built for each click, with this window passed to it.
            new SUNJavaKeystoreJarSigner(SecurityToolbar.this).signJarAction();
        }
    }
    
    class DeleteAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {                        
            currentKS.ConfirmAndDeleteKey();            
        }          
    }
    
    class ExitAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {            
            // The same two-step unsaved-changes check as the window's close button.
            if(checkBeforeExit(seKeystoreView)&&
               checkBeforeExit(meKeystoreView)) dispose();
        }         
    }
    
    class TabChangeListener implements ChangeListener {
        public void stateChanged(ChangeEvent e) {
            // Reassigns currentKS from the selected index, then recomputes every action from that
            // view's state.
            if(tabbedPane.getSelectedIndex() == SE_TAB_FOCUSED) {
                currentKS = seKeystoreView;
            } else if (tabbedPane.getSelectedIndex() == ME_TAB_FOCUSED) {
                currentKS = meKeystoreView;
            }
            setTitle();
            if (currentKS.getKeystoreFile() != null) {
                importCertAction.setEnabled(true);
                saveAction.setEnabled(true);
                saveAsAction.setEnabled(true);
                // With a file open, delete needs a selected entry, and export and sign also need
                // an SE keystore. Example: on the ME tab with an entry selected, delete is on and
                // export and sign are off.
                if(currentKS.keyList.getSelectedIndex() == -1) {
                    deleteAction.setEnabled(false);
                    exportCertAction.setEnabled(false);
                    signJarAction.setEnabled(false);                    
                } else if (!currentKS.isSEKeyStore()) {
                    deleteAction.setEnabled(true);
                    exportCertAction.setEnabled(false);
                    signJarAction.setEnabled(false);
                } else {
                    deleteAction.setEnabled(true);
                    exportCertAction.setEnabled(true);
                    signJarAction.setEnabled(true);
                }
            } else {
                // With no file on the new tab, every action except New, Open and Exit is turned
                // off.
                importCertAction.setEnabled(false);
                saveAction.setEnabled(false);
                saveAsAction.setEnabled(false);
                exportCertAction.setEnabled(false);
                signJarAction.setEnabled(false);
                deleteAction.setEnabled(false);
            }
            
        }
    }
}
