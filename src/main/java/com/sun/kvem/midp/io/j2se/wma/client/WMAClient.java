package com.sun.kvem.midp.io.j2se.wma.client;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.midp.io.j2se.wma.Message;
import com.sun.kvem.midp.io.j2se.wma.WMAMessage;
import com.sun.kvem.midp.io.j2se.wma.common.DatagramRecord;
import com.sun.kvem.midp.io.j2se.wma.server.WMAServer;
import com.sun.kvem.util.ToolkitResources;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Vector;

/**
 * This class provides a simple interface to the WMA Server that is
 * contained in <code>WMAServer.jar</code>.<p>
 * <p/>
 * Note that the actual classes required to make calls to the WMA server may exist
 * within the WMAServer.jar, but the broadcast server does not need to be running.
 * <p/>
 * Each JVM which needs to communicate with the WMA client will need a
 * separate instance of a WMAClient object.  Note that WMA 2.0 clients
 * should use {@link WMA20Client} instead.
 */
@SuppressWarnings({"JavadocReference", "deprecation"})
public class WMAClient {

    /**
     * Debug instance for this class.
     */
    private static Debug debug = Debug.create(WMAClient.class);

    /**
     * Time in milliseconds to spend waiting for the server during
     * each round of connection attempts.
     */
    public static final int CONNECT_TIMEOUT_MS = 1000;

    /**
     * The number of sequential connection attempts which will be made when attempting to
     * ping the server before the server is determined to be unavailable.
     */
    public static final int CONNECTION_ATTEMPTS = 5;

    /**
     * The maximum number of bytes that can be contained in a datagram packet.
     */
    private static final int BUFFER_SIZE = 1500;

    /**
     * This class is used to listen for new messages.  It is provided for
     * convenience and can be extended by an implementing class.<p>
     * <p/>
     * Note that apps should either use the polling receive() method
     * or the push notification listener scheme, but not both.
     * Mixing the styles of retrieving messages on the receiving side
     * is undefined and unsupported.
     */
    public static class MessageListenerAdapter implements MessageListener {
        /**
         * Notify a new incoming BroadcastMessage is available for retrieval.
         *
         * @param wma The WMAClient which has a message waiting for retrieval.
         */
        public void notifyIncomingMessage(WMAClient wma) {
        }
    }

    /**
     * The InetAddress of the WMA server, which is the local host.
     */
    public static final InetAddress wmaServerHost = initializeLocalHost();

    // Results of getServerStatus. ALREADY_LAUNCHING is the default and is kept whenever this
    // process could not create the lock file.
    private static final int SERVER_IS_DEAD = 0;
    private static final int SERVER_IS_ALIVE = 1;
    private static final int SERVER_ALREADY_LAUNCHING = 2;

    // Runs once at class load. If the lookup fails, the error is only printed and wmaServerHost
    // stays null.
    private static InetAddress initializeLocalHost() {

        InetAddress tmpAddress = null;

        try {
            tmpAddress = InetAddress.getLocalHost();
        } catch (UnknownHostException e) {
            System.err.println("WMAClient: localhost has no IP address: " + e);
        }
        return tmpAddress;
    }

    /**
     * Ping the WMA Server.
     *
     * @throws IOException thrown if any IO error occurs, likely
     *                     indicating that the server is not alive.
     */
    public static void pingServer() throws IOException {

        // The control port comes from the status file, so this throws before any network attempt
        // if that file is missing or unreadable.
        debug.println(3, "Pinging Server...");

        int controlPort = getServerStatusFileValues()[0];

        Socket pingSocket = new Socket(wmaServerHost, controlPort);

        BufferedReader pingSocketIn =
                new BufferedReader(new InputStreamReader(pingSocket.
                        getInputStream()));

        OutputStream pingSocketOut = pingSocket.getOutputStream();

        debug.println(4, "Sending ping now.");

        // Send a simple ping message which should cause the WMAServer
        // to respond with "pong".

        pingSocketOut.write("PingWMAServer\n".getBytes());

        // Read the response from the server.

        String response;
        // Blocks until the server sends a whole line. No read timeout is set on this socket.
        response = pingSocketIn.readLine();

        // Shutdown the ping connection about now.
        pingSocketIn.close();
        pingSocketOut.close();
        pingSocket.close();

        debug.println(4, "Got response: \"" + response + '"');

        // If the server responded with "pong" it's running.

        if (!response.equals("pong")) {
            // Any reply other than pong counts as a dead server. Callers catching IOException
            // treat it the same as a failed connection.
            throw new IOException("Not a WMA Server.");
        }
    }

