/*
 * Acts as the emulator's controller for the local Bluetooth device, sitting between client-side
 * calls and the engine side. Each request is built as a newline-separated string that starts with
 * a command name, usually followed by the local address. It is sent through
 * JSR082Controller.processCommand with the same first argument each time, and the reply, if any,
 * is parsed as a port, an address or a name. One instance may be constructed, and initialize must
 * then succeed before getInstance returns it. Initialization loads device properties, registers
 * the device, sets its class and starts discovery and security listening. Security checks are
 * delegated to a SecurityState per remote device, and inquiries to BTDeviceDiscoverer.
 */
package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.jsr082.bluetooth.BCC;
import com.sun.kvem.jsr082.bluetooth.BluetoothConnection;
import com.sun.kvem.jsr082.bluetooth.DiscoveryAgentImpl;
import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;
import com.sun.kvem.jsr082.impl.JSR082Controller;
import com.sun.kvem.jsr082.impl.PermissionsHandler;
import com.sun.kvem.jsr082.impl.Utilites;
import com.sun.midp.io.j2me.btl2cap.Protocol;

import java.io.IOException;
import java.util.Hashtable;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;

/**
 * This class control different asects of Bluetooth procedures. Also used as
 * intermediate controller between client side and engine side
 * communication.
 */
public final class BluetoothController implements BCC {
	/**
	 * Prefix for error messages, also passed to every Utilites property reader.
	 */
	private final static String cn = "BluetoothController";
	private final static boolean DEBUG = false;

        /**
         * Keys looked up in the table from the first device-info query; extractFromProperties
         * reads each of them.
         */
        private final static String BLUETOOTH_DEVICE_ADDRESS =
            "bluetooth.device.address";
        private final static String BLUETOOTH_DEVICE_FRIENDLY_NAME =
            "bluetooth.device.friendlyName";
        private final static String BLUETOOTH_DEVICE_RECORD =
            "bluetooth.device.classRecord";
        private final static String BLUETOOTH_DEVICE_DISCOVERABLE =
            "bluetooth.device.discoverable";
        private final static String BLUETOOTH_DEVICE_DISCOVERY_TIMEOUT =
            "bluetooth.device.discovery.timeout";
        private final static String BLUETOOTH_ENABLE =
            "bluetooth.enable";
        private final static String BLUETOOTH_DEVICE_DISCOVERY_ENABLE =
            "bluetooth.device.discovery.enable";
        private final static String BLUETOOTH_DEVICE_ENCRYPTION =
            "bluetooth.device.encryption";
        private final static String BLUETOOTH_DEVICE_AUTHORIZATION =
            "bluetooth.device.authorization";
        private final static String BLUETOOTH_DEVICE_AUTHENTCATION =
            "bluetooth.device.authentication";


    /**
     * Marker the engine uses for an unset friendly name. getFriendlyName() turns it into null for
     * the local device, and getFriendlyName(RemoteDeviceImpl) turns it into an empty string for a
     * remote one.
     */
    private final static String UNDEFINED_FRIENDLY_NAME = "-u-n-d-e-f-i-n-e-d-";

    private DiscoveryAgentImpl agent;
    private JSR082Controller finalizerObj;

