package com.sun.kvem.security;

import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Smart input dialog comes with already settled input text field and buttons
 *
 */
public class SmartInputDialog extends JDialog {

    // JOptionPane is the key component used to implement this class
    // need to have a pointer to this so that we can
    // add a listener to it, etc
    private JOptionPane optionPane;

    /**
     * Stays null until the button listener sets it.
     */
    private String input = null;

    /** Creates a new instance of SmartInputDialog */
    public SmartInputDialog(Frame parent, boolean bIsPassword, String title,
	    String label, String value) {
	this(parent, bIsPassword, title, label, value, new Object[] {
		ToolkitResources.getString("OK"),
		ToolkitResources.getString("CANCEL") });
    }

    /**
     * Label-and-buttons dialog. optionNames needs at least one entry; the second entry is also
     * read whenever the first was not chosen.
     */
    public SmartInputDialog(Frame parent, String title, String label,
	    Object[] optionNames) {
	super(parent, true); // modal dialog
	setTitle(title);

	// create a message to display
	Object[] message = new Object[] { label };

	// JOptionPane sets up the layout for us
	optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
		JOptionPane.YES_NO_OPTION, null, optionNames, optionNames[0]);
	setContentPane(optionPane);

	// center the dialog on the parent
	WindowUtils.center(this, parent);
	// Closing is turned into CLOSED_OPTION so the property listener treats it like any other
	// non-first answer.
	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

	addWindowListener(new java.awt.event.WindowAdapter() {
	    public void windowClosing(java.awt.event.WindowEvent e) {
		// Closing the window counts as cancelling the dialog
		optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
	    }
	});

	// Close the dialog once a button has been pressed.
	optionPane.addPropertyChangeListener(new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		if (isVisible() && (e.getSource() == optionPane)
			&& (prop.equals(JOptionPane.VALUE_PROPERTY) || prop
				.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
		    Object o = optionPane.getValue();
		    if (o == JOptionPane.UNINITIALIZED_VALUE) {
			// ignore reset
			return;
		    }

		    // Reset the JOptionPane's value.
		    // If you don't do this, then if the user
		    // presses the same button next time, no
		    // property change event will be fired.
		    optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

		    // The first two labels are returned as they are. Any other value, such as a third
		    // button or CLOSED_OPTION, stores the text "null" rather than a null reference.
		    if (o.equals((String) optionNames[0])
			    || o.equals((String) optionNames[1])) {
			input = (String) o;
			setVisible(false);
		    } else {
			input = "null";
			setVisible(false);
		    }
		}
	    }
	});
    }

    // combo box instead of text field
    public SmartInputDialog(Frame parent, String title, String label,
	    String[] optionNames) {
	super(parent, true); // modal dialog
	setTitle(title);

	// Combo variant: only OK and Cancel buttons, and the selected item is the result.
	JComboBox combo = new JComboBox(optionNames);

	// create a message to display, an input field, and OK/Cancel buttons
	Object[] message = new Object[] { label, combo };
	Object[] buttonNames = new Object[] {
		ToolkitResources.getString("OK"),
		ToolkitResources.getString("CANCEL") };

	// JOptionPane sets up the layout for us
	optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
		JOptionPane.YES_NO_OPTION, null, buttonNames, buttonNames[0]);
	setContentPane(optionPane);

	// center the dialog on the parent
	WindowUtils.center(this, parent);

	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

	addWindowListener(new java.awt.event.WindowAdapter() {
	    public void windowClosing(java.awt.event.WindowEvent e) {
		// Closing the window counts as cancelling the dialog
		optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
	    }
	});

	// Close the dialog once a button has been pressed.
	optionPane.addPropertyChangeListener(new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		if (isVisible() && (e.getSource() == optionPane)
			&& (prop.equals(JOptionPane.VALUE_PROPERTY) || prop
				.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
		    Object o = optionPane.getValue();
		    if (o == JOptionPane.UNINITIALIZED_VALUE) {
			// ignore reset
			return;
		    }

		    // Reset the JOptionPane's value.
		    // If you don't do this, then if the user
		    // presses the same button next time, no
		    // property change event will be fired.
		    optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

		    if (o.equals((String) buttonNames[0])) {
			input = (String) combo.getSelectedItem();
			// A blank choice keeps the dialog open, and input keeps that blank value until another
			// button is pressed.
			if (!input.trim().equals(""))
			    setVisible(false);
		    } else {
			input = null;
			setVisible(false);
		    }
		}
	    }
	});
    }

    /**
     * Same as the five-argument constructor with an empty field.
     */
    public SmartInputDialog(Frame parent, boolean bIsPassword, String title,
	    String label) {
	this(parent, bIsPassword, title, label, null, new Object[] {
		ToolkitResources.getString("OK"),
		ToolkitResources.getString("CANCEL") });
    }

    public SmartInputDialog(Frame parent, boolean bIsPassword, String title,
	    String label, String value, Object[] optionNames) {
	super(parent, true); // modal dialog
	setTitle(title);

	// create an input text field
	final JTextField textField;
	if (bIsPassword) {
	    // Both field types are 10 columns wide; the password form masks what is typed.
	    textField = new JPasswordField(value, 10);
	} else {
	    textField = new JTextField(value, 10);
	}

	// create a message to display, an input field, and OK/Cancel buttons
	Object[] message = new Object[] { label, textField };

	// optionNames is a parameter to the constructor.
	// JOptionPane sets up the layout for us
	optionPane = new JOptionPane(message, JOptionPane.QUESTION_MESSAGE,
		JOptionPane.YES_NO_OPTION, null, optionNames, optionNames[0]);
	setContentPane(optionPane);

	// center the dialog on the parent
	WindowUtils.center(this, parent);

	setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

	addWindowListener(new java.awt.event.WindowAdapter() {
	    public void windowClosing(java.awt.event.WindowEvent e) {
		// Closing the window counts as cancelling the dialog
		optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
	    }
	});

	// Pressing Enter in the field counts as pressing the first button.
	textField.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent e) {
		optionPane.setValue((String) optionNames[0]);
	    }
	});

	// Close the dialog once a button has been pressed.
	optionPane.addPropertyChangeListener(new PropertyChangeListener() {
	    public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();
		if (isVisible() && (e.getSource() == optionPane)
			&& (prop.equals(JOptionPane.VALUE_PROPERTY) || prop
				.equals(JOptionPane.INPUT_VALUE_PROPERTY))) {
		    Object o = optionPane.getValue();
		    if (o == JOptionPane.UNINITIALIZED_VALUE) {
			// ignore reset
			return;
		    }

		    // Reset the JOptionPane's value.
		    // If you don't do this, then if the user
		    // presses the same button next time, no
		    // property change event will be fired.
		    optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

		    if (o.equals((String) optionNames[0])) {
			input = textField.getText();
			// Blank text keeps the dialog open; Cancel or closing the window sets input to null.
			if (!input.trim().equals(""))
			    setVisible(false);
		    } else {
			input = null;
			setVisible(false);
		    }
		}
	    }
	});
    }

    /** Returns the entered or chosen value, or null if the input dialog was cancelled */
    public String getInputValue() {
	// Because the dialog is modal, callers read this after setVisible(true) returns.
	return input;
    }
}
