/*
 * Asks the user for a line of free text in a modal dialog and returns it, refusing the empty
 * string and every value in a given list. open builds the dialog and init shows it; since the
 * dialog is modal, open reads the stored value only after OK, Cancel or the window frame has
 * closed it. The passed list is copied into restrictedValues with the empty string added. OK is
 * enabled or disabled against that list after each key release and each property change of the
 * text field.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class GetStringDialog
	extends JDialog
{
	private static Debug debug = Debug.create( GetStringDialog.class );
	private String label = null;
	private String title = null;
	private String value = null;
	private List restrictedValues = null;

private GetStringDialog( Dialog parent , boolean bool ) {
	super( parent , bool );
}

private GetStringDialog( Frame parent , boolean bool ) {
	super( parent , bool );
}
/**
 * Shows the modal dialog and returns the entered text, or null if cancelled or empty.
 */
public static String open( String label , String title ,
	String constValue , Point p , String[] values , Dialog parent )
{
	// init blocks inside setVisible(true) until the modal dialog is disposed, so the value read
	// next is final.
	GetStringDialog dlg = new GetStringDialog( parent , true );
	dlg.init( label , title , constValue , p , values , parent );
	return dlg.getValue();
}
/**
 * Shows the modal dialog and returns the entered text, or null if cancelled or empty.
 */
public static String open( String label , String title ,
	String constValue , Point p , String[] values , Frame parent )
{
	GetStringDialog dlg = new GetStringDialog( parent , true );
	dlg.init( label , title , constValue , p , values , parent );
	return dlg.getValue();
}

private void init( String label , String title , String value ,
	Point p , String[] values , Component parent )
{
	this.title = title;
	this.label = label;
	// Set before initComponents because that method copies it into the text field; null starts the
	// field empty.
	this.value = value;
	// Built before the dialog is shown, because the OK checks read it.
	this.restrictedValues = toList( values );

	initComponents();
	// The initial value only fills the field; closing the window returns null, as Cancel does.
	this.value = null;

	if ( p != null )
		setLocation( p );
	else
		setLocationRelativeTo( parent );

	
	getRootPane().setDefaultButton( btnOk );
	setVisible( true );
}

private String getValue()
{
	return value;
}

