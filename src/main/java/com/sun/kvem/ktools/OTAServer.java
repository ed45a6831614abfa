package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Implements a built-in OTA server.
 */
public class OTAServer {

    private static final Debug debug = Debug.create(OTAServer.class);

    /**
     * A pool of handlers waiting for sockets. All access synchronizes on the vector itself, and
     * both server threads share it.
     */
    private static Vector idleHandlers = new Vector();
    private static File rootDir;

    private static final String DEFAULT_HOST = "localhost";
    /**
     * -1 means no port chosen; the server then binds any free port and stores it here.
     */
    private static int httpPort = -1;
    private static int httpsPort = -1;
    private static String hostName = DEFAULT_HOST;
    private static HttpServer httpServerInstance;      
    private static HttpsServer httpsServerInstance;
    private static boolean keepRunning = true;

    /**
     * This class in used by KVEM as an OTA server
     * private constructor.
     */
    private OTAServer() {
    }

    /**
     * Returns OTA server port. Can be called after start method
     * is called.
     * @return  Returns -1 if server is not started.
     *          If the default port is used, then the
     *          default port is returned after server
     *          is started.
     */
    public static int getServerPort() {
        return httpPort;
    }

    /**
     * Returns HTTPS OTA server port.
     * Similiar to getServerPort().
     * @return  Returns -1 if server is not started.
     *          Returns HTTPS OTA server port.
     */
    public static int getHttpsServerPort() {
        return httpsPort;
    }

    /**
     * Returns host name of the machine on which OTA
     * server is running.
     */
    public static String getHostName() {
        return hostName;
    }

    /**
     * Returns base directory of OTA server.
     * @return  base directory.
     */
    public static File getRootDir() {
        return rootDir;
    }

    /**
     * OTA server starter.
     * @param  args Array of args as follows:
     *              [-port port_number] [-https_port port_number]
     *              [-dir base_dir] [-host host_name]
     *
     *              The server will attempt to bind to the port specified.
     *              If no port is specified, choose any available port.
     *              If port is not available, find the next available port.
     *
     *              The base directory defaults to the current directory.
     *
     *              The host name defaults to "localhost".
     */
    public static void start(String[] args) throws Exception {
        debug.println(1, "Args = {0}", args);
        parseArgs(args);

        // starts OTA HTTP server
        if (httpServerInstance == null) {
            // getHttpServer stores the singleton, so a later start() does not launch a second HTTP
            // thread.
            new Thread(HttpServer.getHttpServer(), "Http Server").start();
        }

        // starts OTA HTTPS server           
        if (httpsServerInstance == null) {
            new Thread(HttpsServer.getHttpsServer(),"Https Server").start();
            // httpsPort stays -1 until the HTTPS thread has bound its socket. On Linux the pause
            // gives it time before callers read the port.
            if (System.getProperty("os.name").toLowerCase().indexOf("linux")!=-1) {
                 // sleep to allow server socket time to init            
                 try{
                 Thread.sleep(2000);
                 }
                 catch(Exception e){e.printStackTrace();}
            } 
        }

    }