    /**
     * Command names that open each engine request. The arguments follow, each ended by a newline.
     * These two are package-visible; the rest are used only here.
     */
    static final String COMMAND_DISCOVER_DEVICES =
	    "discoverBTDevices";
    static final String COMMAND_GET_DEVICE_ATTRIBUTES =
	    "getBTDeviceAttributes";
    private final static String COMMAND_REGISTER_BTDEVICE =
	    "registerBTDevice";
    private final static String COMMAND_UPDATE_DEVICE_CLASS =
	    "updateDeviceClass";
    private final static String COMMAND_GET_FRIENDLY_NAME =
	    "getFriendlyName";
    private final static String COMMAND_REGISTER_L2CAP_NOTIFIER =
	    "registerBTL2CAPNotifier";
    private final static String COMMAND_UNREGISTER_L2CAP_NOTIFIER =
	    "unregisterBTL2CAPNotifier";
    private final static String COMMAND_GET_L2CAP_NOTIFIER_PORT =
	    "getBTL2CAPNotifierPort";
    private final static String COMMAND_SET_BTDEVICE_ACCESS_CODE =
	    "setBTDeviceAccessCode";
    private final static String COMMAND_REGISTER_SPP_NOTIFIER =
	    "registerBTSPPNotifier";
    private final static String COMMAND_UNREGISTER_SPP_NOTIFIER =
	    "unregisterBTSPPNotifier";
    private final static String COMMAND_GET_SPP_NOTIFIER_PORT =
	    "getBTSPPNotifierPort";
    private final static String COMMAND_REGISTER_SECURITY_LISTENER =
	    "registerSecurityListener";
    private final static String COMMAND_GET_SECURITY_LISTENER_PORT =
	    "getSecurityListenerPort";

    /** singleton controller */
    private static BluetoothController instance;

    /**
     * The fixed PIN code in the emulator is 1,2,3,4,5,6.
     */
    private final static byte[] pinCode = {1, 2, 3, 4, 5, 6};

    /**
     * Fallback given to Utilites.getIntProperty for the class-record property, and so the base
     * device class in that case.
     */
    private final static int DEFAULT_DEVICE_CLASS = 0x204;

    /**
     * Static and set only at the very end of a successful initialize, so a failed initialize
     * leaves getInstance throwing and lets initialize be tried again.
     */
    private static boolean isInitialized;

    private String bluetoothAddress;
    private String friendlyName;
    /**
     * Class bits from the properties; deviceClass is always this value OR-ed with the latest
     * service summary bits.
     */
    private int baseDeviceClass;
    private int deviceClass;
    private DeviceClass deviceClassObj;
    /**
     * Last access code the engine accepted, or the value of the discoverable property before any
     * change.
     */
    private int discoverable;
    private int discoveryTimeout;
    /**
     * Filled by the second device-info query; getProperties hands out this same table, not a copy.
     */
    private Hashtable ldProperties = new Hashtable();
    private BTDeviceDiscoverer deviceDiscoverer;
    /**
     * Both flags start true and are replaced by property values in extractFromProperties.
     */
    private boolean bluetoothEnable = true;
    private boolean discoveringEnable = true;
    /**
     * Package-visible security overrides, set only from the encryption, authentication and
     * authorization properties. A missing or unrecognised value leaves them as they were, false at
     * first.
     */
    boolean forceNoEncrypt = false;
    boolean forceEncrypt = false;
    boolean forceAuthenticate = false;
    boolean forceAuthorize = false;

    /**
     * Constructs singleton controller
     */
    public BluetoothController() {

        // Locking on the class object makes the null check and the assignment one step, so two
        // concurrent constructions cannot both succeed; the second one throws.
        synchronized (BluetoothController.class) {
            if (instance != null) {
                throw new RuntimeException(
                        "BluetoothController is created already.");
            }
            instance = this;
        }
        // The discoverer exists from construction, but it gets its timeout only in initialize.
        deviceDiscoverer = new BTDeviceDiscoverer();
    }

    /**
     * Throws until the singleton has been constructed and initialize has also completed.
     */
    static BluetoothController getInstance() {
        if (instance == null || !isInitialized)
	    throw new RuntimeException("Not initialized...");
        return instance;
    }

    /**
     * This method implements registerBTL2CAPNotifier requests
     * @param psm the value of PSM to register
     */
    public void registerBTL2CAPNotifier(int psm, int port) throws IOException {
	// With psm 4097 and port 5000 the message reads "registerBTL2CAPNotifier", the local address,
	// "4097", "5000", each on its own line.
	StringBuffer	args = new StringBuffer(COMMAND_REGISTER_L2CAP_NOTIFIER);
	args.append('\n').append(bluetoothAddress).append('\n');
	args.append(Integer.toString(psm)).append('\n');
	args.append(Integer.toString(port)).append('\n');

	// Any reply is ignored; only an IOException from the engine call reaches the caller.
	JSR082Controller.processCommand(2,
		args.toString());
    }

