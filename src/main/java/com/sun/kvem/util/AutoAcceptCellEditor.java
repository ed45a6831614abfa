package com.sun.kvem.util;

import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;

/**
 * <code>AutoAcceptCellEditor</code> is a wrapper around
 * a <code>DefaultCellEditor</code> that automatically
 * stops the cell editing process if the text field loses
 * focus.
 */
public class AutoAcceptCellEditor extends DefaultCellEditor {

    /**
     * The current component.
     */
    private Component currentComponent;

    /**
     * The focus listener for this cell editor.
     */
    FocusListener focusListener = new FocusAdapter() {
	public void focusLost(FocusEvent evt) {
	    // Committing on focus loss keeps typed values from being lost when the user clicks
	    // elsewhere in the table or the dialog.
	    stopCellEditing();
	}
    };

    /**
     * Create a new cell editor wrapping a specified text field.
     * @param textField the text field
     */
    public AutoAcceptCellEditor(JTextField textField) {
	super(textField);
    }

    /**
     * Return the component and be sure to also add a focus listener.
     *
     * @return the component
     */
    public Component getComponent() {
	Component c = super.getComponent();
	// The listener is moved only when the component changes, so repeated calls do not add it more
	// than once.
	if (c != currentComponent) {
	    if (currentComponent != null) {
		currentComponent.removeFocusListener(focusListener);
	    }
	    if (c != null) {
		c.addFocusListener(focusListener);
	    }
	    currentComponent = c;
	}

	return c;
    }

}
