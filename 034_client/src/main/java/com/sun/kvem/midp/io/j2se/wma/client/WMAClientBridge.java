/*
 * Routes static, subscriber-indexed WMA calls to one WmaClient per local phone number, and keeps
 * those clients and their numbers in step with the shared WMA server. The constructor stores the
 * latest bridge in INSTANCE, and every static entry point works through it. The arrays
 * phoneNumbers, requestedPhoneNumbers, allocatedRequestedPhoneNumbers and clients all share one
 * subscriber index. Calls must come in this order: setDeviceManagerConnection, setPhoneNumbers
 * (counts subscribers), start (looks up the server and allocates numbers), then
 * initializeWMASupport or connect (builds clients and registers callbacks). cleanupWMASupport
 * disconnects the clients, and stop releases the numbers.
 */
package com.sun.kvem.midp.io.j2se.wma.client;

import com.sun.jme.toolkit.jsr120.shared.WmaClientCallback;
import com.sun.jme.toolkit.jsr120.shared.WmaClientCallbackRegistration;
import com.sun.jme.toolkit.jsr120.shared.WmaServerInterface;
import com.sun.jme.toolkit.jsr120.shared.WmaServerListener;
import com.sun.jme.toolkit.remoting.client.api.ObjectServerConnection;

import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class WMAClientBridge {
    public static final String ENCODING_BINARY = "binary";
    
    public static final String ENCODING_UCS2 = "ucs2";
    
    public static final String ENCODING_GSM7 = "gsm7bit";
    
    private static final Logger LOGGER = Logger.getLogger(WMAClientBridge.class);
    
    private static final String WMASERVER_ID = "WmaServer";
    
    /**
     * Set by the most recent constructor call; the static methods dereference it, so a bridge must
     * exist before any of them run.
     */
    private static WMAClientBridge INSTANCE;
    /**
     * Subscriber index used by every entry point without the X suffix.
     */
    private static int DEFAULT_SUBSCRIBER_ID = 0;
    
    private ObjectServerConnection deviceManagerConnection;
    
    /**
     * Incremented by setPhoneNumbers, once per kept token; start uses it to size every
     * per-subscriber array.
     */
    private int numberOfSubscribers;
    private String[] phoneNumbers;
    /**
     * True when the server returned the requested number, and also for slots that requested no
     * particular number.
     */
    private boolean[] allocatedRequestedPhoneNumbers;
    /**
     * Stays null for slots that asked for automatic allocation, because only explicit requests are
     * recorded by start.
     */
    private String[] requestedPhoneNumbers;
    
    /**
     * One listener shared by all clients; connect hands it to newly built clients and setInbox
     * pushes it to existing ones.
     */
    private WmaClient.MessageListener inbox;
    
    private WmaServerInterface server;
    /**
     * A slot is null before connect, after disconnect, or when registering its server callback
     * failed; callers treat null as "no such subscriber".
     */
    private WmaClient[] clients;
    
    public WMAClientBridge() {
        INSTANCE = this;
    }
    
    public void setDeviceManagerConnection(ObjectServerConnection deviceManagerConnection) {
        this.deviceManagerConnection = deviceManagerConnection;
    }
    
    public static long startSendSMS(String encoding, 
            int sourcePort, String destinationAddress, int destPort, int flags, long transactionID) {
        return startSendSMSX(DEFAULT_SUBSCRIBER_ID, encoding, 
                sourcePort, destinationAddress, destPort, flags, transactionID);
    }
    
    /**
     * Returns -1 when the subscriber has no connected client; otherwise returns whatever the
     * server reports for the send.
     */
    public static long startSendSMSX(int subscriberId, String encoding, 
            int sourcePort, String destinationAddress, int destPort, int flags, long transactionID) {
        WmaClient wmaClient = INSTANCE.getClient(subscriberId);
        if (wmaClient == null) {
            return -1L;
        }
        return wmaClient.startSendSMS(encoding, sourcePort, destinationAddress, destPort, flags, transactionID);
    }
    
    public static long startSendMMS(String destinationAddress,
            byte[] startPart, int flags, long transactionID) {
        return startSendMMSX(DEFAULT_SUBSCRIBER_ID, destinationAddress, startPart, flags, transactionID);
    }
    
    public static long startSendMMSX(int subscriberId, String destinationAddress,
            byte[] startPart, int flags, long transactionID) {
        WmaClient wmaClient = INSTANCE.getClient(subscriberId);
        if (wmaClient == null) {
            return -1L;
        }
        return wmaClient.startSendMMS(destinationAddress, startPart, flags, transactionID);
    }
    
    public static long sendMessageFragment(long transactionID, byte[] fragment) {
        return sendMessageFragmentX(DEFAULT_SUBSCRIBER_ID, transactionID, fragment);
    }
    
    /**
     * Returns the caller's transactionID unchanged and ignores the value returned by the client.
     */
    public static long sendMessageFragmentX(int subscriberId, long transactionID, byte[] fragment) {
        WmaClient wmaClient = INSTANCE.getClient(subscriberId);
        if (wmaClient == null) {
            return -1L;
        }
        wmaClient.sendMessageFragment(transactionID, fragment);
        return transactionID;
    }
    
    public static String pollNextMessageSignature() {
        return pollNextMessageSignatureX(DEFAULT_SUBSCRIBER_ID);
    }
    /**
     * May block inside the client until a message is queued or the client disconnects.
     */
    public static String pollNextMessageSignatureX(int subscriberId) {
        WmaClient wmaClient = INSTANCE.getClient(subscriberId);
        if (wmaClient == null) {
            return null;
        }
        return wmaClient.pollNextMessageSignature();
    }
    
    public static byte[] getNextMessageFragment(long transactionID) {
        return getNextMessageFragmentX(DEFAULT_SUBSCRIBER_ID, transactionID);
    }
    
    public static byte[] getNextMessageFragmentX(int subscriberId, long transactionID) {
        WmaClient wmaClient = INSTANCE.getClient(subscriberId);
        if (wmaClient == null) {
            return null;
        }
        return wmaClient.getNextMessageFragment(transactionID);
    }
    
    public static void registerSMSPort(int port) {
        registerSMSPortX(DEFAULT_SUBSCRIBER_ID, port);
    }
    
    public static void registerSMSPortX(int subscriberId, int port) {
        WmaClient wmaClient = INSTANCE.getClient(subscriberId);
        if (wmaClient == null) {
            return;
        }
        wmaClient.registerSMSPort(port);
    }
    
    public static boolean isSMSPortRegistered(int subscriberId, int port) {
        WmaClient wmaClient = INSTANCE.getClient(subscriberId);
        if (wmaClient == null) {
            return false;
        }
        return wmaClient.isSMSPortRegistered(port);
    }
    
    public static void unregisterSMSPort(int port) {
        unregisterSMSPortX(DEFAULT_SUBSCRIBER_ID, port);
    }
    
    public static void unregisterSMSPortX(int subscriberId, int port) {
        WmaClient wmaClient = INSTANCE.getClient(subscriberId);
        if (wmaClient == null) {
            return;
        }
        wmaClient.unregisterSMSPort(port);
    }
    
    /**
     * Connects all clients, then joins the numbers of the connected ones with commas; with three
     * connected subscribers holding 100, 101 and 102 the result is "100,101,102", because the
     * comma is skipped only after the last index.
     */
    public static String initializeWMASupport() {
        StringBuilder result = new StringBuilder();
        INSTANCE.connect();
        for (int i = 0; i < INSTANCE.getNumberOfSubscribers(); i++) {
            if (INSTANCE.getClient(i) != null) {
                result.append(INSTANCE.getPhoneNumber(i));
                if (i < INSTANCE.getNumberOfSubscribers() - 1) {
                    result.append(',');
                }
            }
        }
        return result.toString();
    }
    
    /**
     * Only disconnects the clients; the phone numbers stay allocated until stop frees them.
     */
    public static void cleanupWMASupport() {
        INSTANCE.disconnect();
    }
    
    /**
     * Needs start to have created the clients array first; clients that connect creates later pick
     * up the stored inbox themselves.
     */
    public void setInbox(WmaClient.MessageListener inbox) {
        this.inbox = inbox;
        for (int i = 0; i < numberOfSubscribers; i++) {
            if (clients[i] != null) {
                clients[i].setListener(inbox);
            }
        }
    }
    
    public synchronized int getNumberOfSubscribers() {
        return numberOfSubscribers;
    }
    
    public synchronized String getPhoneNumber() {
        return getPhoneNumber(DEFAULT_SUBSCRIBER_ID);
    }
    
    /**
     * Bounds are checked against phoneNumbers, so an index outside 0..numberOfSubscribers-1 throws
     * instead of returning a value.
     */
    public synchronized String getPhoneNumber(int subscriberId) {
        if (subscriberId >= phoneNumbers.length || subscriberId < 0) {
            throw new IllegalArgumentException("Illegal subscriber Id " + subscriberId);
        }
        return phoneNumbers[subscriberId];
    }
    
    public String getRequestedPhoneNumber() {
        return getRequestedPhoneNumber(DEFAULT_SUBSCRIBER_ID);
    }

    /**
     * Uses the phoneNumbers length as its bound; start sizes both arrays from numberOfSubscribers,
     * so the lengths match.
     */
    public String getRequestedPhoneNumber(int subscriberId) {
        if (subscriberId >= phoneNumbers.length || subscriberId < 0) {
            throw new IllegalArgumentException("Illegal subscriber Id " + subscriberId);
        }
        return requestedPhoneNumbers[subscriberId];
    }
    
    public boolean isAllocatedRequestedPhoneNumber() {
        return isAllocatedRequestedPhoneNumber(DEFAULT_SUBSCRIBER_ID);
    }
    
    public boolean isAllocatedRequestedPhoneNumber(int subscriberId) {
        if (subscriberId >= phoneNumbers.length || subscriberId < 0) {
            throw new IllegalArgumentException("Illegal subscriber Id " + subscriberId);
        }
        return allocatedRequestedPhoneNumbers[subscriberId];
    }
    
    /**
     * Takes the server's set of all numbers and removes this bridge's own numbers from it; for a
     * server set {100, 101, 200} and own numbers {100, 101}, the result is {200}.
     */
    public synchronized String[] getPossibleDestinationNumbers() {
        Set phoneNumbers = server.getPhoneNumbers();
        for (int i = 0; i < this.phoneNumbers.length; i++) {
            phoneNumbers.remove(this.phoneNumbers[i]);
        }
        return (String[]) phoneNumbers.toArray(new String[phoneNumbers.size()]);
    }
    
    public synchronized void setPhoneNumber(String phoneNumber) {
        setPhoneNumber(DEFAULT_SUBSCRIBER_ID, phoneNumber);
    }
    
    /**
     * Has no bounds check and no server call; it only overwrites the local entry, and an
     * out-of-range id throws ArrayIndexOutOfBoundsException.
     */
    public synchronized void setPhoneNumber(int subscriberId, String phoneNumber) {
        phoneNumbers[subscriberId] = phoneNumber;
    }
    
    /**
     * Splits on commas and drops tokens that start with "${"; for "100,${x},sequential" this gives
     * two subscribers holding "100" and "sequential". StringTokenizer skips empty tokens, so
     * "100,,101" also yields two entries.
     */
    public void setPhoneNumbers(String phoneNumbers) {
        StringTokenizer st = new StringTokenizer(phoneNumbers, ",");
        String [] strings = new String[st.countTokens()];
        int j = 0;
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            if (token != null && !token.startsWith("${")) {
                numberOfSubscribers++;
            }
            strings[j++] = token;
        }
        this.phoneNumbers = new String[numberOfSubscribers];
        j = 0;
        for (int i = 0; i < strings.length; i++) {
            if (strings[i] != null && !strings[i].startsWith("${")) {
                this.phoneNumbers[j++] = strings[i];
            }
        }
    }
    
    public synchronized boolean changePhoneNumber(String phoneNumber) {
        return changePhoneNumber(DEFAULT_SUBSCRIBER_ID, phoneNumber);
    }
    
    /**
     * Rejects null or empty input and accepts the current number without contacting the server;
     * otherwise it swaps numbers only if the server grants exactly the requested one.
     */
    public synchronized boolean changePhoneNumber(int subscriberId, String phoneNumber) {
        if (phoneNumber == null || phoneNumber.equals("")) {
            return false;
        }
        if (phoneNumber.equals(phoneNumbers[subscriberId])) {
            return true;
        }
        LOGGER.debug("Asking to allocate new phone number...");
        String newNumber = server.allocatePhoneNumber(phoneNumber);
        // The server answered with a different number, so that substitute is released and the
        // current number is kept.
        if (!newNumber.equals(phoneNumber)) {
            LOGGER.debug("Number was not allocated.");
            server.freePhoneNumber(newNumber);
            return false;
        }
        LOGGER.debug("New number allocated successfully, deallocating the old number.");
        // The old number is freed only after the new one is secured, so the subscriber always
        // holds one allocated number.
        server.freePhoneNumber(phoneNumbers[subscriberId]);
        phoneNumbers[subscriberId] = newNumber;
        // The callback registration is built from phoneNumbers, which already holds the new
        // number, so unregistering and registering again moves the client's server callback to
        // that number.
        if (clients[subscriberId] != null) {
            unregisterWmaClientCallback(subscriberId);
            clients[subscriberId].setPhoneNumber(newNumber);
            registerWmaClientCallback(subscriberId);
        }
        server.setClientType(phoneNumbers[subscriberId], 3);
        return true;
    }
    
    /**
     * Requires setDeviceManagerConnection and setPhoneNumbers first. A slot holding null, "" or
     * "sequential" gets a server-chosen number; any other value is requested as is, and the actual
     * result then replaces the configured value.
     */
    public void start() throws Exception {
        server = (WmaServerInterface) deviceManagerConnection.findObject(
                WmaServerInterface.class, WMASERVER_ID);
        requestedPhoneNumbers = new String[numberOfSubscribers];
        allocatedRequestedPhoneNumbers = new boolean[numberOfSubscribers];
        clients = new WmaClient[numberOfSubscribers];
        LOGGER.debug("Asking to allocate phone numbers...");
        for (int i = 0; i < numberOfSubscribers; i++) {
            String phoneNumber;
            if (phoneNumbers[i] == null || phoneNumbers[i].equals("") 
                    || phoneNumbers[i].equals("sequential")) {
                phoneNumber = server.allocatePhoneNumber();
                allocatedRequestedPhoneNumbers[i] = true;
            } else {
                requestedPhoneNumbers[i] = phoneNumbers[i];
                phoneNumber = server.allocatePhoneNumber(phoneNumbers[i]);
            }
            LOGGER.debug("Got phone number " + phoneNumber);
            // For an explicit request this is true only when the server granted that exact number;
            // for automatic slots the flag is already true.
            if (phoneNumber.equals(phoneNumbers[i])) {
                allocatedRequestedPhoneNumbers[i] = true;
            }
            phoneNumbers[i] = phoneNumber;
            server.setClientType(phoneNumbers[i], 3);
        }
    }
    
    /**
     * Frees every subscriber's number and drops the server reference; it does not disconnect the
     * clients.
     */
    public void stop() throws Exception {
        for (int i = 0; i < numberOfSubscribers; i++) {
            server.freePhoneNumber(phoneNumbers[i]);
        }
        server = null;
    }
    
    /**
     * Registration errors are logged rather than thrown, so callers cannot tell whether the
     * listener was attached.
     */
    public void addWmaServerListener(WmaServerListener listener) {
        try {
            deviceManagerConnection.registerCallback(WMASERVER_ID, 
                    WmaServerListener.class, listener,
                    "addWmaServerListener", "removeWmaServerListener");
        } catch (Exception ex) {
            LOGGER.error("Cannot add listener to WMA Server", ex);
        }
    }
    
    public void removeWmaServerListener(WmaServerListener listener) {
        try {
            deviceManagerConnection.unregisterCallback(WMASERVER_ID, listener);
        } catch (Exception ex) {
            LOGGER.error("Cannot remove listener from WMA Server", ex);
        }
    }
    
    /**
     * Indexes slot 0 directly, so it throws when there are no subscribers, unlike getClient(int),
     * which returns null for a large index.
     */
    public WmaClient getClient() {
        return clients[0];
    }
    
    /**
     * Only the upper bound is checked; a negative id throws ArrayIndexOutOfBoundsException.
     */
    public WmaClient getClient(int subscriberId) {
        if (subscriberId >= clients.length) {
            return null;
        }
        return clients[subscriberId];
    }
    
    /**
     * Needs start to have run, because it uses the server and the clients array that start
     * created.
     */
    public void connect() {
        for (int i = 0; i < numberOfSubscribers; i++) {
            clients[i] = new WmaClient(phoneNumbers[i], server);
            // The callback is registered before the client is marked connected, so a client that
            // cannot receive server callbacks is discarded instead of being used.
            if (!registerWmaClientCallback(i)) {
                clients[i] = null;
            } else {
                LOGGER.debug("Connecting WMA Client");
                clients[i].connect();
                if (inbox != null) {
                    clients[i].setListener(inbox);
                }
            }
        }
    }
    
    /**
     * Unregisters the server callback before disconnecting, then disconnects the client, which
     * wakes any threads still waiting on it; the slot is then cleared.
     */
    public void disconnect() {
        for (int i = 0; i < numberOfSubscribers; i++) {
            if (clients[i] != null) {
                unregisterWmaClientCallback(i);
                LOGGER.debug("Disconnecting WMA Client");
                clients[i].disconnect();
                clients[i] = null;
            }
        }
    }
    
    /**
     * The registration carries the subscriber's current phone number, so it must be redone
     * whenever that number changes.
     */
    private boolean registerWmaClientCallback(int subscriberId) {
        try {
            LOGGER.debug("Registering WMA Client callback");
            deviceManagerConnection.registerCallback(WMASERVER_ID, 
                    WmaClientCallback.class, clients[subscriberId], 
                    new WmaClientCallbackRegistration(phoneNumbers[subscriberId]));
            return true;
        } catch (Exception ex) {
            LOGGER.error("Cannot register WMA Client callback", ex);
            return false;
        }
    }
    
    private void unregisterWmaClientCallback(int subscriberId) {
        try {
            LOGGER.debug("Unregistering WMA Client callback");
            deviceManagerConnection.unregisterCallback(WMASERVER_ID, clients[subscriberId]);
        } catch (Exception ex) {
            LOGGER.error("Cannot unregister WMA Client callback", ex);
        }
    }
    
    /**
     * Fallback that reports an empty inbox: zero messages and null for any signature or payload.
     */
    private static WMAInboxAccessor emptyInboxAccessor = new WMAInboxAccessor() {
        @Override
        public int getMessagesCount() {
            return 0;
        }

        @Override
        public String getMessageSignature(int index) {
            return null;
        }

        @Override
        public byte[] getMessagePayload(int index) {
            return null;
        }
    };

    /**
     * The inbox listener doubles as the accessor only when it implements WMAInboxAccessor; any
     * other listener, or none, yields the empty fallback.
     */
    private static WMAInboxAccessor getInboxAccessor() {
        WmaClient.MessageListener msgListener = INSTANCE.inbox;
        if (msgListener instanceof WMAInboxAccessor) {
            return (WMAInboxAccessor) msgListener;
        }

        return emptyInboxAccessor;
    }

    public static int getInboxMessageCount() {
        return getInboxAccessor().getMessagesCount();
    }

    public static String getInboxMessageSignature(int messageIndex) {
        return getInboxAccessor().getMessageSignature(messageIndex);
    }

    public static byte[] getInboxMessagePayload(int messageIndex) {
        return getInboxAccessor().getMessagePayload(messageIndex);
    }

    /**
     * Index-based read access to the messages held by an inbox listener.
     */
    public interface WMAInboxAccessor {
        int getMessagesCount();

        String getMessageSignature(int messageIndex);

        byte[] getMessagePayload(int messageIndex);
    }
}
