package com.sun.kvem.util;

import javax.swing.JLabel;

public class ResourceLabel extends JLabel {
    public ResourceLabel (String textKey) {
	// the superclass constructor goes through the overridden setText
	super(textKey);
    }

    /**
     * Text is always looked up as a key; an unknown key is shown verbatim.
     */
    public void setText (String textKey) {
	super.setText(ToolkitResources.getString(textKey));
    }
}
