package com.sun.kvem.environment;

import java.util.List;

/**
 * Interface that must be implemented by the classes that provide
 * {@link DeviceConnection} objects.
 */
public interface DeviceConnectionFactory {
    
    /**
     * Interface constants are implicitly public static final and shared by every implementing
     * factory.
     */
    static final int DEFAULT_REMOTING_PORT = 55123;
    static final int DEFAULT_DEBUGGER_PORT = 2800;

    /**
     * Obtain {@link DeviceConnection} object for the specified 
     * device using default settings.
     * 
     * @param configuration specifies the device, toolkit and application 
     *        to be run
     * @return returns the <code>DeviceConnection</code>
     */
    DeviceConnection createConnection(ProfileConfiguration configuration);

    /**
     * Obtain {@link DeviceConnection} object for the specified device.
     * 
     * @param configuration specifies the device, toolkit and application 
     *        to be run
     * @param options toolkit launch options, such as debugging ports, 
     *        JAM handling options, JAR and JAD file locations
     * @return returns the <code>DeviceConnection</code>
     */
    DeviceConnection createConnection(
            ProfileConfiguration configuration, LaunchingOptions options);

    /**
     * Verifies whether the factory creates instances for the specified device.
     * 
     * @param deviceName the name of the device as specified in the devices.xml 
     *        file
     * @return true if the factory creates this type of device connection
     *         or false otherwise
     */
    boolean isValidDeviceName(String deviceName);

    /**
     * Obtain the supported devices by this factory.
     * 
     * @return the list of device names
     */
    List<String> getDevicesList();
}
