package com.sun.kvem.preferences;

import java.awt.Component;

import javax.swing.Box;

/**
 * A spacer preference that can be added to a preferences UI panel
 * to force spacing between vertical layout elements.
 *
 */
public class Spacer extends EditableProperty {

    private int height;

    public Spacer(int height) {
        // No preferences, caption or key: a spacer only takes up room.
        super(null, null, null);
        this.height = height;
    }

    public void setValue(String value) { }

    public String getValue() {
        return null;
    }

    /**
     * Never writes to the preferences.
     */
    public boolean updatePreferences() {
        return false;
    }

    public void initializeComponent() { }


    public Component createUI() {
        // height is the vertical gap in pixels.
        return Box.createVerticalStrut(height);
    }

    public void setVisible(boolean state) { }
}
