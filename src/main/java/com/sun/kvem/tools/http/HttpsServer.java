/*
 * Serves files like the plain server but over SSL, and changes only how the listening socket is
 * made and the start messages. The constructor loads a key store from the configuration,
 * initialises a key manager and SSL context, and keeps the resulting server socket factory. Any
 * failure is logged and leaves the factory null. createServerSocket then returns null, which the
 * inherited run loop reports as not started before it returns.
 */
package com.sun.kvem.tools.http;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.log4j.Logger;

public class HttpsServer extends HttpServer implements Runnable {
	
	private static final Logger LOGGER = Logger.getLogger(HttpsServer.class);
	
	private SSLServerSocketFactory ssf;
	
	public HttpsServer(final SecureServerConfiguration configuration) {
		super(configuration);
		try {
			// Load the key store.
			SSLContext sc;
			final KeyStore ks;

			ks = KeyStore.getInstance(
					configuration.getKeyStoreFormat(), 
					configuration.getKeyStoreProvider());

			ks.load(
					configuration.getKeyStoreAsStream(), 
					configuration.getKeyStorePassword());

			// Set up key manager factory to use our key store
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(
					configuration.getKeyManagerAlgorithm());

			kmf.init(ks, configuration.getKeyPassword());

			// Create the SSL context
			sc = SSLContext.getInstance(configuration.getSSLProtocol());
			sc.init(kmf.getKeyManagers(), null, null);

			// Create the server socket factory
			ssf = sc.getServerSocketFactory();
		} catch (Exception e) {
			LOGGER.error(e, e);
		}			
	}
	
	@Override
	protected void handleServerStarted() {
		System.out.println("HTTPS server started!");		
	}
	
	@Override
    protected void handleServerNotStarted() {
		LOGGER.warn("HTTPS server not started!");
	}
	
	@Override
	protected ServerSocket createServerSocket() throws IOException {
		// The SSLServerSocketFactory will try to create
		// the appropriate type of Socket. Casting to
		// SSLServerSocket is safe.
    	SSLServerSocket serverSocket;

    	if (ssf == null) {
    		return null;
    	}
    	
		if (configuration.willUseDynamicPort()) {
			serverSocket = (SSLServerSocket)ssf.createServerSocket(ServerConfiguration.USE_DYNAMIC_PORT);
    		// Stores the port the system picked so that getPort reports the real one.
    		configuration.setPort(serverSocket.getLocalPort());
    	} else {
    		// Only the port is passed, not the configured host name, so the socket listens on
    		// every local address.
    		serverSocket = (SSLServerSocket)ssf.createServerSocket(configuration.getPort());
    	}
		return serverSocket;
	}
}
