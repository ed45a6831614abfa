package com.sun.kvem.sensor.api;

import com.sun.kvem.sensor.model.Data;

import java.beans.PropertyChangeListener;

/**
 * An interface handling the actual reading of sensor data.
 */
public interface SensorProxy {

    /**
     * <p>
     * Gets sensor information.
     */
    Sensor getSensorInfo();

    boolean init();

    boolean finish();

    /**
     * The channel argument selects which of the sensor's channels is measured.
     */
    Data measureData(int channel);

    SensorDataWriter getSensorDataWriter();

    public void addPropertyChangeListener(PropertyChangeListener listener);

}
