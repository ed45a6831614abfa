package com.sun.kvem.preferences;

import java.awt.Component;
import java.util.Properties;

/**
 * An InvisibleProperty is a property that is not represented in the UI in
 * any way, but is saved in the Preferences object.
 *
 */
public class InvisibleProperty extends EditableProperty {

    /**
     * There is no caption because nothing is shown; the key alone ties this property to its entry
     * in the preferences.
     */
    public InvisibleProperty(Properties preferences, String key) {
        super(preferences, null, key);
    }

    /**
     * No component is built, so callers must accept a null UI.
     */
    public Component createUI() {
        return null;
    }


    /**
     * Since the property is not represented in the UI, it cannot be changed
     * by the user.
     *
     * @return false
     */
    public boolean isDirty() {
        // Never reports a change, since the value cannot be edited here.
        return false;
    }

    public void setValue(String value) { }

    public String getValue() {
        return null;
    }

    public void setVisible(boolean state) { }

}
