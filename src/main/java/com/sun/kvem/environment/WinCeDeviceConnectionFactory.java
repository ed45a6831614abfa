package com.sun.kvem.environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of methods to create and manage Device Connection objects
 * for WinCE device internals emulation.
 */
public class WinCeDeviceConnectionFactory implements DeviceConnectionFactory {

  static public String DEFAULT_DEVICE_NAME = "WINCE_DEVICE";
  
  /*
   * @see DeviceConnectionFactory#createConnection(ProfileConfiguration, LaunchingOptions)
   */
  public DeviceConnection createConnection(ProfileConfiguration profileConfiguration, LaunchingOptions options) {
    // The options argument is not used, and the address and ports are constants.
    NetworkedDeviceConnection networkedDeviceConnection = new NetworkedDeviceConnection(profileConfiguration, "127.0.0.1", 55123, 2800);
    return networkedDeviceConnection;
  }

  /*
   * @see DeviceConnectionFactory#createConnection(ProfileConfiguration)
   */
  public DeviceConnection createConnection(ProfileConfiguration profileConfiguration) {
    return createConnection(profileConfiguration, null);
  }
  
  /**
   * Returns true for every name, including null.
   */
  public boolean isValidDeviceName(String deviceName){
    return true;
  }

  /**
   * Each call returns a new empty mutable list.
   */
  public List<String> getDevicesList(){
    return new ArrayList<String>();
  }

}
