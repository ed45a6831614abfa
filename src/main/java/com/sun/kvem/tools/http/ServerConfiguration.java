package com.sun.kvem.tools.http;

import java.io.File;

/**
 * Mutable holder whose setters accept any value without checks.
 */
public class ServerConfiguration {

	/**
	 * The port to be used to serve the requests.
	 */
	private int port;
	
	/**
	 * Path for the root directory to be used to serve files.
	 */
	private File rootDir;
	
	/**
	 * The host name to be used. If the specified name is not
	 * <code>DEFAULT_HOST</code>, the machine host name
	 * will be used.
	 */
	private String hostName;

	/**
	 * The default host name.
	 */
	public static final String DEFAULT_HOST = "localhost";
	
	/**
	 * Default port to be used so the port will be dynamically
	 * allocated. 
	 */
	public static final int USE_DYNAMIC_PORT = 0;
	

	/**
	 * Creates a new server configuration.
	 * @param port the port to use.
	 * @param rootDir the root directory.
	 * @param hostName the host name.
	 * @see ServerConfiguration
	 */
	public ServerConfiguration(int port, File rootDir, String hostName) {
		super();
		this.port = port;
		this.rootDir = rootDir;
		this.hostName = hostName;		
	}
	
	/**
	 * Copy contructor
	 * @param other
	 */
	public ServerConfiguration(final ServerConfiguration other) {
		// Copies field by field. The copy shares the same File and host-name String objects, but
		// its setters replace only its own fields.
		super();
		port = other.port;
		rootDir = other.rootDir;
		hostName = other.hostName;
	}

	public String getHostName() {
		return hostName;
	}

	public int getPort() {
		return port;
	}
	
	public File getRootDir() {
		return rootDir;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	/**
	 * Any port below 1 counts as dynamic, not only USE_DYNAMIC_PORT; for example -5 gives true
	 * while 1 gives false.
	 */
	public boolean willUseDynamicPort() {
		return port < 1;
	}
}