    // The first line of the status file has the form control:traffic. For example, 49152:49153
    // gives {49152, 49153}. Index 0 is the TCP control port and index 1 is the server UDP traffic
    // port, as connect uses them.
    private static int[] getServerStatusFileValues()
            throws IOException
    {
        String s1, s2;
        int p1, p2;

        debug.println(2,
                "Reading server ports from status file...");
        BufferedReader reader =
            new BufferedReader(new FileReader(WMAServer.STAT_FILE_NAME));
        try {
            String line = reader.readLine();
            int i = line.indexOf(':');

            // The split is at the first colon only. Everything after it must parse as the second
            // number.
            s1 = line.substring(0, i);
            s2 = line.substring(i+1);
        } finally {
            reader.close();
        }

        // Parsing happens after the reader is closed. Non-numeric text throws
        // NumberFormatException, which is unchecked and is not an IOException.
        p1 = Integer.parseInt(s1);
        p2 = Integer.parseInt(s2);

        return new int[] { p1, p2 };
    }

    // One lock handle is shared by every client in this JVM. getServerStatus sets it and
    // releaseInterprocessLock clears it.
    private static File fileLock = null;
    /**
     * The phone number of the default gateway.
     */
    public static final String GATEWAY_PHONE_NUMBER = ".Default Gateway.";
    /**
     * Client which can only send messages, but not receive them.
     */
    public static final int SEND_ONLY = 1;
    /**
     * Client which can only receive messages, but not send them.
     */
    public static final int RECEIVE_ONLY = 2;
    /**
     * Client which can send and receive messages.
     */
    public static final int SEND_AND_RECEIVE = 3;
    /**
     * An internal undocumented client type for use by the console client.
     */
    private static final int CONSOLE_CLIENT = 4;
    // Rewritten during negotiation: given a leading plus, set to unspecified when null, or
    // replaced by the number the server assigns.
    private String phoneNumber;
    private int clientType;
    /**
     * The control port is the port over which TCP socket i/o is established.
     */
    private int controlPort;
    private Socket connection;
    private BufferedReader input;
    private OutputStream output;
    /**
     * The client traffic socket is the port over which UDP traffic is both
     * received and sent.
     */
    private int clientTrafficPort;
    /**
     * The server traffic socket is the port over which UDP traffic is both
     * received and sent.
     */
    private int serverTrafficPort;
    private DatagramSocket trafficSocket;
    private Thread receiver;
    // Created by the DatagramReader constructor. Both the reader and receiveOneFragment use the
    // list's own monitor to guard it.
    private List queue;
    private MessageListener listener;
    private boolean weLaunchedServer;

    /**
     * Clean up the interprocess lock file.
     */
    private static void releaseInterprocessLock() {
        // Precondition: fileLock is set. The method dereferences it and then nulls it, so it must
        // not run twice without a new lock.
        debug.println(3,
                "Cleaning up interprocess lock...");
        // The delete result is ignored. A file that could not be deleted stays until the
        // deleteOnExit registered in getServerStatus takes effect.
        if (!fileLock.delete()) {
        }
        fileLock = null;
    }

