package com.sun.kvem.mma;

import java.net.ServerSocket;

/**
 * Used by the TunerBridge class to associate an individual instance of 
 * a thread with each media file being transported, so that 
 * multiple files can be supported internally.
 */

class SocketThread extends Thread {

		/* ServerSocket to be given this thread by the KVEM code that needs a
		 * media stream */
		private ServerSocket server;
		/* FileData object through which the media file data is provided */
		private FileData fileData;

		public SocketThread(ServerSocket theserver, FileData thefiledata) {
				super();
    			/* Save ServerSocket and FileData to be given this thread */
				server=theserver;
				fileData=thefiledata;
		}
		
		public void run() {
				// Let the creator know that the thread has started
				synchronized(this) { notifyAll(); }
				try {
						// && stops at the first false, so writeSocket and closeSocket run only
						// after the steps before them succeed.
						boolean success = fileData.acceptSocket(server) && fileData.writeSocket() && fileData.closeSocket();
				} catch (Exception e) {
						System.err.println ("run-time exception in TunerBridge thread: " + e.getMessage());
				}
				// References are dropped so the finished thread keeps nothing alive.
				server = null;
				fileData = null;
		}

}
