package com.sun.kvem;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/**
 * The checkbox menu bar item that is capable to synchronize its
 * selection state from two different sources. This is needed
 * for switching between device states that can have its own fit-to-screen policy.
 */
public class FitToScreenMenuItem extends JCheckBoxMenuItem {
    
    protected void configurePropertiesFromAction(Action a) {
        super.configurePropertiesFromAction(a);
        // Whenever an action is installed, the check state follows its SELECTED_KEY value; a
        // missing or non-Boolean value leaves the item unchecked.
        Object value = a.getValue(Action.SELECTED_KEY);
        if (value instanceof Boolean) {
            setSelected((Boolean) value);
        } else {
            setSelected(false);
        }
     }
    
    // just a hook to notify the device that this menu item has been installed
    public void setDevice(EMDevice device) {
        // The device passes this item on to every state in start(), so this must be called before
        // start().
        device.setFitToScreenMenuItem(this);
    }
}
