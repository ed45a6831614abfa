/*
 * Serves the folder holding an application file over a local HTTP server and builds a URL to that
 * file. start replaces any running server, runs the new one on its own thread, waits for it, then
 * forms the URL; stop shuts it down and clears the URL.
 */
package com.sun.kvem.environment;

import com.sun.kvem.ktools.http.HttpServer;
import com.sun.kvem.ktools.http.ServerConfiguration;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class InstallServer {
    
    /**
     * The HttpServer
     */
    private HttpServer httpServer;
    /**
     * The Application URL resource
     */
    private String applicationURL;
    
    
    public void stop() {
	if (httpServer == null) {
	    return;
	}
	
	//Stop threads
	httpServer.stop();
	httpServer = null;
	
	applicationURL = null;
    }
    
    public void start(File applicationFile) {
	
	if (httpServer != null) {
	    stop();
	}
	
	ServerConfiguration config = 
		new ServerConfiguration(-1, applicationFile.getParentFile(), 
				    "localhost");
	
	httpServer = new HttpServer(config);
	
	//Creating httpserver thread:
	Thread t = new Thread(httpServer);
	
	// The thread starts while this monitor is held, so a notify from the server cannot come before
	// wait begins.
	synchronized (httpServer) {
	    t.start();
	    
	    try {
		httpServer.wait();
		
	    } catch (InterruptedException e) {
	    }
	}
	System.out.println("Http server started...");
        try {
	    applicationURL = "http://" + 
			InetAddress.getLocalHost().getHostAddress()
			 + ":" + httpServer.getPort() + "/" + 
			 applicationFile.getName();

	    System.out.println("application deployed on " +
					    applicationURL);

	} catch (UnknownHostException ex) {
	}

    }
    
    public String getApplicationURL() {
	return this.applicationURL;
    }
    
    
    public static boolean isURL(String str){
	if (str != null && str.startsWith("http://")) {
	    return true;	
	} else {
	    return false;
	}
    }
    
}
