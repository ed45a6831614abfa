/*
 * Builds network connections to one device with a fixed name, using the public fields for address,
 * remoting port and debugger port. Any change to those fields affects connections created
 * afterwards. The constructor creates the device-info map before calling loadDeviceInfo.
 * readDeviceInfoFile can fill that map from a key=value configuration text.
 */
package com.sun.kvem.environment;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SamsungDeviceConnectionFactory implements DeviceConnectionFactory {

  public String DEVICE_NAME = "Samsung Device";
  public String DEVICE_ADDRESS = "127.0.0.1";  
  public int DEVICE_REMOTING_PORT = 55123;
  public int DEVICE_DEBUGGER_PORT = 2800;

  public HashMap deviceInfoHash = null;

  // *************************************************************************************
  // public 
  public SamsungDeviceConnectionFactory() {
    deviceInfoHash = new HashMap();
    loadDeviceInfo();
  }

  /*
   * @see DeviceConnectionFactory#createConnection(ProfileConfiguration, LaunchingOptions)
   */
  public DeviceConnection createConnection(ProfileConfiguration profileConfiguration, LaunchingOptions options) {
    // The options argument is not used. The address and ports are read from the instance fields
    // each time this is called.
    NetworkedDeviceConnection networkedDeviceConnection = new NetworkedDeviceConnection(profileConfiguration, DEVICE_ADDRESS, DEVICE_REMOTING_PORT, DEVICE_DEBUGGER_PORT);
    return networkedDeviceConnection;
  }

  /*
   * @see DeviceConnectionFactory#createConnection(ProfileConfiguration)
   */
  public DeviceConnection createConnection(ProfileConfiguration profileConfiguration) {
    // Delegates with null options, so both overloads produce the same connection.
    return createConnection(profileConfiguration, null);
  }

  public List<String> getDevicesList(){
    List devicesList = new ArrayList();
    devicesList.add(DEVICE_NAME); 
    return devicesList;
  }
   
  public boolean isValidDeviceName(String deviceName){
    // Matching is exact and case-sensitive. A null name gives false.
    return DEVICE_NAME.equals(deviceName);
  }
  
  // *************************************************************************************
  // private 

  private void loadDeviceInfo(){
  }

  /**
   * Skips blank lines and lines starting with '#', then splits each remaining line at its last
   * '='. For example, "a=b=c" stores key "a=b" with value "c". A repeated key overwrites its entry
   * but is still counted again. Fewer than two counted pairs, or an IOException, ends in an
   * IllegalStateException.
   */
  private void readDeviceInfoFile(BufferedReader reader){
    try{
	    String currLine;
	    int propSepPos;
	    String propName,propValue;
	    int keyValuePairsCnt = 0;
	    while((currLine = reader.readLine()) != null)
	    {
	    	if(!currLine.trim().equals("") && !currLine.startsWith("#"))
	    	{
	    		propSepPos = currLine.lastIndexOf("=");
	    		if(propSepPos != -1)
	    		{
	    		  propName = currLine.substring(0, propSepPos).trim();
	    		  propValue = currLine.substring(propSepPos + 1);
	    		  // A line ending in '=' has an empty value and is skipped. A value of only spaces
	    		  // is kept and stored as an empty string after trimming.
	    		  if(propValue != null && !propValue.equals("")){
	    		    deviceInfoHash.put(propName, propValue.trim());
	    		    keyValuePairsCnt++;
	    		  }
	    		}
	    	}
	    }
    if(keyValuePairsCnt < 2)
      throw new IllegalStateException("Error reading Samsung device config file (<WTK_ROOT>.wtklib.samsung-device.config. Not enough formal params for run.");
    }catch(IOException ioex){
      throw new IllegalStateException("Cannot read Samsung device config file (<WTK_ROOT>.wtklib.samsung-device.config).", ioex);
    }
  }
}
