package com.sun.kvem.sensor.model;

/**
 * Values a sensor channel measured, each with its uncertainty and whether it
 * is valid; SensorDataWriter writes them for the device.
 */
public class Data {

    private final Object[] values;
    private final float[] uncertainties;
    private final boolean[] validities;

    /** One value. */
    public Data(Object value, float uncertainty, boolean valid) {
        values = new Object[] {value};
        uncertainties = new float[] {uncertainty};
        validities = new boolean[] {valid};
    }

    /**
     * Returns a copy of the array, so changing the returned array leaves this Data as it is. The
     * values in it are the same objects.
     */
    public Object[] getValues() {
        return values.clone();
    }

    /**
     * With the one-value constructor, only index 0 exists. Any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    public float getUncertainty(int index) {
        return uncertainties[index];
    }

    public boolean isValid(int index) {
        return validities[index];
    }
}