    /**
     * Through this method we unregister notifications of l2cap connections
     * @param port returned by engine part for binding
     */
    public void unregisterBTL2CAPNotifier(int port) throws IOException {
	// The notifier is identified by the port given at registration, plus the local address.
	StringBuffer	args =
		new StringBuffer(COMMAND_UNREGISTER_L2CAP_NOTIFIER);
	args.append('\n').append(bluetoothAddress).append('\n');
	args.append(Integer.toString(port)).append('\n');

	JSR082Controller.processCommand(2,
		args.toString());
    }

    /**
     * Through this method we get the port to bind to with respect to opening
     * connection
     * @return value of tcp port
     */
    public int getBTL2CAPNotifierPort(String btaddress, int psm) throws IOException {
	// Unlike registration, this uses the address supplied by the caller, so it can look up a
	// notifier on another device.
	StringBuffer	args = new StringBuffer(COMMAND_GET_L2CAP_NOTIFIER_PORT);
	args.append('\n').append(btaddress).append('\n');
	args.append(Integer.toString(psm)).append('\n');

	String	res = JSR082Controller.processCommand(2,
		args.toString());
	// A null reply means the engine has no port for that address and PSM, so it is reported as a
	// failed connection.
	if(res == null) {
	    throw new IOException("Can't connect");
	}

	int	port = 0;
	try {
	    // A reply of "5123" gives port 5123. Any non-numeric reply is logged and turned into the
	    // same IOException as a missing reply.
	    port = Integer.parseInt(res);
	} catch(NumberFormatException ne) {
	    System.err.println("Internal error: wrong tcp port format: " + res);
	    throw new IOException("Can't connect");
	}

	return port;
    }


    /**
     * Returns True if other devices are allowed to initiate connections with
     *  this device, false otherwise.
     * Emulator corresponds to LocalDevice.isConnectable method.
     * @return true if other devices are allowed to initiate connections
     * with this device, false otherwise.
     */
    public boolean isDeviceConnectable() {
        // Fixed answer: the emulated device always accepts incoming connections.
        return true;
    }

    /**
     * Sets the discoverability mode of LocalDevice.
     * @param accessCode the access code to set
     * @return true if mode changed, false otherwise.
     */
    public boolean setBTDeviceAccessCode(int accessCode) throws
	    BluetoothStateException {
	// With discovery disabled by property, the request is refused without contacting the engine,
	// and discoverable keeps its old value.
	if(!discoveringEnable)
	    return false;

	StringBuffer	args =
		new StringBuffer(COMMAND_SET_BTDEVICE_ACCESS_CODE);
	args.append('\n').append(bluetoothAddress).append('\n');
	args.append(Integer.toString(accessCode)).append('\n');

	try {
	    JSR082Controller.processCommand(2,
		    args.toString());
	} catch(IOException ie) {
	    // An engine failure is reported as false rather than as an exception, and the stored
	    // access code is left unchanged.
	    return false;
	}

	// Updated only after the engine accepted the new code, so getDiscoverable reflects what the
	// engine holds.
	this.discoverable = accessCode;

        return true;
    }

    /**
     * This method implements registerBTSPPNotifier requests
     * @param channel the value of channel to register
     */
    public void registerBTSPPNotifier(int channel, int port) throws IOException {
	// Same message layout as the L2CAP registration, with the RFCOMM channel in place of the PSM.
	StringBuffer	args = new StringBuffer(COMMAND_REGISTER_SPP_NOTIFIER);
	args.append('\n').append(bluetoothAddress).append('\n');
	args.append(Integer.toString(channel)).append('\n');
	args.append(Integer.toString(port)).append('\n');

	JSR082Controller.processCommand(2,
		args.toString());
    }

