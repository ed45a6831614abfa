package com.sun.kvem.externalevents;

import com.sun.kvem.util.ToolkitResources;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Hashtable used to store the state of different system states, e.g., the
 * form factor.  This Hashtable is used as the model in
 * SystemStatePanel.  It also provides a means for notifying listeners when a
 * system state variable changes.
 *
 */
public class SystemStatesProperties extends Hashtable {
	
	private Vector listeners = new Vector();
	/**
	 * This instance is created during class initialization, before the later static initializers
	 * run. UNKNOWN, OPEN and CLOSED must keep no initializer, or it would overwrite the values the
	 * constructor assigns.
	 */
	private static SystemStatesProperties obj = new SystemStatesProperties();
	
	private SystemStatesProperties() {
		UNKNOWN = ToolkitResources.getString("SAMSUNG_SYSTEM_UNKNOWN");
		OPEN = ToolkitResources.getString("SAMSUNG_SYSTEM_OPEN");
		CLOSED = ToolkitResources.getString("SAMSUNG_SYSTEM_CLOSED");
		put(FORMFACTOR, OPEN); //Open initially
	}
	
	public static SystemStatesProperties getSystemStatesPropsObj() {
		return obj;
	}
	
	public void removeListener(PropertyChangeListener l) {
		listeners.remove((Object)l);
	}
	
	public void addListener(PropertyChangeListener l) {
		listeners.add((Object)l);
	}
	
	public void firePropertyChange(
			String propertyName, String oldValue, String newValue) {
		// The size is read once, so listeners must not be added or removed while an event is being
		// dispatched.
		int size = listeners.size();
		
		for(int ii = 0; ii < size; ii++) {
			PropertyChangeListener listener =
					(PropertyChangeListener)listeners.elementAt(ii);
			listener.propertyChange(
					new PropertyChangeEvent(
					this, propertyName, oldValue, newValue));
		}
	}
	
	/**
	 * Stores first, then notifies with the old value (null for a new key), even when the value is
	 * unchanged. Keys and values must be Strings, and Hashtable rejects nulls.
	 */
	public Object put(Object key, Object value) {
		
		Object oldValue = get(key);
		
		Object retVal = super.put(key, value);
		
		firePropertyChange((String)key, (String)oldValue, (String)value);
		
		return retVal;
	}
	
	public static final String FORMFACTOR = "device.formfactor";
	// Assigned by the constructor
	public static String UNKNOWN;
	public static String OPEN;
	public static String CLOSED;
	
	public static int FORM_FACTOR_SYSTEM_OPEN = 7000;
	public static int FORM_FACTOR_SYSTEM_CLOSED = 7001;
	public static int FORM_FACTOR_SYSTEM_UNKNOWN = 7002;
	public static int FORM_FACTOR_SCREEN_ROTATE = 56;
	
	public static String YES;
	public static String NO;
	public static String ON;
	public static String OFF;
	
	public static String INCOMINGCALL_VAL;
	public static String ENDKEY_VAL;
}