private void initComponents()
{
	mainPanel = new JPanel();
	lblName = new JLabel();
	txtValue = new JTextField();
	controlsPanel = new JPanel();
	btnCancel = new JButton();
	btnOk = new JButton();

	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	setTitle(title);
	setModal(true);
	setName("GetStringDialog");
	setResizable(false);
	mainPanel.setLayout(new GridBagLayout());

	mainPanel.setBorder(new EmptyBorder(new java.awt.Insets(8, 8, 4, 8)));
	mainPanel.setMinimumSize(new java.awt.Dimension(0, 0));
	mainPanel.setPreferredSize(new java.awt.Dimension(350, 46));
	lblName.setText(label);
	GridBagConstraints gridBagConstraints2;
	gridBagConstraints2 = new GridBagConstraints();
	gridBagConstraints2.gridx = 0; gridBagConstraints2.gridy = 0;
	gridBagConstraints2.anchor = GridBagConstraints.EAST;
	gridBagConstraints2.insets = new java.awt.Insets(0, 4, 0, 4);
	mainPanel.add(lblName, gridBagConstraints2);

	
	// Pre-fills the field with the caller's initial value.
	txtValue.setText( ( value == null ) ? "" : value );
	txtValue.setPreferredSize(new java.awt.Dimension(200, 20));
	txtValue.addPropertyChangeListener( new java.beans.PropertyChangeListener()
	{
		public void propertyChange(java.beans.PropertyChangeEvent evt)
		{
			txtValuePropertyChange(evt);
		}
	}
	);

	// Key release is used so the check sees the text after the typed character has been applied.
	txtValue.addKeyListener( new KeyAdapter()
	{
		public void keyReleased(KeyEvent ev)
		{
			txtValueKeyReleased( ev );
		}
	}
				);
	GridBagConstraints gridBagConstraints3;
	gridBagConstraints3 = new GridBagConstraints();
	gridBagConstraints3.gridx = 1; gridBagConstraints3.gridy = 0;
	gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints3.weightx = 1.0;
	gridBagConstraints3.insets = new java.awt.Insets(0, 4, 0, 0);
	mainPanel.add(txtValue, gridBagConstraints3);

	getContentPane().add(mainPanel, BorderLayout.CENTER);

	controlsPanel.setLayout(new GridBagLayout());

	controlsPanel.setBorder(new EmptyBorder(new java.awt.Insets(4, 8, 8, 8)));
	btnCancel.setText(ToolkitResources.getString("MIA.CANCEL_BUTTON"));
	btnCancel.setMnemonic(ToolkitResources.getString("MIA.CANCEL_BUTTON_SHORTCUT").charAt(0));
	btnCancel.addActionListener(new java.awt.event.ActionListener()
	{
		public void actionPerformed(java.awt.event.ActionEvent evt)
		{
			GetStringDialog.this.actionPerformed(evt);
		}
	}
	);

	GridBagConstraints gridBagConstraints6;
	gridBagConstraints6 = new GridBagConstraints();
	gridBagConstraints6.gridx = 1; gridBagConstraints6.gridy = 0;
	gridBagConstraints6.anchor = GridBagConstraints.EAST;
	controlsPanel.add(btnCancel, gridBagConstraints6);

	// OK isn't disabled up front; its state is first computed on a key release or property change
	// of the field.
	btnOk.setText(ToolkitResources.getString("MIA.OK_BUTTON"));
	btnOk.setMnemonic(ToolkitResources.getString("MIA.OK_BUTTON_SHORTCUT").charAt(0));
	btnOk.addActionListener(new java.awt.event.ActionListener()
	{
		public void actionPerformed(java.awt.event.ActionEvent evt)
		{
			GetStringDialog.this.actionPerformed(evt);
		}
	}
	);

	GridBagConstraints gridBagConstraints7;
	gridBagConstraints7 = new GridBagConstraints();
	gridBagConstraints7.gridx = 0; gridBagConstraints7.gridy = 0;
	gridBagConstraints7.anchor = GridBagConstraints.EAST;
	gridBagConstraints7.weightx = 1.0;
	gridBagConstraints7.insets = new java.awt.Insets(0, 0, 0, 4);
	controlsPanel.add(btnOk, gridBagConstraints7);

	getContentPane().add(controlsPanel, BorderLayout.SOUTH);

	pack();
}

private void txtValueKeyReleased(KeyEvent ev)
{
	String str = txtValue.getText();
	// With values {"en", "fr"}, typing "fr" or clearing the field disables OK, and typing on to
	// "fra" enables it again.
	btnOk.setEnabled( !isTextRestricted( str ) );
}
private void txtValuePropertyChange(java.beans.PropertyChangeEvent evt) {
	btnOk.setEnabled( !isTextRestricted( txtValue.getText() ) );
}

	private void actionPerformed(java.awt.event.ActionEvent evt) {
    	// The branches compare the event source, so they match whatever the button labels read.
		if ( evt.getSource() == btnCancel ) {
			value = null;
			close();
		}	else {
			if ( evt.getSource() == btnOk )	{
				// Update the value
				value = txtValue.getText();
				// Empty text becomes null, so callers receive null or a non-empty string.
				if ( value.length() == 0 )
					value = null;
				close();
			}
		}
	}

    void close() {
    	dispose();
	}


	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnOk;
	private javax.swing.JPanel controlsPanel;
	private javax.swing.JLabel lblName;
	private javax.swing.JPanel mainPanel;
	private javax.swing.JTextField txtValue;
	private boolean isTextRestricted(String str) {
		// Matching goes through List.contains and String.equals, so case and surrounding spaces
		// count.
		return restrictedValues.contains(str);
	}



	// the empty string is always restricted
	private List toList(String[] values) {
		List v = new ArrayList();
		// The empty string goes in first, so blank input is refused even when values is empty.
		v.add(new String( "" ));
		for ( int i = 0; i < values.length; i++ )	{
			// Each entry is logged at debug level 3; a null entry is logged as the text null and
			// still added.
			debug.println( 3 , ( values[i] == null ) ? "null" : values[i] );
			v.add(values[i]);
		}
		return v;
	}
}