    /**
     * Ping and wait for the WMA server.
     *
     * @return SERVER_IS_DEAD, SERVER_IS_ALIVE, or SERVER_ALREADY_LAUNCHING.
     */
    private static int getServerStatus() {
        // Whichever process creates the lock file wins the right to check the server and launch
        // it. Losing that race, or any I/O error while creating the file, leaves
        // ALREADY_LAUNCHING.
        int serverStatus = SERVER_ALREADY_LAUNCHING;
        boolean gotLock = false;
        try {

            String lockfileloc = WMAServer.STAT_FILE_NAME + ".lock";
            debug.println(2, "WMA lockfile: " + lockfileloc);

            fileLock = new File(lockfileloc);
            // createNewFile is atomic, so only one process gets true for the same path.
            gotLock = fileLock.createNewFile();
        } catch (IOException e) {
            debug.println(3, "Failed to create new lockfile: " + e);
        }

        if (gotLock) {
            // The lock file is removed even if this JVM exits before releasing it.
            fileLock.deleteOnExit();
            debug.println(3, "Successfully created lockfile.");

            File statusFile = new File(WMAServer.STAT_FILE_NAME);

            // With no readable status file, no server has published its ports, so the server is
            // treated as dead without pinging.
            if (statusFile.canRead()) {
                try {
                    pingServer();
                    // The lock is released only when the server answers. On DEAD it stays held, so
                    // ensureServerIsPresent can launch the server and then release it.
                    releaseInterprocessLock();
                    serverStatus = SERVER_IS_ALIVE;
                } catch (IOException e) {
                    serverStatus = SERVER_IS_DEAD;
                }
            } else {
                serverStatus = SERVER_IS_DEAD;
            }
        }

        debug.println(2, "Server status is " +
                (serverStatus == SERVER_IS_DEAD ? "DEAD" :
                        (serverStatus == SERVER_IS_ALIVE ? "ALIVE" : "LAUNCHING ALREADY")));

        return serverStatus;
    }

    /**
     * This method determines whether the SKS server is already running
     * or whether it is not yet started. If the SKS server is not already
     * running, it is launched. The method does not return until the server
     * is available for socket TCP and UDP communication.
     *
     * @return boolean
     * <br> <code>true</code> if the server was just launched
     * <br> <code>false</code> if the server was already running before
     * the method was called.
     */
    @SuppressWarnings({"JavadocReference"})
    public static boolean ensureServerIsPresent() {
        debug.println(2, "Ensuring WMA server is present");
        int serverStatus = getServerStatus();
        // Becomes true only when WMAServer.launch returns without throwing.
        boolean killWMAServer = false;

        // No lock is held here, because getServerStatus already released it on the ALIVE path.
        if (serverStatus == SERVER_IS_ALIVE) {
            return killWMAServer;
        }

        File statusFile = new File(WMAServer.STAT_FILE_NAME);

        // If should launch the server, then go launch it.
        if (serverStatus == SERVER_IS_DEAD) {
            debug.println(2,
                    "Launching the server...");

            // Launch this dude.
            try {
                // The server is launched while this process holds the lock. Meanwhile other
                // processes take the ALREADY_LAUNCHING branch and only wait.
                WMAServer.launch(true);
                killWMAServer = true;
            } catch (Exception ex) {
                debug.exception(1, ex);
                System.err.println(ToolkitResources.getString(
                        "WMA_INIT_FAILED"));
            }

            boolean serverUp = false;
            // Polls every 100 ms for at most 5000 ms, which is up to 50 checks for the status file
            // to appear.
            int pingTime = 100;
            int maxPingTime = 5000;

            for (int totalSleep = 0; totalSleep < maxPingTime;
                 totalSleep += pingTime) {
                try {
                    Thread.currentThread().sleep(pingTime);
                } catch (InterruptedException ex) {
                }
                // Only the file's existence is checked here, not its contents.
                if (statusFile.exists()) {
                    serverUp = true;
                    break;
                }
            }
            if (serverUp) {
                // Even exists is true, it may be the case that it
                // is just an empty file. Wait a little more and then
                // Assume that the empty lock file exists a bit longer
                // otherwise, complain about server not starting
                try {
                    Thread.currentThread().sleep(pingTime);
                } catch (InterruptedException ex) {
                }
            } else {
                System.err.println(ToolkitResources.getString(
                        "WMA_INIT_FAILED"));
            }

            // The lock is released whether the server came up or the wait timed out.
            releaseInterprocessLock();
            return killWMAServer;
        }

        // Another process holds the lock. This process only waits and never launches.
        if (serverStatus == SERVER_ALREADY_LAUNCHING) {
            try {
                pingServer();
                debug.println(2, "WMA server found!");
            } catch (IOException iox) {
                debug.println(2, "Waiting for WMA message routing server to activate...");

                // Same polling as the launch path: 100 ms steps for up to 5000 ms.
                int pingTime = 100;
                int maxPingTime = 5000;

                // Loop until we find the status file.
                for (int totalSleep = 0; totalSleep < maxPingTime;
                     totalSleep += pingTime) {
                    // Sleep for a bit.
                    try {
                        Thread.currentThread().sleep(pingTime);
                    } catch (InterruptedException ex) {
                    }

                    // Check whether the status file has appeared.
                    if (statusFile.exists()) {
                        debug.println(2, "WMA server found!");
                        break;
                    }
                }
                // Logged after the loop even when the file was found. Either way the method
                // returns, and any problem shows up when connect reads the status file.
                debug.println(2, "WMA Server was not detected.");
            }
            return killWMAServer; // since this process did not launch the server
        }
        return killWMAServer;
    }

