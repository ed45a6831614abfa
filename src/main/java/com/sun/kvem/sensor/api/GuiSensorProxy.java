package com.sun.kvem.sensor.api;

import javax.swing.JComponent;

/**
 * The event generator panel shows controls and allows availability edits only for sensors
 * implementing this interface.
 */
public interface GuiSensorProxy extends SensorProxy {

    /**
     * Returns a GUI component that allows the sensor to be modified by a user.
     * 
     * @return the GUI controls of this sensor
     */
    JComponent getGuiControls();

    /**
     * Returns true if and only if the availablity of the sensor may be
     * modified by the emulator GUI.
     * 
     * @return true if the availabity of this sensor is changeable
     */
    boolean isAvailableWritable();
}
