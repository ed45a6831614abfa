package com.sun.kvem.sensor;

import com.sun.kvem.Device;
import com.sun.kvem.beans.IndexedEmbeddedPropertyChangeEvent;
import com.sun.kvem.sensor.api.Channel;
import com.sun.kvem.sensor.api.Sensor;
import com.sun.kvem.sensor.api.SensorProxy;
import com.sun.kvem.sensor.impl.DefaultGuiSensorProxy;
import com.sun.kvem.sensor.impl.ExtDataOutputStream;
import com.sun.kvem.sensor.model.Data;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * The sensors of the emulated device and their proxies, made once from the
 * device properties "sensor.N: description, quantity, context, connection,
 * model, buffer size" (N from 0). An instance shows them to the event
 * generator's Sensors tab and tells it each change of a proxy as an
 * IndexedEmbeddedPropertyChangeEvent of the property "sensorProxy". The static
 * methods serve the device VM: the number of sensors, a sensor's description
 * and a channel's measured data, in the forms ExtDataOutputStream and the
 * proxy's SensorDataWriter write.
 */
public class SensorProxyServer {

    private static final String SENSOR_PROPERTY = "sensor.";

    /**
     * Built once on first use, then shared by every instance and by the static methods; proxies()
     * guards it with the class lock.
     */
    private static SensorProxy[] proxies;

    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    /**
     * Each instance adds its own listener to the shared proxies and tags every event with the
     * proxy's index, so listeners know which row changed.
     */
    public SensorProxyServer() {
        SensorProxy[] all = proxies();
        for (int i = 0; i < all.length; i++) {
            final int index = i;
            final SensorProxy proxy = all[i];
            proxy.addPropertyChangeListener(new PropertyChangeListener() {
                public void propertyChange(PropertyChangeEvent evt) {
                    listeners.firePropertyChange(new IndexedEmbeddedPropertyChangeEvent(
                            SensorProxyServer.this, "sensorProxy", null, proxy, index, evt));
                }
            });
        }
    }

    /**
     * Reads sensor.0, sensor.1 and so on up to the first missing number, so a gap hides every
     * later sensor. Each value needs six comma-separated fields, none holding a comma, with a
     * whole number last. Otherwise this throws, proxies stays null and the next call reads the
     * properties again.
     */
    private static synchronized SensorProxy[] proxies() {
        if (proxies == null) {
            List list = new ArrayList();
            for (int i = 0; Device.getProperty(SENSOR_PROPERTY + i) != null; i++) {
                String[] f = Device.getProperty(SENSOR_PROPERTY + i).split(",");
                list.add(new DefaultGuiSensorProxy(f[0].trim(), f[1].trim(), f[2].trim(),
                                                   f[3].trim(), f[4].trim(),
                                                   Integer.parseInt(f[5].trim())));
            }
            proxies = (SensorProxy[]) list.toArray(new SensorProxy[list.size()]);
        }
        return proxies;
    }

    public SensorProxy[] getSensorProxy() {
        // A copy, so callers cannot replace entries in the shared array.
        return proxies().clone();
    }

    /** The proxy at the index, or null if there is none. */
    public SensorProxy getSensorProxy(int index) {
        SensorProxy[] all = proxies();
        // An index such as -1, which JTable gives when no row is selected, yields null instead of
        // throwing.
        return index >= 0 && index < all.length ? all[index] : null;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(propertyName, listener);
    }

    /** For the device VM: the number of sensors. */
    public static int getSensorCount() {
        return proxies().length;
    }

    /**
     * For the device VM: the sensor's URL, description, model, quantity,
     * context, connection type id, buffer size, availability and push flags,
     * its channels (count, then name, unit, data type id, accuracy, range
     * count and ranges of each), its errors and its properties.
     */
    public static byte[] getSensorInfo(int sensor) throws IOException {
        // The index is not checked here; one out of range throws ArrayIndexOutOfBoundsException.
        Sensor info = proxies()[sensor].getSensorInfo();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ExtDataOutputStream out = new ExtDataOutputStream(bytes);
        out.writeString(info.getURL());
        out.writeString(info.getDescription());
        out.writeString(info.getModel());
        out.writeString(info.getQuantity());
        out.writeString(info.getContextType().toString());
        out.writeInt(info.getConnType().getId());
        out.writeInt(info.getMaxBufSize());
        out.writeBoolean(info.isAvailable());
        out.writeBoolean(info.isAvailablePush());
        out.writeBoolean(info.isConditionPush());
        Channel[] channels = info.getChannels();
        // The count comes before the channel records so the reader knows how many follow.
        out.writeInt(channels.length);
        for (int i = 0; i < channels.length; i++) {
            out.writeString(channels[i].getName());
            out.writeString(channels[i].getUnit());
            out.writeInt(channels[i].getDataType().getId());
            out.writeFloat(channels[i].getAccuracy());
            out.writeInt(channels[i].getMeasurementRanges().length);
            out.writeMeasurementRanges(channels[i].getMeasurementRanges());
        }
        SortedMap<Integer, String> errors = info.getErrors();
        // Null errors or properties are written as empty collections, so both sections are always
        // present.
        out.writeErrors(errors != null ? errors : new TreeMap<Integer, String>());
        Map<String, String> properties = info.getProperties();
        out.writeProperties(properties != null ? properties : new HashMap<String, String>());
        // Closing flushes the stream into bytes before the array is taken.
        out.close();
        return bytes.toByteArray();
    }

    /**
     * For the device VM: what the channel of the sensor measures now, written
     * by the proxy's data writer; null if the sensor has no such channel.
     */
    public static byte[] getData(int sensor, int channel) throws IOException {
        SensorProxy proxy = proxies()[sensor];
        Data data = proxy.measureData(channel);
        if (data == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        proxy.getSensorDataWriter().writeData(bytes, proxy, data);
        return bytes.toByteArray();
    }
}