    // Don't allow outsiders to instantiate this class.  Use the WMAClientFactory
    // instead.
    protected WMAClient() {
    }

    /**
     * Common constructor and initialization method for WMAClient
     * and WMA20Client.  This method must be called before this instance
     * can be used.
     * @param phoneNumber the phone number to attempt to register for when
     * {@link #connect} is later called. If null is passed in, the server
     * will make up a phone number and can be retrieved later by calling
     * {@link #getPhoneNumber}.
     * @param clientType the type of client: SEND_ONLY, RECEIVE_ONLY, SEND_AND_RECEIVE.
     */
    protected void init(String phoneNumber, int clientType) {
        // Every piece of connection state is reset, so nothing from an earlier use of this
        // instance survives.
        this.phoneNumber = phoneNumber;
        this.clientType = clientType;
        controlPort = 0;
        connection = null;
        input = null;
        output = null;
        clientTrafficPort = 0;
        serverTrafficPort = 0;
        trafficSocket = null;
        receiver = null;
        listener = null;
        weLaunchedServer = false;

        // The gateway number is accepted only for RECEIVE_ONLY or SEND_AND_RECEIVE. A null number
        // always passes.
        if (phoneNumber != null &&
                phoneNumber.equals(GATEWAY_PHONE_NUMBER) &&
                (clientType == SEND_ONLY || clientType == CONSOLE_CLIENT)) {
            throw new IllegalArgumentException("Gateway must be a receive-only or a send-and-receive client");
        }
    }

    /**
     * Method for retrieving phone number after a connection has been established.
     *
     * @return the actual phone number which was negotiated.
     * @see #connect
     */
    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Method for obtaining the client type.
     *
     * @return the client type.
     * @see #connect
     */
    public int getClientType() {
        return clientType;
    }

    /**
     * Returns the port used on the server for TCP traffic.
     *
     * @return the client's TCP socket port used to contact the server.
     */
    public int getControlPort() {
        return controlPort;
    }

    /**
     * Returns the port used on the client for UDP traffic.
     *
     * @return the client's UDP socket port used for traffic on the client.
     */
    public int getClientTrafficPort() {
        return clientTrafficPort;
    }

    /**
     * Returns the port used on the server for UDP traffic.
     *
     * @return the client's UDP socket port used for traffic on the server.
     */
    public int getServerTrafficPort() {
        return serverTrafficPort;
    }

    /**
     * Sets a MessageListener for this WmaClient.  This allows applications
     * to be notified when messages arrive, instead of blocking on a receive()
     * call.  Note that receive() can still be called even if a listener is
     * registered, but care should be taken to minimize or avoid simultaneously
     * calling both receive() and a listener.
     *
     * @param listener a non-null MessageListener to use for this client
     *                 or null to remove any receive listeners.
     */
    public void setMessageListener(MessageListener listener) {
        // When already connected, the UDP socket and reader thread start at once. Otherwise
        // connect starts them. Setting null only clears the field and leaves a running reader
        // thread in place.
        this.listener = listener;
        if (this.listener != null) {
            if (connection != null) {
                setupTrafficSocket();
                setupReceiver();
            }
        }
    }

    /**
     * Returns the MessageListener for this WMAClient.
     *
     * @return the MessageListener used by this client, or
     *         null if no listener is registered.
     */
    public MessageListener getMessageListener() {
        return listener;
    }

