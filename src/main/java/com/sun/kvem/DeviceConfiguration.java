package com.sun.kvem;

// Facade for property access; both lookups currently return null.
public class DeviceConfiguration {
    
    /** Returns a J2ME system property; always <code>null</code>. */ 
    public static String getProperty(String name) {
        // Callers must handle null, since neither Device nor System properties are consulted.
        return null;
    }
    
    /** Returns a J2SE system property; always <code>null</code>. */
    public static String getJ2SEProperty(String name) {
        return null;
    }
}
