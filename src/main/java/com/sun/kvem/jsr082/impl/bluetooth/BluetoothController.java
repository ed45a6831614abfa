/*
 * Keeps the local emulated Bluetooth device's settings and forwards device, notifier, push and
 * security requests to an external engine as text commands through
 * JSR082Controller.processCommand. Each command is its name followed by fields, every one ending
 * in '\n', and most carry the local bluetoothAddress. One instance is constructed, then
 * initialize() must finish before getInstance() returns it. initialize() reads device info,
 * registers the device (possibly taking an address the engine assigns), sends the device class,
 * prepares discovery and the security listener, and applies the preset access code. Inquiries go
 * to a BTDeviceDiscoverer and per-device security queries go to SecurityState.
 */
package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.j2se.io.gcf.btl2cap.Protocol;
import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.BluetoothStateException;
import com.sun.kvem.bluetooth.DeviceClass;
import com.sun.kvem.bluetooth.DiscoveryListener;
import com.sun.kvem.jsr082.bluetooth.BCC;
import com.sun.kvem.jsr082.bluetooth.BluetoothConnection;
import com.sun.kvem.jsr082.bluetooth.DiscoveryAgentImpl;
import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;
import com.sun.kvem.jsr082.impl.JSR082Controller;
import com.sun.kvem.jsr082.impl.PermissionsHandler;
import com.sun.kvem.jsr082.impl.Utilites;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
*  BluetoothController singleton. This is a place where all
* the necessary values are stored and from which they can be fetched.
*/
public final class BluetoothController implements BCC {
    /**
     * Prefix for the diagnostic messages printed here; it is also passed as the first argument of
     * every Utilites property lookup.
     */
    private static final String cn = "BluetoothController";
    private static final boolean DEBUG = false;
    
    // Property keys
    private static final String BLUETOOTH_DEVICE_ADDRESS =
            "bluetooth.device.address";
    /**
     * Keys looked up in the table parsed from the first device-info query in initialize().
     */
    private static final String BLUETOOTH_DEVICE_FRIENDLY_NAME =
            "bluetooth.device.friendlyName";
    private static final String BLUETOOTH_DEVICE_RECORD =
            "bluetooth.device.classRecord";
    private static final String BLUETOOTH_DEVICE_DISCOVERABLE =
            "bluetooth.device.discoverable";
    private static final String BLUETOOTH_DEVICE_DISCOVERY_TIMEOUT =
            "bluetooth.device.discovery.timeout";
    private static final String BLUETOOTH_ENABLE = "bluetooth.enable";
    private static final String BLUETOOTH_DEVICE_DISCOVERY_ENABLE =
            "bluetooth.device.discovery.enable";
    private static final String BLUETOOTH_DEVICE_ENCRYPTION =
            "bluetooth.device.encryption";
    private static final String BLUETOOTH_DEVICE_AUTHORIZATION =
            "bluetooth.device.authorization";
    private static final String BLUETOOTH_DEVICE_AUTHENTCATION =
            "bluetooth.device.authentication";
    
    /**
     * Sentinel for a device with no friendly name. The local getFriendlyName() turns it into null,
     * and the remote lookup turns it into "".
     */
    private static final String UNDEFINED_FRIENDLY_NAME = "-u-n-d-e-f-i-n-e-d-";
    
    
    /**
     * Null until setDiscoveryAgent is called; getDiscoveryAgent returns whatever was last set.
     */
    private DiscoveryAgentImpl agent;
    private JSR082Controller finalizerObj;
    
    // Protocol commands
    static final String COMMAND_DISCOVER_DEVICES = "discoverBTDevices";
    /**
     * These two command names are package-visible, while the rest are private.
     */
    static final String COMMAND_GET_DEVICE_ATTRIBUTES = "getBTDeviceAttributes";
    private static final String COMMAND_REGISTER_BTDEVICE = "registerBTDevice";
    private static final String COMMAND_UPDATE_DEVICE_CLASS =
            "updateDeviceClass";
    private static final String COMMAND_GET_FRIENDLY_NAME = "getFriendlyName";
    
