/*
 * Connects static entry points to a Bluetooth emulator that is looked up over a remote
 * object-server connection, and turns that emulator's callbacks into integer-array events on a
 * bounded queue. The order of use is: setDeviceManagerConnection, then start() to find the
 * emulator, then bccInit to register a local device and subscribe this object as its callback.
 * Most static methods forward through the single INSTANCE to the emulator, adding the stored local
 * address where the emulator expects one. Callback methods put events on the queue, and
 * pollNextMessage blocks until it can take one. stop() or bccFinalize unregisters the device,
 * enqueues a finalize event and drops the callback subscription.
 */
package com.sun.kvem.midp.io.j2se.bt.bcc;

import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.util.concurrent.ArrayBlockingQueue;

import org.apache.log4j.Logger;

public class BCCBridge implements BTClientCallback {
    private static final Logger LOGGER = Logger.getLogger(BCCBridge.class);
    /**
     * Event codes stored in element 0 of each queued array. The other elements depend on the code:
     * accepted has the handle; data received has the handle and count; discovered has the low and
     * high address halves plus the device class; the two record events have the search handle plus
     * a record handle or a response; authenticated and encrypt-changed have the address halves
     * plus 1 or 0 for the result; inquiry completed and finalize have nothing more.
     */
    private static final int EVENT_BT_INQUIRY_COMPLETED = 0;
    private static final int EVENT_BT_CONNECTION_ACCEPTED = 1;
    private static final int EVENT_BT_DEVICE_DISCOVERED = 2;
    private static final int EVENT_BT_RECORD_FOUND = 3;
    private static final int EVENT_BT_RECORD_SEARCH_COMPLETED = 4;
    private static final int EVENT_BT_DATA_RECEIVED = 5;
    private static final int EVENT_BT_DEVICE_AUTHENTICATED = 6;
    private static final int EVENT_BT_DEVICE_ENCRYPT_CHANGED = 7;
    private static final int EVENT_BT_FINALIZE = 255;

    /**
     * Each constructor call overwrites this. Every static method dereferences it, so calling one
     * before any instance exists throws NullPointerException.
     */
    private static BCCBridge INSTANCE;
    private static final String BTEMULATOR_ID = "BluetoothEmulator";
    private ObjectServerConnection deviceManagerConnection;
    private BluetoothEmulatorInterface emulator;
    /**
     * Holds at most 10 events. When it is full, a callback's put blocks until pollNextMessage
     * takes an event.
     */
    private ArrayBlockingQueue<int[]> queue = new ArrayBlockingQueue<int[]>(10);
    /**
     * The address that registerDevice returned, which can differ from the one requested. Every
     * emulator call that takes a local device uses it.
     */
    private long localAddress;
    private String friendlyName;

    public BCCBridge() {
        INSTANCE = this;
    }


    /**
     * Requires setDeviceManagerConnection to have run first; otherwise this throws
     * NullPointerException. If the lookup returns null, this fails with IllegalStateException
     * rather than leaving a null emulator for later calls.
     */
    public void start() throws Exception {
        emulator = (BluetoothEmulatorInterface) deviceManagerConnection.findObject(BluetoothEmulatorInterface.class, BTEMULATOR_ID);
        if (emulator == null) {
            throw new IllegalStateException("Could not find bluetooth emulator!");
        }
    }

    public void stop() throws Exception {
        // Runs before emulator is cleared, because bccFinalize calls through the emulator.
        bccFinalize();
        emulator = null;
    }

    public void setDeviceManagerConnection(ObjectServerConnection deviceManagerConnection) {
        this.deviceManagerConnection = deviceManagerConnection;
    }

    //-------------------------------------------
    // Access through static method to the BBC
    //-------------------------------------------

    public static long bccInit(long address, String friendlyName) {
        LOGGER.trace("Initialization friendly name = " + friendlyName);
        // Drops events left over from an earlier session so the poller does not see them as
        // belonging to the new device.
        INSTANCE.queue.clear();
        INSTANCE.localAddress = INSTANCE.emulator.registerDevice(address, friendlyName);
        INSTANCE.friendlyName = friendlyName;
        // Subscribes under the address the emulator assigned, not the one passed in.
        INSTANCE.registerCallback(INSTANCE.localAddress);
        return INSTANCE.localAddress;
    }

