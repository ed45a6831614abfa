/*
 * Remote operations of a Bluetooth emulator, covering device registration, connections and data
 * transfer, security state, inquiry, and the service discovery database. Methods with a local
 * parameter act for the local device whose address registerDevice returned.
 */
package com.sun.kvem.midp.io.j2se.bt.bcc;

public interface BluetoothEmulatorInterface {
    /**
     * Sentinel values of -1 for handles, PSMs and addresses respectively.
     */
    public static final int BT_INVALID_HANDLE = -1;
    public static final int BT_INVALID_PSM_VALUE = -1;
    public static final long BT_INVALID_ADDRESS = -1;

    /**
     * The returned address is the one callers pass as local from then on. BCCBridge stores it and
     * subscribes its callback under it.
     */
    long registerDevice(long addr, String friendlyName);

    void unRegisterDevice(long addr);

    boolean isDeviceTrusted(long addr);

    String retrievePin(long addr, boolean noEncrypt);

    long[] getPreknownDevices();

    String getLastError(int localizeIn);

    int closeConnection(long local, int handle);

    boolean isAuthenticationRequired(int handle);

    void setAuthenticated(int handle, boolean authenticated, byte[] key);

    boolean isEncryptionRequired(int handle);

    /**
     * The returned int is the connection handle that the handle-based methods below take. The
     * master flag appears only here, not on createClientConnection.
     */
    int createBTServerConnection(long local, int securityMask, int channelId, int queueSize, boolean accNoAuthen, boolean noEncrypt, boolean noAuthor, boolean master);

    int getBTConnectionPsm(int handle);

    int putConnectionIntoListenMode(int handle);

    int acceptBTConnection(int handle);

    int getBTConnectionPeerHandle(int handle);

    long getBTConnectionBTAddr(int handle);

    int getBTAddrBTConnection(long addr);

    int getBTConnectionReceiveMTU(int handle);

    int getBTConnectionTransmitMTU(int handle);

    int createClientConnection(long local, int securityMask, int channelId, int queueSize, boolean accNoAuthen, boolean noEncrypt, boolean noAuthor);

    boolean connectBTToDevice(int handle, long btAddress, int psm);

    /**
     * Data passes through as byte arrays; the int returned is handed back to the caller unchanged
     * by BCCBridge.
     */
    int sendBTData(long local, int handle, byte[] buffer);

    byte[] receiveBTData(long local, int handle, int count);

    int getReceiveBTDataStatus(long local, int handle);

    int available(long local, int handles);

    boolean isRemoteDeviceConnected(long local, long address);

    boolean isRemoteDeviceAuthenticated(long address);

    boolean setEncryption(long address, boolean enable);

    boolean isEncrypted(long address);

    int getAccessCode(long local);

    void setAccessCode(long local, int accessCode);

    int getDeviceClass(long local);

    void setDeviceServiceClass(long local, int serviceClass);

    void startDeviceInquiry(long local, int accessCode);

    String getFriendlyName(long address);

    void SDDBClearData(long local);

    int SDDBUpdateRecord(long local, int handle, int attrId, byte[] data);

    int SDDBUpdatePsm(long local, int handle, short psm);

    int SDDBUpdateChannel(long local, int handle, byte channel);

    int getSDDBClasses(long local, int handle);

    byte[] getSDDBData(long local, int handle, int attrId);

    int getSDDBDataSize(long local, int record);

    void removeSDDBRecord(long local, int record);

    int getSDDBRecordsCount(long local);
    
    int[] getSDDBRecords(long local, int uuid);

    /**
     * The uuid is a byte array here, while getSDDBRecords takes an int uuid. The returned int is
     * passed back unchanged by BCCBridge.
     */
    int searchSDDBServiceRecords(long local, long address, byte[] uuid, short[] attrSet);

    byte[] getSDPFoundRecord(long local, int record, int index);

    int getSDPFoundRecordSize(long local, int record);

    int requestAuthenticate(long local, long address);

    int changeEncrypt(long local, long address, boolean enable);
}