    /**
     * Make a connection to the server and negotiate whatever must be
     * negotiated on the SKS TCP protocol.  This method will attempt
     * to start the WMA server if it is not already running.
     * <br><b>Note:</b>If the server was started from this method,
     * a time delay may be required before further attempts
     * to connect are made.
     *
     * @throws IOException if any I/O errors occurred.
     */
    public void connect() throws IOException, PhoneNumberNotAvailableException {
        try {
            // The status file is read only after this call, so a server just launched has had time
            // to write its ports.
            weLaunchedServer = ensureServerIsPresent();

            int ports[] = getServerStatusFileValues();
            controlPort = ports[0];
            serverTrafficPort = ports[1];

            debug.println(1,
                    "Attempting to connect to WMA Server...");
            // Connects to the TCP control port taken from the status file.
            connection = new Socket(wmaServerHost, controlPort);
            input =
                    new BufferedReader(new InputStreamReader(connection.getInputStream()));
            output = connection.getOutputStream();
            // The client type, phone number and UDP port must be negotiated before any traffic
            // socket is opened.
            negotiateConnection();

            if (listener != null) {
                setupTrafficSocket();
                setupReceiver();
            }
        } catch (IOException e) {
            // If there's an IO Exception, it means there's a good chance that the
            // WMA server is not running (or the file got corrupted somehow?).
            // Perhaps the lock file is here?  If it is, delete it here.  If it
            // isn't, jolly good.
            debug.println(2,
                    "ensuring lock file is gone in process of exception handling.");
            // The lock file is deleted no matter which process created it, so a leftover lock does
            // not make later callers wait. This catch handles only IOException.
            // PhoneNumberNotAvailableException and unchecked exceptions leave the lock file as it
            // is.
            String lockfileloc = WMAServer.STAT_FILE_NAME + ".lock";
            (new File(lockfileloc)).delete();
            throw e;
        }
    }

    /**
     * Negotiate on the TCP level to get client types and phone numbers, etc.
     * If it fails, it will throw an exception.
     */
    private void negotiateConnection()
            throws IOException, PhoneNumberNotAvailableException {
        // The order follows the server's line protocol: client type, then phone number, then UDP
        // port. Each is one newline-terminated line.
        negotiateClientType();
        negotiatePhoneNumber();
        negotiatePorts();
    }

    private void negotiateClientType()
            throws IOException {
        debug.println(3,
                "Sending client type: " + clientType);
        // The type is sent as decimal text, for example 3 for SEND_AND_RECEIVE.
        output.write(String.valueOf(clientType).getBytes());
        output.write("\n".getBytes());

        // Read the response from the server.
        String response = input.readLine();
        debug.println(3,
                "Got response of client type request: " + response);

        // If the server does not answer OK, the client type is not
        // supported. In this case, we should throw an exception here so the
        // client knows exactly what happened.
        if (!response.equals("OK")) {
            // This is unchecked rather than an IOException, so the lock cleanup in connect does
            // not run for it.
            throw new UnsupportedOperationException(
                    "Switch does not support the client type " + clientType);
        }
    }

    // A null number becomes unspecified. Any other number is given a leading plus, for example 555
    // becomes +555.
    private void negotiatePhoneNumber()
            throws IOException, PhoneNumberNotAvailableException {
        // Go through the phone number negotiation.
        if (phoneNumber == null) {
            // Default value for the phone number when passed in as null.
            phoneNumber = "unspecified";
        } else if (phoneNumber.charAt(0) != '+') {
            // If it doesn't start with a plus, man it must start with one.
            phoneNumber = "+" + phoneNumber;
        }

        debug.println(3,
                "Sending phone number: " + phoneNumber);
        // Encoded with the platform default charset.
        output.write(phoneNumber.getBytes());
        output.write("\n".getBytes());

        // Read in the response from the server.

        debug.println(3, "Reading phone number response...");
        String response = input.readLine();
        debug.println(3, "Response: " + response);

        // If the result starts with (NA) then the phone number was NOT available.
        String startOfResponse = response.substring(0, 2);
        // A reply starting with NA carries the suggestion after one separator character. For
        // example, NA +100 yields the suggestion +100.
        if (startOfResponse.equals("NA")) {
            throw new PhoneNumberNotAvailableException(phoneNumber,
                    response.substring(3));
        }
        if (!response.equals("OK")) {
            // If the client didn't specify a phone number, the
            // server will return the phone number it chose.  In
            // the case that it doesn't say "OK" it means that the
            // server made up a phone number for me and now I must
            // retrieve it.
            phoneNumber = response;
        }
    }