    private static final String COMMAND_REGISTER_L2CAP_NOTIFIER =
            "registerBTL2CAPNotifier";
    private static final String COMMAND_REMOVE_PUSH_CONNECTION =
            "removePushConnection";
    private static final String COMMAND_ADD_PUSH_CONNECTION =
            "addPushConnection";
    private static final String COMMAND_UNREGISTER_L2CAP_NOTIFIER =
            "unregisterBTL2CAPNotifier";
    private static final String COMMAND_GET_L2CAP_NOTIFIER_PORT =
            "getBTL2CAPNotifierPort";
    private static final String COMMAND_SET_BTDEVICE_ACCESS_CODE =
            "setBTDeviceAccessCode";
    
    
    private static final String COMMAND_REGISTER_SPP_NOTIFIER =
            "registerBTSPPNotifier";
    private static final String COMMAND_UNREGISTER_SPP_NOTIFIER =
            "unregisterBTSPPNotifier";
    private static final String COMMAND_GET_SPP_NOTIFIER_PORT =
            "getBTSPPNotifierPort";
    
    
    private static final String COMMAND_REGISTER_SECURITY_LISTENER =
            "registerSecurityListener";
    private static final String COMMAND_GET_SECURITY_LISTENER_PORT =
            "getSecurityListenerPort";
    
    /**
     * Set once, by the constructor; getInstance hands it out only after isInitialized is true.
     */
    private static BluetoothController instance;
    
    /**
     * getDevicePinCode returns this array itself, not a copy.
     */
    private static final byte[] pinCode = {1, 2, 3, 4, 5, 6};
    /**
     * Passed as the fallback to the class-record lookup in extractFromProperties.
     */
    private static final int DEFAULT_DEVICE_CLASS = 0x204;
    /**
     * Becomes true only at the end of a successful initialize(). It makes a second initialize()
     * throw and lets getInstance succeed.
     */
    private static boolean isInitialized;
    
    // Properties
    private String bluetoothAddress;
    private String friendlyName;
    /**
     * Class read from properties. updateDeviceClass ORs service bits onto it to produce
     * deviceClass, and never changes this field.
     */
    private int baseDeviceClass;
    private int deviceClass;
    private DeviceClass deviceClassObj;
    /**
     * Current access code: it starts from the discoverable property and is replaced only after the
     * engine accepts setBTDeviceAccessCode.
     */
    private int discoverable;
    /**
     * Read from properties with a fallback of 10000 and passed unchanged to
     * deviceDiscoverer.initialize.
     */
    private int discoveryTimeout;
    /**
     * Filled from the second device-info query, copied into system properties, and returned live
     * by getProperties.
     */
    private Hashtable ldProperties = new Hashtable();
    
    private BTDeviceDiscoverer deviceDiscoverer;
    /**
     * Holds the result of the enable check, then is overwritten by the bluetooth.enable property
     * in extractFromProperties.
     */
    private boolean bluetoothEnable = true;
    /**
     * When false, setBTDeviceAccessCode refuses without contacting the engine. A nonzero preset
     * access code in initialize() turns it back on.
     */
    private boolean discoveringEnable = true;
    
    /**
     * These four flags are set only by extractFromProperties from the encryption, authentication
     * and authorization values. Of them, encrypt() reads forceEncrypt.
     */
    boolean forceNoEncrypt = false;
    boolean forceEncrypt = false;
    boolean forceAuthenticate = false;
    boolean forceAuthorize = false;
    
    /**
     * Registers this object as the singleton; constructing a second one throws RuntimeException.
     * The object stays unreachable through getInstance until initialize() succeeds.
     */
    public BluetoothController() {
        // Locks the class so two concurrent constructors cannot both see instance as null.
        synchronized (BluetoothController.class) {
            if (instance != null) {
                throw new RuntimeException(
                        "BluetoothController is created already.");
            }
            instance = this;
        }
        deviceDiscoverer = new BTDeviceDiscoverer();
    }
    
    /**
     * Throws RuntimeException if no instance exists or initialize() has not finished.
     */
    public static BluetoothController getInstance() {
        if (instance != null && isInitialized) {
            return instance;
        }
        throw new RuntimeException("Not initialized...");
    }
    
