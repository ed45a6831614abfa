/*
 * Shows a dialog that wraps an AddResourcePanel and reports whether the user confirmed it.
 * Pressing OK copies the panel's id, type and value into fields, marks OK_OPTION and disposes the
 * dialog, while Cancel or closing the window leaves CANCEL_OPTION. A caller shows the dialog, then
 * checks getReturnValue before reading the getters, because those fields hold only what the last
 * OK press captured and keep their defaults otherwise.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

public class AddResourceDialog extends JDialog {
	public static final int OK_OPTION = 1;
	public static final int CANCEL_OPTION = 2;

	/**
	 * Starts as CANCEL_OPTION; only the OK button sets OK_OPTION, and Cancel or closing the
	 * window sets CANCEL_OPTION again (the dialog is shown more than once).
	 */
	private int returnOption = CANCEL_OPTION;
	private int resourceID;
	private byte resourceType;
	private Object resourceValue;
	
	private JPanel pnlMain;

    public AddResourceDialog(Dialog parent, boolean modal) {
        super(parent, modal);
        initComponents();
        // The cast holds because initComponents, called just above, builds pnlMain as an
        // AddResourcePanel, and the listeners can only be attached after that.
        final AddResourcePanel pnl = (AddResourcePanel)pnlMain;
        pnl.getOkButton().addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		AddResourcePanel pnl = (AddResourcePanel)pnlMain;
        			
        		returnOption = OK_OPTION;
        		// Copied here so the getters below return what the panel held when OK was pressed,
        		// not its live state.
        		resourceID = pnl.getResourceID();
        		resourceType = pnl.getResourceType();
        		resourceValue = pnl.getResourceValue();
        		dispose();
        	}
        });
        
        pnl.getCancelButton().addActionListener(new ActionListener() {
        	public void actionPerformed(ActionEvent e) {
        		returnOption = CANCEL_OPTION;
		        dispose();
        	}
        });

        addWindowListener(new WindowAdapter() {
        	public void windowClosing(WindowEvent e) {
        		returnOption = CANCEL_OPTION;
        	}
        });
    }

    public int getResourceID(){
    	return resourceID;
    }
    
    /**
     * Unlike the getters, this writes straight to the panel; getResourceID returns an id only
     * after OK copies it back.
     */
    public void setResourceID(int id){
        ((AddResourcePanel)pnlMain).setResourceID(id);
    }
    
    public Object getResourceValue() {
    	return resourceValue;
    }
    
    public byte getResourceType(){
    	return resourceType;
    }
    
    public int getReturnValue(){
    	return returnOption;
    }
    
    private void initComponents() {
        pnlMain = new AddResourcePanel();
        // Lets Enter trigger the panel's default button.
        getRootPane().setDefaultButton(((AddResourcePanel)pnlMain).getDefaultButton());

        getContentPane().setLayout(new BorderLayout(8, 8));

        // Closing disposes the dialog; the window listener above has already reset returnOption to
        // CANCEL_OPTION.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle(ToolkitResources.getString("MIA.ADD_RESOURCE_DIALOG_TITLE"));
        pnlMain.setBorder(new EmptyBorder(new Insets(4, 4, 4, 4)));
        pnlMain.setPreferredSize(new Dimension(500, 270));
        getContentPane().add(pnlMain, "Center");
        pack();
    }

}
