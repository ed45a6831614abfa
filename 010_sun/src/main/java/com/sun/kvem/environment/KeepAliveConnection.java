package com.sun.kvem.environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * A keep-alive connection; it connects to the localhost at a specified port
 * and runs the specified code when the connection is broken.
 */
public class KeepAliveConnection {

    /** The logger used by this class. */
    private static final Logger LOGGER = Logger.getLogger(KeepAliveConnection.class);

    /** The port to connect to for the keep-alive connection. */
    private int port;

    /** "true" if the connection has been set up, "false" otherwise (default). */
    private boolean initialized = false;

    /** The callback code to run when the connection is broken. */
    private Runnable callback = null;

    /** The polling delay between checking the keep-alive connection. */
    private int delay;

    /** The list of arguments that will be sent to the KVM on startup. */
    protected List<String> arguments;

    /** The default polling delay in milliseconds. */
    public static final int DEFAULT_POLLING_DELAY = 2500;

    public void setArguments(List<String> arguments) {
        this.arguments = arguments;
    }

    /**
     * The last argument is taken as the keep-alive port and then removed from the shared list, so
     * later users of the list never see it. An empty list leaves this uninitialized, and run
     * throws IllegalStateException. A non-numeric last argument throws NumberFormatException.
     */
    public void create() {
        String[] strArgs = new String[arguments.size()];
        processArgv(arguments.toArray(strArgs));
        // A broken connection ends the whole process.
        setCallback(CALLBACK_EXIT);
        run();
        if (initialized) {
            arguments.remove(arguments.size()-1);
        }
    }

    /** The callback code that gracefully exits the KVM. */
    public static final Runnable CALLBACK_EXIT = new Runnable() {
        public void run() {
            System.exit(0);
        }
    };

    /**
     * Create a new KeepAliveConnection with the DEFAULT_POLLING_DELAY polling
     * delay between checking the keep-alive connection.
     */
    public KeepAliveConnection() {
        this(DEFAULT_POLLING_DELAY);
    }

    /**
     * Create a new KeepAliveConnection with the specified polling delay.
     * @param delay The polling delay
     */
    public KeepAliveConnection(int delay) {
        this.delay = delay;
        LOGGER.debug("Created a KeepAliveConnection, polling every " + delay + "ms");
    }

    /**
     * Process arguments that have a bearing on this keep-alive connection.
     * @param argv The arguments to process.
     * @return The arguments originally received, minus those that have been
     * processed.
     */
    public String[] processArgv(String[] argv) {
        LOGGER.debug("Processing arguments: " + argv);
        String[] newArgv;
        if (argv.length > 0) {
            // For example, [a, b, 4000] sets port 4000 and returns [a, b].
            port = Integer.parseInt(argv[argv.length-1]);
            LOGGER.debug("Using port " + port);
            newArgv = new String[argv.length - 1];
            System.arraycopy(argv, 0, newArgv, 0, newArgv.length);
            initialized = true;
        } else {
            newArgv = argv;
        }
        return newArgv;
    }

    /**
     * Set the callback code to be run when the connection is broken.
     * @param callback The callback code
     */
    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    /**
     * Start the keep-alive connection.
     */
    public void run() {
        if (!initialized) {
            throw new IllegalStateException("KeepAliveConnection not initialized");
        }
        // Port 0 means keep-alive is off. No thread starts, so the callback never runs.
        if (port == 0) return; // if no port set, do nothing
        new Thread(new Communicator(), "Keep-alive Connection").start();
    }

    /**
     * Encapsulates the actual communication over the keep-alive connection.
     * If a network error occurs, the callback will be performed (if one is
     * set).
     */ 
    private class Communicator implements Runnable {
        public void run() {
            try {
                try {
                    // The first connection attempt happens only after one polling delay.
                    Thread.sleep(delay);
                } catch (InterruptedException e) {}

                InetAddress localhost = InetAddress.getLocalHost();
                LOGGER.debug("Opening connection on port " + port);
                // A refused connection throws a SocketException subtype, which also leads to the
                // callback.
                Socket socket = new Socket(localhost, port);
                LOGGER.debug("Established connection");
                InputStream inputStream  = socket.getInputStream();
                OutputStream outputStream = socket.getOutputStream();
                DataInputStream dataInputStream = new DataInputStream(inputStream);
                DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

                // Each round writes one int and blocks until the peer sends an int back. The loop
                // ends only by exception.
                while (true) {
                    LOGGER.trace("Checking connection...");
                    dataOutputStream.writeInt(1);
                    // A closed peer causes EOFException here, which is handled in the IOException
                    // branch.
                    dataInputStream.readInt();
                    LOGGER.trace("Connection OK");
                    try {
                        Thread.sleep(delay);
                    } catch (InterruptedException e) {}
                }
            }            
            catch (SocketException e) {
                LOGGER.info("Connection broken");
            }
            catch (IOException e) {
                LOGGER.debug(e);
            }
            // Reached after any socket failure, including a failure to connect at all.
            if (callback != null) {
                LOGGER.debug("Running callback");
                callback.run();
            }
            else {
                LOGGER.debug("No callback to run");
            }
        }
    }
}