    /**
     * Sends name, local address and connection string, each followed by '\n'. The response is
     * ignored, and an IOException from the engine call propagates.
     */
    public void removePushConnection(String connection) throws IOException {
        StringBuffer cmd = new StringBuffer(COMMAND_REMOVE_PUSH_CONNECTION);
        
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(connection).append('\n');
        
        JSR082Controller.processCommand(2,
                cmd.toString());
    }
    
    /**
     * Same layout as removePushConnection, but with the add command name.
     */
    public void addPushConnection(String connection) throws IOException {
        StringBuffer cmd = new StringBuffer(COMMAND_ADD_PUSH_CONNECTION);
        
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(connection).append('\n');
        
        JSR082Controller.processCommand(2,
                cmd.toString());
    }
    
    
    /**
     * Registers the notifier with authorization not required.
     */
    public void registerBTL2CAPNotifier(int tcpPort,
            int scrPort) throws IOException
    {
        registerBTL2CAPNotifier(tcpPort, scrPort, false);
    }
    
    /**
     * Sends name, address, tcpPort, scrPort and "true"/"false". For example, 5000, 1 and true give
     * "registerBTL2CAPNotifier\n<addr>\n5000\n1\ntrue\n". The response is ignored.
     */
    public void registerBTL2CAPNotifier(int tcpPort, int scrPort,
            boolean authorizationRequired) throws IOException
    {
        StringBuffer cmd = new StringBuffer(COMMAND_REGISTER_L2CAP_NOTIFIER);
        
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(Integer.toString(tcpPort)).append('\n');
        cmd.append(Integer.toString(scrPort)).append('\n');
        cmd.append(authorizationRequired ? "true" : "false").append('\n');
        
        JSR082Controller.processCommand(2,
                cmd.toString());
    }
    