    /**
     * Through this method we unregister notifications of spp connections
     * @param port returned by engine part for binding
     */
    public void unregisterBTSPPNotifier(int port) throws IOException {
	StringBuffer	args =
		new StringBuffer(COMMAND_UNREGISTER_SPP_NOTIFIER);
	args.append('\n').append(bluetoothAddress).append('\n');
	args.append(Integer.toString(port)).append('\n');

	JSR082Controller.processCommand(2,
		args.toString());
    }

    /**
     * Through this method we get the port to bind to with respect to opening
     * connection
     * @return value of tcp port
     */
    public int getBTSPPNotifierPort(String btaddress, int channel) throws IOException {
	// Uses the caller's address and channel; a null or non-numeric reply becomes
	// IOException("Can't connect").
	StringBuffer	args = new StringBuffer(COMMAND_GET_SPP_NOTIFIER_PORT);
	args.append('\n').append(btaddress).append('\n');
	args.append(Integer.toString(channel)).append('\n');

	String	res = JSR082Controller.processCommand(2,
		args.toString());
	if(res == null) {
	    throw new IOException("Can't connect");
	}

	int	port = 0;
	try {
	    port = Integer.parseInt(res);
	} catch(NumberFormatException ne) {
	    System.err.println("Internal error: wrong tcp port format: " + res);
	    throw new IOException("Can't connect");
	}

	return port;
    }

    /**
     * Tells the engine which port this device's security listener uses, keyed by the local
     * address; the reply is ignored.
     */
    public void registerSecurityListener(int port) throws IOException {
	StringBuffer	args =
		new StringBuffer(COMMAND_REGISTER_SECURITY_LISTENER);
	args.append('\n').append(bluetoothAddress).append('\n');
	args.append(Integer.toString(port)).append('\n');

	JSR082Controller.processCommand(2,
		args.toString());
    }

    /**
     * Asks the engine for the security listener port of the given device. A null reply or a
     * non-numeric reply ends in IOException, as in the notifier port queries.
     */
    public int getSecurityListenerPort(String btaddress) throws IOException {
	StringBuffer	args =
		new StringBuffer(COMMAND_GET_SECURITY_LISTENER_PORT);
	args.append('\n').append(btaddress).append('\n');

	String	res = JSR082Controller.processCommand(2,
		args.toString());
	if(res == null) {
	    throw new IOException("Can't connect");
	}

	int	port = 0;
	try {
	    port = Integer.parseInt(res);
	} catch(NumberFormatException ne) {
	    System.err.println("Internal error: wrong tcp port format: " + res);
	    throw new IOException("Can't connect");
	}

	return port;
    }

    /**
     * Discovery state lives in the discoverer; this controller only forwards the agent, listener
     * and access code.
     */
    public void startInquiry(DiscoveryAgentImpl agent,
            DiscoveryListener listener, int accessCode) {
        deviceDiscoverer.startDiscover(agent, listener, accessCode);
    }

    public void cancelInquiry() {
        deviceDiscoverer.cancelDiscover();
    }

