/*
 * Action that turns the emulated device one step counterclockwise and injects a rotate event into
 * each built-in screen.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.jme.toolkit.ui.util.Action;

import java.awt.event.ActionEvent;

public class RotateCounterclockwiseAction extends Action {

    private EMDevice device;
    private EventManagerSpi eventManager;

    public void setDevice(EMDevice device) {
        this.device = device;
    }
    
    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void actionPerformed(ActionEvent e) {
        // Device and event manager must both be set first; the next rotation is derived from the
        // device's current one, then converted with toMidpOrientation.
        int orientation = device.getCurrentRotation().rotateCounterclockwise().toMidpOrientation();
        for (int screenId : device.getBuiltInScreenIds()) {
            eventManager.injectRotateEvent(screenId, orientation);
        }
    }
}
