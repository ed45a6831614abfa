/*
 * Mutable bean that holds a sensor's descriptive settings and its channels, filled through setters
 * after the no-argument constructor. getURL combines quantity, model and context into one string.
 * Whether availability is writable is derived from the connection type instead of being stored.
 */
package com.sun.kvem.sensor.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

/**
 * A JavaBean class that abstracts away things that sensors have.
 */
public class Sensor {

    private String description;

    private String model;

    private boolean available;

    private int maxBufSize;

    /**
     * Starts empty and only grows through addChannel.
     */
    private List<Channel> channelList = new ArrayList<Channel>();

    private String quantity;

    private ContextType contextType;

    private ConnectionType connType;

    private boolean conditionPush;

    private boolean availablePush;

    /**
     * Null until setErrors is called; the same map is stored and returned without copying.
     */
    private SortedMap<Integer, String> errors;

    private Map<String, String> properties;

    /**
     * Creates new instance of <code>Sensor</code>.
     */
    public Sensor() {

    }

    /**
     * This method returns the URL of the sensor.<br>
     * <br>
     *
     * @return <code>String</code> The URL of the sensor.
     */
    public String getURL() {
        // For example, quantity "temperature", model "m1" and context USER give
        // "sensor:temperature;model=m1;context=user", because ContextType.toString returns its
        // label; fields that were never set appear as "null".
        return "sensor:" + this.getQuantity() + ";model=" + this.getModel() + ";context=" + this.getContextType();
    }

    /**
     * This method returns the general description of the sensor.<br>
     * <br>
     * 
     * @return <code>String</code> General description of the sensor.
     */
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getMaxBufSize() {
        return maxBufSize;
    }

    public void setMaxBufSize(int maxBufSize) {
        this.maxBufSize = maxBufSize;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public ContextType getContextType() {
        return contextType;
    }

    public void setContextType(ContextType contextType) {
        this.contextType = contextType;
    }

    public ConnectionType getConnType() {
        return connType;
    }

    public void setConnType(ConnectionType connType) {
        this.connType = connType;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isConditionPush() {
        return conditionPush;
    }

    public void setConditionPush(boolean conditionPush) {
        this.conditionPush = conditionPush;
    }

    public boolean isAvailablePush() {
        return availablePush;
    }

    public void setAvailablePush(boolean availablePush) {
        this.availablePush = availablePush;
    }

    public boolean isAvailableWritable() {
        // A sensor with no connection type set also counts as writable.
        return this.getConnType() != ConnectionType.EMBEDDED; // sensors are
                                                               // only writable
                                                               // if they are
                                                               // not embedded
                                                               // sensor
    }

    public Channel[] getChannels() {
        // Returns a new array on each call, so changes to it do not affect channelList.
        return channelList.toArray(new Channel[channelList.size()]);
    }

    public Channel getChannels(int index) {
        // Throws IndexOutOfBoundsException for an index outside 0 to the channel count minus one.
        return channelList.get(index);
    }

    public SortedMap<Integer, String> getErrors() {
        return this.errors;
    }

    public Map<String, String> getProperties() {
        return this.properties;
    }

    public void setErrors(SortedMap<Integer, String> errors) {
        this.errors = errors;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }

    public void addChannel(Channel channel) {
        this.channelList.add(channel);
    }

}
