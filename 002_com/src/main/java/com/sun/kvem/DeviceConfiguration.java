/*
 * Exposes a static native lookup that returns a string value for a key.
 */
package com.sun.kvem;

public class DeviceConfiguration {
    public static native String getProperty(String key);
}
