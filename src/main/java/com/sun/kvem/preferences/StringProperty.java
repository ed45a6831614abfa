package com.sun.kvem.preferences;

import java.awt.Component;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JTextField;

/**
 * A property whose value is a simple String, shown in a single-line text
 * field. To create a new String preferences field, subclass StringProperty and
 * use that subclass in a Preferences object.
 *
 */
public class StringProperty extends CaptionedProperty {

    /**
     * Used as the text field's column count when no width is given.
     */
    protected static final int DEFAULT_MAX_CHARS = 20;

    protected JTextField text;
    protected int maxChars;

    /**
     * Constructor.
     *
     * @param name The caption string for this Property.
     * @param key the key name under which this Property is saved.
     */
    public StringProperty(Properties preferences, String name, String key) {
        this(preferences, name, key, DEFAULT_MAX_CHARS);
    }


    /**
     * Constructor.
     *
     * @param name The caption string for this Property.
     * @param key the key name under which this Property is saved.
     * @param maxChars -- max number of chars to show in the text field
     */
    public StringProperty(Properties preferences, String name, String key, int maxChars) {
        super(preferences, name, key);
        this.maxChars = maxChars;
    }


    /**
     * Build a small text fields only long enough to hold the number of chars
     * preferred.
     */
    public Component createUI() {
        // The field exists only after this call. getValue, setValue, getComponent and requestFocus
        // all depend on it.
        text = new JTextField(maxChars);
        return insertComponent(text);
    }
    

    public JComponent getComponent() {
        return text;
    }


    public void setValue(String value) {
        text.setText(value);
    }


    public String getValue() {
        return text.getText();
    }


    public void requestFocus() {
        text.requestFocus();
        // The text is selected so that typing replaces the whole current value.
        text.selectAll();
    }


    public void setVisible(boolean state) {
        text.setVisible(state);
        // The superclass is called as well so the caption hides or shows together with the field.
        super.setVisible(state);
    }
 
 
}
