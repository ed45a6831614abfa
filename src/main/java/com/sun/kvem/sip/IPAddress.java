package com.sun.kvem.sip;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * IPAddress describes an internet address.
 * Typically, IP addresses are displayed formatted as a string.
 */

public class IPAddress
{

    // The value of the IP address.
    private String ipaddress;

    public IPAddress (String ipaddress) {
	this.parse(ipaddress);
    }

    /**
     * Stores the IP address
     * @param ipaddress String the IP address
     */
    private void parse(String ipaddress) {
	this.ipaddress = ipaddress;
    }

    /**
     * Gets the ip address as an unformatted string.
     * @return String an unformatted IP address.
     */
    public String toUnformatted() {
	return this.ipaddress.replaceAll("\\.*", "");
    }

    public String toString() {
	return ipaddress;
    } 

    /**
     * Returns dotted decimal text, or null if the local host cannot be resolved.
     */
    public static String getLocalIPAddress() {
	try {
	    InetAddress addr = InetAddress.getLocalHost();
	    byte[] ipAddr = addr.getAddress();
	    String ipAddrStr = "";
	    for (int i=0; i<ipAddr.length; i++) {
		if (i > 0) {
		    ipAddrStr += ".";
		}
		// Masking with 0xFF prints bytes as unsigned. Example: byte -64 is printed as 192.
		ipAddrStr += ipAddr[i]&0xFF;
	    }
	    return ipAddrStr;
	} catch (UnknownHostException e) {
	    return null;
	}
    }

    public static String getLocalHostname() {
	try {
	    return InetAddress.getLocalHost().getHostName();
	} catch (UnknownHostException e) {
	    return null;
	}
    }
}
