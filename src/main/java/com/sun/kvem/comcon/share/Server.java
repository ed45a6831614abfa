/*
 * Runs one listening socket on a port the system picks, hands each accepted connection to a new
 * ClientHandler on a background daemon thread, and writes the port number to a file. Registered
 * clients get string keys from a counter, and unregistering removes the handler, destroys it and
 * tells every cached controller to drop that key. Controllers are created by class name on first
 * request and then kept. launch must run once before any registration, because the client table is
 * created there, and all table changes go through methods synchronized on the class.
 */
package com.sun.kvem.comcon.share;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.FileManager;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;

final class Server implements Runnable {

    /**
     * Resolved once when the class loads; launch writes the port into this file as decimal text
     * followed by a newline.
     */
    static final String STAT_FILE_NAME =
        FileManager.prepareWritableFile(
        ToolkitDirs.LIB + "comcon-server.port", false);
    static final int SERVER_STARTUP_DELAY = 5000;
    private static final Debug debug =
        Debug.create(Server.class);
    /**
     * Stays null until launch finishes, and launch tests it to refuse a second start.
     */
    private static HashMap clientHandlers = null;
    private static HashMap controllers = new HashMap();
    /**
     * Each registration takes the current value and then increments it, so keys run "0", "1", "2"
     * and are never reused after unregistering.
     */
    private static int free_address = 0;
    private static ServerSocket serverSocket = null;

    public static synchronized void launch()
        throws Exception {

        if (clientHandlers != null) {
            throw new IOException("Attempt to start the Server twice.");
        }

        // "0" means "please choose a random value for server port"
        serverSocket = new ServerSocket(0);
        int serverPort = serverSocket.getLocalPort();
        debug.println(3, "serverPort {0}", serverPort);

        Thread serverThread;
        serverThread = new Thread(new Server(),
            "Communication Controller Server");

        // Daemon, so the endless accept loop does not keep the JVM alive.
        serverThread.setDaemon(true);
        serverThread.start();
        debug.println(4, "accepting thread is started");

        File statFile = new File(Server.STAT_FILE_NAME);
        // Any old file is removed before a fresh one is created, and deleteOnExit removes it again
        // when the JVM exits normally.
        statFile.delete();
        statFile.createNewFile();
        statFile.deleteOnExit();
        FileWriter osw = new FileWriter(statFile);
        osw.write(Integer.toString(serverPort));
        osw.write("\n");
        osw.close();
        debug.println(4, "statFile is written");

        // Assigned last; registerClient shares the class lock with launch, so a registration
        // attempted while launch is running waits until this is set.
        clientHandlers = new HashMap();
    }

    public void run() {
        for (;;) {
            try {
                debug.println(3, "accepting new client...");
                // Any Throwable, including a failed accept, is only logged and the loop keeps
                // accepting.
                new ClientHandler(serverSocket.accept());
                debug.println(3, "client is accepted");
            } catch (Throwable e) {
                debug.println(4, "Exception: {0}", e);
            }
        }
    }

    static synchronized String registerClient(ClientHandler clHandler) {
        debug.println(3, "registering client...");
        String clKey = Integer.toString(free_address++);
        clientHandlers.put(clKey, clHandler);
        debug.println(3, "Successfully registered client {0}", clKey);
        return clKey;
    }

    static synchronized void unregisterClient(String clKey) {
        if (clKey == null) {
            return;
        }

        debug.println(3, "Unregistering client: {0}", clKey);

        ClientHandler clHandler = (ClientHandler) clientHandlers.remove(clKey);
        debug.println(3, "Unregistering client: handler={0}",
            clHandler);

        // An unknown or already removed key returns here, so controllers are told about each key
        // once through this path.
        if (clHandler == null) {
            return;
        }

        clHandler.destroy(false);
        debug.println(3,
            "Unregistering client: handler is destroyed.");

        // Actually unregister from controllers
        unregisterFromControllers(clKey, false);

    }

    static synchronized void unregisterSpecial(String clKey) {
        debug.println(3, "unregisterSpecial client: {0}", clKey);

        // Actually unregister from controllers
        unregisterFromControllers(clKey, true);
    }

    static synchronized Controller getController(String controllerName) {
        Controller c =
            (Controller) controllers.get(controllerName);
        if (c == null) {
            try {
                // Loads without initializing; a class that is not a Controller makes asSubclass
                // throw, which like any failure is logged, so null is returned and nothing is
                // cached, and the next call tries again.
                c = Class.forName(controllerName, false, Server.class.getClassLoader())
                    .asSubclass(Controller.class).newInstance();
                controllers.put(controllerName, c);
            } catch (Throwable t) {
                debug.warning("Can't create controller: " +
                    controllerName + ": " + t);
            }
        }
        return c;
    }

    private static void unregisterFromControllers(String clKey,
        boolean isSpecial) {
        // Works on a snapshot of the names; a Throwable from one controller is logged and the
        // remaining controllers are still called.
        Object[] cl = controllers.keySet().toArray();
        for (int i = 0; i < cl.length; i++) {
            Controller c =
                (Controller) controllers.get(cl[i]);
            try {
                c.destroyClient(clKey, isSpecial);
            } catch (Throwable thr) {
                StringBuffer sb = new StringBuffer();
                sb.append("Error in Controller.destroyClient: ");
                sb.append("\tcontroller=").append(cl[i]);
                sb.append("\taddress=").append(clKey);
                sb.append(": ").append(thr.toString());

                debug.warning(sb.toString());
            }
        }
    }
}
