/*
 * Shows a modal dialog in which the user picks a value from a list or types one into an editable
 * combo box, and returns the text. A static open call builds the dialog, and init lays it out and
 * calls setVisible(true). Because the dialog is modal, that call blocks, and open reads the stored
 * value only after the dialog is disposed. OK starts disabled and is enabled only while
 * i18nutils.isValidLocale accepts the current text. That check runs on each edit of the combo
 * box's text editor and on each property change of the combo box.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.global.util.i18nutils;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class GetEditableChoiceDialog
	extends JDialog
{
	private static Debug debug = Debug.create( GetEditableChoiceDialog.class );
	private String label = null;
	private String title = null;
	private String value = null;
	private String[] values = null;

private GetEditableChoiceDialog( Dialog parent , boolean bool ) {
	super( parent , bool );
}

private GetEditableChoiceDialog( Frame parent , boolean bool ) {
	super( parent , bool );
}
/**
 * Shows the modal dialog and returns the chosen value, or null if cancelled.
 */
public static String open( String label , String title ,
	String constValue , Point p , String[] values , Dialog parent )
{
	// Created modal, so init doesn't return until the dialog is disposed and the value read next
	// is final.
	GetEditableChoiceDialog dlg = new GetEditableChoiceDialog( parent , true );
	dlg.init( label , title , constValue , p , values , parent );
	return dlg.getValue();
}
/**
 * Shows the modal dialog and returns the chosen value, or null if cancelled.
 */
public static String open( String label , String title ,
	String constValue , Point p , String[] values , Frame parent )
{
	GetEditableChoiceDialog dlg = new GetEditableChoiceDialog( parent , true );
	dlg.init( label , title , constValue , p , values , parent );
	return dlg.getValue();
}

