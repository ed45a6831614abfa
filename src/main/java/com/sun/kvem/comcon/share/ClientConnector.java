/*
 * Finds or starts the communication server on this host and speaks its line-based control
 * protocol. ensureServerIsPresent uses a lock file to decide, across processes, whether this
 * process must launch the server, then waits for the status file to appear and reports whether it
 * did the launch. connect then reads the port from the status file, opens a socket to the local
 * host and sends "unspecified" to get an address. The open socket's streams are shared by
 * processCommand, unregisterSpecial and disconnect, so connect must succeed before any of them is
 * used.
 */
package com.sun.kvem.comcon.share;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

final class ClientConnector {

    private static final Debug debug = Debug.create(ClientConnector.class);
    private static final int SERVER_IS_DEAD = 0;
    private static final int SERVER_IS_ALIVE = 1;
    private static final int SERVER_ALREADY_LAUNCHING = 2;
    /**
     * Resolved once per VM; if the local host has no address it stays null and the failure is only
     * printed.
     */
    private static final InetAddress serverHost;

    static {
        InetAddress ia = null;

        try {
            ia = InetAddress.getLocalHost();
        } catch (UnknownHostException uhe) {
            System.err.println("ClientConnector: " +
                "localhost has no IP address: " + uhe);
        }

        serverHost = ia;
    }
    /**
     * Set by getServerStatus when this process creates the lock file and cleared by
     * releaseInterprocessLock; non-null means this process still owns the lock file.
     */
    private static File fileLock = null;
    private boolean weLaunchedServer;
    private Socket controlSocket;
    private InputStream controlIn;
    private OutputStream controlOut;
    private Client parent;
    /**
     * Makes disconnect run its goodbye and closes at most once.
     */
    private boolean isClosed;

    ClientConnector(Client parent) {
        this.parent = parent;
    }

    static synchronized boolean ensureServerIsPresent() {
        // Static synchronized, so threads of this VM pass one at a time; other processes are kept
        // apart only by the lock file.
        int status = getServerStatus();
        // True if we actually launched the server
        boolean weLaunched = false;
        // True if we want to wait until statFile is created
        boolean needToWait = false;

        // Check if server is running
        if (status == SERVER_IS_ALIVE) {
            // Server has already been launched.
            // We don't need to launch it again
            return false;
        }

        File statFile = new File(Server.STAT_FILE_NAME);
        debug.println(3, "ensureServerIsPresent: step1");

        // DEAD means this process holds the lock and no server answered, so it launches the server
        // itself and keeps the lock until startup is seen; a failed launch returns false.
        if (status == SERVER_IS_DEAD) {
            debug.println(3, "step2: Launching the server...");

            // Nobody launched yet, we'll be the first ones!
            try {
                Server.launch();
                debug.println(3, "step3: called Server.launch");
            } catch (Exception e) {
                debug.exception(1, e);

                e.printStackTrace();
                System.err.println(
                    ToolkitResources.getString("COMCON_INIT_FAILED"));
                return false;
            }

            weLaunched = true;
            needToWait = true;
        } else if (status == SERVER_ALREADY_LAUNCHING) {
            try {
                pingServer();
            } catch (IOException e) {
                debug.exception(4, e);
                debug.println(2, "Waiting for Server to activate...");
                needToWait = true;
            }
        }

        debug.println(3, "step4: needToWait=" + needToWait);

        if (!needToWait) {
            return weLaunched;
        }

        // Wait for the server to start
        boolean foundStatFile = false;
        final int RETRY_INTERVAL = 100;

        // Checks every 100 ms, SERVER_STARTUP_DELAY / 100 times; a delay of 5000 would give 50
        // checks, about 5 seconds, and a delay under 100 gives none. Interrupts are ignored, so
        // the wait is not cut short.
        for (int i = 0; i <
            (Server.SERVER_STARTUP_DELAY / RETRY_INTERVAL); i++) {
            try {
                Thread.sleep(RETRY_INTERVAL);
            } catch (InterruptedException ioe) {
            }
            if (statFile.exists()) {
                foundStatFile = true;
                break;
            } // if statFile.exists()
        } // for

        debug.println(3, "step5: foundStatFile=" + foundStatFile);

        // Only the launching process owns the interprocess lock
        if (weLaunched) {
            // The launcher pauses one more interval after the status file appears, then releases
            // the lock whether or not startup was seen, so other processes can proceed.
            if (foundStatFile) {
                try {
                    Thread.sleep(RETRY_INTERVAL);
                } catch (InterruptedException ioe) {
                }
            } else {
                Thread.dumpStack();
                System.err.println(
                    ToolkitResources.getString("COMCON_INIT_FAILED"));
            }
            releaseInterprocessLock();
        }

        debug.println(3,
            "ensureServerIsPresent: done: weLaunched=" + weLaunched);
        return weLaunched;
    }

