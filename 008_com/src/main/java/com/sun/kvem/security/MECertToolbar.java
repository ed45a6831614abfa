/*
 * Runs a certificate manager window for the ME keystore: a toolbar and menus whose actions
 * delegate to meKeystoreView, above a split pane of its alias list and details. The import and
 * delete actions call saveKeystore straight after their view operation. getSEKeystoreView lazily
 * opens an SE keystore and asks the user to pick an alias from it. ImportSECertAction clears the
 * cached SE view first, so each such import opens and prompts again. The delete action stays
 * disabled until setActionFromListListener reports a non-empty list.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;

public class MECertToolbar extends SecurityUI implements Runnable {

    private final static Debug debug = Debug.create( MECertToolbar.class );

    private JMenuBar menubar = new JMenuBar();
    private JToolBar toolbar = new JToolBar();

    /**
     * Both views are built in field initializers, so they exist before the constructor calls
     * setTitle and createUI.
     */
    MEKeystoreView meKeystoreView = new MEKeystoreView(this);
    /**
     * getSEKeystoreView builds a new view only when this is null.
     */
    SEKeystoreView seKeystoreView = new SEKeystoreView(this);

    ActionImpl openAction = 
        new ActionImpl( ToolkitResources.getString("MECERT.OPEN"), 
        ToolkitResources.getString("OPEN_SHORTCUT").charAt(0),
        ToolkitResources.getString("MECERT.OPEN_TOOLTIP") );

    ActionImpl importCertAction = 
    	 new ActionImpl( ToolkitResources.getString("MECERT.IMPORT_CERT") +
             "...", ToolkitResources.getString(
                                "MECERT.IMPORT_CERT_SHORTCUT").charAt(0),
             ToolkitResources.getString("MECERT.IMPORT_CERT_TOOLTIP") );

    ActionImpl importSECertAction = new ActionImpl(
            ToolkitResources.getString("MECERT.IMPORT_SE_CERT"), 
            ToolkitResources.getString(
                "MECERT.IMPORT_SE_CERT_SHORTCUT").charAt(0),
            ToolkitResources.getString("MECERT.IMPORT_SE_CERT_TOOLTIP") );

    ActionImpl deleteAction = 
    	new ActionImpl( ToolkitResources.getString("MECERT.DELETE"),
    	ToolkitResources.getString( "MECERT.DELETE_SHORTCUT" ).charAt(0), 
    	ToolkitResources.getString("MECERT.DELETE_TOOLTIP" ));	
	
    ActionImpl exitAction = 
    	new ActionImpl( ToolkitResources.getString("EXIT"),
    	ToolkitResources.getString( "EXIT_SHORTCUT" ).charAt( 0 ),
    	ToolkitResources.getString( "EXIT_TOOLTIP" ) );
    	
    
    
    public MECertToolbar() {
	// No keystore file is open yet, so this sets the plain title.
	setTitle();
	createUI();
    }
    
    public static void main(String[] args) {
	// Exceptions while building the window are only logged, and nothing is shown.
	try {

            (new MECertToolbar()).setVisible(true);

	} catch (Exception e) {
	    debug.exception(1, e);
	    debug.warning(e.toString());
	}

    }

    /**
     * Shows the window, so the frame can be passed to anything that runs a Runnable.
     */
    public void run() {
	setVisible(true);
    }

  /**
   * Builds the menus, toolbar and key list panes.
   * It is called by the constructor only.
   */
    protected void createUI() {	

        openAction.addActionListener(new OpenAction());
        deleteAction.addActionListener(new DeleteAction());
	// Disabled until a list listener reports entries through setActionFromListListener.
	deleteAction.setEnabled(false);
        importCertAction.addActionListener(new ImportCertAction());
        importSECertAction.addActionListener(new ImportSECertAction());
        exitAction.addActionListener(new ExitAction());

        JMenu fileMenu = new JMenu(ToolkitResources.getString("FILE") );
        fileMenu.setMnemonic(ToolkitResources.getString("FILE_SHORTCUT"
            ).charAt( 0 ));	
        fileMenu.add(openAction);
        fileMenu.addSeparator();
	fileMenu.add(exitAction);		
	
        menubar.add(fileMenu);

	JMenu actionMenu = new JMenu(ToolkitResources.getString(
            "SECTOOL.ACTION"));  
        actionMenu.setMnemonic(ToolkitResources.getString(
            "SECTOOL.ACTION_SHORTCUT").charAt( 0 ));
        actionMenu.add( importSECertAction );
        actionMenu.add( importCertAction );
	actionMenu.addSeparator();
	actionMenu.add( deleteAction );
        menubar.add(actionMenu);
	setJMenuBar(menubar);

	// The toolbar carries only open and certificate import; the SE import, delete and exit actions
	// are reachable from the menus.
	toolbar.add(openAction);
  	toolbar.addSeparator();
	toolbar.add(importCertAction);
        getContentPane().add(toolbar, BorderLayout.NORTH); 

	JSplitPane keyListAndDetailPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                         meKeystoreView.getKeyListPanel(), 
                                         meKeystoreView.getKeyDetailPanel());
        // The divider sits 250 pixels from the left, which gives the alias list that width in the
        // 600-pixel-wide window.
        keyListAndDetailPane.setDividerLocation(250);
	keyListAndDetailPane.setContinuousLayout(true);
	getContentPane().add(keyListAndDetailPane);
	
	setSize(600, 400);
	
	// Called last, after this window's own menus and panes are in place.
	super.createUI();

    }

    protected String getIconName() {
        return "manage-cert.gif";
    }

    protected SEKeystoreView getSEKeystoreView() {
        if (seKeystoreView == null) {
            seKeystoreView = new SEKeystoreView(this); 
            seKeystoreView.removeMouseListener();
            // Shows the chooser; if no valid file is opened, getKeyStore is null and this method
            // returns null.
            seKeystoreView.openKeystoreFile();
	    if (seKeystoreView.getKeyStore() == null) {
	        return null;	        
	    } else {  
	        // An empty SE keystore gives an information message, and the empty view is still
	        // returned.
	        if ( seKeystoreView.getListModel().isEmpty()) {
	            JOptionPane.showMessageDialog(this, 
                    ToolkitResources.getString("MECERT.NO_CERT"), 
                    ToolkitResources.getString("MECERT.MESSAGE"), JOptionPane.INFORMATION_MESSAGE);
                    meKeystoreView.getKeyList().updateUI();
                } else {
                    JSplitPane seKSAndDetailPane 
		        = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
       		    seKeystoreView.getKeyListPanel(), 
		        seKeystoreView.getKeyDetailPanel());
                    // The first alias is preselected, so pressing OK without a click chooses it.
                    seKeystoreView.getKeyList().setSelectedIndex(0);
                    if (JOptionPane.showConfirmDialog(this, 
		        seKSAndDetailPane, ToolkitResources.getString(
                    "MECERT.SELECT_ALIAS"), 
                    JOptionPane.OK_CANCEL_OPTION, 
                    JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
                      // Any choice other than OK drops the view, so the method returns null and
                      // the next call prompts again.
                      seKeystoreView = null; 
                    } 
		}
	    }
        } 
        return seKeystoreView;
            
    }
    
    public void setTitle() {
	String title = ToolkitResources.getString("MECERT.TITLE");
    	if (meKeystoreView.getKeystoreFile() != null) {
            // The bracketed file name shows the open keystore, for example "Title [keys.ks]".
            setTitle(title + " [" + 
    	    meKeystoreView.getKeystoreFile().getName() + "]");
        } else {
            setTitle(title);
    	}
    }

    void setActionFromListListener(boolean isEmpty) {
	if (isEmpty) {
	    deleteAction.setEnabled(false);
	} else {
	    deleteAction.setEnabled(true);
        }
    }

    public void setActionAfterOpen() {
	// nothing to do after opening a keystore here
    }

    /**
     * Returns true when exiting may go ahead. With unsaved changes, the first option exits without
     * saving, the second saves and then exits, and any other answer, such as Cancel, returns
     * false.
     */
    private boolean checkBeforeExit(KeystoreView keystoreView) {
	if (keystoreView.ksFileChanged) {

	    Object[] options = {
		ToolkitResources.getString("SECTOOL.EXIT_WITHOUT_SAVE"), 
		ToolkitResources.getString("SECTOOL.SAVE_AND_EXIT"),
		ToolkitResources.getString("CANCEL") 
	    };

	    SmartInputDialog inputDialog = 
		new SmartInputDialog(this, 
		    ToolkitResources.getString("SECTOOL.TITLE"),  
		    ToolkitResources.format(
			"SECTOOL.FILE_NOT_SAVED_MESSAGE", 
			keystoreView.keystoreFile), options);

            inputDialog.pack();
            WindowUtils.center(inputDialog, this);
            inputDialog.setVisible(true);

            // Options are matched by their displayed text, so the three resource strings must
            // differ.
            if (inputDialog.getInputValue().equals((String) options[0])) {
                return true;
            } else if (inputDialog.getInputValue().equals((String) options[1])) {
	        keystoreView.saveKeystore();
                return true;
            } else {
                return false;
            }
	} else {
	    return true;
	}
    }

    class ExitAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
  
            dispose();
        }
    }

    class ImportSECertAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Clearing the cache makes any getSEKeystoreView call during this import open a
            // keystore and ask for an alias afresh.
            seKeystoreView = null;
            meKeystoreView.importCertFromSeKeystore();
            // Saves at once, so the import reaches the keystore file without a separate save step.
            meKeystoreView.saveKeystore();
        }
    }

    class ImportCertAction implements ActionListener {

	public void actionPerformed( ActionEvent e ) {	
            meKeystoreView.importCertificate();
	    // saveKeystore runs even if the user cancelled the chooser or the import failed.
	    meKeystoreView.saveKeystore();
	}	
    }
    
    class OpenAction implements ActionListener {

	public void actionPerformed( ActionEvent e ) {

	    meKeystoreView.openKeystoreFile();
	    // Refreshes the title to show the newly opened file's name.
	    setTitle();
	}
    }

    
    class DeleteAction implements ActionListener {

	public void actionPerformed(ActionEvent e) {

	    meKeystoreView.ConfirmAndDeleteKey();
	    // Saves immediately after the prompt, whether or not the user confirmed the deletion.
	    meKeystoreView.saveKeystore();
	}
    }

}
