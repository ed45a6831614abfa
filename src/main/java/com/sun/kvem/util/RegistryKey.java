package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

/**
 * Represents a Windows registry key.
 */
public class RegistryKey {
    /**
     * Set false when the native library failed to load; every constructor then throws and getValue
     * returns null.
     */
    static boolean loaded = true;
    static Debug debug = Debug.create(RegistryKey.class);

    static {
       try {
           // Load the native registry library.
           System.loadLibrary("registry");
       } catch(Throwable t) {
           debug.exception(3,t);
           loaded = false;
       }
    }

    private int handle; // handle of top-level key
    private String path; // path of this key relative to the top

    /**
     * Creates a new RegistryKey with top-level handle <handle> and
     * path <path>. Reflects a registry key location.
     */
    private RegistryKey(int handle, String path) throws IllegalStateException {
        if (!loaded) {
            throw new IllegalStateException("Native lib registry.dll not loaded!");
        }
        this.handle = handle;
        this.path = path;
    }

    // Some getters...
    public int getHandle() {
        return handle;
    }
    public String getPath() {
        return path;
    }

    public static RegistryKey HKEY_CLASSES_ROOT(String path) {
        // Handle values are the standard Windows predefined root key constants.
        return new RegistryKey(0x80000000, path);
    }
    public static RegistryKey HKEY_CURRENT_USER(String path) {
        return new RegistryKey(0x80000001, path);
    }
    public static RegistryKey HKEY_LOCAL_MACHINE(String path) {
        return new RegistryKey(0x80000002, path);
    }
    public static RegistryKey HKEY_USERS(String path) {
        return new RegistryKey(0x80000003, path);
    }
    public static RegistryKey HKEY_CURRENT_CONFIG(String path) {
        return new RegistryKey(0x80000005, path);
    }

    public Object getValue(String name) {
        if (loaded) {
           return value(name);
        } else {
            debug.println(3,"registry.dll not properly loaded!");
            return null;
        }
    }

    private native Object value(String name);
}
