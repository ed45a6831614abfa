package com.sun.kvem.environment;

import com.sun.kvem.preferences.DefaultDeviceWindow;
import com.sun.kvem.preferences.Preferences;
import com.sun.kvem.preferences.Utilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectInputValidation;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The <code>ProfileConfiguration</code> class stores configuration values
 * for the KTools device.
 * <P>
 * ProfilerConfiguration implements the configuration properties defined by
 * {@link EmulatorConfiguration} and implements properties for various
 * <code>javax.microedition.*</code> APIs not defined by
 * {@link EmulatorConfiguration}.
 * @todo describe individual properties.
 */
public class ProfileConfiguration extends EmulatorConfigurationSupport {

    private static final Debug debug = Debug.create(ProfileConfiguration.class);
    static final long serialVersionUID = -4505388419434301432L;

    // Property keys.

    /**
     * Specifies the name of the device to emulate.
     */
    public final static String KVEM_DEVICE = "kvem.device";


    /**
     * Specifies the HTTP subprotocol version to use.
     */
    public final static String HTTP_VERSION = "http.version";

    /**
     * Specifies HTTP/1.1 as the HTTP version to use.
     */
    public static final String HTTP_VERSION_11 = "HTTP/1.1";

    /**
     * Specifies HTTP/1.0 as the HTTP version to use.
     */
    public static final String HTTP_VERSION_10 = "HTTP/1.0";

    /**
     * Specifies the host name for the proxy to use for HTTP connections.
     */
    public final static String HTTP_PROXY_HOST = "http.proxyHost";

    

    /**
     * Specifies the port number for the proxy to use for HTTP connections.
     */
    public final static String HTTP_PROXY_PORT = "http.proxyPort";

    /**
     * Specifies the host name for the proxy to use for HTTPS connections.
     */
    public final static String HTTPS_PROXY_HOST = "https.proxyHost";

    /**
     * Specifies the port number for the proxy to use for HTTPS connections.
     */
    public final static String HTTPS_PROXY_PORT = "https.proxyPort";

    /**
     * Specifies the user name for the proxy.
     */
    public final static String PROXY_USER = "proxy.userName";

    /**
     * Specifies the password for the proxy.
     */
    public final static String PROXY_PASSWORD = "proxy.password";

    public final static String PROXY_AUTHENTICATION = "proxy.authentication";

    public final static String PROXY_USE = "proxy.use";

    /**
     * Specifies whether the VM should use a Secure PRNG for
     * seeding java.security.SecureRandom.
     */
    public final static String SECURE_PRNG="prng.secure";

    // -------------------------------------------------------------------
    // Properties corresponding to the KToolsProperties values are defined
    // here so that they can be turned into KToolsProperties values if
    // their corresponding properties exist.

    // Tracing

     /**
     * Specifies whether the VM should trace memory allocation
     *             to the console.
     */
    public static final String TRACE_ALLOCATION
            = "kvem.trace.allocation";

    /**
     * Specifies whether the VM should trace garbage collection
     *             to the console
     */
    public final static String TRACE_GC = "kvem.trace.gc";
    public final static String TRACE_GC_VERBOSE = "kvem.trace.gc.verbose";
    public final static String TRACE_CLASS = "kvem.trace.class";
    public final static String TRACE_CLASS_VERBOSE
            = "kvem.trace.class.verbose";
    public final static String TRACE_VERIFIER
            = "kvem.trace.verifier";
    public final static String TRACE_STACK_MAPS = "kvem.trace.stackmaps";
    public final static String TRACE_BYTECODES = "kvem.trace.bytecodes";
    public final static String TRACE_CALLS = "kvem.trace.calls";
    public final static String TRACE_CALLS_VERBOSE = "kvem.trace.calls.verbose";
    public final static String TRACE_FRAMES = "kvem.trace.frames";
    public final static String TRACE_STACK_CHUNKS = "kvem.trace.stackchunks";
    public final static String TRACE_EXCEPTIONS = "kvem.trace.exceptions";
    public final static String TRACE_EVENTS = "kvem.trace.events";
    public final static String TRACE_THREADING = "kvem.trace.threading";
    public final static String TRACE_MONITORS = "kvem.trace.monitors";
    public final static String TRACE_NETWORKING = "kvem.trace.networking";
    public final static String TRACE_ALL = "kvem.trace.all"; 
    
    public final static String HEAP_SIZE = "heap.size";

    public final static String PROFILER_ENABLE = "kvem.profiler.enable";
    public final static String PROFILER_SHOW_SYSTEM = "kvem.profiler.showsystem";
    public final static String PROFILER_OUT_FILE = "kvem.profiler.outfile";
    public final static String PROFILER_VIEW_AFTER = "kvem.profiler.viewafter";

    public final static String MEMORY_MONITOR_ENABLE = "kvem.memory.monitor.enable";


    public static final String API_EXCLUDE = "kvem.api.exclude";

     // FileConnection Set Storage Root
    public static final String STORAGE_ROOT = "storage.root";

    public static final String STORAGE_SIZE = "storage.size";

    // application properties
    public static final String SECURITY_DOMAIN = "security.domain";

    public static final String SECURITY_POLICY = "security.policy";

    
    /**
     * @todo Document what this is for.
     */
    public final static String JAM_MODE = "jammode";

    // Multimedia API.
    public final static String MMEDIA_WAV = "mm.format.wav";
    public final static String MMEDIA_MIDI = "mm.format.midi";
    public final static String MMEDIA_VIDEO = "mm.format.video";

