/*
 * Key tool window specialised to sign one update file: it installs a SignJppAction as the sign
 * action and disables loading a token keystore. Signing checks that a file was given and that the
 * keystore and selected alias are usable, then hands the work to UpdateFileSigner. On success the
 * window closes; on failure it stays open and shows an error.
 */
package com.sun.kvem.security;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ActionImpl;
import com.sun.kvem.util.ToolkitResources;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public final class PaymentKeyTool extends AbstractSEKeyTool {

    private File updateFile = null;

    static{
	// Because these names are assigned in a static initializer, they are inherited static fields,
	// set when this class is initialized.
	debug = Debug.create(PaymentKeyTool.class);
	windowTitle = ToolkitResources.getString("PAYMENT_SETTINGS.SECTOOL.TITLE");
    }

    /**
     * Only this constructor supplies updateFile; with the no-argument one it stays null and
     * signing just logs and returns.
     */
    public PaymentKeyTool(File f) {
    	this();
    	updateFile = f;
    }

    public PaymentKeyTool() {
	super();
    }

    protected void createUI() {
	  // Assigned before super.createUI() so the action is in place while the inherited UI is
	  // built; the token keystore action is disabled only after that build.
	  signAction = new SignJppAction();
	  super.createUI();
	  loadTokenKs.setEnabled(false);
	  
    }


    class SignJppAction extends ActionImpl {

    	public SignJppAction(){
	    super(ToolkitResources.getString("PAYMENT_SETTINGS.SECTOOL.SIGN"),
		    ToolkitResources.getString("PAYMENT_SETTINGS.SECTOOL.SIGN_SHORTCUT").charAt(0),
		    ToolkitResources.getString("PAYMENT_SETTINGS.SECTOOL.SIGN_TOOLTIP"));
	    putValue(Action.SMALL_ICON,ToolkitResources.getIcon("sign.png"));
	    // F9 with no modifiers triggers signing.
	    putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_F9,0));
	}
    	
    	public void actionPerformed(ActionEvent e){
    		
    		if(updateFile == null){
    			debug.println(2,"Can't sign jpp is null !");
    			return;
    		}
	    // The selection is saved and set again after any refresh, so the alias the user picked is
	    // the one checked and used for signing.
	    Object curAlias = keystoreView.getKeyList().getSelectedValue();
		if(!keystoreView.isValid()){
		    // invalid keystore, lets try to load it
		    debug.println(3,"Keystore is invalid or inaccesible");
		    // A synthetic event runs the refresh action to reload an invalid keystore.
		    refreshAction.actionPerformed(new ActionEvent(this, 1, "refresh"));
		    if(keystoreView.isValid())
			keystoreView.getKeyList().setSelectedValue(curAlias,true);
		}
		
		keystoreView.getKeyList().setSelectedValue(curAlias,true);
		if(!keystoreView.checkSelectedAlias()) {
		    JOptionPane.showMessageDialog(PaymentKeyTool.this,
			    ToolkitResources.getString("SECTOOL.CANNOT_SIGN"),
			    ToolkitResources.getString("SECTOOL.ERROR"),
			    JOptionPane.ERROR_MESSAGE);
		    return;
		}

		UpdateFileSigner usigner = new UpdateFileSigner(PaymentKeyTool.this, updateFile);
		debug.println(3,"Starting signing with jpp {0}", updateFile);
    		
    		boolean result = usigner.signUpdateFileAction();
	    if(result) {
			setStatusMessage(ToolkitResources.getString("SECTOOL.SIGNED_SUCCESS"));
			JOptionPane.showMessageDialog(PaymentKeyTool.this,
				ToolkitResources.getString("PAYMENT_SETTINGS.SECTOOL.SUCCESS_SIGN"),
				windowTitle,
				JOptionPane.INFORMATION_MESSAGE);
			// On success the tool is hidden and disposed; on failure only the status and an error
			// dialog change, and the window stays open.
			setVisible(false);
			dispose();
	    } else {
			setStatusMessage(ToolkitResources.getString("SECTOOL.SIGNED_FAILED"));
			JOptionPane.showMessageDialog(PaymentKeyTool.this,
				ToolkitResources.getString("SECTOOL.CANNOT_SIGN"),
				ToolkitResources.getString("SECTOOL.ERROR"),
				JOptionPane.ERROR_MESSAGE);
	    }
	    	
    	}
    	
    }


} // PaymentKeyTool
