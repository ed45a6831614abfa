package com.sun.kvem.environment;

import java.io.File;

/**
 * The class gathers all ToolkitDirs specific to KVEM.
 * Other classes can obtain KVEM directories by accessing the static
 * fields i.e. {@link #LIB}.
 * The values for the directory fields are obtained from the
 * {@link Resources#getPathProperty} by using the key defined for each field
 * and the default pattern if property is not set in the ktools.properties.
 */
public class ToolkitDirs {

    /**
     * Keys for Resources.getPathProperty, which first tries each key with an OS-name suffix.
     */
    private static final String LIB_DIR = "kvem.lib.dir";
    private static final String BIN_DIR = "kvem.bin.dir";
    private static final String API_DIR = "kvem.api.dir";
    private static final String APPS_DIR = "kvem.apps.dir";
    private static final String APPDB_DIR = "kvem.appdb.dir";
    private static final String DEVICES_DIR = "kvem.devices.dir";
    private static final String SESSION_DIR = "kvem.session.dir";

    /**
     * The single instance of the {@link Resources} for ToolkitDirs use.
     * This field is in private field to hide the non-ToolkitDirs data resources.
     */
    private static final Resources res = Resources.getResources();


    /**
     * Field order matters here. res must initialize before the path fields, and LIB before
     * DEVICES, whose default is built from it.
     */
    public static final String HOME = KvemHome.HOME;

    public static final String USER_HOME = KvemHome.USER_HOME;

    /**
     * A path pointing to the libraries.
     */
    public static final String LIB = res.getPathProperty(LIB_DIR, 
        HOME + "wtklib" + File.separator);

    /*
     * A path pointing to the binaries.
     */
    public static final String BIN = res.getPathProperty(BIN_DIR, 
        HOME + "bin"   + File.separator);

    /*
     * A path pointing to the API folder.
     */
    public static final String API = res.getPathProperty(API_DIR,
        HOME + "lib" + File.separator);

    /*
     * A path pointing to the demos.
     */
    public static final String DEMOS = HOME + "apps";

    /**
     * A path pointing to the applications directory.
     */
    public static final String APPS = res.getPathProperty(APPS_DIR, 
        FileManager.prepareWritableDirecotry(HOME + "apps" + File.separator, false));

    /**
     * The default argument is evaluated before the lookup. So prepareWritableDirecotry runs at
     * class initialization even when the property is set, and the same holds for APPS and SESSION.
     */
    public static final String APPDB = res.getPathProperty(APPDB_DIR,
        FileManager.prepareWritableDirecotry(HOME + "appdb" + File.separator, true));

    /**
     * A path pointing to the directories with {@link DeviceConfiguration}.
     */
    public static final String DEVICES = res.getPathProperty(DEVICES_DIR,
        LIB + "devices" + File.separator);

    /**
     * A path pointing to the directory holding information about
     * the last emulator sessions configuration
     */
    public static final String SESSION = res.getPathProperty(SESSION_DIR, 
        FileManager.prepareWritableDirecotry(HOME + "sessions" + File.separator, false));
}