    /**
     * "-port" and "-https_port" step past their value. "-dir" and "-host" read the next argument
     * without skipping it, so that value is checked as an option on the next pass. A missing value
     * throws ArrayIndexOutOfBoundsException, and a non-numeric port throws NumberFormatException.
     */
    protected static void parseArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-port")) {
                i++;
                httpPort = Integer.parseInt(args[i]);
                debug.println(1, "Port = {0}", httpPort );
            }
            if (args[i].equals("-https_port")) {
                i++;
                httpsPort = Integer.parseInt(args[i]);
                debug.println(1, "HTTPS Port = {0}", httpsPort);
            }
            if (args[i].equals("-dir")) {
                rootDir = new File(args[i+1]);
                debug.println(1, "Dir = {0}", rootDir);
            }
            if (args[i].equals("-host")) {
                hostName = args[i+1];
                debug.println(1, "Host = {0}", hostName);
            }
        }
    }

    /**
    * Idle handlers add themselves to this queue.
    */
    public static void addIdleHandler(Handler handler) {
        synchronized (idleHandlers) {
            idleHandlers.addElement(handler);
        }
    }

    /**
     * Accepts null, for when binding failed before the socket was assigned. Close errors are
     * ignored.
     */
    private static void closeServerSocket(ServerSocket server) {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignore) {
            }
        }
    }

    static class HttpServer implements Runnable {

        private HttpServer() { }

        public static HttpServer getHttpServer() {
            if (httpServerInstance == null) {
                httpServerInstance = new HttpServer();
            }
            return httpServerInstance;
        }

        public void run() {
            System.out.println(
                    ToolkitResources.getString("OTA_SERVER_START"));
	    // Each pass binds a new server socket. Any failure closes it and the loop tries again.
	    while (keepRunning) {
                ServerSocket server = null;
                try {
                    Socket socket = null;

                    if (httpPort == -1) {
                        server = new ServerSocket(0);
                        httpPort = server.getLocalPort();
                    }
                    else {
                        server = new ServerSocket(httpPort);
                    }

                    /* Resolve hostname when port is available */
                    if (!hostName.equals(DEFAULT_HOST)) {
                        hostName = InetAddress.getLocalHost().getCanonicalHostName();
                    }

                    Handler handler = null;
                    while (true) {
                        socket = server.accept();
                        handler = null;
                      
                        // An idle handler is taken, or a new handler thread started, under the
                        // lock, so the two server threads never hand sockets to the same handler.
                        synchronized (idleHandlers) {
                            if (idleHandlers.isEmpty()) {
                                handler = new Handler();
                                handler.setSocket(socket);
                                new Thread(handler, "OTA Handler").start();
                            } else {
                                handler = (Handler) idleHandlers.elementAt(0);
                                idleHandlers.removeElementAt(0);
                                handler.setSocket(socket);
                            }
                        }
                    }
                } catch (BindException be) {
                       debug.exception(1, be);
                       httpPort++;
                } catch (Exception ex) {
                    debug.exception(1, ex);
                } finally {
                    closeServerSocket(server);
                }
            }
        }

    }


    static class HttpsServer implements Runnable {

        private char[] keystorepass = "password".toCharArray();
        private char[] keypassword = "password".toCharArray();

        private SSLServerSocket serverSocket = null;
        private SSLServerSocketFactory ssf = null;

        /**
         * Loads serverkeystore.ks from the APPDB directory. Any failure leaves ssf null, and run()
         * then logs a warning and returns without serving HTTPS.
         */
        private HttpsServer() {
            try {
                /* Initialise the HTTPS context and parameters */

                KeyStore keystore = KeyStore.getInstance("JKS","SUN");
                keystore.load(new FileInputStream(
                    new File(ToolkitDirs.APPDB, "serverkeystore.ks")), keystorepass);

               /*
                 * Set up a key manager for server authentication
                 *
                 */
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
                kmf.init(keystore, keypassword);

                SSLContext sc = SSLContext.getInstance("SSLv3");
                sc.init(kmf.getKeyManagers(), null, null);
                ssf = sc.getServerSocketFactory();
            } catch (Exception e) {
                debug.exception(1, e);
            }
        }

        public static HttpsServer getHttpsServer() {
            if (httpsServerInstance == null) {
                httpsServerInstance = new HttpsServer();
            }
            return httpsServerInstance;
        }

        public void run() {
            while (keepRunning) {
                try {
                    Socket socket = null;
                    // Without a socket factory there is nothing to bind, so the loop ends after
                    // one warning.
                    if (ssf != null) {
                        if (httpsPort == -1) {
                            serverSocket = (SSLServerSocket)ssf.createServerSocket(0);
                            httpsPort = serverSocket.getLocalPort();
                        }
                        else {
                            serverSocket = (SSLServerSocket)ssf.createServerSocket(httpsPort);
                        }

                        /* Resolve hostname when port is available */
                        if (!hostName.equals(DEFAULT_HOST)) {
                            hostName = InetAddress.getLocalHost().getCanonicalHostName();
                        }
                        System.out.println(
                            ToolkitResources.getString("HTTPS_SERVER_START"));

                        Handler handler = null;
                        while (true) {
                            socket = serverSocket.accept();
                            handler = null;
                      
                            synchronized (idleHandlers) {
                                if (idleHandlers.isEmpty()) {
                                    handler = new Handler();
                                    handler.setSocket(socket);
                                    new Thread(handler, "OTA Handler").start();
                                } else {
                                    handler = (Handler) idleHandlers.elementAt(0);
                                    idleHandlers.removeElementAt(0);
                                    handler.setSocket(socket);
                                }
                            }
                        }
                    }
                    else {
                        Debug.warning("HTTPS server not started!");
                        return;
                    }
                } catch (BindException be) {
                    debug.exception(1, be);
                    // Same retry rule as HTTP: a busy port moves on to the next one.
                    httpsPort++;
                } catch (Exception ex) {
                    debug.exception(1, ex);
                } finally {
                    closeServerSocket(serverSocket);
                    // Cleared so a failed bind on the next pass does not close an already closed
                    // socket again.
                    serverSocket = null;
                }
            }
        }
    }
}