    /*
      * Send our UDP listening port to the server if necessary.
      */
    private void negotiatePorts()
            throws IOException {
        // A free UDP port is found by binding an ephemeral socket and closing it.
        // setupTrafficSocket later binds that same number. SEND_ONLY clients keep port 0 and send
        // 0.
        if (clientType != SEND_ONLY) {
            DatagramSocket ds = new DatagramSocket();
            clientTrafficPort = ds.getLocalPort();
            // The socket is closed right away so the port can be bound again by
            // setupTrafficSocket.
            ds.close();
        }
        debug.println(3,
                "Sending our listen port: " + clientTrafficPort);
        output.write(String.valueOf(clientTrafficPort).getBytes());
        output.write("\n".getBytes());
    }

    /*
     *  Return true if this client app started the server.
     */
    boolean getWeLaunchedServer() {
        return weLaunchedServer;
    }

    /*
      * Create a UDP listen socket if it's not already been created.
      */
    private synchronized void setupTrafficSocket() {
        // Synchronized and guarded by the null check, so the listener path, send and receive
        // cannot open two sockets. With port 0 the socket binds any free port.
        if (trafficSocket == null) {
            debug.println(3,
                    "Opening Datagram traffic socket on port: " +
                            clientTrafficPort);
            try {
                trafficSocket = new DatagramSocket(clientTrafficPort);
            } catch (IOException e) {
                debug.exception(3, e);
                // The IOException is rethrown unchecked, so callers of send and receive do not see
                // it as an IOException.
                throw new RuntimeException(
                        "Could not open datagram connection on port " +
                                clientTrafficPort);
            }
        }
    }

    /**
     * A class which listens on a UDP socket for traffic. This class can be used to spawn
     * a thread that will listen for incoming datagrams on a port and provides a queue of
     * incoming datagrams ready to be processed by a different object. Incoming messages
     * are only received if a MessageListener has been previously added using
     * {@link #setMessageListener} or {@link #receive} has been called beforehand.
     */
    private class DatagramReader implements Runnable {

        /**
         * The constructor replaces the shared queue, so at most one reader may be created per
         * client. setupReceiver enforces this.
         */
        DatagramReader() {
            queue = new Vector(256);
        }

        /**
         * Listen for traffic forever on a UDP port.
         */
        public void run() {
            debug.println(3, "Listening for traffic on port " + clientTrafficPort);

            // The loop stops once unregisterFromServer nulls the socket. Closing the socket also
            // makes a blocked receive throw SocketException, which returns at once.
            while (trafficSocket != null) {
                try {
                    // Each packet gets a new buffer because the packet itself is queued and kept.
                    byte[] data = new byte[BUFFER_SIZE];
                    DatagramPacket packet = new DatagramPacket(data, data.length);

                    try {
                        trafficSocket.receive(packet);
                    } catch (SocketException x) {
                        // Socket was closed
                        return;
                    }
                    // notify wakes one receiveOneFragment waiting on the queue.
                    synchronized (queue) {
                        // Ready to be consumed
                        queue.add(packet);
                        queue.notify();
                    }
                    // The listener callback is in addition to queuing. The packet stays queued
                    // until receive takes it.
                    if (listener != null) {
                        // We need to provide callback if the message is complete
                        DatagramRecord message = new DatagramRecord();

                        // The packet is parsed here only to read its headers for the callback.
                        // receive parses it again from the queue.
                        message.parseData(packet.getData(),
                                packet.getLength());

                        // If this message is a complete one or the first of a
                        // fragmented message, callback with notifyIncomingMessage
                        if (message.getHeader("Segments").equals("1") || message.getHeader("Fragment").equals("0")) {
                            // The callback runs on its own thread, so a slow listener does not
                            // hold up reading the next datagram; one callback at a time, so two
                            // listeners' receive calls do not take each other's fragments.
                            Thread notificationThread = new Thread(new Runnable() {
                                public void run() {
                                    synchronized (DatagramReader.this) {
                                        listener.notifyIncomingMessage(WMAClient.this);
                                    }
                                }
                            });
                            notificationThread.start();
                        }

                    }
                }
                catch (InterruptedIOException ex) {
                    // InterruptedIOException is a subclass of IOException, so it must be caught
                    // first. It ends the loop.
                    break;
                }
                catch (IOException e) {
                    // Other I/O errors are printed and listening continues.
                    e.printStackTrace();
                }
            }
            debug.println(3, "Done listening on traffic port (but it's still open!): " + clientTrafficPort);
        }
    }

