package com.sun.kvem.environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Provides information about the set of all supported devices and 
 * the device connections that can be used to deploy and run
 * applications on both emulator and real devices.
 * <br>
 * Allows extensions for deploying and running on any devices as long 
 * as it provides {@linkplain DeviceConnectionFactory factories}
 * for creating the {@link DeviceConnection} objects.
 * This extensions are configured in the device-factory.config file.
 *
 */
public class DeviceConnectionManager {

    // the configuration file with the extensions to the device factories
    // this extensions know how to build a device connection for real devices
    public static final String CONFIG_PATH = 
            ToolkitDirs.LIB + File.separator + "device-factory.config"; 

    /**
     * Created on the first getInstance call. The constructor is also public, so further instances
     * can exist, and each one reads the config file again.
     */
    private static DeviceConnectionManager instance;

    private EmulatorConnectionFactory emulatorConnectionFactory;
    private List<DeviceConnectionFactory> realDeviceConnectionFactories;
    
    public static DeviceConnectionManager getInstance() {
        if (instance == null) {
            instance = new DeviceConnectionManager();
        }
        return instance;
    }
    
    public DeviceConnectionManager() {
        // The emulator factory always exists and is consulted before any factory from the config
        // file.
        this.emulatorConnectionFactory = new EmulatorConnectionFactory(); 
        initRealDeviceFactories();
    }
    
    private void initRealDeviceFactories() {
        this.realDeviceConnectionFactories = new ArrayList<DeviceConnectionFactory>();
        loadDeviceFactoriesFromConfigFile();
    }
    
    /**
     * Returns if the specified device name is valid
     * @param deviceName the name of the device
     */
    public boolean isValidDeviceName(String deviceName) {
        // FIXME verify if the device is valid
        return true;
    }

    /**
     * Obtain the list of all devices that can be used to run the application 
     * (this is the union of all devices supported by all known factories).
     * 
     * @return the list of devices names
     */
    public List<String> getDevicesList() {
        // Emulator devices come first, then each factory's devices in config file order. Duplicate
        // names are kept.
        List<String> devicesList = new ArrayList<String>();
        devicesList.addAll(emulatorConnectionFactory.getDevicesList());
        for (DeviceConnectionFactory factory: realDeviceConnectionFactories) {
            devicesList.addAll(factory.getDevicesList());
        }
        return devicesList;
    }
    
    public DeviceProperties getDeviceProperties(String deviceName) {
        return new DeviceProperties(deviceName, new ProfileEnvironment());
    }
    
    public DeviceConnection getDeviceConnection(ProfileConfiguration conf,
            LaunchingOptions options) {
        // The emulator check wins: a name accepted by both the emulator and a real-device factory
        // is routed to the emulator.
        if (isEmulator(conf.getDeviceName())) {
            return getEmulatorConnection(conf, options);
        } else {
            return getRealDeviceConnection(conf, options);
        }
    }
    
    private DeviceConnection getRealDeviceConnection(ProfileConfiguration conf,
            LaunchingOptions options) {
        // The first factory in config file order that accepts the name creates the connection.
        for (DeviceConnectionFactory factory: realDeviceConnectionFactories) {
            if (factory.isValidDeviceName(conf.getDeviceName())) {
                return factory.createConnection(conf, options);
            }
        }
        // Also thrown when the config file was absent, because then no real-device factories
        // exist.
        throw new IllegalArgumentException(
                "Canot find connection factory for specified device");
    }
    
    private DeviceConnection getEmulatorConnection(ProfileConfiguration conf,
            LaunchingOptions options) {
        return emulatorConnectionFactory.createConnection(conf, options);
    }
    
    public boolean isEmulator(String deviceName) {
        return emulatorConnectionFactory.isValidDeviceName(deviceName);
    }

    /**
     *  Reads the device factory from the configuration file device-factory.config.
     *  This can be used to handle connection to any device, not only to emulator.
     */

    private void loadDeviceFactoriesFromConfigFile() {
        File config = new File(CONFIG_PATH);
        // A missing file is not an error; only emulator devices are available then.
        if ( ! config.exists()) {
            System.out.println("DeviceConnectionManager - loadDeviceFactoriesFromConfigFile - No Config file found....");
            return;
        }
        BufferedReader reader;

        try {
            reader = new BufferedReader(new FileReader(config));
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, and so are comment lines whose '#' is in the very first
                // column; the check runs on the untrimmed line. The class name itself is trimmed.
                if (!line.trim().equals("") && !line.startsWith("#")) {
                    DeviceConnectionFactory factory = null;
                    try {
                        // The class needs an accessible no-argument constructor and must implement
                        // DeviceConnectionFactory, otherwise the cast throws. Any failure stops
                        // loading, and factories added from earlier lines stay registered.
                        factory = (DeviceConnectionFactory)Class.forName(line.trim()).newInstance();
                        realDeviceConnectionFactories.add(factory);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException("Cannot find class " + line, e);
                    } catch (InstantiationException e) {
                        throw new RuntimeException("Default constructor not present int class " + line, e);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException("Cannot instantiate class " + line, e);
                    }
                }
            }
        } catch (FileNotFoundException ex) {
            // This is not a valid state. The file doen't exist or went missing.
            throw new IllegalStateException("Device configuration file went missing.", ex);
        } catch (IOException ex) {
            // An unreadable file is ignored.
        }
    }
}
