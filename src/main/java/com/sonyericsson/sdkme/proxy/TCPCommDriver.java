/*
 * Registers TCP endpoints as javax.comm serial ports. initialize() reads
 * sdkhome/lib/sdkme.properties and adds one serial port name per valid "proxy.tcpcommport." entry,
 * giving this driver as the owner. getCommPort later opens a TCPCommPort connection for a
 * registered name.
 */
package com.sonyericsson.sdkme.proxy;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.comm.CommDriver;
import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;

/**
 * This class represents a TCP based communications driver.
 */
public class TCPCommDriver implements CommDriver {
  /**
   * Port name mapped to its host and port; filled by initialize(), which must run before
   * getCommPort.
   */
  private Hashtable drivers = null;
  
  public final void initialize() {
    drivers = new Hashtable();
    Properties properties = loadProperties();
    Enumeration penum = properties.keys();
    while (penum.hasMoreElements()) {
      String propertyName = (String)penum.nextElement();
      // A value must split into exactly name, host and port, e.g. "TCP1, localhost, 9000"; other
      // lengths are skipped, and a port that is not a number throws NumberFormatException out of
      // this method.
      if (propertyName.startsWith("proxy.tcpcommport.")) {
        Vector propertyVal = splitList((String)properties.get(propertyName), ',');
        if (propertyVal.size() == 3) {
          PortEntry portEntry = new PortEntry();
          portEntry.name = (String)propertyVal.elementAt(0);
          portEntry.host = (String)propertyVal.elementAt(1);
          portEntry.port = new Integer((String)propertyVal.elementAt(2)).intValue();
          
          // A duplicate name replaces the earlier entry in the table.
          drivers.put(portEntry.name, portEntry);
          
          CommPortIdentifier.addPortName(portEntry.name,
                  CommPortIdentifier.PORT_SERIAL, this);
        }
      }
    }
  }

  /**
   * Returns null for an unknown name, a type other than serial, or a connection that fails, since
   * the port connects as soon as it is built.
   */
  public final CommPort getCommPort(String s, int i) {
    CommPort commPort = null;
    if (drivers.containsKey(s) && i == CommPortIdentifier.PORT_SERIAL) {
      PortEntry portEntry = (PortEntry) drivers.get(s);
      try {
        commPort = new TCPCommPort(portEntry.host, portEntry.port);
      } catch (IOException ioe) {
      }
    }

    return commPort;
  }

  /**
   * Trims each field. An empty string gives an empty list, and a trailing comma adds no empty last
   * entry, because the loop stops once start reaches the end: "a,b," gives [a, b].
   */
  private static final Vector splitList(String propertyVal, int ch) {
    Vector list = new Vector();
    int start = 0;
    while (start < propertyVal.length()) {
      int entry = propertyVal.indexOf(ch, start);
      if (entry == -1) {
        list.addElement(propertyVal.substring(start).trim());
        break;
      }
      list.addElement(propertyVal.substring(start, entry).trim());
      start = entry + 1;
    }
    return list;
  }

  private final Properties loadProperties() {
    Properties properties = new Properties();
    try {
      // If the file is missing or unreadable the exception is ignored and the empty properties
      // give no ports.
      FileInputStream fis = new FileInputStream(System.getProperty("sdkhome")
              + "/lib/sdkme.properties");
      properties.load(fis);
      fis.close();
    } catch (Exception e) {
    }
    return properties;
  }
  
  private static final class PortEntry {
    String name;
    String host;
    int port;
    
    private PortEntry() {
    }
  }
}
