/*
 * Presents fixed text as a property row: createUI returns the one JLabel built in the constructor,
 * setVisible forwards to it, and no value is ever stored.
 */
package com.sun.kvem.preferences;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * A simple JLabel-based editable property.
 *
 */
public class TextLabel extends EditableProperty {
    private JLabel label;

    public TextLabel(String label) {
        super(null, null, null);
        this.label = new JLabel(label);
    }

    public Component createUI() {
        return label;
    }

    public void setValue(String val) {
    }

    public String getValue() {
        return null;
    }

    /**
     * Reports false, as this label can never change preferences.
     */
    public boolean updatePreferences() {
        return false;
    }

    public void initializeComponent() {}

    public void setVisible(boolean visible) {
        label.setVisible(visible);
    }
}
