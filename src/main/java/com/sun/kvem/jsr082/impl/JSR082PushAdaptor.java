/*
 * Bridges the push layer to JSR082PushRegistry listeners. The filter and connection checks go
 * straight to the registry's static validators. setConnectionString and setFilterString store
 * values that run and setFileDescriptor later use to build a listener. invokeBluetoothListeners
 * parses the native connection list into three parallel vectors and starts one listener thread for
 * each descriptor not yet in pushListeners. killBluetoothListener parses the same list and hands
 * the surviving descriptors to the registry, which closes a notifier that is no longer listed.
 */
package com.sun.kvem.jsr082.impl;

import com.sun.kvem.DeviceConfiguration;
import com.sun.kvem.bluetooth.LocalDevice;
import com.sun.kvem.io.j2me.push.BTPushAdaptor;
import com.sun.midp.midlet.MIDletSuite;
import com.sun.midp.midlet.Scheduler;

import java.util.Hashtable;
import java.util.Vector;

public class JSR082PushAdaptor implements BTPushAdaptor {

	/**
	 * Parallel lists: index k of BTfilters, BTconns and BTfiledescriptors describes the same
	 * entry. They grow on every invokeBluetoothListeners call and are never cleared.
	 */
	static Vector BTfilters = new Vector();
	static Vector BTconns = new Vector();
	static Vector BTfiledescriptors = new Vector();

	private String connection;
	private String filter;
	private int fd;
	/**
	 * Maps an Integer descriptor to its listener, so a descriptor already present is not started
	 * again.
	 */
	private static Hashtable pushListeners= new Hashtable();
	
	
	public boolean checkFilterString(String filterStr) {
		return JSR082PushRegistry.checkFilterString(filterStr);
	}

	public boolean checkConnectionString(String connection) {
		return JSR082PushRegistry.checkConnectionString(connection);
	}

	/**
	 * Runs the listener on the calling thread, which blocks until the listener's accept loop ends.
	 */
	public void run() {
		JSR082PushRegistry toRun = new JSR082PushRegistry(connection, filter);
		toRun.setFileDescriptor(fd);
		toRun.run();
	}

	public void setConnectionString(String connection) {
		this.connection = connection;
	}

	public void setFilterString(String filter) {
		this.filter = filter;
	}
	/**
	 * The connection and filter must already be set, because the stored listener is built from
	 * them now. It is only registered here, not started.
	 */
	public void setFileDescriptor(int fd){
		this.fd = fd;
		JSR082PushRegistry toRun = new JSR082PushRegistry(connection, filter);
		toRun.setFileDescriptor(fd);
		pushListeners.put(new Integer(fd), toRun);
	}
	
	public void invokeBluetoothListeners(){
 		String s = JSR082PushRegistry.getBluetoothConnections();
		// Wait until the scheduler has a MIDlet suite
 		Scheduler scheduler = Scheduler.getScheduler();
 		int i = 0;
 		MIDletSuite testSuite = null;
 		// Polls every 100 ms with no time limit.
 		do {
 			testSuite = scheduler.getMIDletSuite();
 			if (testSuite == null) {
 				try {
 					Thread.sleep(100);
 				}
 				catch (Exception ex) {
 					ex.printStackTrace();
 				}
 			}
 		} while (testSuite == null);
		try {
			if (DeviceConfiguration.getProperty("ProfileConfiguration.BLUETOOTH_ENABLE").equals("true"))
				LocalDevice.getLocalDevice();
		} catch (Exception e2) {}
		String entry, secondField, entryFilter;
		int urlEnd, secondEnd, filterEnd;
		
		i = 0;

		// Entries look like "<conn>,<x>,<filter>,...&<fd>$"
		for (int ii = 0; ii < s.length(); ii++) {
			// 38 is '&'. It ends the "conn,x,filter," fields of an entry. The first field is the
			// URL and the third is the filter. The second field is read into secondField but not used.
			if (s.charAt(ii) == 38) {
				entry = s.substring(i, ii);
				urlEnd = entry.indexOf(',', 0);

				secondEnd = entry.indexOf(',', urlEnd + 1);

				filterEnd = entry.indexOf(',', secondEnd + 1);

				secondField = entry.substring(urlEnd + 1, secondEnd);

				entryFilter = entry.substring(secondEnd + 1, filterEnd);

				BTconns.addElement(entry.substring(0, urlEnd));
				BTfilters.addElement(entry.substring(secondEnd + 1, filterEnd));

				int jj = ii + 1;
				// 36 is '$'. The digits between '&' and '$' form the descriptor.
				while (s.charAt(ii) != 36) {
					ii++;
				}

				// The parsed number is stored negated, so "7" becomes -7.
				BTfiledescriptors.addElement(new Integer(-1
						* Integer.parseInt(s.substring(jj, ii))));
					
				i = ii + 1;
			}
		}
		// Older entries are scanned again on each call. The containsKey check keeps a second
		// thread from starting for the same descriptor.
		for(int jj = 0;jj < BTconns.size(); jj++){
			if(!pushListeners.containsKey(BTfiledescriptors.elementAt(jj))){
				JSR082PushRegistry test = null;
				test = new JSR082PushRegistry((String) BTconns.elementAt(jj),(String) BTfilters.elementAt(jj));
				pushListeners.put(BTfiledescriptors.elementAt(jj),test);
				test.setFileDescriptor(((Integer)BTfiledescriptors.elementAt(jj)).intValue());
				Thread tmp = new Thread(test);
				tmp.start();
			}
		}
	}
	
	public void killBluetoothListener(){
		String s = JSR082PushRegistry.getBluetoothConnections();
		int i = 0;
 		String entry;
		int urlEnd, secondEnd, filterEnd;
		Vector active = new Vector();
		// Same entry scan as invokeBluetoothListeners, keeping only the negated descriptors.
		for (int ii = 0; ii < s.length(); ii++) {
			if (s.charAt(ii) == 38) {
				entry = s.substring(i, ii);
				urlEnd = entry.indexOf(',', 0);
				secondEnd = entry.indexOf(',', urlEnd + 1);

				filterEnd = entry.indexOf(',', secondEnd + 1);

				int jj = ii + 1;
				while (s.charAt(ii) != 36) {
					ii++;
				}

				active.addElement( new Integer(-1 * Integer.parseInt(s.substring(jj, ii))) );
					
				i = ii + 1;
			}
		}
		JSR082PushRegistry.killListener(active);
 	}
	
	public String getCurrentFriendlyName(){
		return JSR082PushRegistry.getCurrentFriendlyName();
	}

}
