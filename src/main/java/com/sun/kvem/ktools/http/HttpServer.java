/*
 * Runs an accept loop that passes each incoming connection to a pooled Handler. Each Handler
 * serves its connection on its own thread and then returns itself to the idle pool. Creating the
 * socket, setting up the host name and reporting start or failure are overridable hooks, so a
 * subclass can change the socket type. The loop checks a volatile flag on every five-second accept
 * timeout, so stop() takes effect within one timeout. A bind failure moves to the next port and
 * retries.
 */
package com.sun.kvem.ktools.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Main HTTP Server class
 *
 */
public class HttpServer implements Runnable {
    private static final Debug debug = Debug.create(HttpServer.class);
    /**
     * Accept timeout in milliseconds. Without it accept() would block indefinitely and a stop()
     * request would never be seen.
     */
    public static final int SOCKET_WAIT_TIMEOUT = 5 * 1000;
    protected ServerConfiguration configuration; //Encapsulates the behaviour and properties of the server
    private volatile boolean keepWorking = true;

    /**
     * Creates the server with the given configuration information
     *
     * @param configuration all the server setup needs to be sent
     */
    public HttpServer(ServerConfiguration configuration) {
        this.configuration = configuration;
    }
    /**
     * Handlers waiting for work. Access is guarded by locking the vector itself, because both the
     * accept thread and every handler thread touch it.
     */
    private Vector idleHandlers = new Vector();

    public void addIdleHandler(Handler h) {
        synchronized (idleHandlers) {
            idleHandlers.addElement(h);
        }
    }

    public void run() {
        while (keepWorking) {
            ServerSocket ss = null;
            try {
                ss = createServerSocket();
                if (ss != null) {
                    setupHostName();
                    handleServerStarted();
                    // Wakes any thread waiting on this server's monitor once the socket is bound
                    // and the host name is set.
                    synchronized (this) {
                        this.notify();
                    }
                    ss.setSoTimeout(SOCKET_WAIT_TIMEOUT);
                    while (keepWorking) {
                        try {
                            Socket s = ss.accept();
                            handleClient(s);
                        } catch (SocketTimeoutException ignore) {
                        }
                    }
                } else {
                    // A null socket means no socket could be built, so the loop ends for good
                    // instead of retrying.
                    handleServerNotStarted();
                    return;
                }
            } catch (BindException be) {
                // most likely the port is already bound
                debug.exception(1, be);
                // Retries with the next port, so a busy 8080 becomes 8081. The finally block
                // closes the failed socket before the outer loop tries again.
                configuration.setPort(configuration.getPort() + 1);
            } catch (Exception e) {
                // Any other failure is only logged, and the outer loop rebuilds the socket with
                // the same settings while keepWorking holds.
                debug.exception(1, e);
            } finally {
                if (ss != null) {
                    try {
                        ss.close();
                    } catch (IOException ignore) {
                    }
                }
            }
        }
    }

    /**
     * Stops the server
     * The signal to stop will propagate on the next accept timeout
     */
    public void stop() {
        keepWorking = false;
    }

    /**
     * Callback on server state transition
     */
    protected void handleServerStarted() {
        System.out.println(ToolkitResources.getString("OTA_SERVER_START"));
    }

    /**
     * Callback on server state transition
     */
    protected void handleServerNotStarted() {
        Debug.warning("OTA server not started!");
    }

    protected void handleClient(Socket s) {
        Handler handler = getIddleHandler();
        handler.setSocket(s);
    }

    private Handler getIddleHandler() {
        Handler handler;
        synchronized (idleHandlers) {
            if (idleHandlers.isEmpty()) {
                handler = new Handler(this);
                // With no idle handler, a new one gets its own thread, which waits in wait() until
                // setSocket hands it this connection.
                new Thread(handler, "OTA Handler").start();
            } else {
                handler = (Handler) idleHandlers.elementAt(0);
                idleHandlers.removeElementAt(0);
            }
        }
        return handler;
    }

    protected void setupHostName() throws UnknownHostException {
        // Any host name other than DEFAULT_HOST is replaced with the local machine's canonical
        // name.
        if (!configuration.getHostName().equals(ServerConfiguration.DEFAULT_HOST)) {
            configuration.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
        }
    }

    protected ServerSocket createServerSocket() throws IOException {
        ServerSocket ss;
        // Port 0 lets the OS choose a free port. The chosen port is written back so getPort
        // reports the real one.
        if (configuration.getPort() == ServerConfiguration.NO_PORT_ASSIGNED) {
            ss = new ServerSocket(0);
            configuration.setPort(ss.getLocalPort());
        } else {
            ss = new ServerSocket(configuration.getPort());
        }
        return ss;
    }

    public int getPort() {
        return configuration.getPort();
    }

    public String getHostName() {

        return configuration.getHostName();
    }

    public File getRootDirectory() {
        return configuration.getRootDir();
    }
}
