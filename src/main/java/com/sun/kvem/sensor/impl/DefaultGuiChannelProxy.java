/*
 * Gathers the settings of one sensor channel and applies them to a ChannelModel. Name, unit, data
 * type and accuracy are passed to the channel at once. The initial value and the smallest, largest
 * and resolution strings are only stored until create parses them according to the data type.
 * create must therefore follow those setters; the full constructor calls it last.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.api.DataType;
import com.sun.kvem.sensor.api.MeasurementRange;
import com.sun.kvem.sensor.model.ChannelModel;

/**
 * Model class that represents the properties and the settings of a sensor channel. 
 */
public class DefaultGuiChannelProxy {

    /**
     * This is created by the default constructor and kept for the object's lifetime;
     * getChannelInfo returns this same instance.
     */
    private Channel channel;

    /**
     * These are raw strings that create parses; they are null until their setters run.
     */
    private String value;
    private String measurementSmallest;
    private String measurementLargest;
    private String measurementResolution;

    public DefaultGuiChannelProxy() {
        channel = new ChannelModel();
    }

    public DefaultGuiChannelProxy(String unit,
                      String value,
                      int dataType,
                      int accuracy,
                      String measurementSmallest,
                      String measurementLargest,
                      String measurementResolution,
                      String channelName) {
        // this() creates the ChannelModel first, so that each setter below has a channel to write
        // to.
        this();

        setUnit(unit);
        setInitValue(value);
        setDataType(dataType);
        setAccuracy(accuracy);
        setSmallest(measurementSmallest);
        setLargest(measurementLargest);
        setResolution(measurementResolution);
        setName(channelName);

        create();
    }

    public Channel getChannelInfo(){
        return channel;
    }

    public void create() {
        // The data type set earlier chooses the parser. INTEGER uses Integer.parseInt, so a string
        // such as "0.01" throws NumberFormatException, while DOUBLE accepts it. Any other type
        // leaves the value and ranges untouched, and a null string throws in either parsing
        // branch.
        switch (channel.getDataType()) {
            case INTEGER: {
                channel.setValue(Integer.parseInt(value));
                // Exactly one range is set, and ChannelControllerPanel reads index 0.
                channel.setMeasurementRanges(new MeasurementRange[] {
                        new MeasurementRange(Integer.parseInt(measurementSmallest),
                                             Integer.parseInt(measurementLargest),
                                             Integer.parseInt(measurementResolution))
                });
                break;
            }
            case DOUBLE: {
                channel.setValue(Double.parseDouble(value));
                channel.setMeasurementRanges(new MeasurementRange[] {
                        new MeasurementRange(Double.parseDouble(measurementSmallest),
                                             Double.parseDouble(measurementLargest),
                                             Double.parseDouble(measurementResolution))
                });
                break;
            }
            default:
                break;
        }
    }

    public void setName(String s){
        channel.setName(s);
    }

    public void setUnit(String s) {
        channel.setUnit(s);
    }

    public void setInitValue(String s){
        value = s;
    }

    public void setDataType(int dataType) {
        channel.setDataType(DataType.intToType(dataType));
    }

    public void setAccuracy(int accuracy) {
        channel.setAccuracy(accuracy);
    }

    public void setSmallest(String smallest) {
        measurementSmallest = smallest;
    }

    public void setLargest(String largest) {
        measurementLargest = largest;
    }

    public void setResolution(String resolution) {
        measurementResolution = resolution;
    }
}
