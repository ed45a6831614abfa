/*
 * Keeps the host, port and root directory set through the setters and runs an HTTP server built
 * from them. start launches a server only when none is running, and stop asks it to quit and
 * forgets it, so the next start builds a fresh server from the current settings.
 */
package com.sun.jme.toolkit.tools.server;

import com.sun.kvem.tools.http.HttpServer;
import com.sun.kvem.tools.http.RequestListener;
import com.sun.kvem.tools.http.ServerConfiguration;

import java.io.File;

public class HttpServerRunner implements HttpServerRunnerMBean {
	
	protected String host;
	protected int port;
	protected File rootDir;

	private transient HttpServer server;

	public void setPort(int port) {
		this.port = port;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setRootDir(File rootDir) {
		this.rootDir = rootDir;
	}

	public void start() {
		if (server == null) {
			ServerConfiguration conf = new ServerConfiguration(port, rootDir, host);
			server = new HttpServer(conf);
			server.start();
		}
	}

	public void stop() {
		if (server != null) {
			server.stopServing();
			server = null;
		}
	}

	/**
	 * Does nothing when no server is running, so listeners added before start are never
	 * registered.
	 */
	public void addRequestListener(RequestListener listener) {
		if (server != null) {
			server.addRequestListener(listener);
		}
	}

	public void removeRequestListener(RequestListener listener) {
		if (server != null) {
			server.removeRequestListener(listener);
		}
	}
	
}
