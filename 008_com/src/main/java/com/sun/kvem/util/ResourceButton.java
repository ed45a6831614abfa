package com.sun.kvem.util;

import javax.swing.JButton;

public class ResourceButton extends JButton {
    public ResourceButton(String textKey, String commandKey) {
	// the superclass constructor goes through the overridden setText
	super(textKey);
	setActionCommand(commandKey);
    }

    /**
     * Every text is treated as a resource key; a key with no text is shown as the key itself.
     */
    public void setText(String textKey) {
	super.setText(ToolkitResources.getString(textKey));
    }
}
