package com.sun.kvem.sensor.model;

import com.sun.kvem.sensor.api.Sensor;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * A sensor whose changes of availability are told to its listeners (the
 * sensor table of the event generator shows them).
 */
public class SensorModel extends Sensor {

    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    public void setAvailable(boolean available) {
        boolean old = isAvailable();
        super.setAvailable(available);
        // PropertyChangeSupport fires only when the old and new values differ, so setting the same
        // availability again tells no listener.
        listeners.firePropertyChange("available", old, available);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }
}