    /**
     * Connects to the engine side and retrives local Bluetooth device parameters.
     * @throws Exception if engine unreachable of cannot give correct parameters of
     * Bluetooth device.
     */
    public synchronized void initialize() throws Exception {
	// A second call after success throws; after a failed call, isInitialized is still false and
	// the method may be run again.
	if (isInitialized)
            throw new RuntimeException(
                    "BluetoothController is initialized already.");

	try {
	    // The first device-info query yields the basic settings, which are parsed into a temporary
	    // table and copied into fields.
	    String propsStr = JSR082Controller.
	    getDeviceInfo(2, 17);
	    Hashtable propsTable = new Hashtable();

	    Utilites.parseInfo(propsStr, propsTable);
	    extractFromProperties(propsTable);
	    // With Bluetooth disabled by property, initialization stops before anything is registered
	    // with the engine.
	    if(!bluetoothEnable)
		throw new Exception("Bluetooth disabled");

	    // The second query fills the table that getProperties returns.
	    propsStr = JSR082Controller.
	    getDeviceInfo(2, 18);
	    Utilites.parseInfo(propsStr, ldProperties);
	    checkSystemProperties();

	    // Registration must follow property extraction because it sends the address and friendly
	    // name, and its reply may replace the address. updateDeviceClass(0) then sets deviceClass
	    // to the base class and reports it.
	    registerBTDevice();
	    updateDeviceClass(0);

	    // The timeout comes from the discovery-timeout property, with 10000 passed as the
	    // fallback.
	    deviceDiscoverer.initialize(discoveryTimeout);

	    // track object's lifetime
	    finalizerObj = JSR082Controller.getInstance();
	    // Started last, once the address is final, since listener registration sends
	    // bluetoothAddress.
	    SecurityListener.start(this);

	} catch(Throwable t) {
	    // Every failure, including runtime errors, is rethrown as a plain Exception carrying only
	    // the message, so the original type and stack trace are lost.
	    throw new Exception(t.getMessage());
	}

	// Reached only if every step above completed without throwing.
	isInitialized = true;
    }

    /** explicitly query local bluetoothAddress */
    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /** explicitly query local device friendly name */
    public String getFriendlyName() {
        // The engine's unset-name marker is reported to callers as null.
        return friendlyName.equals(UNDEFINED_FRIENDLY_NAME) ? null : friendlyName;
    }

    /** an explicit device class query */
    public DeviceClass getDeviceClass() {
        return deviceClassObj;
    }

    public void updateDeviceClass(int serviceSummaryClass) {
        // With base class 0x204 and summary bits 0x80000, deviceClass becomes 0x80204. Passing 0
        // restores the base class, because the OR starts from the base and not from the previous
        // value.
        deviceClass = baseDeviceClass | serviceSummaryClass;
        deviceClassObj = new DeviceClass(deviceClass);

	StringBuffer	args = new StringBuffer(COMMAND_UPDATE_DEVICE_CLASS);
	args.append('\n').append(bluetoothAddress).append('\n');
	args.append(Integer.toString(deviceClass)).append('\n');

	try {
	    JSR082Controller.processCommand(2,
		    args.toString());
	} catch(IOException ie) {
	    final String	msg = "JSR082 engine is unreachable.";
	    System.err.println(msg);
	    // A failed engine call here is turned into an unchecked exception, which also aborts
	    // initialize.
	    throw new RuntimeException(msg);
	}
    }

    /** query device friendly name */
    public String getFriendlyName(RemoteDeviceImpl rd) throws IOException {

	// The query uses the remote device's address. A null reply means the device could not be
	// reached.
	StringBuffer	args = new StringBuffer(COMMAND_GET_FRIENDLY_NAME);
	args.append('\n').append(rd.getBluetoothAddress()).append('\n');

	String	res = JSR082Controller.processCommand(
		2,
		args.toString());
	if(res == null)
	    throw new IOException("device is not available");

	// An unset remote name is reported as an empty string, unlike the local name, which becomes
	// null.
	if(res.equals(UNDEFINED_FRIENDLY_NAME))
	    res = "";

	return res;
    }

    /** explicitly query discoverable status */
    public int getDiscoverable() {
        return discoverable;
    }

    /** return all properties */
    public Hashtable getProperties() {
        // Returns the live table filled during initialize, so changes made by the caller are seen
        // by later callers.
        return ldProperties;
    }

    /** mock up method of a access control */
    public boolean isTrustedDevice(RemoteDeviceImpl remoteDevice) {
	// Always false, so no remote device is treated as trusted.
	return false;
    }