    String connect()
        throws IOException {

        String clAddress = null;
        long t1, t2, t3;

        debug.println(3, "connect: called...");

        t1 = System.currentTimeMillis();

        try {
            // The launch check runs on every connect; its result is kept for getWeLaunchedServer.
            weLaunchedServer = ensureServerIsPresent();
            t2 = System.currentTimeMillis();

            debug.println(3,
                "connect: ensureServerIsPresent time=" + (t2 - t1));
            debug.println(1,
                "connect: weLaunchedServer = " + weLaunchedServer);
            // Throws if the status file is missing, and a non-numeric first line throws
            // NumberFormatException; the IOException case reaches the catch below.
            int serverPort = getServerPort();

            debug.println(3, "connect: getServerPort() time=" + (System.currentTimeMillis() - t2));

            controlSocket = new Socket(serverHost, serverPort);
            controlIn = controlSocket.getInputStream();
            controlOut = controlSocket.getOutputStream();

            t3 = System.currentTimeMillis();
            debug.println(3, "Sending request for address...");

            // The line "unspecified" asks the handler to register this client; the reply line is
            // the assigned address, or "HUH?" if the handler rejected it.
            controlOut.write("unspecified\n".getBytes(Utils.CMD_ENCODING));
            controlOut.flush();

            debug.println(3, "Reading address response...");

            clAddress = Utils.readLine(controlIn);
            t2 = System.currentTimeMillis();

            debug.println(3, "Response: " + clAddress + ";" + " time=" + (t2 -
                t3));
        } catch (IOException e) {
            debug.println(2, "releaseInterprocessLock in case of exception.");
            // The lock is released only if this process still holds it, so a failure after a
            // launch does not leave the lock file behind for other processes.
            if (fileLock != null) {
                releaseInterprocessLock();
            }
            throw e;
        }
        t2 = System.currentTimeMillis();

        debug.println(3, "connect: ensureServerIsPresent time=" + (t2 - t1));

        return clAddress;
    }

    /**
     * Sends the request line and expects the exact reply "OK"; any other reply becomes an
     * IOException naming the address, and a closed stream fails inside readLine.
     */
    void unregisterSpecial(String address) throws IOException {
        debug.println(3, "send UNREGISTER-SPECIAL request");

        controlOut.write(
            "UNREGISTER-SPECIAL\n".getBytes(Utils.CMD_ENCODING));

        controlOut.flush();

        String resp = Utils.readLine(controlIn);
        debug.println(3, "Response: " + resp);
        if (!resp.equals("OK")) {
            throw new IOException("Can't unregister client: " + address);
        }
    }

    void disconnect() {
        // Only the flag is set under the lock; the socket work runs outside it, and each step
        // swallows its own exception so the later closes still run.
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }

        try {
            debug.println(3, "Saying good-bye...");
            // BYE-SERVER makes the handler leave its command loop.
            controlOut.write("BYE-SERVER\n".getBytes(Utils.CMD_ENCODING));
            controlOut.flush();
        } catch (Exception ignored) {
        }

        try {
            controlSocket.close();
        } catch (Exception ignored) {
        }
        try {
            controlIn.close();
        } catch (Exception ignored) {
        }

