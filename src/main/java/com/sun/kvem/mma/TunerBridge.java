package com.sun.kvem.mma;

import java.net.ServerSocket;
import java.util.Hashtable;

/**
 * Simulates the Tuner bridge by setting up a socket-based pipe 
 * connecting to data sources to the KVEM code that uses them.
 */

public class TunerBridge {

		/* Media file data indexed by the hash index given to openSocket */
		private static Hashtable fileHash = new Hashtable(5);

		// Socket (pipe) from KVEM code to Toolkit code
		static ServerSocket serverSocket=null;
		static int port=-1; // Port of the server socket, -1 if none



		/**
		 * Initialize the server socket so we can listen for client
		 * connections
		 */
		private static void initServer() {
				try {
						/* Create a server socket on any available platform port 
						 * and save the result of that call */
						serverSocket = new ServerSocket(0);
						port = serverSocket.getLocalPort();
				} catch (Exception e) {
						serverSocket=null;
						port=-1;
						System.err.println ("Failed to inintialize TunerBridge server socket connection: " + e.getMessage()); 
				}
		}
		

		/**
		 * Shutdown the listening port allocated by initServer when it 
		 * is no longer needed.  Note that this method does not remove
		 * the association between the port number and the encoding
		 * used to retrieve the data file used to fill the port.
		 */
		private static void finiServer() {
				try {
						if (serverSocket!=null) {
								serverSocket.close();
								serverSocket=null;
								port=-1;
						}
				} catch (Exception e) {
						System.err.println ("Failed to terminate TunerBridge server socket connection: " + e.getMessage()); 
				}
		}
		
		
		// Lock on TunerBridge server socket access
		private static Object socketLock = new Object();
	

		/**
		 * Provides the "Tuner Bridge" port number, opening the server
		 * socket if needed.
		 */
		public static int getPort() {
				// The server socket is opened on first use and again after finiServer resets port
				// to -1.
				if (port <= 0) {
						initServer();
				}
				return(port);
		}


		/**
		 * Clean up server socket object if it's no longer needed.
		 */
		public static boolean closePort() {
				// Determine if there are any open ports anymore
				synchronized(TunerBridge.fileHash) {
						// The server socket is shut down only when no file is registered.
						if (TunerBridge.fileHash.size() == 0) {
								finiServer();
						}
				}
				return(true);
		}
		
		
		/**
		 * Opens a communication channel with the KVEM media playback
		 * code through a dedicated SocketThread object, which delivers
		 * the given media file. The file data is stored under the given
		 * hash index.
		 */
		public static boolean openSocket(int hashindex, String enc, int bufsize){
						
				// Without a server socket no thread is started, yet the result is still true.
				if (port > 0) {
						FileData fd = null;    
						try {
									fd = new FileData(enc, bufsize);
									// Reusing an index replaces the earlier entry without closing
									// it.
									fileHash.put(new Integer(hashindex),fd);
									// Starts are serialized, so one thread at a time is started
									// and awaited.
									synchronized (socketLock) {
												/* Start a SocketThread to deliver the file through
												 * the server socket */
												Thread tunerBridgeThread = new SocketThread(serverSocket,fd);
												tunerBridgeThread.start();
												/* Wait until the thread has started */
												synchronized(tunerBridgeThread) {
															try { 
																	// Waits up to 5 s for the thread to signal that it
																	// has started.
																	tunerBridgeThread.wait(5000);
															} catch (InterruptedException e) {}
												}
									}
					
						} catch (Exception e) {
							System.err.println ("TunerBridge failed to open communication channel: " + e.getMessage()); 
							return(false);
						}
				}
				return(true);
		}


		/*
		 * Close the socket attached to the SocketThread object.
		 */
		public static boolean closeSocket(int hashindex) {
				boolean success = true;
				// Integer keys compare by value, so a new Integer finds the stored entry.
				Object so = fileHash.get(new Integer(hashindex));
				if (so != null) {
						((FileData)so).closeSocket();
						fileHash.remove(new Integer(hashindex));
				}
				return(success);
		}
}