    /**
     * We use our permissions model for access control. Invoked when new client
     * opens connection with server
     * @param remoteDevice description of the device
     * @param conn BluetoothConnection
     * @return true if access is allowed
     */
    public boolean authorize(RemoteDeviceImpl remoteDevice, BluetoothConnection conn) {
	// The name shown in the permission check is the address alone, or "Phone(001122334455)" when
	// the device's friendly name is "Phone". A failed name lookup is ignored and falls back to the
	// address.
	PermissionsHandler ph = new PermissionsHandler();
	String friendlyName = null;
	try {
	    friendlyName = remoteDevice.getFriendlyName(false);
	} catch (java.io.IOException e) {
	}
	String name = remoteDevice.getBluetoothAddress();
	if (friendlyName != null) {
	    name = friendlyName + "(" + name + ")";
	}

	// any failure of the permission check denies access
	try {
	    // checkForPermission throwing means access is denied. Any Throwable, not only a refusal,
	    // makes the method return false.
	    ph.checkForPermission(null, 35, name);
	    return true;
	} catch (Throwable ie) {
	    return false;
	}
    }

    /**
     * Invoked, when connection should be authenticated
     * @param remoteDevice description of the device
     * @return result of the device's security state authentication
     */
    public boolean authenticate(RemoteDeviceImpl remoteDevice) throws IOException {
	// Authentication state is kept per remote device in SecurityState; this controller holds none
	// of it.
	SecurityState state = SecurityState.getSecurityState(remoteDevice);

	return state.authenticate();
    }

    /**
     * Invoked, when connection should be encrypted
     * @param remoteDevice description of the device
     * @return result of the device's security state encryption change
     */
    public boolean encrypt(RemoteDeviceImpl remoteDevice,
	    BluetoothConnection btconn, boolean enable) throws IOException {
	// The connection and the enable flag are passed on, so SecurityState decides whether the
	// encryption change succeeds.
	SecurityState state = SecurityState.getSecurityState(remoteDevice);

	return state.encrypt(btconn, enable);
    }

    public boolean isEncrypted(RemoteDeviceImpl remoteDevice) {
	SecurityState state = SecurityState.getSecurityState(remoteDevice);

	return state.isEncrypted();
    }

    public boolean isAuthenticated(RemoteDeviceImpl remoteDevice) {
	SecurityState state = SecurityState.getSecurityState(remoteDevice);

	return state.isAuthenticated();
    }

    /**
     * Returns the shared static array itself, so a caller that writes into it changes the PIN for
     * every later caller.
     */
    byte[] getDevicePinCode() {
	return pinCode;
    }

    /**
     * Null until setDiscoveryAgent is called; initialize does not set it.
     */
    DiscoveryAgentImpl getDiscoveryAgent() {
	return agent;
    }

    public void setDiscoveryAgent(DiscoveryAgentImpl agent) {
	this.agent = agent;
    }

    /**
     * Opens the connection directly through the L2CAP Protocol class, passing this controller,
     * read-write mode and false, instead of going through Connector.open.
     */
    public Connection getL2CAPConnection(String name) throws IOException {
	Protocol	protocol = new Protocol();

	return protocol.openPrim(this, name, Connector.READ_WRITE, false);
    }

    /**
     * The engine replies "OK" to keep the sent address, or replies with another valid address to
     * use instead. Any other reply is an internal error, and a null reply is an IOException.
     */
    private void registerBTDevice() throws IOException {
	StringBuffer	args = new StringBuffer(COMMAND_REGISTER_BTDEVICE);
	args.append('\n').append(bluetoothAddress).append('\n');
	args.append(Integer.toString(deviceClass)).append('\n');
	args.append(friendlyName).append('\n');

	String	res = JSR082Controller.processCommand(2,
		args.toString());

	if(res == null) {
	    throw new IOException("null server respose");
	}

	if(res.equals("OK")) {	// nothing to do
	    return;
	}
	// The reassigned address replaces the configured one and is used by every later command built
	// from bluetoothAddress.
	if(Utilites.checkBluetoothAddress(res)) {
	    bluetoothAddress = res; // address re-assigned, need to remember it
	    return;
	}

	throw new RuntimeException("Internal error: unexpected address response: " +
		res);
    }