private void init( String label , String title , String value ,
	Point p , String[] values , Component parent )
{
	this.title = title;
	this.label = label;
	// Starts null whatever value was passed, so closing through the window frame returns null just
	// as Cancel does.
	this.value = null;
	this.values = values;

	initComponents();

	if ( p != null )
		setLocation( p );
	else
		setLocationRelativeTo( parent );

	
	// Enter triggers OK, but only while OK is enabled.
	getRootPane().setDefaultButton( btnOk );
	// Blocks here until close() disposes the dialog.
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
	cbxCodes = new JComboBox();
	controlsPanel = new JPanel();
	btnCancel = new JButton();
	btnOk = new JButton();

	setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	setTitle(title);
	setModal(true);
	setName("GetEditableChoiceDialog");
	setResizable(false);
	cbxCodes.setEditable(true);
	cbxCodes.setModel(new DefaultComboBoxModel(values));
	// The editor is taken as a text component so its document can be watched, letting the check
	// below run on every keystroke and not only on committed selections.
	final JTextComponent editor = (JTextComponent)cbxCodes.getEditor().getEditorComponent();


	mainPanel.setLayout(new GridBagLayout());

	mainPanel.setBorder(new EmptyBorder(new java.awt.Insets(8, 8, 4, 8)));
	mainPanel.setMinimumSize(new java.awt.Dimension(0, 0));
	// The row holding label and combo box has a fixed preferred size of 350 by 46, and the dialog
	// isn't resizable.
	mainPanel.setPreferredSize(new java.awt.Dimension(350, 46));
	lblName.setText(label);
	GridBagConstraints gridBagConstraints2;
	gridBagConstraints2 = new GridBagConstraints();
	gridBagConstraints2.gridx = 0; gridBagConstraints2.gridy = 0;
	gridBagConstraints2.anchor = GridBagConstraints.EAST;
	gridBagConstraints2.insets = new java.awt.Insets(0, 4, 0, 4);
	mainPanel.add(lblName, gridBagConstraints2);

	cbxCodes.setPreferredSize(new java.awt.Dimension(200, 20));
	cbxCodes.addPropertyChangeListener( new java.beans.PropertyChangeListener()
	{
		public void propertyChange(java.beans.PropertyChangeEvent evt)
		{
			cbxCodesPropertyChange(evt);
		}
	}
	);

	editor.getDocument().addDocumentListener( new DocumentListener(){
	        public void insertUpdate(DocumentEvent e){
	            documentChanged();};
	        public void removeUpdate(DocumentEvent e){
	            documentChanged();};
	        public void changedUpdate(DocumentEvent e){
	            documentChanged();};
	        private void documentChanged(){
	            String text = editor.getText();
                        // Validates the raw editor text, which may not yet be the combo box's
                        // selected item.
                        btnOk.setEnabled(isValidLocale(text));
	        }
	    }
	);
	GridBagConstraints gridBagConstraints3;
	gridBagConstraints3 = new GridBagConstraints();
	gridBagConstraints3.gridx = 1; gridBagConstraints3.gridy = 0;
	gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
	gridBagConstraints3.weightx = 1.0;
	gridBagConstraints3.insets = new java.awt.Insets(0, 4, 0, 0);
	mainPanel.add(cbxCodes, gridBagConstraints3);

	getContentPane().add(mainPanel, BorderLayout.CENTER);

	controlsPanel.setLayout(new GridBagLayout());

	controlsPanel.setBorder(new EmptyBorder(new java.awt.Insets(4, 8, 8, 8)));
	btnCancel.setText(ToolkitResources.getString("MIA.CANCEL_BUTTON"));
	btnCancel.setMnemonic(ToolkitResources.getString("MIA.CANCEL_BUTTON_SHORTCUT").charAt(0));
	btnCancel.addActionListener(new java.awt.event.ActionListener()
	{
		public void actionPerformed(java.awt.event.ActionEvent evt)
		{
			GetEditableChoiceDialog.this.actionPerformed(evt);
		}
	}
	);

	GridBagConstraints gridBagConstraints6;
	gridBagConstraints6 = new GridBagConstraints();
	gridBagConstraints6.gridx = 1; gridBagConstraints6.gridy = 0;
	gridBagConstraints6.anchor = GridBagConstraints.EAST;
	controlsPanel.add(btnCancel, gridBagConstraints6);

	// Disabled until the text first passes the locale check, so an untouched dialog can only be
	// cancelled.
	btnOk.setEnabled(false);
	btnOk.setText(ToolkitResources.getString("MIA.OK_BUTTON"));
	// The mnemonic is the first character of the localized shortcut string, so that resource must
	// not be empty.
	btnOk.setMnemonic(ToolkitResources.getString("MIA.OK_BUTTON_SHORTCUT").charAt(0));
	btnOk.addActionListener(new java.awt.event.ActionListener()
	{
		public void actionPerformed(java.awt.event.ActionEvent evt)
		{
			GetEditableChoiceDialog.this.actionPerformed(evt);
		}
	}
	);

	GridBagConstraints gridBagConstraints7;
	gridBagConstraints7 = new GridBagConstraints();
	gridBagConstraints7.gridx = 0; gridBagConstraints7.gridy = 0;
	gridBagConstraints7.anchor = GridBagConstraints.EAST;
	// OK takes the spare width with weightx 1 and anchors east, which pushes both buttons to the
	// right edge with OK left of Cancel.
	gridBagConstraints7.weightx = 1.0;
	gridBagConstraints7.insets = new java.awt.Insets(0, 0, 0, 4);
	controlsPanel.add(btnOk, gridBagConstraints7);

	getContentPane().add(controlsPanel, BorderLayout.SOUTH);

	pack();
}

private void cbxCodesPropertyChange(java.beans.PropertyChangeEvent evt) {

    DefaultComboBoxModel model = (DefaultComboBoxModel) cbxCodes.getModel();
    // Reads the model's selected item here, whereas the document listener reads the editor text.
    String text = (String)model.getSelectedItem();
        btnOk.setEnabled(isValidLocale(text));
}

private void actionPerformed(java.awt.event.ActionEvent evt)
{
	String cmd = evt.getActionCommand();

	// The branches compare the event source, so they match whatever the button labels read.
	if ( evt.getSource() == btnCancel )
	{
		value = null;
		close();
	}
	else
	{
		if ( evt.getSource() == btnOk )
		{
			// Update the value
			DefaultComboBoxModel model = (DefaultComboBoxModel) cbxCodes.getModel();
			// An empty string becomes null, so callers see null both for Cancel and for blank
			// input.
			value = (String)model.getSelectedItem();
			if ( value.length() == 0 )
				value = null;

			close();
		}
	}
}

void close() {
    dispose();
}

boolean isValidLocale( String loc ) {
	// What counts as a valid locale is decided entirely by i18nutils.isValidLocale.
	return i18nutils.isValidLocale( loc );
}


	private javax.swing.JButton btnCancel;
	private javax.swing.JButton btnOk;
	private javax.swing.JPanel controlsPanel;
	private javax.swing.JLabel lblName;
	private javax.swing.JPanel mainPanel;
	private javax.swing.JComboBox cbxCodes;
}
