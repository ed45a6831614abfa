/*
 * Base Swing panel for an emulated device, created with a null layout so child components need
 * explicit bounds; subclasses supply the primary screen and the listener registration.
 */
package com.sun.kvem;

import javax.swing.JPanel;

public abstract class AbstractEMDevice extends JPanel {
    
    protected AbstractEMDevice() {
        super(null);
    }
    
    public abstract Object getPrimaryScreen();
    
    public abstract void addRotationListener(EmulatorRotationListener l);
    
    public abstract void removeRotationListener(EmulatorRotationListener l);
    
    public abstract void addStateListener(EmulatorStateListener screenListener);
    
    public abstract void removeStateListener(EmulatorStateListener screenListener);
    
}