    public static void bccFinalize() {
        // The device is unregistered first; the finalize event then wakes a thread blocked in
        // pollNextMessage. If the put is interrupted, the event is silently not queued.
        INSTANCE.emulator.unRegisterDevice(INSTANCE.localAddress);
        try {
            INSTANCE.queue.put(new int[]{EVENT_BT_FINALIZE});
        } catch (InterruptedException e) {
        }
        INSTANCE.unRegisterCallback(INSTANCE.localAddress);
    }

    public static long getLocalAddress() {
        return INSTANCE.localAddress;
    }

    public static String getLocalFriendlyName() {
        return INSTANCE.friendlyName;
    }

    /**
     * Failures are logged with their stack trace and then swallowed. In that case bccInit still
     * returns an address, but no callback events will arrive.
     */
    private void registerCallback(long address) {
        try {
            deviceManagerConnection.registerCallback(BTEMULATOR_ID, BTClientCallback.class, this, new BTClientCallbackRegistration(address));
        } catch (Exception e) {
            LOGGER.error("Registration of device " + address + " is failed: " + e);
            StackTraceElement[] stackTrace = e.getStackTrace();

            for (int i = 0; i < stackTrace.length; i++) {
                LOGGER.error(stackTrace[i].toString());
            }
        }
    }

    /**
     * Like registerCallback, this logs errors and does not rethrow, so finalization carries on
     * past a failed unsubscribe.
     */
    private void unRegisterCallback(long address) {
        try {
            deviceManagerConnection.unregisterCallback(BTEMULATOR_ID, this);
        } catch (Exception e) {
            LOGGER.error("Unregistration of device " + address + " is failed");
            StackTraceElement[] stackTrace = e.getStackTrace();

            for (int i = 0; i < stackTrace.length; i++) {
                LOGGER.error(stackTrace[i].toString());
            }
        }
    }


    public static boolean isDeviceTrusted(long addr) {
        return INSTANCE.emulator.isDeviceTrusted(addr);
    }

    public static String retrievePin(long addr, boolean noEncrypt) {
        return INSTANCE.emulator.retrievePin(addr, noEncrypt);
    }

    public static long[] getPreknownDevices() {
        return INSTANCE.emulator.getPreknownDevices();
    }

    public static String getLastError(int localizeIn) {
        return INSTANCE.emulator.getLastError(localizeIn);
    }

    /**
     * From here on, static wrappers whose emulator method takes a local address get
     * INSTANCE.localAddress added; the rest pass their arguments through unchanged.
     */
    public static int closeConnection(int handle) {
        return INSTANCE.emulator.closeConnection(INSTANCE.localAddress, handle);
    }

    public static boolean isAuthenticationRequired(int handle) {
        return INSTANCE.emulator.isAuthenticationRequired(handle);
    }

    public static void setAuthenticated(int handle, boolean authenticated, byte[] key) {
        INSTANCE.emulator.setAuthenticated(handle, authenticated, key);
    }

    public static boolean isEncryptionRequired(int handle) {
        return INSTANCE.emulator.isEncryptionRequired(handle);
    }

    public static int createBTServerConnection(int securityMask, int channelId, int queueSize, boolean accNoAuthen, boolean noEncrypt, boolean noAuthor, boolean master) {
        return INSTANCE.emulator.createBTServerConnection(INSTANCE.localAddress, securityMask, channelId, queueSize, accNoAuthen, noEncrypt, noAuthor, master);
    }

    public static int getBTConnectionPsm(int handle) {
        return INSTANCE.emulator.getBTConnectionPsm(handle);
    }

    public static int putConnectionIntoListenMode(int handle) {
        return INSTANCE.emulator.putConnectionIntoListenMode(handle);
    }

    public static int acceptBTConnection(int handle) {
        return INSTANCE.emulator.acceptBTConnection(handle);
    }


    /**
     * Called by the emulator side. It blocks while the queue is full; if interrupted, the event is
     * dropped.
     */
    public void connectionAccepted(int handle) {
        try {
            queue.put(new int[]{EVENT_BT_CONNECTION_ACCEPTED, handle});
        } catch (InterruptedException e) {
        }
    }


    public static int getBTConnectionPeerHandle(int handle) {
        return INSTANCE.emulator.getBTConnectionPeerHandle(handle);
    }