    /**
     * Only the TCP port and the local address identify the notifier to remove.
     */
    public void unregisterBTL2CAPNotifier(int tcpPort) throws IOException {
        StringBuffer cmd = new StringBuffer(COMMAND_UNREGISTER_L2CAP_NOTIFIER);
        
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(Integer.toString(tcpPort)).append('\n');
        
        JSR082Controller.processCommand(2,
                cmd.toString());
    }
    
    
    /**
     * Field order differs from the other commands: hostId, then maxAttemps, then the local address
     * last. While the engine answers "pushregistry_pending", the same command is resent every 500
     * ms. maxAttemps is only passed on to the engine and is not counted here.
     */
    public int getBTL2CAPNotifierPort(String hostId,
            int maxAttemps) throws IOException
    {
        StringBuffer cmd = new StringBuffer(COMMAND_GET_L2CAP_NOTIFIER_PORT);
        
        cmd.append('\n');
        cmd.append(hostId).append('\n');
        cmd.append(Integer.toString(maxAttemps)).append('\n');
        cmd.append(bluetoothAddress).append('\n');
        
        String response = null;
        while (true) {
            response = JSR082Controller.processCommand(2,
                    cmd.toString());
            if ("pushregistry_pending".equals(response)) {
                try {
                    // An interrupted sleep is swallowed, and the loop simply asks again.
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            } else {
                break;
            }
        }
        
        // A null answer throws IOException. A non-numeric answer is reported on stderr and also
        // throws IOException; "1234" returns 1234.
        if (response == null) {
            throw new IOException("Can't connect");
        }
        int result = 0;
        try {
            result = Integer.parseInt(response);
        } catch (NumberFormatException nfe) {
            System.err.println("Internal error: wrong tcp port format: " +
                    response);
            throw new IOException("Can't connect");
        }
        return result;
    }
    
    public boolean isDeviceConnectable() {
        return true;
    }
    
    /**
     * Returns false without any engine call when discovery is disabled. It also returns false when
     * the engine call throws IOException. Only on success is the code stored and true returned.
     */
    public boolean setBTDeviceAccessCode(int accessCode) throws
            BluetoothStateException
    {
        if (discoveringEnable == false) {
            return false;
        }
        StringBuffer cmd = new StringBuffer(COMMAND_SET_BTDEVICE_ACCESS_CODE);
        
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(Integer.toString(accessCode)).append('\n');
        
        try {
            JSR082Controller.processCommand(2,
                    cmd.toString());
        } catch (IOException e) {
            return false;
        }
        // The code is stored only after the engine accepted it, so getDiscoverable never reports a
        // rejected code.
        discoverable = accessCode;
        return true;
    }
    
    
    /**
     * Registers the SPP notifier with authorization not required.
     */
    public void registerBTSPPNotifier(int tcpPort,
            int scrPort) throws IOException
    {
        registerBTSPPNotifier(tcpPort, scrPort, false);
    }
    
    /**
     * Same field layout as the L2CAP registration, under the SPP command name.
     */
    public void registerBTSPPNotifier(int tcpPort, int scrPort,
            boolean authorizationRequired) throws IOException
    {
        StringBuffer cmd = new StringBuffer(COMMAND_REGISTER_SPP_NOTIFIER);
        
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(Integer.toString(tcpPort)).append('\n');
        cmd.append(Integer.toString(scrPort)).append('\n');
        cmd.append(authorizationRequired ? "true" : "false").append('\n');
        
        JSR082Controller.processCommand(2,
                cmd.toString());
    }
    
    /**
     * Only the TCP port and the local address identify the SPP notifier to remove.
     */
    public void unregisterBTSPPNotifier(int tcpPort) throws IOException {
        StringBuffer cmd = new StringBuffer(COMMAND_UNREGISTER_SPP_NOTIFIER);
        
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(Integer.toString(tcpPort)).append('\n');
        
        JSR082Controller.processCommand(2,
                cmd.toString());
    }
    
    
    /**
     * Works the same way as getBTL2CAPNotifierPort: it resends every 500 ms while the answer is
     * "pushregistry_pending", then parses the answer as the port.
     */
    public int getBTSPPNotifierPort(String hostId,
            int maxAttemps) throws IOException
    {
        StringBuffer cmd = new StringBuffer(COMMAND_GET_SPP_NOTIFIER_PORT);
        
        cmd.append('\n');
        cmd.append(hostId).append('\n');
        cmd.append(Integer.toString(maxAttemps)).append('\n');
        cmd.append(bluetoothAddress).append('\n');
        
        String response = null;
        while (true) {
            response = JSR082Controller.processCommand(2,
                    cmd.toString());
            if ("pushregistry_pending".equals(response)) {
                try {
                    Thread.sleep(500);
                } catch (Exception e) {
                }
            } else {
                break;
            }
        }
        
        if (response == null) {
            throw new IOException("Can't connect");
        }
        int result = 0;
        try {
            result = Integer.parseInt(response);
        } catch (NumberFormatException nfe) {
            System.err.println("Internal error: wrong tcp port format: " +
                    response);
            throw new IOException("Can't connect");
        }
        return result;
    }
    
    /**
     * Tells the engine which TCP port the security listener uses for this device address; the
     * response is ignored.
     */
    public void registerSecurityListener(int tcpPort) throws IOException {
        StringBuffer cmd = new StringBuffer(COMMAND_REGISTER_SECURITY_LISTENER);
        
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(Integer.toString(tcpPort)).append('\n');
        
        JSR082Controller.processCommand(2,
                cmd.toString());
    }
    
    
    /**
     * A single request with no retry on "pushregistry_pending", and the command carries only
     * hostId, not the local address. A null or non-numeric answer throws IOException.
     */
    public int getSecurityListenerPort(String hostId) throws IOException {
        StringBuffer cmd = new StringBuffer(COMMAND_GET_SECURITY_LISTENER_PORT);
        
        cmd.append('\n');
        cmd.append(hostId).append('\n');
        
        String response = null;
        response = JSR082Controller.processCommand(2,
                cmd.toString());
        if (response == null) {
            throw new IOException("Can't connect");
        }
        int result = 0;
        try {
            result = Integer.parseInt(response);
        } catch (NumberFormatException nfe) {
            System.err.println("Internal error: wrong tcp port format: " +
                    response);
            throw new IOException("Can't connect");
        }
        return result;
    }
    
    /**
     * Passes the agent, listener and access code to the discoverer created in the constructor.
     */
    public void startInquiry(DiscoveryAgentImpl da, DiscoveryListener listener,
            int accessCode)
    {
        deviceDiscoverer.startDiscover(da, listener, accessCode);
    }

    
    /**
     * Calling this method cancels a startInquiry
     */
    public void cancelInquiry() {
        deviceDiscoverer.cancelDiscover();
    }
    
    /**
     * Runs in a fixed order: enable check, device info, properties, registration, device class,
     * discoverer, security listener. Any Throwable inside the try is printed and rethrown as a
     * plain Exception carrying only its message. isInitialized then stays false, so getInstance
     * keeps throwing. A call after a successful one throws RuntimeException.
     */
    public synchronized void initialize() throws Exception {
        if (isInitialized) {
            throw new RuntimeException(
                    "BluetoothController is initialized already.");
        }
        
        try {
            bluetoothEnable = BTEnableAlert.checkAndEnableBluetooth();
            // The first query is parsed into a temporary table; only the fields copied by
            // extractFromProperties are kept.
            String deviceInfo = JSR082Controller.getDeviceInfo(
                    2,
                    17);
            
            Hashtable ht = new Hashtable();
            Utilites.parseInfo(deviceInfo, ht);
            // When the check succeeded, the table entry is forced to "true" so a property value
            // cannot disable Bluetooth. When the check returned false, the table's own entry
            // decides, falling back to true if it is absent.
            if (bluetoothEnable) {
                ht.put(BLUETOOTH_ENABLE, "true");
            }
            extractFromProperties(ht);
            // A disabled device stops initialization before any registration command is sent.
            if (!bluetoothEnable) {
                throw new Exception("Bluetooth disabled");
            }
            
            // The second query supplies the properties that are published as system properties and
            // later returned by getProperties.
            deviceInfo = JSR082Controller.getDeviceInfo(
                    2,
                    18);
            Utilites.parseInfo(deviceInfo, ldProperties);
            setSystemProperties(ldProperties);
            checkSystemProperties();
            
            // registerBTDevice may replace bluetoothAddress, so every command after it uses the
            // address the engine assigned. updateDeviceClass(0) then sets deviceClass to
            // baseDeviceClass and sends it.
            registerBTDevice();
            updateDeviceClass(0);
            
            deviceDiscoverer.initialize(discoveryTimeout);
            finalizerObj = JSR082Controller.getInstance();
            
            SecurityListener.start(this);
            
        } catch (Throwable t) {
            t.printStackTrace();
            throw new Exception(t.getMessage());
        }
        
        // Reached only if nothing in the try threw.
        isInitialized = true;
        
        // A nonzero preset forces discoveringEnable on so the call below reaches the engine. A
        // zero preset leaves the property's value in control. The boolean result of
        // setBTDeviceAccessCode is not checked.
        int presetAccessCode = getPresetDiscoverable();
        if (presetAccessCode != 0) {
            discoveringEnable = true;
        }
        setBTDeviceAccessCode(presetAccessCode);
    }
    
    /**
     * Copies every key/value pair into system properties through the native setter; keys and
     * values are cast to String.
     */
    private void setSystemProperties(Hashtable props) {
        Enumeration names = props.keys();
        while (names.hasMoreElements()) {
            String prop = (String) names.nextElement();
            setSystemProperty(prop, (String)props.get(prop) );
        }
    }
    
    private static native void setSystemProperty(String name,String value);
    
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }
    