    public final static String MMEDIA_MIXING = "mm.control.mixing";
    public final static String MMEDIA_VOLUME = "mm.control.volume";
    public final static String MMEDIA_CAPTURE = "mm.control.capture";
    public final static String MMEDIA_RECORD = "mm.control.record";
    public final static String MMEDIA_MIDI_TONE = "mm.control.midi";
    
    // Wireless Messaging API
    public final static String WMA_PHONE_NUMBER = "wma.client.phoneNumber";
    public final static String WMA_FIRST_ASSIGNED_PHONE_NUMBER =
            "wma.server.firstAssignedPhoneNumber";
    public final static String WMA_PERCENT_FRAGMENT_LOSS =
            "wma.server.percentFragmentLoss";
    public final static String WMA_DELIVERY_DELAY_MS =
            "wma.server.deliveryDelayMS";

    /**
     * Specifies the maximum OBEX packet length used by the virtual
     * IRDA connection.
     */
    public final static String OBEX_IRDA_MAX_PACKET_LENGTH =
            "irdaobex.packetLength";

    /**
     * Specifies the simulated discovery timeout for IrDA discoveries.
     */
    public final static String OBEX_IRDA_DISCOVERY_TIMEOUT =
            "irdaobex.discoveryTimeout";

    /** Default number of milliseconds used to discover a device. */
    public static final String BLUETOOTH_DEVICE_DISCOVERY_TIMEOUT =
            "bluetooth.device.discovery.timeout";

    /** Maximum size for a received data packet. */
    public final static String BLUETOOTH_RECEIVE_MTU_MAX =
            "bluetooth.l2cap.receiveMTU.max";

    /** Maximum number of connected devices. */
    public final static String BLUETOOTH_CONNECTED_DEVICES_MAX =
            "bluetooth.connected.devices.max";

    /** Maximum number of concurrent service discovery transactions. */
    public final static String BLUETOOTH_SD_TRANS_MAX =
            "bluetooth.sd.trans.max";

    /** Maximum number of retrievable service attributes. */
    public final static String BLUETOOTH_SD_ATTR_MAX =
            "bluetooth.sd.attr.retrievable.max";

    /** Key name of whether to use the Bluetooth implementation. */
    public static final String BLUETOOTH_ENABLE = "bluetooth.enable";

    /**
     * Key name of whether device discovery is enabled.
     */
    public static final String BLUETOOTH_DEVICE_DISCOVERY_ENABLE =
            "bluetooth.device.discovery.enable";

    /**
     * Key name of the friendly name of the device.
     */
    public static final String BLUETOOTH_DEVICE_FRIENDLY_NAME =
            "bluetooth.device.friendlyName";

    /** Key name of whether created connections use encryption by default. */
    public static final String BLUETOOTH_DEVICE_ENCRYPTION =
            "bluetooth.device.encryption";

    /**
     * Key name of whether created connections must check if an access
     * authorization has been established.
     */
    public static final String BLUETOOTH_DEVICE_AUTHORIZATION =
            "bluetooth.device.authorization";

    /**
     * Key name of whether created connections request an authentication before
     * performing an operation on a remote device.
     */
    public static final String BLUETOOTH_DEVICE_AUTHENTCATION =
            "bluetooth.device.authentication";

    /** Key name of the next Bluetooth address assigned to new devices. */
    public static final String BLUETOOTH_DEVICE_NEXT_ADDRESS =
            "bluetooth.device.next.address";

    // Location API
    public final static String HORIZONTAL_ACCURACY = "lapi.horizontalAccuracy";
    public final static String VERTICAL_ACCURACY = "lapi.verticalAccuracy";
    public final static String RESPONSE_TIME = "lapi.responseTime";
    public final static String POWER_CONSUMPTION = "lapi.powerConsumption";

    public final static String COST_ALLOWED = "lapi.costAllowed";

    public final static String SPEED_REQUIRED = "lapi.speedRequired";
    public final static String ALTITUDE_REQUIRED = "lapi.altitudeRequired";
    public final static String ADDRESS_INFO_REQUIRED =
            "lapi.addressInfoRequired";

    // Emulator-specific properties
    public final static String LOCALE = "microedition.locale";

    // SIP API

    public final static String SIP_DISPLAY_NAME = "sip.display.name";
    public final static String SIP_ADDRESS = "sip.address";
    public final static String SIP_PORT = "sip.port";

    /**
     * Payment
     */

    public static final String MOBILE_COUNTRY_CODE = "payment.mcc";

    public static final String MOBILE_NETWORK_CODE = "payment.mnc";

    public final static String TRANSACTIONS_LIMIT = "payment.transactions.limit";

    public final static String PAYMENT_CONSOLE_NUMBER = "payment.console.number";
    public final static String PAYMENT_CONSOLE_URL = "payment.console.url";

    // CLDC OTA

    public final static String INTERNAL_HTTP_SERVER="http.url";
    public final static String INTERNAL_HTTPS_SERVER="https.url";

    // SATSA support

    public final static String SLOT_0_PORT="satsa.slot.0.port";
    public final static String SLOT_1_PORT="satsa.slot.1.port";
    public final static String CARD_HOST = "satsa.card.host";
    public final static String SIMULATOR_TYPE="satsa.simulator.type";
    public final static String SIM_PRESENT="satsa.sim.present";

    // software updates
    public final static String UPDATES_ENABLED="uc.enable";

    // showing demos
    public final static String SHOW_DEMOS="open.show.demos";
    
    // -------------------------------------------------------------------
    // Internal Strings, no need to externalize.

    private static String TRUE = "true";
    private static String FALSE = "false";

    // Private Properties