    public static long getBTConnectionBTAddr(int handle) {
        return INSTANCE.emulator.getBTConnectionBTAddr(handle);
    }

    public static int getBTAddrBTConnection(long addr) {
        return INSTANCE.emulator.getBTAddrBTConnection(addr);
    }

    public static int getBTConnectionReceiveMTU(int handle) {
        return INSTANCE.emulator.getBTConnectionReceiveMTU(handle);
    }

    public static int getBTConnectionTransmitMTU(int handle) {
        return INSTANCE.emulator.getBTConnectionTransmitMTU(handle);
    }


    public static int createClientConnection(int securityMask, int channelId, int queueSize, boolean accNoAuthen, boolean noEncrypt, boolean noAuthor) {
        return INSTANCE.emulator.createClientConnection(INSTANCE.localAddress, securityMask, channelId, queueSize, accNoAuthen, noEncrypt, noAuthor);
    }

    public static boolean connectBTToDevice(int handle, long btAddress, int psm) {
        return INSTANCE.emulator.connectBTToDevice(handle, btAddress, psm);
    }

    public static int sendBTData(int handle, byte[] buffer) {
        return INSTANCE.emulator.sendBTData(INSTANCE.localAddress, handle, buffer);
    }

    public static byte[] receiveBTData(int handle, int count) {
        return INSTANCE.emulator.receiveBTData(INSTANCE.localAddress, handle, count);
    }

    public static int getReceiveBTDataStatus(int handle) {
        return INSTANCE.emulator.getReceiveBTDataStatus(INSTANCE.localAddress, handle);
    }

    public void dataReceived(int handle, int count) {
        try {
            // Only the notice is queued. The bytes themselves are fetched later with
            // receiveBTData.
            queue.put(new int[]{EVENT_BT_DATA_RECEIVED, handle, count});
        } catch (InterruptedException e) {
        }
    }

    public static int available(int handles) {
        return INSTANCE.emulator.available(INSTANCE.localAddress, handles);
    }

    public static boolean isRemoteDeviceConnected(long address) {
        return INSTANCE.emulator.isRemoteDeviceConnected(INSTANCE.localAddress, address);
    }

    public static boolean isRemoteDeviceAuthenticated(long address) {
        return INSTANCE.emulator.isRemoteDeviceAuthenticated(address);
    }

    public static boolean setEncryption(long address, boolean enable) {
        return INSTANCE.emulator.setEncryption(address, enable);
    }

    public static boolean isEncrypted(long address) {
        return INSTANCE.emulator.isEncrypted(address);
    }


    public static int getAccessCode() {
        return INSTANCE.emulator.getAccessCode(INSTANCE.localAddress);
    }

    public static void setAccessCode(int accessCode) {
        INSTANCE.emulator.setAccessCode(INSTANCE.localAddress, accessCode);
    }

    public static int getDeviceClass() {
        return INSTANCE.emulator.getDeviceClass(INSTANCE.localAddress);
    }

    public static void setDeviceServiceClass(int serviceClass) {
        INSTANCE.emulator.setDeviceServiceClass(INSTANCE.localAddress, serviceClass);
    }

    public static void startDeviceInquiry(int accessCode) {
        INSTANCE.emulator.startDeviceInquiry(INSTANCE.localAddress, accessCode);
    }

    public void deviceDiscovered(long address) {
        // The 64-bit address is split into two ints. For example, 0x0000001200000034L gives
        // event[1] = 0x34 and event[2] = 0x12. The reader must combine them as (high << 32) | (low
        // & 0xffffffffL).
        int[] event = new int[4];
        event[0] = EVENT_BT_DEVICE_DISCOVERED;
        event[1] = (int) (address & 0xffffffffL);
        event[2] = (int) ((address & 0xffffffff00000000L) >> 32);
        // The device class is fetched synchronously from the emulator inside the callback, before
        // the event is queued.
        event[3] = emulator.getDeviceClass(address);

        try {
            queue.put(event);
        } catch (InterruptedException e) {
        }
    }

    public synchronized void inquiryComplete() {
        try {
            queue.put(new int[]{EVENT_BT_INQUIRY_COMPLETED});
        } catch (InterruptedException e) {
        }
    }