    /**
     * Returns the local name, or null when it is the undefined sentinel.
     */
    public String getFriendlyName() {
        return friendlyName.equals(UNDEFINED_FRIENDLY_NAME) ?
            null : friendlyName;
    }
    
    public DeviceClass getDeviceClass() {
        return deviceClassObj;
    }
    
    /**
     * ORs the service bits onto the base class and sends the result in decimal. For example, base
     * 0x204 with mask 0x100000 gives 0x100204, sent as "1049092". deviceClassObj is replaced
     * before the engine call, so it changes even when the call fails with RuntimeException.
     */
    public void updateDeviceClass(int serviceMask) {
        deviceClass = baseDeviceClass | serviceMask;
        deviceClassObj = new DeviceClass(deviceClass);
        
        StringBuffer cmd = new StringBuffer(COMMAND_UPDATE_DEVICE_CLASS);
        cmd.append('\n');
        cmd.append(bluetoothAddress).append('\n');
        cmd.append(Integer.toString(deviceClass)).append('\n');
        
        try {
            JSR082Controller.processCommand(2,
                    cmd.toString());
        } catch (IOException ioe) {
            System.err.println("JSR082 engine is unreachable.");
            throw new RuntimeException("JSR082 engine is unreachable.");
        }
    }
    
    /**
     * Asks the engine for the remote device's name. A null answer throws IOException, and the
     * sentinel becomes "".
     */
    public String getFriendlyName(RemoteDeviceImpl dev) throws IOException {
        StringBuffer cmd = new StringBuffer(COMMAND_GET_FRIENDLY_NAME);
        cmd.append('\n');
        cmd.append(dev.getBluetoothAddress()).append('\n');
        
        String response = JSR082Controller.processCommand(2,
                cmd.toString());
        if (response == null) {
            throw new IOException("device is not available");
        }
        if (response.equals(UNDEFINED_FRIENDLY_NAME)) {
            response = "";
        }
        return response;
    }
    