    private Property deviceName = new Property("device", "-device ");
    private BooleanProperty verbose = new BooleanProperty("verbose", false);
    private Property jamMode = new Property("jammode", "");
    private Property securityDomain = new Property(SECURITY_DOMAIN, "");
    private Property securityPolicy = new Property(SECURITY_POLICY, "");

    private Property httpProxy = new Property("httpProxy", "-httpProxy ");
    private Property httpsProxy = new Property("httpsProxy", "-httpsProxy ");
    private Property proxyUser = new Property("proxyUser", "-proxyUser ");
    private Property proxyPassword = new Property("proxyPassword",
            "-proxyPassword ");
    private BooleanProperty proxyAuthentication =
            new BooleanProperty("proxyAuthentication",false);
    private BooleanProperty proxyUse = new BooleanProperty("proxyUse",false);
    private BooleanProperty updatesEnabled = new BooleanProperty("updatesEnabled",true);
    private BooleanProperty securePrng = new BooleanProperty("securePrng", false);

    private BooleanProperty traceAllocation =
            new BooleanProperty("traceAllocation", false);
    private BooleanProperty traceGc = new BooleanProperty("traceGc", false);
    private BooleanProperty traceGcVerbose =
            new BooleanProperty("traceGcVerbose", false);
    private BooleanProperty traceClass =
            new BooleanProperty("traceClass", false);
    private BooleanProperty traceClassVerbose =
            new BooleanProperty("traceClassVerbose", false);
    private BooleanProperty traceVerifier =
            new BooleanProperty("traceVerifier", false);
    private BooleanProperty traceStackMaps =
            new BooleanProperty("traceStackMaps", false);
    private BooleanProperty traceBytecodes =
            new BooleanProperty("traceBytecodes", false);
    private BooleanProperty traceCalls =
            new BooleanProperty("traceCalls", false);
    private BooleanProperty traceCallsVerbose =
            new BooleanProperty("traceCallsVerbose", false);
    private BooleanProperty traceFrames =
            new BooleanProperty("traceFrames", false);
    private BooleanProperty traceStackChunks =
            new BooleanProperty("traceStackChunks", false);
    private BooleanProperty traceExceptions =
            new BooleanProperty("traceExceptions", false);
    private BooleanProperty traceEvents =
            new BooleanProperty("traceEvents", false);
    private BooleanProperty traceThreading =
            new BooleanProperty("traceThreading", false);
    private BooleanProperty traceMonitors =
            new BooleanProperty("traceMonitors", false);
    private BooleanProperty traceNetworking =
            new BooleanProperty("traceNetworking", false);

    private String internalHttpServer;
    private String internalHttpsServer;

   
    private BooleanProperty traceAll = new BooleanProperty("traceAll", false);
    private Property heapSize = new Property("heapSize", "-heapSize ");

    /** Keep a list of all Property objects, so we can iterate over them
     * in certain situations. */
    private Property[] properties = {
            deviceName,
            verbose,
            jamMode,
            httpProxy,
            httpsProxy,
            proxyUser,
            proxyPassword,
            proxyAuthentication,
            proxyUse,
            updatesEnabled,
            securePrng,
            heapSize,
            traceAllocation,
            traceGc,
            traceGcVerbose,
            traceClass,
            traceClassVerbose,
            traceVerifier,
            traceStackMaps,
            traceBytecodes,
            traceCalls,
            traceCallsVerbose,
            traceFrames,
            traceStackChunks,
            traceExceptions,
            traceEvents,
            traceThreading,
            traceMonitors,
            traceNetworking,
            traceAll
    };

    /**
     * The environment in which this instance is operating. This is
     * initialized when the instance is constructed.
     */
    private ProfileEnvironment env;

    /**
     * Constructs new configuration for a new environment.
     */
    public ProfileConfiguration() {
        this(new ProfileEnvironment());
    }

    // Implementation of the Property class and subclasses
    
    /**
     * A generic class to hold the data associated with a property,
     * including a method to generate the configuration string.
     */
    private class Property implements Serializable {

        /** The value of the property.  This object may be any of the
         * predefined data types (String, int, boolean) or it may be null,
         * which indicates that the property has not been set.
         */
        Object value;

        /** The logical name of the property.  This is the name used by the
         * PropertyChangeSupport class.
         */
        String name;

        /** The configuration string.  This string is added to the device
         * configuration if the value of the property is not null. */
        protected String configurationString;

        /**
         * Constructs a Property object.
         *
         * @param name the name of the property, as used in firing change
         * events.
         *
         * @param configurationString the string to include with the
         * configuration string if this property has been set.
         */
        Property(String name, String configurationString) {
            this.name = name;
            this.configurationString = configurationString;
        }    
        
        /**
         * Sets the property to the specified value.
         *
         * @param newValue The new value of the property.
         */
        void set(Object newValue) {
            Object oldValue = value;
            // equals() also checks for identity, so this test covers both.
            if (!newValue.equals(oldValue)) {
                debug.println(2, "Set " + name+ " from {0} to {1}",
                        oldValue, newValue);
                value = newValue;
                // This is fired through the outer configuration's change support, so listeners see
                // the logical name, such as "traceGc", rather than the KTools key.
                ProfileConfiguration.this.firePropertyChange(name , oldValue, newValue);
            }
        }

        /**
         * Returns the value of the property.  
         *
         * @return The value of the property.
         */
        Object get() {
            debug.println(2, "Reading property {0}={1}", name, value);
            return value;
        }

