package com.sun.kvem;

import java.awt.Dimension;

import javax.swing.JPanel;

class Kauai$2 extends JPanel {
    private final Dimension ds;
    
    Kauai$2(Dimension dimension) {
	super();
	ds = dimension;
    }
    
    /**
     * Always reports the size fixed at construction, so pack() sizes the frame to the device.
     */
    public Dimension getPreferredSize() {
	return ds;
    }
}