    public static String getFriendlyName(long address) {
        return INSTANCE.emulator.getFriendlyName(address);
    }


    public static void SDDBClearData(long address) {
        INSTANCE.emulator.SDDBClearData(INSTANCE.localAddress);
    }

    public static int SDDBUpdateRecord(int handle, int attrId, byte[] data) {
        return INSTANCE.emulator.SDDBUpdateRecord(INSTANCE.localAddress, handle, attrId, data);
    }

    public static int SDDBUpdatePsm(int handle, short psm) {
        return INSTANCE.emulator.SDDBUpdatePsm(INSTANCE.localAddress, handle, psm);
    }

    public static int SDDBUpdateChannel(int handle, byte channel) {
        return INSTANCE.emulator.SDDBUpdateChannel(INSTANCE.localAddress, handle, channel);
    }

    public static int getSDDBClasses(int handle) {
        return INSTANCE.emulator.getSDDBClasses(INSTANCE.localAddress, handle);
    }

    public static byte[] getSDDBData(int handle, int attrId) {
        return INSTANCE.emulator.getSDDBData(INSTANCE.localAddress, handle, attrId);
    }

    public static int getSDDBDataSize(int record) {
        return INSTANCE.emulator.getSDDBDataSize(INSTANCE.localAddress, record);
    }

    public static void removeSDDBRecord(int record) {
        INSTANCE.emulator.removeSDDBRecord(INSTANCE.localAddress, record);
    }

    public static int getSDDBRecordsCount() {
        return INSTANCE.emulator.getSDDBRecordsCount(INSTANCE.localAddress);
    }

    public static int[] getSDDBRecords(int uuid) {
        return INSTANCE.emulator.getSDDBRecords(INSTANCE.localAddress, uuid);
    }


    public static int searchSDDBServiceRecords(long address, byte[] uuid, short[] attrSet) {
        return INSTANCE.emulator.searchSDDBServiceRecords(INSTANCE.localAddress, address, uuid, attrSet);
    }

    public void recordSearchingComplete(int searchHandle, int response) {
        try {
            queue.put(new int[]{EVENT_BT_RECORD_SEARCH_COMPLETED, searchHandle, response});
        } catch (InterruptedException e) {
        }
    }

    public void recordFound(int searchHandle, int recHandle) {
        try {
            queue.put(new int[]{EVENT_BT_RECORD_FOUND, searchHandle, recHandle});
        } catch (InterruptedException e) {
        }
    }

    public static byte[] getSDPFoundRecord(int record, int index) {
        return INSTANCE.emulator.getSDPFoundRecord(INSTANCE.localAddress, record, index);
    }

    public static int getSDPFoundRecordSize(int record) {
        return INSTANCE.emulator.getSDPFoundRecordSize(INSTANCE.localAddress, record);
    }

    public static void cancelSDPRequest(long address, int searchHandle) {
    }

    public static int requestAuthenticate(long address) {
        return INSTANCE.emulator.requestAuthenticate(INSTANCE.localAddress, address);
    }

    public void deviceAuthenticated(long address, boolean result) {
        try {
            // Uses the same low/high address split as deviceDiscovered. The result is encoded as 1
            // for true and 0 for false.
            queue.put(new int[]{EVENT_BT_DEVICE_AUTHENTICATED, (int) (address & 0xffffffffL), (int) ((address & 0xffffffff00000000L) >> 32), result ? 1 : 0});
        } catch (InterruptedException e) {
        }
    }

    public static int changeEncrypt(long address, boolean enable) {
        return INSTANCE.emulator.changeEncrypt(INSTANCE.localAddress, address, enable);
    }

    public void deviceEncryptionChanged(long address, boolean result) {
        try {
            // Has the same layout as the authenticated event but a different code in element 0.
            queue.put(new int[]{EVENT_BT_DEVICE_ENCRYPT_CHANGED, (int) (address & 0xffffffffL), (int) ((address & 0xffffffff00000000L) >> 32), result ? 1 : 0});
        } catch (InterruptedException e) {
        }
    }

    /**
     * Blocks until an event is available. If interrupted, it returns an empty array, so callers
     * must check the length before reading element 0.
     */
    public static int[] pollNextMessage() {
        try {
            return INSTANCE.queue.take();
        } catch (InterruptedException e) {
            return new int[0];
        }
    }


}