        /**
         * Generates a configuration string based on this property's
         * string and value.  If this property's value
         * has not been set, an empty string is returned.
         *
         * @return A configuration string based on this property's string
         * and value.
         */
        String getConfigurationString() {
            if (value == null || "".equals(value)) {
                return "";
            }

            // For example, heapSize with the value "1M" gives "-heapSize 1M". The configuration
            // string already ends with a space to separate the flag from the value.
            return configurationString + value;
        }



        /**
         * Returns a string for the configuration that is easily parseable.
         *
         * @return A string describing this property.
         */
        String paramString() {
            return name + " = " + value;
        }
        
        /**
         * Returns <CODE>true</CODE> if this property has been set.
         *
         * @return  <CODE>true</CODE> if this property has been set.
         */
        boolean isSet() {
            return value != null;
        }
    }

    /**
     * A class to handle boolean properties.  The implementation and
     * storage is handled by the parent class.  Here we simply override
     * the get/set methods to provide versions specific to the boolean type.
     *
     */
    private class BooleanProperty extends Property {
        BooleanProperty(String name, boolean initialValue) {
            // first dash (-) indicates flag value (e.g. "-verbose")
            super(name, "-" + name);
            // Setting the value in the constructor means a BooleanProperty is never unset, so
            // getBoolean() never unboxes null.
            setBoolean(initialValue);
        }

        void setBoolean(boolean newValue) {
            set(newValue ? Boolean.TRUE : Boolean.FALSE);
        }

        boolean getBoolean() {
            // This cast assumes the value was stored through setBoolean. A value put in through
            // set() with a non-Boolean object would throw ClassCastException.
            return(((Boolean)get()).booleanValue());
        }

        /**
         * For BooleanProperties, the configuration string is included
         * if the value of the property is true.
         */
        String getConfigurationString() {
            return getBoolean() ? configurationString : "";
        }
    }

    /**
     * A class to handle integer properties.  Here we simply override
     * the get/set methods to provide versions specific to the integer type.
     */
    private class IntegerProperty extends Property {
        IntegerProperty(String name, String configurationString) {
            super(name, configurationString);
        }

        void setInteger(int value) {
            set(new Integer(value));
        }

        int getInteger() {
            // This cast throws NullPointerException if the property was never set.
            return(((Integer)get()).intValue());
        }
    }

    /**
     * Constructs new configuration for the specified environment.
     *
     * @param env The environment to which this configuration will apply.
     */
    ProfileConfiguration(ProfileEnvironment env) {
        // env must be assigned before getDeviceList() is called, in case the device list depends
        // on the environment.
        this.env = env;

        // The first device in the list becomes the default. If the list is empty or null,
        // deviceName stays null and getDeviceName() returns null until a valid name is set.
        String[] deviceList = getDeviceList();
        if (deviceList != null && deviceList.length > 0) {
            deviceName.set(deviceList[0]);
        } else {
            System.err.println("No device templates available");
        }
        debug.println(1, "New ProfileConfiguration, devices are: {0}",
                deviceList);


        // Sets the values from the system properties. Any matching
        // system property overrides the default set above.
        //
        setFromProperties(System.getProperties());
    }


    /**
     * Returns the string to use on the command line, to pass the
     * current configuration to the emulator.
     *
     * @return The configuration string.
     */
    public String getConfigurationString() {
        // Properties that are unset or false give "" and are skipped without adding a space. For
        // example, device "X" with verbose true gives "-device X -verbose". Only the members of
        // the properties array are included, so securityDomain and securityPolicy never appear
        // here.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < properties.length; i++) {
            String propertyBuffer = properties[i].getConfigurationString();
            if (propertyBuffer.length() > 0 && buffer.length() > 0) {
                buffer.append(" ");
            }
            buffer.append(propertyBuffer);
        }

        debug.println(1, "getConfigurationString() returning: {0}",
                buffer);