    /*
     * Create a reciever thread which listens for incoming UDP traffic.
     */
    private synchronized void setupReceiver() {
        // Synchronized with the null check, so only one reader thread is started per client.
        if (receiver == null) {
            receiver = new Thread(new DatagramReader());
            receiver.start();
        }
    }

    /**
     * Return the number of message segments that will be required to send the
     * passed in message.
     *
     * @param m the BroadcastMessage for which to calculate the number of required segments.
     * @return the number of WMA message segments required to send.
     */
    public int numberOfSegments(WMAMessage m) {
        return m.numberOfSegments();
    }

    /**
     * Send a WMA-style message.
     *
     * @param m the WMA specific message to send.
     * @throws IOException if there is any failure creating the connection,
     *                     or the message cannot be transmitted because of
     *                     any I/O problem.
     */
    public void send(WMAMessage m) throws IOException {
        // Only RECEIVE_ONLY is refused. SEND_ONLY, SEND_AND_RECEIVE and console clients may send.
        if (clientType == RECEIVE_ONLY) {
            throw new IllegalStateException("Receive-only client cannot send messages.");
        }

        validityCheck(m);
        // The socket is opened lazily. Messages go to the serverTrafficPort learned in connect.
        setupTrafficSocket();

        debug.println(3, "WMAClient sending: " + m.toString());

        m._send(phoneNumber, serverTrafficPort, trafficSocket);
    }

    private void validityCheck(WMAMessage m) {
        m.validityCheck();
    }

    /*
      * Receive one complete message fragment, whether a full WMA message or
      * one fragment of a WMA message.
      */
    private Message receiveOneFragment()
            throws IOException {
        // Only SEND_ONLY is refused here.
        if (clientType == SEND_ONLY) {
            throw new IllegalStateException("Send-only client cannot receive messages.");
        }

        Message recordFromWMA20 = null;
        // Both the socket and the reader must exist before waiting. setupReceiver also creates the
        // queue that the block below locks on.
        setupTrafficSocket();
        setupReceiver();

        // Wait forever until we have something to return.
        DatagramPacket packet = null;
        synchronized (queue) {
            while (queue.size() == 0) {
                try {
                    // Woken by the reader's notify. A wakeup that finds the queue still empty
                    // loops back to wait.
                    queue.wait();

                    // unregisterFromServer was called
                    if (connection == null) {
                        // connection becomes null only in unregisterFromServer. The check runs
                        // only after a wakeup.
                        throw new InterruptedIOException("connection closed");
                    }
                }
                catch (InterruptedException e) {
                }
            }
            // Packets are taken in arrival order.
            packet = (DatagramPacket) queue.get(0);
            queue.remove(0);
        }

        DatagramRecord retVal = new DatagramRecord();

        retVal.parseData(packet.getData(), packet.getLength());

        debug.println(3, "WMAClient received fragment: {0} ", retVal.toString());

        // An acknowledgement is sent only when both Ack-Port and Ack-Cookie are present.
        String portString = retVal.getHeader("Ack-Port");
        String cookie = retVal.getHeader("Ack-Cookie");

        if (portString != null && cookie != null) {
            int port = 0;
            try {
                // An unparsable port leaves 0, and no acknowledgement is sent.
                port = Integer.parseInt(portString);
            } catch (NumberFormatException ignored) {
            }

            if (port != 0) {
                // The payload is ACK: followed by the cookie and a newline. For example, cookie 42
                // gives ACK:42 plus newline.
                StringBuffer ack = new StringBuffer("ACK:");
                ack.append(cookie);
                ack.append("\n");
                byte[] ackData = ack.toString().getBytes();
                // The ack goes to the server host. The port is filled in from Ack-Port on the next
                // line.
                DatagramPacket ackPacket = new DatagramPacket(ackData, ackData.length, wmaServerHost, 0);
                ackPacket.setPort(port);
                trafficSocket.send(ackPacket);
                debug.println(4, "Ack sent for cookie" + cookie + " from " + phoneNumber);
            }
        }


        recordFromWMA20 = new Message(retVal);
        return recordFromWMA20;
    }

