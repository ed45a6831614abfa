package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.common.SdkLogger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Provides an external control interface to the proxy over a local socket.
 *
 */
public final class ProxyController implements Runnable {

    /** accept this message and return the proxy's current state. */
    public static String statusCommand = "STATUS";

    /** accept this message and have the proxy connect if it is disconnected. */
    public static String connectCommand = "CONNECT";

    /** accept this message and return the phone information, or NONE. */
    public static String phoneCommand = "PHONE";

    /**
     * Sets the proxy's connection state to sending.
     */
    public static String sendingCommand = "SENDING";

    /**
     * Sets the proxy's connection state to receiving.
     */
    public static String receivingCommand = "RECEIVING";

    /**
     * This command should be received to shutdown the proxy
     */
    public static String shutdownCommand = "SHUTDOWN";

    private SdkLogger logger;
    private ServerSocket serverSocket;
    /**
     * Stays true unless the server socket was created, so a failed bind leaves no thread running.
     */
    private boolean failed = true;
    private int port;
    private Thread thread;
    private SerialProxy proxy;

    /**
     * Create a new SerialProxyController listening on the given port.
     *
     * @param proxyParent the proxy that this controller is running for.
     * @param localPort the port to listen on
     * @param log the logger to use.
     */
    ProxyController(SerialProxy proxyParent, int localPort, SdkLogger log) {
        proxy = proxyParent;
        port = localPort;
        logger = log;
        try {
            // Binds to the loopback address only (getByName(null)), with a backlog of one pending
            // connection.
            serverSocket = new ServerSocket(port, 1, InetAddress.getByName(null));
        } catch (IOException e) {
            failed = true;
            return;
        }
        try {
            // Zero means accept() waits indefinitely.
            serverSocket.setSoTimeout(0);
        } catch (SocketException e) {
            // ignored
        }
        failed = false;
        thread = new Thread(this, "Proxy Controller");
        try {
            thread.setDaemon(true);
            thread.start();
        } catch (Exception e) {
            // ignored
        }
    }

    /**
     * Indicates whether the controller failed to start due to socket creation errors.
     * @return true if the startup failed.
     */
    final boolean isFailed() {
        return failed;
    }

    /**
     * Accepts one-line commands on the control socket and handles them.
     */
    public final void run() {
        Socket socket = null;

        // An exception from accept ends the loop and the controller stops accepting; an I/O error
        // with a single client only drops that client.
        try {
            while (true) {
                socket = serverSocket.accept();
                try {
                logger.log("SerialProxyController: socket accepted on port: " + port, 2);
                BufferedReader inputStream = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String inputLine;
                // Exactly one command line is read per connection; the socket is closed
                // afterwards.
                if ((inputLine = inputStream.readLine()) != null) {
                    logger.log("SerialProxyController: Command '" + inputLine + "'", 2);
                    if (statusCommand.equals(inputLine)) {
                        sendResponse(socket, SerialProxy.stateName(proxy.getConnectionState()));
                    } else if (phoneCommand.equals(inputLine)) {
                        sendResponse(socket, (SerialProxy.phoneInfo == null) ? "NONE" : SerialProxy.phoneInfo);
                    } else if (sendingCommand.equals(inputLine)) {
                        // SENDING and RECEIVING send no reply; the client only sees the socket
                        // close.
                        proxy.setConnectionState(4);
                    } else if (receivingCommand.equals(inputLine)) {
                        proxy.setConnectionState(5);
                    } else if (connectCommand.equals(inputLine)) {
                        connectProxy();
                        sendResponse(socket, "OK");
                    } else if (shutdownCommand.equals(inputLine)) {
                        try {
							// The control socket is closed before shutdown so the client is not
							// left waiting; the process then exits with 0, or 1 if shutdown threw.
							socket.close();
                            proxy.shutdown();
                        } catch (Exception e) {
                            logger.log("Exception on shutdown: " + e, 3);
                            System.exit(1);
                        }
                        System.exit(0);
                    }
                }
                socket.close();
                logger.log("SerialProxyController: socket closed on port: " + port, 2);
                } catch (IOException e) {
                    logger.log("SerialProxyController: client I/O error on port: " + port + ": " + e, 2);
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                        // ignored
                    }
                }
            }
        } catch (Exception e) {
            logger.log("Exception in SerialProxyController.run(): " + e, 0);
        }
    }

    // internal method to send a response to a controller socket.

    private final void sendResponse(Socket socket, String message) throws IOException {
        BufferedOutputStream outputStream = new BufferedOutputStream(socket.getOutputStream());
        // Uses the platform default charset and no line terminator, so clients read until the
        // socket closes.
        outputStream.write(message.getBytes());
        outputStream.flush();
        // Closing the stream also closes the socket, so the later socket.close() in run() acts on
        // a closed socket.
        outputStream.close();
    }

    // internal method to set up the connection if the proxy is disconnected (state 0).

    private final void connectProxy() {
        // Only a disconnected proxy (state 0) is told to connect; otherwise CONNECT still answers
        // OK.
        if (proxy.getConnectionState() == 0) {
            proxy.connect(false);
        }
    }
}