        return buffer.toString();
    }

    public String getName() {
        return "KVM Emulator";
    }


    /**
     * Returns the currently specified MIDP device.
     *
     * @return The currently specified device.
     */
    public String getDeviceName() {
        return (String)deviceName.get();
    }

    /**
     * Sets a new device name.  device name is validated against the array
     * returned by <CODE>getDeviceList()</CODE>.
     *
     * @param newDevice The device to set.
     * @exception PropertyVetoException If <CODE>newDevice</CODE> is invalid.
     */
    public void setDeviceName(String newDevice)
    throws PropertyVetoException {
        if (isValidDeviceName(newDevice)) {
            deviceName.set(newDevice);
        } else {
            // The event carries the current device as the old value. The veto is raised before any
            // change, so deviceName is left untouched.
            PropertyChangeEvent event =
                    new PropertyChangeEvent(this, "deviceName",
                    deviceName.get(), newDevice);
            String reason = "\"" + newDevice + "\" is not a valid device";
            throw new java.beans.PropertyVetoException(reason, event);
        }
    }

    /**
     * Checks the name of a specified device.
     *
     * @param device The device name to check.
     * @return <CODE>true</CODE> If <CODE>device</CODE> is a valid device.
     */
    private boolean isValidDeviceName(String device) {
        // Comparison uses String.equals, so it is exact and case-sensitive. This throws
        // NullPointerException if getDeviceList() returns null.
        return (null != device && Arrays.asList(getDeviceList()).contains(device));
    }


    /**
     * Sets configurable property -verbose.
     *
     * @param enabled Whether the property is set.
     */
    public void setVerbose(boolean enabled) {
        verbose.setBoolean(enabled);
    }


    // todo would it make sense to set the actual mode (e.g. RECEIVER_ON, etc.)?
    public void setJamMode(String newValue) {
        jamMode.set(newValue);
    }

    public void setSecurityDomain(String domain) {
        securityDomain.set(domain);
    }

    /**
     *
     * @param size  The new heap size.
     */
    public void setHeapSize(String size) {
        heapSize.set(size);
    }

    /**
     * todo define/explain.
     *
     * @param host
     */
    public void setHttpProxy(String host) {
        httpProxy.set(host);
    }

    /**
     * todo define/explain
     * @param host
     */
    public void setHttpsProxy(String host) {
        httpsProxy.set(host);
    }

    /**
     * todo define/explain
     * @param user
     */
    public void setProxyUser(String user) {
        proxyUser.set(user);
    }

    /**
     * todo define/explain
     * @param password
     */
    public void setProxyPassword(String password) {
        proxyPassword.set(password);
    }
    
    public void setProxyAuthentication(boolean enabled) {
        proxyAuthentication.setBoolean(enabled);
    }
    
    public void setProxyUse(boolean enabled) {
        proxyUse.setBoolean(enabled);
    }

    public void setUpdatesEnabled(boolean enabled) {
        updatesEnabled.setBoolean(enabled);
    }


    public void setTraceAllocation(boolean enabled) {
        traceAllocation.setBoolean(enabled);
    }

    public void setTraceGc(boolean enabled) {
        traceGc.setBoolean(enabled);
    }

    public void setTraceGcVerbose(boolean enabled) {
        traceGcVerbose.setBoolean(enabled);
    }

    public void setTraceClass(boolean enabled) {
        traceClass.setBoolean(enabled);
    }

    public void setTraceClassVerbose(boolean enabled) {
        traceClassVerbose.setBoolean(enabled);
    }

    public void setTraceVerifier(boolean enabled) {
        traceVerifier.setBoolean(enabled);
    }

    public void setTraceStackMaps(boolean enabled) {
        traceStackMaps.setBoolean(enabled);
    }

    public void setTraceBytecodes(boolean enabled) {
        traceBytecodes.setBoolean(enabled);
    }

    public void setTraceCalls(boolean enabled) {
        traceCalls.setBoolean(enabled);
    }

    public void setTraceCallsVerbose(boolean enabled) {
        traceCallsVerbose.setBoolean(enabled);
    }

    public void setTraceFrames(boolean enabled) {
        traceFrames.setBoolean(enabled);
    }

    public void setTraceStackChunks(boolean enabled) {
        traceStackChunks.setBoolean(enabled);
    }

    public void setTraceExceptions(boolean enabled) {
        traceExceptions.setBoolean(enabled);
    }

    public void setTraceEvents(boolean enabled) {
        traceEvents.setBoolean(enabled);
    }

    public void setTraceThreading(boolean enabled) {
        traceThreading.setBoolean(enabled);
    }

    public void setTraceMonitors(boolean enabled) {
        traceMonitors.setBoolean(enabled);
    }

    public void setTraceNetworking(boolean enabled) {
        traceNetworking.setBoolean(enabled);
    }
    
    public void setTraceAll(boolean enabled) {
        traceAll.setBoolean(enabled);
    }


    /**
     * The internal HTTP server, such as "http://localhost:8080/".
     *
     * @param internalHttpServer the internal server
     */
    public void setInternalHttpServer(String internalHttpServer) {
        this.internalHttpServer = internalHttpServer;
    }

    /**
     * The internal HTTPS server, such as "https://localhost:8443/".
     *
     * @param internalHttpsServer the internal server
     */
    public void setInternalHttpsServer(String internalHttpsServer) {
        this.internalHttpsServer = internalHttpsServer;
    }

    
    /**
     * Returns the actions associated with this configuration so they can
     * be displayed in the control panel.
     *
     * @return The actions to allow the user to effect this configuration.
     */
    public EmulatorAction[] getEmulatorActions() {
        // getDeviceList() is called again for each action, so each one is built from the current
        // device list.
        return new EmulatorAction[] {
                new DefaultDeviceWindow(null, this, getDeviceList()),
                new Preferences(null, this, getDeviceList()),
                new Utilities(null, this, getDeviceList()),
        };
    }

    /**
     * return   This (ProfileConfiguration) in string format.
     */
    public String toString() {
        String prefix = getClass().getName() + "[";
        String paramString = "";
        String suffix = "]";

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < properties.length; i++) {
            // The separator is added even when an element is null, so a null entry leaves an empty
            // slot between commas.
            if (i > 0) {
                sb.append(", ");
            }
            if (properties[i] != null) {
                sb.append(properties[i].paramString());
            }
        }
        paramString = sb.toString();

        return prefix + paramString + suffix;
    }


    /**
     * Returns an array of the available device names.
     *
     * @return An array of device names.
     */
    public String[] getDeviceList() {
        return ProfileEnvironment.getDeviceList();
    }


    /**
     * Validates the deserialized properties of the ProfileConfiguration
     * object. Makes sure that the configuration is still valid, and
     * doesn't contain invalid data (for example, a device that has
     * been removed since the object was serialized).
     */
    private class Validator implements ObjectInputValidation {
        /**
         * Runs after the whole object graph has been read, because readObject registers this
         * validator. A missing or unknown device makes the entire deserialization fail with
         * InvalidObjectException.
         */
        public void validateObject() throws InvalidObjectException {
            try {
                String device = (String)deviceName.get();
                validate(device != null, "Device name is null");
                validate(isValidDeviceName(device),
                        "Device '" + device + "' is not valid");
            } catch (InvalidObjectException e) {
                // just rethrow the exception after logging it
                ProfileConfiguration.debug.exception(1, e);
                throw e;
            }
        }

        private void validate(boolean isValid, String message)
        throws InvalidObjectException {
            if (! isValid) {
                throw new InvalidObjectException(message);
            }
        }
    }

    /**
     * Reads a serialized object from the specified input stream,
     * and registers a validator for the restored state.
     *
     * @param stream the stream from which to read the serialized values.
     * @throws IOException If an IO error occurs.
     * @throws ClassNotFoundException If a needed class cannot be found.
     */
    private void readObject(ObjectInputStream stream)
    throws IOException, ClassNotFoundException {
        debug.println(1, "Deserializing");
        // The validator must be registered inside readObject, before or during the read. The
        // callback then runs after defaultReadObject has filled deviceName. Priority 1 only orders
        // it against other validators on the same stream.
        stream.registerValidation(new Validator(), 1);
        stream.defaultReadObject();
        debug.println(1, "data = {0}", this.toString());
    }

    
    
    /**
     * Sets configuration values to KTools properties.
     * <P>
     *
     * After this method runs, properties will be set as follows:
     * <ul>
     * <li> KVEM_DEVICE: this.getDeviceName()
     * <li> JAM_MODE: if jammode has been set, its value
     * <li> SECURITY_DOMAIN: if security domain has been set, its value
     * <li> SECURITY_POLICY: if security policy has been set, its value
     * <li> HTTP_PROXY_HOST: the host portion of the HTTP proxy or "" if
     *          the proxy has not been set
     * <li> HTTP_PROXY_PORT: the port portion of the HTTP proxy (80 if
     *          omitted) or "" if the proxy has not been set
     * <li> HTTPS_PROXY_HOST: the host portion of the HTTPS proxy or ""
     *          if the proxy has not been set
     * <li> HTTPS_PROXY_PORT: the port portion of the HTTPS proxy (80 if
     *          omitted) or "" if the proxy has not been set
     * <li> SECURE_PRNG: the secure PRNG flag
     * <li> HEAP_SIZE: the heap size or "" if the heap
     *          size has not been set
     * <li> the trace flags
     * <li> INTERNAL_HTTP_SERVER, INTERNAL_HTTPS_SERVER: if they have been set
     * </ul>
     *
     * All other property values are left unchanged.
     * <P>
     *
     * @param properties The KTools properties object to change.
     */
    public void setIntoProperties(Properties properties) {
        debug.println(3,
                "setPropertiesFromConfiguration() properties: {0}" + "\nConfig: {1}",
                properties, this);

        // If no device was ever set, getDeviceName() returns null and Properties.setProperty
        // throws NullPointerException.
        properties.setProperty(KVEM_DEVICE,getDeviceName());

        // The proxy, trace and heap keys are always written, using "" or "false" when unset. The
        // keys below are written only when set, so existing entries for those keys are left
        // unchanged.
        setupHttpProxy(properties);
        setupHttpsProxy(properties);
        setupTrace(properties);
        setupHeapSize(properties);

        if (this.jamMode.isSet()) {
            properties.setProperty(ProfileConfiguration.JAM_MODE,
                    (String)jamMode.get());
        }

        if (this.securityDomain.isSet()) {
            properties.setProperty(ProfileConfiguration.SECURITY_DOMAIN,
                    (String)securityDomain.get());
        }

        if (this.securityPolicy.isSet()) {
            properties.setProperty(ProfileConfiguration.SECURITY_POLICY,
                    (String)securityPolicy.get());
        }
                
        if (internalHttpServer != null) {
            properties.setProperty(ProfileConfiguration.INTERNAL_HTTP_SERVER,
                    internalHttpServer);
        }
        if (internalHttpsServer != null) {
            properties.setProperty(ProfileConfiguration.INTERNAL_HTTPS_SERVER,
                    internalHttpsServer);
        }
    }


    private void setupHeapSize(Properties properties){
        String heapSizeString = (String) this.heapSize.get();
        // An unset or empty heap size is written as "", which clears any earlier value rather than
        // leaving it in place.
        if (heapSizeString == null || "".equals(heapSizeString)) {
             properties.setProperty(ProfileConfiguration.HEAP_SIZE, "");
        } else {
            properties.setProperty(ProfileConfiguration.HEAP_SIZE, heapSizeString);
        }
        debug.println(2,
                "setupHeapSize() returning heapSIze={0}",
                properties.getProperty(ProfileConfiguration.HEAP_SIZE));
    }

    
    /**
     * Splits the stored "host:port" string into the two HTTP proxy keys. An unset or empty proxy
     * writes "" for both keys, so a stale host from an earlier run is cleared. A value with no
     * colon keeps port "80", for example "proxy" gives host "proxy" and port "80", and
     * "proxy:3128" gives host "proxy" and port "3128". Only the first two colon-separated tokens
     * are used.
     */
    private void setupHttpProxy(Properties properties){
        String proxyString = (String) httpProxy.get();
        String proxyHost;
        String proxyPort = "80";  // default to 80
        if (proxyString == null || "".equals(proxyString)) {
            proxyHost = "";
            proxyPort = "";
        } else {
            // StringTokenizer skips empty tokens, so a value of only colons such as ":" has no
            // token at all and nextToken throws NoSuchElementException.
            StringTokenizer tok = new StringTokenizer(proxyString, ":");
            proxyHost = tok.nextToken();
            if (tok.hasMoreTokens()) {
                proxyPort = tok.nextToken();
            }
        }

         properties.setProperty(ProfileConfiguration.HTTP_PROXY_HOST, proxyHost);
         properties.setProperty(ProfileConfiguration.HTTP_PROXY_PORT, proxyPort);

        debug.println(2, "getHttpProxy() returning host={0}, port={1}",
        properties.getProperty(ProfileConfiguration.HTTP_PROXY_HOST),
        properties.getProperty(ProfileConfiguration.HTTP_PROXY_PORT));
    }


    /**
     * Works like setupHttpProxy but for the HTTPS keys, with the same default port "80". This
     * method also writes SECURE_PRNG, so the PRNG flag reaches the properties only because
     * setIntoProperties calls this method.
     */
    private void setupHttpsProxy(Properties properties){
        String proxyString = (String) httpsProxy.get();
        String proxyHost;
        String proxyPort = "80";  // default to 80
        if (proxyString == null || "".equals(proxyString)) {
            proxyHost = "";
            proxyPort = "";
        } else {
            StringTokenizer tok = new StringTokenizer(proxyString, ":");
            proxyHost = tok.nextToken();
            if (tok.hasMoreTokens()) {
                proxyPort = tok.nextToken();
            }
        }

         properties.setProperty(ProfileConfiguration.HTTPS_PROXY_HOST, proxyHost);
         properties.setProperty(ProfileConfiguration.HTTPS_PROXY_PORT, proxyPort);

        // SECURE_PRNG is written here rather than in setIntoProperties. Moving or removing the
        // setupHttpsProxy call would drop it.
        properties.setProperty(ProfileConfiguration.SECURE_PRNG,
                this.securePrng.getBoolean() ? TRUE : FALSE);
    }

    /**
     * Every trace key is written as the literal string "true" or "false", which matches the
     * TRUE.equals check in setFromProperties, so the values round-trip.
     */
    private void setupTrace(Properties properties){

        properties.setProperty(TRACE_ALLOCATION,
                (this.traceAllocation.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_GC,
                (this.traceGc.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_GC_VERBOSE,
                (this.traceGcVerbose.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_CLASS,
                (this.traceClass.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_CLASS_VERBOSE,
                (this.traceClassVerbose.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_VERIFIER,
                (this.traceVerifier.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_STACK_MAPS,
                (this.traceStackMaps.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_BYTECODES,
                (this.traceBytecodes.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_CALLS,
                (this.traceCalls.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_CALLS_VERBOSE,
                (this.traceCallsVerbose.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_FRAMES,
                (this.traceFrames.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_STACK_CHUNKS,
                (this.traceStackChunks.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_EXCEPTIONS,
                (this.traceExceptions.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_EVENTS,
                (this.traceEvents.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_THREADING,
                (this.traceThreading.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_MONITORS,
                (this.traceMonitors.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_NETWORKING,
                (this.traceNetworking.getBoolean()) ? TRUE : FALSE);
        properties.setProperty(TRACE_ALL,
                (this.traceAll.getBoolean()) ? TRUE : FALSE);
        
        debug.println(2, "getTrace() returning ALLOCATION={0}, GC={1}",
                properties.getProperty(TRACE_ALLOCATION),
                properties.getProperty(TRACE_GC));
        debug.println(2, "getTrace() returning GC_VERBOSE={0}, CLASS={1}",
                properties.getProperty(TRACE_GC_VERBOSE),
                properties.getProperty(TRACE_CLASS));
        debug.println(2, "getTrace() returning CLASS_VERBOSE={0}, VERIFIER={1}",
                properties.getProperty(TRACE_CLASS_VERBOSE),
                properties.getProperty(TRACE_VERIFIER));
        debug.println(2, "getTrace() returning STACK_MAPS={0}, BYTECODES={1}",
                properties.getProperty(TRACE_STACK_MAPS),
                properties.getProperty(TRACE_BYTECODES));
        debug.println(2, "getTrace() returning CALLS={0}, CALLS_VERBOSE={1}",
                properties.getProperty(TRACE_CALLS),
                properties.getProperty(TRACE_CALLS_VERBOSE));
        debug.println(2, "getTrace() returning FRAMES={0}, STACK_CHUNKS={1}",
                properties.getProperty(TRACE_FRAMES),
                properties.getProperty(TRACE_STACK_CHUNKS));
        debug.println(2, "getTrace() returning EXCEPTIONS={0}, EVENTS={1}",
                properties.getProperty(TRACE_EXCEPTIONS),
                properties.getProperty(TRACE_EVENTS));
        debug.println(2, "getTrace() returning THREADING={0}, MONITORS={1}",
                properties.getProperty(TRACE_THREADING),
                properties.getProperty(TRACE_MONITORS));
         debug.println(2, "getTrace() returning NETWORKING={0}, ALL={1}",
                properties.getProperty(TRACE_NETWORKING),
                properties.getProperty(TRACE_ALL));
    }



 /**
     * Sets the values of properties based on the current values of the
     * specified KTools properties object.
     * <P>
     * Values in the specified properties object that do not correspond
     * to the configuration properties are ignored.
     *
     * @param ktoolsProperties object to include into this object.
     */
    public void setFromProperties(Properties ktoolsProperties) {

        // The proxy host and port arrive as separate keys in any order, so they are collected in
        // locals first and joined into one "host:port" value only after the loop.
        String proxy = null;
        // A port key with no matching host key is ignored. A host with no port key gets "80", for
        // example http.proxyHost=proxy alone stores "proxy:80".
        String proxyPort = "80";
        String httpsProxy = null;
        String httpsProxyPort = "80";
        String heapSize = null;

        // set these to empty or FALSE explicitly, since otherwise there
        // won't be any values for them.  If they are specified in the
        // properties, they will be overwritten.
        this.httpProxy.set("");
        this.httpsProxy.set("");
        this.securePrng.setBoolean(false);
        this.heapSize.set("");

        // Process all keys and values from the given properties.
        Enumeration enumeration = ktoolsProperties.keys();
        while (enumeration.hasMoreElements()) {
            // This cast assumes every key is a String. A non-String key put into the Properties
            // through put() would throw ClassCastException.
            String key = (String) enumeration.nextElement();
            String value = ktoolsProperties.getProperty(key);
            debug.println(4, "setConfigurationFromProperties(): {0} = {1}",
                    key, value);

            // A device name not in getDeviceList() is silently dropped, and the current device
            // stays as it was.
            if (KVEM_DEVICE.equals(key) &&
                    value != null) {
                try {
                    setDeviceName(value);
                } catch (PropertyVetoException e) {
                    // Invalid device names are ignored.
                }
            } else if (HTTP_PROXY_HOST.equals(key)) {
                proxy = value;
                // An empty host counts as unset, so httpProxy keeps the "" reset above instead of
                // becoming ":80".
                if ("".equals(proxy)) {
                    proxy = null;
                }
            } else if (HTTP_PROXY_PORT.equals(key)) {
                proxyPort = value;
                // An empty port falls back to "80", the same as a missing port key.
                if ("".equals(proxyPort)) {
                    proxyPort = "80";
                }
            } else if (HTTPS_PROXY_HOST.equals(key)) {
                httpsProxy = value;
                if ("".equals(httpsProxy)) {
                    httpsProxy = null;
                }
            } else if (HTTPS_PROXY_PORT.equals(key)) {
                httpsProxyPort = value;
                if ("".equals(httpsProxyPort)) {
                    httpsProxyPort = "80";
                }
            } else if (SECURE_PRNG.equals(key)) {
                // Only the exact lowercase string "true" enables a flag. Any other value,
                // including "TRUE" or "yes", sets it to false.
                securePrng.setBoolean(TRUE.equals(value));
            } else if (HEAP_SIZE.equals(key)) {
                heapSize = value;
                // An empty heap size counts as unset, so the "" reset above stays in place.
                if ("".equals(heapSize)) {
                    heapSize = null;
                }
            } else if (TRACE_ALLOCATION.equals(key)) {
                 traceAllocation.setBoolean(TRUE.equals(value));
            }else if (TRACE_GC.equals(key)) {
                 traceGc.setBoolean(TRUE.equals(value));
            }else if (TRACE_GC_VERBOSE.equals(key)) {
                 traceGcVerbose.setBoolean(TRUE.equals(value));
            }else if (TRACE_CLASS.equals(key)) {
                 traceClass.setBoolean(TRUE.equals(value));
            }else if (TRACE_CLASS_VERBOSE.equals(key)) {
                 traceClassVerbose.setBoolean(TRUE.equals(value));
                }else if (TRACE_VERIFIER.equals(key)) {
                 traceVerifier.setBoolean(TRUE.equals(value));
                }else if (TRACE_STACK_MAPS.equals(key)) {
                 traceStackMaps.setBoolean(TRUE.equals(value));
                }else if (TRACE_BYTECODES.equals(key)) {
                 traceBytecodes.setBoolean(TRUE.equals(value));
                }else if (TRACE_CALLS.equals(key)) {
                 traceCalls.setBoolean(TRUE.equals(value));
                }else if (TRACE_CALLS_VERBOSE.equals(key)) {
                 traceCallsVerbose.setBoolean(TRUE.equals(value));
                }else if (TRACE_FRAMES.equals(key)) {
                 traceFrames.setBoolean(TRUE.equals(value));
                }else if (TRACE_STACK_CHUNKS.equals(key)) {
                 traceStackChunks.setBoolean(TRUE.equals(value));
                }else if (TRACE_EXCEPTIONS.equals(key)) {
                 traceExceptions.setBoolean(TRUE.equals(value));
                }else if (TRACE_EVENTS.equals(key)) {
                 traceEvents.setBoolean(TRUE.equals(value));
                }else if (TRACE_THREADING.equals(key)) {
                 traceThreading.setBoolean(TRUE.equals(value));
                }else if (TRACE_MONITORS.equals(key)) {
                 traceMonitors.setBoolean(TRUE.equals(value));
                }else if (TRACE_NETWORKING.equals(key)) {
                 traceNetworking.setBoolean(TRUE.equals(value));
                }else if (TRACE_ALL.equals(key)) {
                 traceAll.setBoolean(TRUE.equals(value));
            } else if (PROXY_USER.equals(key)) {
                 // Unlike the flags, this passes the raw value to set(). A null value would throw
                 // NullPointerException inside Property.set.
                 proxyUser.set(value);
            } else if (PROXY_PASSWORD.equals(key)) {
                 proxyPassword.set(value);
            } else if (PROXY_AUTHENTICATION.equals(key)) {
                 proxyAuthentication.setBoolean(TRUE.equals(value));
            } else if (PROXY_USE.equals(key)) {
                 proxyUse.setBoolean(TRUE.equals(value));
            } else if (UPDATES_ENABLED.equals(key)) {
                 updatesEnabled.setBoolean(TRUE.equals(value));
           } else {
                debug.println(4, "Unmatched property key: {0}", key);
            }
        } // while

        // The joined value is stored in the same "host:port" form that setupHttpProxy later splits
        // apart again.
        if (proxy != null) {
            httpProxy.set(proxy + ":" + proxyPort);
        }

        // This local shadows the httpsProxy field, so this.httpsProxy is needed to reach the
        // Property.
        if (httpsProxy != null) {
            this.httpsProxy.set(httpsProxy + ":" + httpsProxyPort);
        }

        if (heapSize != null) {
            this.heapSize.set(heapSize);
        }
    }
}