    private void extractFromProperties(Hashtable props) {
        // Address and friendly name are taken as they are, with no default, so a missing entry
        // leaves the field null.
        bluetoothAddress = (String) props.get(BLUETOOTH_DEVICE_ADDRESS);
	friendlyName = (String) props.get(BLUETOOTH_DEVICE_FRIENDLY_NAME);

        baseDeviceClass = Utilites.getIntProperty(cn, props, BLUETOOTH_DEVICE_RECORD,
                16, DEFAULT_DEVICE_CLASS);
	// Gives getDeviceClass a value from the base class before updateDeviceClass replaces it.
	deviceClassObj = new DeviceClass(baseDeviceClass);

        discoverable = Utilites.getIntProperty(cn, props, BLUETOOTH_DEVICE_DISCOVERABLE,
                16, 0);
        discoveryTimeout = Utilites.getIntProperty(cn, props,
                BLUETOOTH_DEVICE_DISCOVERY_TIMEOUT, 10000);
        bluetoothEnable = Utilites.getBooleanProperty(cn, props,
                BLUETOOTH_ENABLE, true);
        discoveringEnable = Utilites.getBooleanProperty(cn, props,
		BLUETOOTH_DEVICE_DISCOVERY_ENABLE, true);

	// read properties which force security setup

	String encryptionStateStr = (String) props.get(BLUETOOTH_DEVICE_ENCRYPTION);
	// A missing property is only logged; the flags keep their earlier values and initialization
	// continues.
	if(encryptionStateStr == null)
	    System.err.println(cn +
		    ": Internal error: Can't get property: bluetooth.device.encryption");
	else {
	    // "off" forbids encryption, "force" requires it, and "on" clears both overrides so
	    // encryption is left to the connection. Any other value is logged and changes nothing.
	    if(encryptionStateStr.equals("off")) {
		forceNoEncrypt = true;
		forceEncrypt = false;
	    } else if(encryptionStateStr.equals("on")) {
		forceNoEncrypt = false;
		forceEncrypt = false;
	    } else if(encryptionStateStr.equals("force")) {
		forceNoEncrypt = false;
		forceEncrypt = true;
	    } else
		System.err.println(cn +
			": Internal error: wrong value: bluetooth.device.encryption=" +
			encryptionStateStr);
	}


	String authenticationStateStr =
		(String) props.get(BLUETOOTH_DEVICE_AUTHENTCATION);
	if(authenticationStateStr == null)
	    System.err.println(cn +
		    ": Internal error: Can't get property: bluetooth.device.authentication");
	else {
	    // "force" requires authentication and "on" leaves it optional; other values are logged and
	    // ignored.
	    if(authenticationStateStr.equals("on")) {
		forceAuthenticate = false;
	    } else if(authenticationStateStr.equals("force")) {
		forceAuthenticate = true;
	    } else
		System.err.println(cn +
			": Internal error: wrong value: bluetooth.device.authentication=" +
			authenticationStateStr);
	}

	String authorizationStateStr =
		(String) props.get(BLUETOOTH_DEVICE_AUTHORIZATION);
	if(authorizationStateStr == null)
	    System.err.println(cn +
		    ": Internal error: Can't get property: bluetooth.device.authorization");
	else {
	    // Same mapping as authentication: "force" sets forceAuthorize, "on" clears it, and
	    // anything else is only logged.
	    if(authorizationStateStr.equals("on")) {
		forceAuthorize = false;
	    } else if(authorizationStateStr.equals("force")) {
		forceAuthorize = true;
	    } else
		System.err.println(cn +
			": Internal error: wrong value: bluetooth.device.authorization=" +
			authorizationStateStr);
	}
    }

    private void checkSystemProperties() {
    }
}
