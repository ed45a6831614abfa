package com.sun.kvem.sensor.api;

/**
 * A JavaBean of one channel of a sensor (one measured quantity, such as an axis
 * of an acceleration sensor): its name and unit, data type, accuracy,
 * measurement ranges and current value.
 */
public class Channel {

    private String name;

    private String unit;

    private DataType dataType;

    private float accuracy;

    /**
     * Starts as an empty array so isBoolean can read its length before any ranges are set. The
     * setter and getter pass the array itself, not a copy.
     */
    private MeasurementRange[] measurementRanges = new MeasurementRange[0];

    private Object value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The name shown to the user. */
    public String getLocalizedName() {
        // Returns the raw name, as the unit getter returns the raw unit.
        return name;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /** The unit shown to the user. */
    public String getLocalizedUnitName() {
        return unit;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public MeasurementRange[] getMeasurementRanges() {
        return measurementRanges;
    }

    public void setMeasurementRanges(MeasurementRange[] measurementRanges) {
        this.measurementRanges = measurementRanges;
    }

    /** The value measured now: an Integer, a Double or an object, by the data type. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /**
     * True for a channel that is on or off: integers from 0 to 1 in steps of
     * 1 (shown as a check box).
     */
    public boolean isBoolean() {
        // Exactly one range is needed; a second range makes the channel non-boolean even if the
        // first is 0 to 1.
        if (dataType != DataType.INTEGER || measurementRanges.length != 1) {
            return false;
        }
        MeasurementRange range = measurementRanges[0];
        // intValue drops fractions, so a range of 0.5 to 1.5 with resolution 1 also counts.
        return range.getSmallest().intValue() == 0 && range.getLargest().intValue() == 1
            && range.getResolution().intValue() == 1;
    }
}
