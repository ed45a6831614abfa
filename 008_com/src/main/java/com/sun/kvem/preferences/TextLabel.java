package com.sun.kvem.preferences;

import java.awt.Component;

import javax.swing.JLabel;

/**
 * An EditableProperty that is used to insert a text label in the GUI.
 */
public class TextLabel extends EditableProperty {
    private JLabel label;

    /**
     * Display-only item with no backing property; its value is always null and it never reports a
     * change.
     */
    public TextLabel(String text) {
        super(null, null, null);
	label = new JLabel(text);
    }

    public Component createUI() {
        return label;
    }

    public void setValue(String value) {
    }

    public String getValue() {
        return null;
    }

    public boolean updatePreferences() {
	return false;
    }

    public void initializeComponent() {
	
    }

    public void setVisible(boolean vis) {
        label.setVisible(vis);
    }
}
