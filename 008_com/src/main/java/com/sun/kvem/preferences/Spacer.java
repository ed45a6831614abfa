package com.sun.kvem.preferences;

import java.awt.Component;

import javax.swing.Box;

/**
 * An EditableProperty that is used to add vertical space in the GUI.
 * The only purpose is to occupy space and to separate the components in 
 * the GUI.
 */
public class Spacer extends EditableProperty {
    private int height;

    /**
     * Has no Properties or key, so it never reads or writes a preference; updatePreferences always
     * reports no change.
     */
    public Spacer(int height) {
        super(null, null, null);
        this.height = height;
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

    public Component createUI() {
        return Box.createVerticalStrut(height);
    }

    public void setVisible(boolean vis) {
 
    }

}