        try {
            controlOut.close();
        } catch (Exception ignored) {
        }
    }

    boolean getWeLaunchedServer() {
        return weLaunchedServer;
    }

    /**
     * Send command to the Controller.
     * Read and return data from controller, if response was got.
     */
    synchronized byte[] processCommand(String controller, byte[] data)
        throws IOException {

        // Frame: controller name and a newline, then the data length as 4 big-endian bytes, then
        // the data; the reply is read back as a 4-byte length followed by that many bytes.
        controlOut.write(controller.getBytes(Utils.CMD_ENCODING));
        controlOut.write("\n".getBytes(Utils.CMD_ENCODING));
        Utils.writeInt(controlOut, data.length);
        controlOut.write(data);

        controlOut.flush();

        byte[] resp;
        int len;

        len = Utils.readInt(controlIn);

        resp = new byte[len];

        // When the controller is unknown or fails, the handler replies with the bytes of "HUH?",
        // so the caller gets those four bytes instead of an exception.
        Utils.readArray(resp, controlIn);

        debug.println(3, "Got response for {0}", controller);
        return resp;
    }

    /**
     * Uses its own short-lived socket, apart from controlSocket; the peer counts as the server
     * only if it answers the line "PingComConServer" with "pong".
     */
    private static void pingServer() throws IOException {
        debug.println(3, "Pinging Server...");

        int serverPort = getServerPort();
        Socket socket = new Socket(serverHost, serverPort);
        InputStream inputStream = socket.getInputStream();
        OutputStream outputStream = socket.getOutputStream();
        String response;

        debug.println(3, "Sending ping now...");

        outputStream.write("PingComConServer\n".getBytes(Utils.CMD_ENCODING));
        outputStream.flush();

        debug.println(3, "ping is sent... getting response...");

        response = Utils.readLine(inputStream);


        debug.println(3, "pong is got: " + response);


        inputStream.close();
        outputStream.close();
        socket.close();

        debug.println(4, "Got response: " + '"' + response + '"');
        if (!response.equals("pong")) {
            throw new IOException("Not a Communication Controller Server.");
        }
    }

    // This function runs in synchronized block.
    // Only one thread in this VM can be here at one time.
    private static int getServerStatus() {
        // Creating the lock file decides ownership: the winner checks the status file and pings;
        // if a server answers, it gives the lock back and reports ALIVE, otherwise it keeps the
        // lock and reports DEAD. A process that cannot create the file reports ALREADY_LAUNCHING.
        int status = SERVER_ALREADY_LAUNCHING;
        boolean haveLock = false;

        try {
            String absName = Server.STAT_FILE_NAME + ".lock";
            File lock = new File(absName);
            // createNewFile returns false when the file already exists, so only one process wins;
            // an IOException is logged and counts as losing.
            haveLock = lock.createNewFile();
            if (haveLock) {
                fileLock = lock;
            }
        } catch (IOException ie) {
            debug.exception(1, ie);
        }

        if (haveLock) {
            // If we don't exit soon (e.g. crash before CC is launched),
            // lockfile will be removed.
            fileLock.deleteOnExit();

            debug.println(3, "Successfully created lockfile.");
            File statFile = new File(Server.STAT_FILE_NAME);
            if (statFile.canRead()) {
                try {
                    // Try to ping a server
                    pingServer();

                    releaseInterprocessLock();
                    status = SERVER_IS_ALIVE;

                } catch (IOException e) {
                    status = SERVER_IS_DEAD;
                }
            } else {
                status = SERVER_IS_DEAD;
            }
        } else {
            status = SERVER_ALREADY_LAUNCHING;
        }
        debug.println(2, "Server status is " + status);
        return status;
    }

    /**
     * Only the first line of the status file is read, and it is parsed as a decimal port.
     */
    private static int getServerPort() throws java.io.IOException {
        int serverPort;

        debug.println(2, "Reading server port from status file...");

        InputStream statFile =
            new FileInputStream(Server.STAT_FILE_NAME);

        // First line contains server's port
        String portStr = Utils.readLine(statFile);

        statFile.close();

        serverPort = Integer.parseInt(portStr);
        return serverPort;
    }

    private static void releaseInterprocessLock() {
        debug.println(3, "Cleaning up interprocess lock...");
        // Callers must hold the lock, since fileLock is used here without a null check.
        if (!fileLock.delete()) {
            Debug.error("Can't remove a lock file: " + fileLock);
        }
        fileLock = null;
    }
}