    public int getDiscoverable() {
        return discoverable;
    }
    
    private static native int getPresetDiscoverable();
    
    /**
     * Returns the table itself, so changes made by callers are seen here.
     */
    public Hashtable getProperties() {
        return ldProperties;
    }
    
    public boolean isTrustedDevice(RemoteDeviceImpl device) {
        // TBD
        return false;
    }
    
    /**
     * Builds the label "name(address)", or just the address when the name is null or its lookup
     * throws. Access is granted only if checkForPermission returns normally; any Throwable it
     * throws yields false.
     */
    public boolean authorize(RemoteDeviceImpl device, BluetoothConnection conn) {
        
        PermissionsHandler ph = new PermissionsHandler();
        
        String friendlyName = null;
        try {
            friendlyName = device.getFriendlyName(false);
        } catch (IOException e) {
            friendlyName = null;
        }
        
        String btAddr = device.getBluetoothAddress();
        
        String remoteName = btAddr;
        
        if (friendlyName != null) {
            remoteName = friendlyName + "(" + btAddr + ")";
        }
        
        try {
            ph.checkForPermission(null, -1, remoteName);
            return true;
        } catch (Throwable th) {
            return false;
        }
        
    }
    
    /**
     * Delegates to the SecurityState that SecurityState.getSecurityState returns for this device.
     */
    public boolean authenticate(RemoteDeviceImpl device) throws IOException {
        SecurityState state = SecurityState.getSecurityState(device);
        return state.authenticate();
    }
    
    /**
     * When the encryption property was "force", a request to turn encryption off throws
     * BluetoothConnectionException. Every other request goes to the device's SecurityState.
     */
    public boolean encrypt(RemoteDeviceImpl device,
            BluetoothConnection conn,
            boolean on) throws IOException
    {
        SecurityState state = SecurityState.getSecurityState(device);
        if (forceEncrypt && !on) {
            throw new BluetoothConnectionException(
                    6,
                    "Must encrypt");
        }
        return state.encrypt(conn, on);
    }
    
    public boolean isEncrypted(RemoteDeviceImpl device) {
        SecurityState state = SecurityState.getSecurityState(device);
        return state.isEncrypted();
    }
    
    public boolean isAuthenticated(RemoteDeviceImpl device) {
        SecurityState state = SecurityState.getSecurityState(device);
        return state.isAuthenticated();
    }
    
    byte[] getDevicePinCode() {
        // TBD
        return pinCode;
    }
    
    DiscoveryAgentImpl getDiscoveryAgent() {
        return agent;
    }
    
    public void setDiscoveryAgent(DiscoveryAgentImpl agent) {
        this.agent = agent;
    }
    
    /**
     * Opens a read-write L2CAP connection through Protocol.openPrim, passing this controller as
     * the first argument.
     */
    public Connection getL2CAPConnection(String url) throws IOException
    {
        return new Protocol().openPrim(this, url,
                Connector.READ_WRITE,
                false);
    }
    
    /**
     * Sends name, address, deviceClass and friendlyName. "OK" keeps the configured address; a
     * valid address string replaces it and is printed. A null answer throws IOException, and any
     * other answer throws RuntimeException.
     */
    private void registerBTDevice() throws IOException {
        StringBuffer cmd = new StringBuffer(COMMAND_REGISTER_BTDEVICE);
        cmd.append("\n");
        cmd.append(bluetoothAddress).append("\n");
        cmd.append(Integer.toString(deviceClass)).append("\n");
        cmd.append(friendlyName).append("\n");
        
        String response = JSR082Controller.processCommand(2,
                cmd.toString());
        if (response == null) {
            throw new IOException("null server respose");
        }
        
        if (response.equals("OK")) {
            return;
        }
        if (Utilites.checkBluetoothAddress(response)) {
            bluetoothAddress = response;
            System.out.println("Device Bluetooth Address: " + bluetoothAddress);
            return;
        }
        throw new RuntimeException(
                "Internal error: unexpected address response: " + response);
    }
    
