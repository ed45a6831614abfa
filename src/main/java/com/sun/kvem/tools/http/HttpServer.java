package com.sun.kvem.tools.http;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Multi-threaded HTTP server. An instance of this class
 * can be configured prior to be started.
 * 
 * @see ServerConfiguration
 */
public class HttpServer extends Thread {
	
	private static final Logger LOGGER = Logger.getLogger(HttpServer.class);
		
	/**
	 * Milliseconds accept() may block; this bounds how long stopServing takes to be noticed.
	 */
	public static final int SOCKET_WAIT_TIMEOUT = 5000;
	
	protected ServerConfiguration configuration;
	private volatile boolean keepWorking = true;
	/**
	 * Handed by reference to every handler, so changes here reach handlers already created.
	 */
	private List<RequestListener> listeners = new ArrayList<RequestListener>();
	/**
	 * Handlers waiting for a client; a handler re-adds itself after each request.
	 */
	private final Vector<Handler> idleHandlers =  new Vector<Handler>();
	/**
	 * Every handler ever created, kept so stopAllHandlers can reach each of them.
	 */
	private final Vector<Handler> handlers =  new Vector<Handler>();
	
    /**
     * Creates an HTTP server with the given configuration.
     */
    public HttpServer(ServerConfiguration configuration) {
    	super("HTTP Server");
    	this.configuration = configuration;
	}
    
    public void addIdleHandler(final Handler handler) {
    	synchronized (idleHandlers) {
			idleHandlers.addElement(handler);
		}
    }
   
    /**
     * The outer loop retries binding: a BindException on port 8080 moves to 8081 and tries again.
     * Any other exception ends the server.
     */
    public void run() {
    	while (keepWorking) {

    		ServerSocket serverSocket = null;

    		try {
    			serverSocket = createServerSocket();

    			if (serverSocket == null) {
    				handleServerNotStarted();
    				return;
    			}

    			setupHostName();
    			handleServerStarted();
    			
    			synchronized(this) {
    				// Wakes one thread waiting on this server object once the socket is bound.
    				notify();
    			}
    			
    			// This is used so that if this server is no longer serving
    			// (stopServing was called) we will check this flag, and
    			// quit waiting in the socket.
    			serverSocket.setSoTimeout(SOCKET_WAIT_TIMEOUT);
    			
    			Socket client;
    			LOGGER.debug("Accepting connections on " + serverSocket);    			
    			while (keepWorking) {    				
    				try {
    					client = serverSocket.accept();
    				}
    				catch (SocketTimeoutException e) {
						// The timeout only serves to recheck keepWorking.
						continue;
					}

    				handleClient(client);
    			}
    		}
    		catch (BindException e) {
    			// that port is currently being used.
    			// so try other ones.
    			LOGGER.error(e, e);
    			configuration.setPort(configuration.getPort() + 1);
    		}
    		catch (Exception e) {
    			LOGGER.error(e, e);
    			keepWorking = false;
    		}
    		finally {
    			try {
    				if (serverSocket != null && !serverSocket.isClosed()) {
    					serverSocket.close();
    				}
    			}
    			catch (IOException ignore){}
    		}
    	}
    	
    	// Handlers are stopped only after the accept loop has ended.
    	stopAllHandlers();
    }
    
    public void addRequestListener(RequestListener listener) {
    	listeners.add(listener);
    }
    
    public void removeRequestListener(RequestListener listener) {
    	listeners.remove(listener);
    }
    
    /**
     * Each stopHandling call blocks until that handler finishes its current client.
     */
    private void stopAllHandlers() {
    	synchronized (handlers) {
    		while(handlers.size() > 0) {
    			Handler handler = handlers.remove(0);
    			handler.stopHandling();
    		}
			
		}
    }
    
	/**
     * Asks the server to quit. The server thread waits in
     * serverSocket.accept() at most SOCKET_WAIT_TIMEOUT milliseconds,
     * then notices the flag, stops all handlers and quits.
     * 
     * @see #run()
     * @see #SOCKET_WAIT_TIMEOUT
     */
    public void stopServing() {
    	keepWorking = false;
    }
    
    protected void handleServerStarted() {
    	LOGGER.info("HTTP server started!");
    }
    
    protected void handleServerNotStarted() {
    	LOGGER.warn("OTA server not started!");
    }

    protected void handleClient(Socket client) {
		// Runs on the server thread; the chosen handler wakes up with the client socket.
		getIdleHandler().setSocket(client);
	}

	private Handler getIdleHandler() {
		synchronized (idleHandlers) {
			// The oldest idle handler is reused first; a new one is made only when none is idle.
			return idleHandlers.isEmpty() ? createNewHandler() : idleHandlers.remove(0);
		}
	}

    /**
     * Creates a new instance of a specific handler
     * that will handle requests.
     * 
     * @return the new handler.
     */
    protected Handler createNewHandler() {
    	final Handler handler = new Handler(this, "HTTP server handler " 
    			+ (handlers.size() + 1));
    	
    	handler.setRequestListeners(listeners);
		synchronized (handlers) {
			handlers.add(handler);
			// Started under the lock so stopAllHandlers sees it. If setSocket runs before the new
			// thread reaches its wait, run() finds the socket already set.
			handler.start();
		}
		return handler;
    }
    
    protected void setupHostName() throws UnknownHostException {
    	// Unless the default host is used, take the local host name.
		if (!configuration.getHostName().equals(ServerConfiguration.DEFAULT_HOST)) {
			configuration.setHostName(InetAddress.getLocalHost().getCanonicalHostName());
		}
    }
    
    /**
     * @return ServerSocket instance for the current configuration.
     */
    protected synchronized ServerSocket createServerSocket() throws IOException {
    	final ServerSocket serverSocket;      
        
    	// With a dynamic port the system picks a free one, and it is written back so getPort
    	// reports it. A fixed port binds only to the configured host's address.
    	if (configuration.willUseDynamicPort()) {
    		serverSocket = new ServerSocket(ServerConfiguration.USE_DYNAMIC_PORT);
    		configuration.setPort(serverSocket.getLocalPort());
    	} else {
    		serverSocket = new ServerSocket();
    		serverSocket.bind(new InetSocketAddress(InetAddress.getByName(configuration.getHostName()), 
    				configuration.getPort()));
    	}        
    	return serverSocket;
    }
    
    /**
     * @return the port to be used to server.
     */
	public synchronized int getPort() {
		return configuration.getPort();
	}
	
	/**
	 * @return the host name to be used to server.
	 */
	public synchronized String getHostName() {
		return configuration.getHostName();
	}

	/**
	 * @return the root directory to be used to server.
	 */
	public synchronized File getRootDirectory() {
		return configuration.getRootDir();
	}	
}
