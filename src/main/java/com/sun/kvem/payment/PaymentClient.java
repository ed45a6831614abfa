package com.sun.kvem.payment;

import com.sun.kvem.environment.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class implements a PaymentClient server, accepting connections from local clients
 * and notifying the current {@link RequestListener}, if any, about incoming requests.
 */
public class PaymentClient implements Runnable {

    private static final Debug debug = Debug.create(PaymentClient.class);
    
    private static final String DEFAULT_HOST = "localhost";
    
    /** The name of the host where the payment console is running. */
    private static String hostName = DEFAULT_HOST;

    private boolean timeToDie = false;
    private ServerSocket serverSocket = null;
    private int port = -1;
    private RequestListener listener;

    /**
     * Constructs a PaymentClient server, listening on a randomly assigned
     * port number.
     */
    public PaymentClient() throws IOException {
        this(-1);
    }

    /**
     * Constructs a PaymentClient server, listening on the given port.
     * @param port TCP port number the server will listen on. A port of -1
     * means that the port will be assigned automatically.
     */
    public PaymentClient(int port) throws IOException {
    	// ServerSocket(0) lets the OS pick a free port, which is then read back.
    	if (port == -1) {
    		serverSocket = new ServerSocket(0);
    		this.port = serverSocket.getLocalPort();
    	}
    	else {
    		this.port = port;
			serverSocket = new ServerSocket(port);
		}
    	
    	if (!hostName.equals(DEFAULT_HOST))
    	{
    		hostName = InetAddress.getLocalHost().getCanonicalHostName();
    	}
    	
    	// Publishes host and port, for example "localhost:51234", in a system property.
    	System.setProperty("payment.console.url", hostName + ":" + this.port);
    }
    
    /**
     * Starts the thread which waits for connections.
     * @throws IOException 
     */
    public void startClient() throws IOException {
        new Thread(this).start();
    }

    /**
     * Stops the thread which waits for connections.
     */
    public void stopClient() {
        // The flag alone cannot wake a blocked accept(). Closing the socket makes accept() throw,
        // which ends run().
        timeToDie = true;
        try {
            serverSocket.close();
        } catch (Exception ioe) {
            debug.exception(1, ioe);
        }
    }
    
    /**
     * Returns the TCP port number used by this PaymentClient server.
     */
    public int getPort() {
    	// Read from the socket; after construction it equals the port field.
    	return this.serverSocket.getLocalPort();
    }
    
    /**
     * Returns a string representation of the IP address associated with this PaymentClient server's host.
     */
    public String getAddress() {
    	try {
    		return InetAddress.getLocalHost().getHostAddress();
    	}
    	catch (Exception ex) {
    		debug.exception(1, ex);
    		return null;
    	}
    }
    
    /**
     * Opens a connection, gets the Message and distributes it locally.
     */
    public void run() {
        try {
            while (!timeToDie) {
                // open a connection, no timeout
                Socket socket = serverSocket.accept();
                // Start a request handler
                try {
                    new RequestHandler(socket).processRequest();
                } catch (IOException e) {
                    debug.exception(1, e);
                }
            }
        } catch (IOException ioe) {
            // Also reached on a normal stop, since closing the socket makes accept() throw.
            debug.exception(1, ioe);
        }
    }
    
    /**
     * Sets the request listener.
     * @param l the new listener, <code>null</code> if no
     *          request listener.
     */
	public void setRequestListener(RequestListener l) {
		listener = l;
	}

    /**
     * Private inner class to process incoming
     * client server requests
     */
    class RequestHandler {
        Socket socket;
        BufferedReader in;

        public RequestHandler(Socket socket) throws IOException {
            // Save the socket
            this.socket = socket;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        }

        public void processRequest() throws IOException {
            String line = in.readLine();
            // Incoming lines are only read while a listener is set.
            if(listener != null) {
                while (line != null) {
                    // readLine strips the line terminator, so '\n' is added back for display.
                    listener.notifyIncomingRequest(line + '\n');
                    line = in.readLine();
                }
            }
        }
    }
    
    public interface RequestListener {
    	public void notifyIncomingRequest(String request);
    }
    
    /**
     * Empty default, so a subclass overrides only the callback it needs.
     */
    public static class RequestListenerAdapter implements RequestListener {
    	public void notifyIncomingRequest(String request) {
			//do nothing
		}
    }
}
