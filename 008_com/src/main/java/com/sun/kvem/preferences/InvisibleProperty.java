package com.sun.kvem.preferences;

import java.awt.Component;
import java.util.Properties;

/**
 * Invisible property. It has no user interface and is never dirty, so its
 * value is never written back to the preferences.
 *
 */
public class InvisibleProperty extends EditableProperty {
    /** 
     * Create an invisible property with a given properties file and a key.
     *
     * @param properties Properties file where the properties of this file are linked.
     * @param key Preferences key linked to this property.
     */
    public InvisibleProperty(Properties properties, String key) {
	// No name is needed since nothing is displayed.
	super(properties, null, key);
    }

    /**
     * When creating an InvisibleProperty, no component is created.
     *
     * @return Null.
     */
    public Component createUI() {
	// Nothing is added for this property, since it has no UI.
	return null;
    }

    /**
     * 
     * Sets the visible status of the invisibl element.
     *
     * @param visible Whether the invisible item is visible. This really means 
     * nothing because it is always invisible.
     */
    public void setVisible(boolean visible) {
    }

    /**
     * Returns false because no components can be dirty here.
     *
     * @return False always.
     */
    public boolean isDirty() {
	// Never dirty, so updatePreferences never overwrites the stored value.
	return false;
    }

    /**
     * Set the value of the invisible property. Does nothing.
     *
     * @param value Value of the invisible property.
     */
    public void setValue(String value) {
    }

    /**
     * Get the value of the invisible property.
     *
     * @return Null.
     */
    public String getValue() {
	// Null here, combined with isDirty always being false, means nothing is ever written.
	return null;
    }
}
