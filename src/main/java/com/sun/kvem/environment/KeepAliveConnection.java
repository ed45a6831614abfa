/*
 * Keeps a socket to a local port open and pings it, running a callback once the connection ends.
 * processArgv must be called first: it takes the port from the last command-line argument and
 * hands back the remaining ones. run then starts a background thread that connects after a delay,
 * exchanges an int every delay milliseconds, and calls the callback when the exchange fails.
 */
package com.sun.kvem.environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class KeepAliveConnection {
    private final static Debug debug = Debug.create(KeepAliveConnection.class);

    private int port;
    private boolean initialized = false;
    private Runnable callback = null;
    private int delay;

    public static final int DEFAULT_POLLING_DELAY = 2500;

    public KeepAliveConnection() {
        this(DEFAULT_POLLING_DELAY);
    }

    public KeepAliveConnection(int delay) {
        this.delay = delay;
        debug.println(2, "Created a KeepAliveConnection, polling every {0} ms", delay);
    }

    /**
     * E.g. {"-x", "Foo", "2800"} sets port 2800 and returns {"-x", "Foo"}; an empty argv is
     * returned unchanged and leaves the object uninitialized, and a non-numeric last argument
     * throws NumberFormatException.
     */
    public String[] processArgv(final String[] argv) {
        debug.println(2, "Processing arguments: {0}", argv);
        if (argv.length > 0) {
            port = Integer.parseInt(argv[argv.length - 1]);
            debug.println(2, "Using port {0}", port);
            String[] newArgv = new String[argv.length - 1];
            System.arraycopy(argv, 0, newArgv, 0, newArgv.length);
            initialized = true;
            return newArgv;
        } else {
            return argv;
        }
    }

    /**
     * Ends the VM with status 0, so a process using it exits when its peer goes away.
     */
    public static final Runnable CALLBACK_EXIT = new Runnable() {
            public void run() {
                System.exit(0);
            }
        };

    public void setCallback(Runnable callback) {
        this.callback = callback;
    }

    public void run() {
        if (!initialized) {
            throw new IllegalStateException("KeepAliveConnection not initialized");
        }
        // A port of 0 disables the keep-alive: no thread is started and the callback never runs.
        if (port == 0) {
            return;
        }
        new Thread(new Communicator(), "Keep-alive Connection").start();
    }

    private class Communicator implements Runnable {
        public void run() {
            try {
                // wait before the first connection attempt
                try { Thread.sleep(delay); } catch (InterruptedException e) {}

                InetAddress inetAddress = InetAddress.getLocalHost();
                debug.println(1, "Opening connection on port {0}", port);
                Socket socket = new Socket(inetAddress, port);
                debug.println(1, "Established connection");
                InputStream in = socket.getInputStream();
                OutputStream out = socket.getOutputStream();

                DataInputStream din = new DataInputStream(in);
                DataOutputStream dout = new DataOutputStream(out);
                while (true) {
                    debug.println(4, "Checking connection...");
                    // Each round writes 1 and blocks until an int comes back; a closed or broken
                    // socket ends the loop through the IOException handlers.
                    dout.writeInt(1);
                    din.readInt();
                    debug.println(4, "Connection OK");
                    // wait before the next check
                    try { Thread.sleep(delay); } catch (InterruptedException e) {}
                }
            } catch (SocketException e) {
                debug.println(1, "Connection broken");
            } catch (IOException e) {
                debug.exception(4, e);
            }
            // Reached after any IOException, including a failure to connect; a runtime exception
            // would end the thread without running the callback.
            if (callback != null) {
                debug.println(1, "Running callback");
                callback.run();
            } else {
                debug.println(1, "No callback to run");
            }
        }
    }
}