    /**
     * Copies address and friendly name as raw strings; missing keys leave them null. The numeric
     * and boolean values go through Utilites with the defaults shown. deviceClassObj is built from
     * the base class so it is available before updateDeviceClass runs.
     */
    private void extractFromProperties(Hashtable s) {
        bluetoothAddress = (String)s.get(BLUETOOTH_DEVICE_ADDRESS);
        friendlyName = (String)s.get(BLUETOOTH_DEVICE_FRIENDLY_NAME);
        baseDeviceClass = Utilites.getIntProperty(cn, s,
                BLUETOOTH_DEVICE_RECORD,
                16,
                DEFAULT_DEVICE_CLASS);
        deviceClassObj = new DeviceClass(baseDeviceClass);
        
        discoverable = Utilites.getIntProperty(cn, s,
                BLUETOOTH_DEVICE_DISCOVERABLE,
                16, 0);
        discoveryTimeout = Utilites.getIntProperty(cn, s,
                BLUETOOTH_DEVICE_DISCOVERY_TIMEOUT,
                10000);
        bluetoothEnable = Utilites.getBooleanProperty(cn, s,
                BLUETOOTH_ENABLE, true);
        discoveringEnable = Utilites.getBooleanProperty(cn, s,
                BLUETOOTH_DEVICE_DISCOVERY_ENABLE,
                true);
        
        // "off" sets forceNoEncrypt, "on" clears both flags, and "force" sets forceEncrypt. A
        // missing or unknown value is reported on stderr and leaves the flags as they were.
        String encrypt = (String) s.get(BLUETOOTH_DEVICE_ENCRYPTION);
        if (encrypt == null) {
            System.err.println(cn + ": Internal error: Can't get property: " +
                    BLUETOOTH_DEVICE_ENCRYPTION);
        } else {
            if (encrypt.equals("off")) {
                forceNoEncrypt = true;
                forceEncrypt = false;
            } else if (encrypt.equals("on")) {
                forceNoEncrypt = false;
                forceEncrypt = false;
            } else if (encrypt.equals("force")) {
                forceNoEncrypt = false;
                forceEncrypt = true;
            } else {
                System.err.println(cn +
                        ": Internal error: wrong value: " +
                        BLUETOOTH_DEVICE_ENCRYPTION + "=" + encrypt);
            }
        }
        
        // "force" sets forceAuthenticate and "on" clears it. A missing or unknown value is
        // reported and leaves the flag unchanged.
        String authent = (String) s.get(BLUETOOTH_DEVICE_AUTHENTCATION);
        if (authent == null) {
            System.err.println(cn + ": Internal error: Can't get property: " +
                    BLUETOOTH_DEVICE_AUTHENTCATION);
        } else {
            if (authent.equals("on")) {
                forceAuthenticate = false;
            } else if (authent.equals("force")) {
                forceAuthenticate = true;
            } else {
                System.err.println(cn +
                        ": Internal error: wrong value: " +
                        BLUETOOTH_DEVICE_AUTHENTCATION + "=" + authent);
            }
        }
        
        // Same rules as authentication, applied to forceAuthorize.
        String author = (String) s.get(BLUETOOTH_DEVICE_AUTHORIZATION);
        if (author == null) {
            System.err.println(cn + ": Internal error: Can't get property: " +
                    BLUETOOTH_DEVICE_AUTHORIZATION);
        } else {
            if (author.equals("on")) {
                forceAuthorize = false;
            } else if (author.equals("force")) {
                forceAuthorize = true;
            } else {
                System.err.println(cn +
                        ": Internal error: wrong value: " +
                        BLUETOOTH_DEVICE_AUTHORIZATION + "=" + author);
            }
        }
    }
    
    private void checkSystemProperties() {
        // TBD
    }
}
