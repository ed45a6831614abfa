package com.sun.kvem.tools.http;

import java.io.File;
import java.io.InputStream;

/**
 * Fixed key store settings read by HttpsServer while it is being constructed.
 */
public class SecureServerConfiguration extends ServerConfiguration {
    
	private static final String KEYSTORE_NAME = "serverkeystore.ks";
	
	/**
	 * Creates a copy of a secure server configuration.
	 * @param other the configuration to copy.
	 * @see ServerConfiguration
	 */
	public SecureServerConfiguration(SecureServerConfiguration other) {
		super(other);
	}
			
	/**
	 * Creates a new secure server configuration.
	 * @param port the port to use.
	 * @param rootDir the root directory.
	 * @param hostName the host name.
	 * @see ServerConfiguration
	 */
	public SecureServerConfiguration(int port, File rootDir, String hostName) {
		super(port, rootDir, hostName);
	}

	public String getKeyStoreFormat() {
		return "JKS";
	}
	
	public String getKeyStoreProvider() {
		return "SUN";
	}
	
	public InputStream getKeyStoreAsStream() {
		// Looked up through the current thread's context class loader; null when the resource is
		// absent.
		return Thread.currentThread().getContextClassLoader().
					getResourceAsStream(KEYSTORE_NAME);
	}
	
	public char[] getKeyStorePassword() {
		return "password".toCharArray();
	}
	
	public String getKeyManagerAlgorithm() {
		return "SunX509";
	}
	
	public char[] getKeyPassword() {
		return "password".toCharArray();
	}
	
	public String getSSLProtocol() {
		return "SSLv3";
	}	
}
