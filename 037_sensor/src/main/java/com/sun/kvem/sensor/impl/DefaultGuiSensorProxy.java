/*
 * Builds a SensorModel from setter calls and exposes it to the GUI and to data readers. Channel
 * proxies are collected by addChannel and only attached to the model in create. create also builds
 * the SensorControllersPanel from the script player strings, and start then binds that panel to
 * the model, so the call order is setters, create, start. Property changes raised by the model are
 * re-fired through this proxy's own PropertyChangeSupport.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.ConnectionType;
import com.sun.kvem.sensor.api.ContextType;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.Sensor;
import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.model.Data;
import com.sun.kvem.sensor.model.SensorModel;
import com.sun.kvem.util.ToolkitResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

public class DefaultGuiSensorProxy implements GuiSensorProxy {

  private final SensorModel sensor = new SensorModel();
  private SensorControllersPanel guiControls;
  private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
  /**
   * Copies each model event with this proxy as its source and keeps its propagation id, so
   * listeners added through addPropertyChangeListener see the proxy rather than the internal
   * model.
   */
  private final PropertyChangeListener propertyChangeForwarder = new PropertyChangeListener() {

    public void propertyChange(final PropertyChangeEvent evt) {
      PropertyChangeEvent evt2 = new PropertyChangeEvent(DefaultGuiSensorProxy.this, evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
      evt2.setPropagationId(evt.getPropagationId());
      pcs.firePropertyChange(evt2);
    }
  };

  private List<DefaultGuiChannelProxy> channelProxies = new ArrayList<DefaultGuiChannelProxy>();
  private Map<String, String> sps;

  public DefaultGuiSensorProxy() {
    sensor.addPropertyChangeListener(propertyChangeForwarder);
    sensor.setAvailable(true);
  }

  public void create() {
    // Channels added after this point never reach the sensor model, since only this loop attaches
    // them.
    for (DefaultGuiChannelProxy cp : channelProxies) {
      sensor.addChannel(cp.getChannelInfo());
    }

    guiControls = new SensorControllersPanel(sps);
  }

  public void start() {
    // Needs create to have run first; before that guiControls is still null.
    guiControls.bind(sensor);
  }

  public SensorDataWriter getSensorDataWriter() {
    return DefaultSensorDataWriter.getInstance();
  }

  public boolean init() {
    return true;
  }

  public boolean finish() {
    return true;
  }

  /**
   * Negative numbers are rejected, and numbers past the last channel give null: with two channels,
   * 0 and 1 return data and 2 returns null. Returned data carries the channel's current value, a
   * fixed uncertainty of 0.05 and a valid flag.
   */
  public Data measureData(int channelNumber) {
    if (channelNumber < 0) {
      throw new IllegalArgumentException();
    }
    if (channelNumber >= sensor.getChannels().length) {
      return null;
    }
    return new Data(sensor.getChannels(channelNumber).getValue(), 0.05f, true);
  }

  public boolean isAvailableWritable() {
    return sensor.isAvailableWritable();
  }

  public JComponent getGuiControls() {
    return guiControls;
  }

  public void addPropertyChangeListener(final PropertyChangeListener listener) {
    pcs.addPropertyChangeListener(listener);
  }

  public void setDescription(final String description) {
    sensor.setDescription(ToolkitResources.getString(description));
  }

  public void setQuantity(final String quantity) {
    sensor.setQuantity(quantity);
  }

  public void setContext(final String context) {
    sensor.setContextType(ContextType.getByString(context));
  }

  public void setConnection(final String connection) {
    sensor.setConnType(ConnectionType.getByString(connection));
  }

  public void setModel(final String model) {
    sensor.setModel(model);
  }

  public void setMaxBuffer(final int maxBuffer) {
    sensor.setMaxBufSize(maxBuffer);
  }

  public void addChannel(final DefaultGuiChannelProxy channelProxy) {
    channelProxies.add(channelProxy);
  }

  public void setScriptPlayerStrings(final Map<String, String> sps) {
    this.sps = sps;
  }

  public Sensor getSensorInfo() {
    return sensor;
  }
}
