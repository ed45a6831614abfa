// Stand-in for the MIDP tools' com.sun.midp.io.Properties (not served on Maven Central): the members the project calls.
// Key/value pairs kept in the order they were first set, as a JAD file lists them.
package com.sun.midp.io;

import java.util.Vector;

public class Properties {
    private final Vector keys = new Vector();
    private final Vector values = new Vector();

    /** Sets a value; a key set before keeps its place. Returns the old value or null. */
    public synchronized String setProperty(String key, String value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.addElement(key);
            values.addElement(value);
            return null;
        }
        String old = (String) values.elementAt(i);
        values.setElementAt(value, i);
        return old;
    }

    public synchronized String getProperty(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : (String) values.elementAt(i);
    }

    public synchronized int size() {
        return keys.size();
    }

    public synchronized String getKeyAt(int index) {
        return (String) keys.elementAt(index);
    }

    public synchronized String getValueAt(int index) {
        return (String) values.elementAt(index);
    }
}
