package com.sun.kvem;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class Kauai$1 extends WindowAdapter {
    private final Kauai.DeviceFrame deviceFrame;
    
    Kauai$1(Kauai.DeviceFrame deviceframe) {
	super();
	deviceFrame = deviceframe;
    }
    
    /**
     * Closing the device window ends run() in the same way the KVM process exiting does.
     */
    public void windowClosing(WindowEvent windowevent) {
	Kauai.done.signal();
    }
}