    /**
     * Receive a complete message, reassembling fragments if necessary.  This "polling" style
     * method of receiving messages uses the default Datagram notifier under
     * the hood, but the notifier is not consulted until this method is invoked.
     * Apps that wish to use the "push" notification model should instead provide
     * a MessageListener to this WMAClient.
     *
     * @return the received message.
     * @throws IOException if there is an exception receiving the data
     *                     or waiting for the data to arrive.
     */
    public WMAMessage receive()
            throws IOException {

        // Holds the last fragment of a message that is not yet complete, or null before the first
        // fragment.
        Message previous = null;

        do {
            Message current = receiveOneFragment();

            if (current.isFragmented()) {
                debug.println(3, "Message is fragmented...");
                // false means fragments are still missing, so the current fragment becomes the one
                // the next fragment links to.
                if (!current.addPreviousFragment(previous)) {
                    // There are more fragments
                    debug.println(3, "Expecting more fragments...");
                    previous = current;
                    continue;
                } else {
                    debug.println(3, "Last fragment received.");
                }
            } else {
                debug.println(3, "Complete message received.");
            }
            return(receive(current));
                // above call may return a different object (e.g. a MultipartMessage)
                // so the static type of this method must be general enough (WMAMessage)
        } while (true);
    }

    // WMA20Client overrides this. The base version accepts only non-multipart content.
    protected WMAMessage receive(Message current) throws IOException {
        String ct = current.getUnderlyingRecord().getHeader("Content-Type");
        if (ct.equals("multipart")) {
            throw new IllegalArgumentException("multipart messages supported only by WMA 2.0");
        }
        return current;
    }

    /**
     * Use this method to know what phone numbers are listening
     * to the WMA server output. This function is only valid if
     * listener report generation is enabled in the server and
     * if this client is a console client.
     *
     * @return A String[] of phone numbers listening to WMA messages or
     *         an empty array if there are no known listeners.
     */
    public String[] getKnownReceivers()
            throws IOException {
        // Uses the TCP control connection, so connect must have succeeded first. The reply is a
        // count line followed by that many lines, for example 2 and then two number lines.
        String[] retVal = null;
        // Send command to server and receive answer
        output.write("GETLISTENERS\n".getBytes());
        // Read the response from the server.
        String response = input.readLine();
        // Response will be number of number-port pairs.
        int count = Integer.parseInt(response);
        // A count of zero or less yields an empty array, never null.
        if (count < 1) {
            retVal = new String[0];
        } else {
            retVal = new String[count];
            for (int i = 0; i < count; i++) {
                response = input.readLine();
                retVal[i] = response;
            }
        }
        return retVal;
    }

    /**
     * Closes any outstanding resources and unregisters from the server
     * such that no further messages will be received.
     *
     * @throws IOException if closing the connection fails.
     */
    public void unregisterFromServer() throws IOException {
        // The traffic socket is closed first so the reader thread's blocked receive returns and
        // the thread exits.
        if (trafficSocket != null) {
            trafficSocket.close();
            trafficSocket = null;
        }
        // Both blocks check for null, so a second call does nothing.
        if (connection != null) {
            input.close();
            output.close();
            connection.close();
            // A waiting receiveOneFragment looks for this null after its next wakeup.
            connection = null;
            if (queue != null) {
                synchronized (queue) {
                    queue.notifyAll();
                }
            }
        }
    }

    //////////////////////////////////////////////////////////////////////
    // NESTED CLASSES
    //////////////////////////////////////////////////////////////////////

    /**
     * This interface allows an {@link WMAClient} to receive notifications
     * of incoming messages.  In order to receive these notifications, apps must
     * first set a MessageListener on the {@link WMAClient} instance.
     * Implementations must minimize the time spent inside notifyIncomingMessage,
     * as this method may be called from threads with real time considerations.
     */
    public interface MessageListener {
        /**
         * Called by the {@link WMAClient} when there is an incoming message
         * frame ready to be retrieved.
         *
         * @param wma reference to the WMAClient which has a message waiting.
         */
        void notifyIncomingMessage(WMAClient wma);
    }
}
