/*
 * Wraps a SensorModel as a sensor with GUI controls. The constructor configures the model and
 * queues default channels chosen from the description. create adds the queued channels to the
 * model and builds a SensorControllersPanel, and start binds that panel to the model. Property
 * changes on the model are fired again, with this proxy as the source, to listeners added through
 * addPropertyChangeListener. measureData wraps the current value of one channel in a Data object.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.ConnectionType;
import com.sun.kvem.sensor.api.ContextType;
import com.sun.kvem.sensor.api.GuiSensorProxy;
import com.sun.kvem.sensor.api.Sensor;
import com.sun.kvem.sensor.api.SensorDataWriter;
import com.sun.kvem.sensor.model.Data;
import com.sun.kvem.sensor.model.SensorModel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

/**
 * This class is model and control for a sensor with GUI controls.
 */

public class DefaultGuiSensorProxy implements GuiSensorProxy {
	
    private final SensorModel sensor;
    private SensorControllersPanel guiControls;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    /**
     * Copies each model event with this proxy as the source, keeping the property name, the values
     * and the propagation id.
     */
    private final PropertyChangeListener propertyChangeForwarder = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            final PropertyChangeEvent event = 
                new PropertyChangeEvent(DefaultGuiSensorProxy.this,
                        evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
            event.setPropagationId(evt.getPropagationId());
            pcs.firePropertyChange(event);
        }
    };

	private List<DefaultGuiChannelProxy> channelProxies = new ArrayList<DefaultGuiChannelProxy>();
    private Map<String, String> sps;

	/**
	 * Creates new instance of <code>DefaultGuiSensorProxy</code>.
	 */
    public DefaultGuiSensorProxy(String description, String quantity,
              String context, String connection, String url, int maxBufSize) {

        sensor = new SensorModel();
        // The forwarder is attached before any setter runs, so every later model change passes
        // through it.
        sensor.addPropertyChangeListener(propertyChangeForwarder);
        sensor.setAvailable(true);

        this.setDescription(description);
        this.setQuantity(quantity);
        this.setContext(context);
        this.setConnection(connection);
        this.setModel(url);
        this.setMaxBuffer(maxBufSize);

        // A description containing "Acceleration" queues three m/s^2 channels with a range of -1
        // to 1 and a resolution of 0.01. Any other description, null included, queues one degC
        // channel with a range of -60 to 100 and a resolution of 1.
        if(description != null && description.contains("Acceleration")){
            addChannel(new DefaultGuiChannelProxy("m/s^2", "0",
                                             1,
                                             0, "-1", "1", "0.01",
                                             "axisX"));
            addChannel(new DefaultGuiChannelProxy("m/s^2", "0",
                                             1,
                                             0, "-1", "1", "0.01",
                                             "axisY"));
            addChannel(new DefaultGuiChannelProxy("m/s^2", "0",
                                             1,
                                             0, "-1", "1", "0.01",
                                             "axisZ"));
        } else{
            addChannel(new DefaultGuiChannelProxy("degC", "0",
                                             1,
                                             0, "-60", "100", "1",
                                             "temp"));
        }

        // These are the captions for the controls panel (fileName, browse and failure are resource
        // keys). setScriptPlayerStrings replaces them, but only a later create() picks them up.
        sps = new HashMap<String, String>(); 
        sps.put("fileName", "SENSOR.SCRIPT_FILE_NAME");
        sps.put("browse", "SENSOR.SCRIPT_BROWSE");
        sps.put("start", "Start");
        sps.put("stop", "Stop");
        sps.put("pause", "Pause");
        sps.put("failure", "SENSOR.SCRIPT_FAILURE");

		// The order matters, because start binds the panel that create has just built.
		create();
        start();
	}

    public void create() {
        for(DefaultGuiChannelProxy cp : channelProxies) {
            sensor.addChannel(cp.getChannelInfo());
        }

        guiControls = new SensorControllersPanel(sps);
    }

    /**
     * Needs create to have run first, since guiControls is set only there.
     */
    public void start(){
        guiControls.bind(sensor);
    }

	/**
	 * @inheritDoc
	 */
	public SensorDataWriter getSensorDataWriter() {
		// This returns the shared instance from DefaultSensorDataWriter rather than a writer per
		// proxy.
		return DefaultSensorDataWriter.getInstance();
	}

	/**
	 * @inheritDoc
	 */
	public boolean init() {
		// No actual hardware-level actions here.
		// All initializations are taken at the constructor level
		return true;
	}
	
	/**
	 * @inheritDoc
	 */
	public boolean finish() {
		// No specific finalizations here
		return true;
	}
	
	/**
	 * @inheritDoc
	 */
	public Data measureData(int channelNumber) {
		// A negative index throws IllegalArgumentException, and an index at or beyond the channel
		// count returns null.
		if (channelNumber < 0) {
			throw new IllegalArgumentException();
		} else if (channelNumber >= sensor.getChannels().length) {
			// No such channel
			return null;
		} else {
			// Wraps the channel's current value together with the fixed arguments 0.05f and true.
			Data data = new Data(
					(sensor.getChannels(channelNumber)).getValue(),
					(float) 0.05, true);
			return data;
		}
	}

	/**
	 * @inheritDoc
	 */
    public boolean isAvailableWritable() {
        return sensor.isAvailableWritable();
    }

    /**
     * @inheritDoc
     */
    public JComponent getGuiControls() {
        // Returns the panel built by the most recent create.
        return guiControls;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    // wrappers for model properties
    public void setDescription(String vendor){
        sensor.setDescription(vendor);
    }

    public void setQuantity(String model){
        sensor.setQuantity(model);
    }

    public void setContext(String type){
        sensor.setContextType(ContextType.getByString(type));
    }

    public void setConnection(String type){
        sensor.setConnType(ConnectionType.getByString(type));
    }

    public void setModel(String url){
        sensor.setModel(url);
    }

    public void setAvailable(boolean available){
        sensor.setAvailable(available);
    }

    public void setMaxBuffer(int bufSize){
        sensor.setMaxBufSize(bufSize);
    }

    public void addChannel(DefaultGuiChannelProxy cp){
        // The channel is only queued here; it reaches the model the next time create runs.
        channelProxies.add(cp);
    }

    public void setScriptPlayerStrings(Map<String, String> sps){
        // Only the reference is stored, so changes the caller makes to the map before the next
        // create also show up.
        this.sps = sps;
    }

    public Sensor getSensorInfo() {
        return sensor;
    }
}
