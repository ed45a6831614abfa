package com.sun.kvem.preferences;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;

/**
 * The class that defines UI components for a boolean configuration property
 *
 */
public class BooleanProperty extends EditableProperty {
    /**
     * The checkbox for this property
     */
    private JCheckBox checkBox;
    /**
     * Holds EditableProperty and Component entries. Each is enabled only while this checkbox is
     * both enabled and selected.
     */
    private Vector disableDependentList;
    /**
     * Constructor for the object to be included into window
     * with vertical boxlayout
     * @param props properties containing customizable properties
     * @param propertyName the name of the property
     * @param defaultV default value of the property
     */
    public BooleanProperty(Properties props, String propertyName, String defaultV) {
        super(props, propertyName, defaultV);
        disableDependentList = new Vector();
        checkBox = new JCheckBox(propertyName);
        // Keeps dependents in step with user clicks. setValue and setEnabled handle changes made
        // in code.
        checkBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateDisableDependedList();
            }
        });
    }
    
    public void addActionListener(ActionListener a) {
        checkBox.addActionListener(a);
    }
    
    public void removeActionListener(ActionListener a) {
        checkBox.removeActionListener(a);
    }
    
    /**
     * Creates the AWT check box for the boolean property
     */
    public Component createUI() {
        Box horizontalBox = Box.createHorizontalBox();
        
        horizontalBox.add(Box.createRigidArea(new Dimension(5, 0)));
        horizontalBox.add(checkBox);
        horizontalBox.add(Box.createHorizontalGlue());
        
        checkBox.setEnabled(isEnabled());
        horizontalBox.setEnabled(isEnabled());

        return horizontalBox;
    }
    
    /**
     * Set the value on the UI, so it represents the property
     */
    public void setValue(String value) {
        // Any value other than "true", ignoring case, including null, clears the checkbox.
        Boolean b = Boolean.valueOf(value);
        checkBox.setSelected(b.booleanValue());
        updateDisableDependedList();
    }
    
    /**
     * Get a string representaion of the property value
     * @return property value, as a string
     */
    public String getValue() {
        return String.valueOf(checkBox.isSelected());
    }
    
    /**
     * Get a bollean value of the property thi UI is for
     * @return property as boolean
     */
    public boolean getBoolean() {
        return checkBox.isSelected();
    }
    
    /**
     * Set the visibility of this UI
     * @param v the flag that sets visibility
     */
    public void setVisible(boolean v) {
        checkBox.setVisible(v);
    }

    /**
     * Enable or disable this UI
     * @param en the flag that sets the enabled state
     */
    public void setEnabled(boolean en) {
        super.setEnabled(en);
        // The checkbox must be updated before the dependents, because updateDisableDependedList
        // reads its enabled state.
        checkBox.setEnabled(en);
	updateDisableDependedList();
    }
    /**
     * The initial state follows only the selection. The checkbox's own enabled state is applied at
     * the next update.
     */
    public void addDisableDependent(EditableProperty p) {
	disableDependentList.addElement(p);
        p.setEnabled(checkBox.isSelected());
    }
    public void addDisableDependent(Component c) {
	disableDependentList.addElement(c);
        c.setEnabled(checkBox.isSelected());
    }
	
    private void updateDisableDependedList() {
	Enumeration e = disableDependentList.elements();
	while (e.hasMoreElements()) {
	    Object p = e.nextElement();
	    if (p instanceof EditableProperty) {
		((EditableProperty)p).setEnabled(checkBox.isEnabled() && checkBox.isSelected());
	    } else if (p instanceof Component) {
		((Component)p).setEnabled(checkBox.isEnabled() && checkBox.isSelected());
	    }
	}
    }
}
