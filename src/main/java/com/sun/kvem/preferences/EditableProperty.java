package com.sun.kvem.preferences;

import java.awt.Component;
import java.awt.Container;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * API -- Abstract base class for emulator preferences editor components. A
 * single property may be represented by <b>multiple</b> GUI components,
 * including labels and grouping borders.
 **/
public abstract class EditableProperty {

    /* The name of the preference in the properties file */
    private String key;
    /**
     * Display label of the property, used as a title; key is the name used in the properties.
     */
    protected String name;

    /* The properties in which we obtain default values and store user entered values */
    private Properties preferences;

    /* Create an "editable preference" with the given prefs and key */
    public EditableProperty(Properties preferences, String name, String key) {
        this.preferences = preferences;
        this.key = key;
        this.name = name;
    }


    public abstract Component createUI();
    
    public abstract void setVisible(boolean visible); 

    /* This method can be overridden to add multiple components 
     * default just adds one, as returned by create ui.
    */
    public void createComponent(Container c) {
	c.add(createUI());
    }
    
    /** Return the JComponent (usually a JTextField, but possibly
     *  a JPanel containing multiple components for properties that are
     *  represented by more than one component in the panel) that
     *  corresponds to this property.
     */
    public JComponent getComponent() {
	return null;
    }

    /** Returns the error message which will be displayed if
     * the data is not valid.
     */

    public String getErrorMessage() {
	return "";
    }


    public String getKey() {
        return key;
    }

    public Properties getPreferences() {
        return preferences;
    }

    /* Update the editor component with the current properties */
    public void initializeComponent() {
        // A missing key passes null to setValue, which subclasses must tolerate.
        setValue(preferences.getProperty(key));
    }


    /* Return true IFF the data in the editor component differs from the
       value in prefs */
    public boolean isDirty() {
        // Treats two nulls as equal and null against a value as different; an empty string is not
        // treated as null.
        String current = preferences.getProperty(key);
        String newValue = getValue();
        if(current != null && current.equals(newValue))
            return false;
        if(current == null && newValue == null)
            return false;
        return true;
    }

    /** This property/component is correctly set, except for malformed data.
	 * Here is where we'll do, for example, text field syntax checking.
	 */
    public boolean isValid() {
	return true;
    }

    public void requestFocus() {
	return;
    }

    /* Update the preferences with data from the UI (if the property is dirty.)
       Return true IFF the property changed. */
    public boolean updatePreferences() {
        boolean dirty = isDirty();
        if(dirty)
            preferences.setProperty(key, getValue());
        return dirty;
    }

    public abstract void setValue(String value);

    public abstract String getValue();
    
    private boolean enabled = true;

    /** Enabling or disabling might affect subcomponents. */ 
    public void setEnabled(boolean value) { 
	// Only records the flag; subclasses call setEnabled(value, c) to apply it to their components.
	enabled = value; 
    }
    
    public boolean isEnabled() {
	return enabled;
    }
    
    /**
     * Recurses through the whole container tree so labels and nested panels are greyed out too.
     */
    protected void setEnabled(boolean value, Component c) {
	c.setEnabled(value);
	if (c instanceof Container) {
	    Component[] children = ((Container)c).getComponents();
	    for (int i = 0; i < children.length; i++) {
		setEnabled(value, children[i]);
	    }
	}
    }
}
