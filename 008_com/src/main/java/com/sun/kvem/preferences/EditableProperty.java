package com.sun.kvem.preferences;

import java.awt.Component;
import java.awt.Container;
import java.util.Properties;

import javax.swing.JComponent;

/**
 * An abstract class that provide a base implementation of a UI element
 * for editing a property.
 * 
 * Support for initializing with the location of a preferences file, setting
 * a value based on preferences, and for saving itself, are included in this
 * class.
 *
 */
public abstract class EditableProperty {
    /**
     * Preferences key that corresponds to the property edited by this 
     * editable property.
     */
    private String key;
    
    /**
     * Name of the property
     */
    protected String name;

    /**
     * Properties file where the preferences are stored.
     */
    private Properties preferences;

    /**
     * Boolean to indicate whether this editable property is enabled or 
     * not.
     */
    private boolean enabled = true;

    /**
     * Constructor. Saves the preferences, the name of the property and
     * its preferences key.
     *
     * @param preferences Properties file of the preferences.
     * @param name Name of the property.
     * @param key Preferences key of the property.
     */
    public EditableProperty(Properties preferences, String name, String key) {
	this.preferences = preferences;
	this.key = key;
	this.name = name;
    }

    /**
     * Each EditableProperty may choose to implement this method in whichever manner
     * it sees fit, but it should have a method of this name.
     *
     * @return The GUI element created.
     */
    public abstract Component createUI();

    /**
     * Set the visibility of this element.
     *
     * @param visible True if visible, false othwerwise.
     */
    public abstract void setVisible(boolean visible);

    /**
     * Create this component in the container specified by the argument.
     *
     * @param container The container in which to place this component.
     */
    public void createComponent(Container container) {
	// Adds whatever createUI returns.
	container.add(createUI());
    }

    /**
     * Return the component on which preference values are edited.
     *
     * @return Null. Editable properties should specify which component is
     * used.
     */	
    public JComponent getComponent() {
	// Subclasses with a real component override this; callers must allow for null.
	return null;
    }

    /**
     * If the data is invalid, provide a validation message. It is best to 
     * place this method here since only the editable property will know why the 
     * value of its component does not actually represent the data.
     *
     * @return Empty string.
     */
    public String getErrorMessage() {
	// a reasonable default method.
	return "";
    }

    /**
     * Returns the key associated with this EditableProperty.
     *
     * @return The key associated with this property.
     */
    public String getKey() {
	return key;
    }

    /**
     * Return the properties file used to configure this item.
     *
     * return The preferences file.
     */
    public Properties getPreferences() {
	return preferences;
    }

    /**
     * Initalize the component with the value from the properties object.
     */
    public void initializeComponent() {
	// A missing key passes null to setValue.
	setValue(preferences.getProperty(key));
    }

    /**
     * Compare the current UI values with preferences to see if there is any change.
     *
     * @return True if the preferences and the values on the property UI disagree,
     * false otherwise.
     */
    public boolean isDirty() {
	// Dirty means the stored value and the UI value differ, with two nulls counting as equal.
	// Example: stored "80" and shown "80" is clean, while stored null and shown "" is dirty.
	String cachedValue = preferences.getProperty(key);
	String currentValue = getValue();
	if (cachedValue != null && cachedValue.equals(currentValue)) {
	    return false;
	} else if (cachedValue == null && currentValue == null) {
	    return false;
	}
	return true;
    }

    /**
     * Returns true if this property is valid and false otherwise.
     *
     * @return Always true.
     */
    public boolean isValid() {
	// Default behaviour is valid
	return true;
    }

    /**
     * Method for requesting focus of the underlying component of this 
     * editable. It's basically to prevent from having to obtain the 
     * underlying component using getComponent().
     */	
    public void requestFocus() {
    }

    /**
     * If the value has changed, update the properties. The value of the
     * property is chosen from the current state of the underlying graphical 
     * component.
     *
     * @return True if the value had changed and was stored, false otherwise.
     */
    public boolean updatePreferences() {
	boolean dirty = isDirty();
	if (dirty) {
	    // Writes into the shared Properties only; nothing reaches disk here.
	    preferences.setProperty(key, getValue());
	}
	return dirty;
    }

    /**
     * Set the value of the underlying graphical component.
     *
     * @param value Value to set the component to.
     */
    public abstract void setValue(String value);

    /**
     * Get the value of the underlying graphical component. The value returned may
     * be a preference value, or whatever is meaningful to the underlying component.
     * 
     * @return The value of the component.
     */	
    public abstract String getValue();

    /**
     * Set the editable property enabled or not.
     *
     * @param b True to enable the editable component, false to diabled it.
     */
    public void setEnabled(boolean b) {
	// Only records the flag; the recursive overload changes the components.
	this.enabled = b;
    }

    /**
     * Returns true if this property is enabled and false otherwise.
     *
     * @return True if this property is enabled, false otherwise.
     */
    public boolean isEnabled(){
	return enabled;
    }

    /**
     * Setting the component and all its children enabled or not.
     *
     * @param b True to enable, false to disable.
     * @param c The component to enable or disable.
     */
    protected void setEnabled(boolean b, Component c){
	c.setEnabled(b);

	// Recurses so that nested children are enabled or disabled along with the container.
	if (c instanceof Container){
	    Component[] cs = ((Container)c).getComponents();
	    for (int i=0; i<cs.length; i++)
		this.setEnabled(b, cs[i]);
	}
    }
}
