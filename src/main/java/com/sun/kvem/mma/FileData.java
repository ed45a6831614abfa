package com.sun.kvem.mma;

import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;

/**
 * Used by the TunerBridge class to encapsulate socket communication 
 * (transport of media data from KVEM to Run Dialog and KVM) test 
 * harness with a given file.
 *
 */

class FileData {

    // path to the toolkit media directory
    private static final String toolkitLibDir = ToolkitDirs.LIB + "media" + File.separator;

    private File                file;
    private int                 fileSize;
    private FileInputStream     fileInStream;
    private byte[]              buffer;
    
    private Socket 				clientSocket;
	private OutputStream 		radioOutStream;

    /**
     * Create a new FileData object and determine the size of the given
     * file.
     *
     */
    public FileData(String filename, int bufsize) {
		// Names are resolved relative to the toolkit media directory.
		file = new File(toolkitLibDir + filename);
		// A missing file yields 0. Sizes above the int range do not fit this cast.
		fileSize = (int)file.length();
		buffer = new byte[bufsize];
    }
    
    public boolean acceptSocket(ServerSocket server) {
    	/* Use the server socket to accept a connect request from the KVEM
    	 * code that needs a media stream. Bind the socket and open
    	 * its output stream.*/
		try {
			// Blocks until a client connects.
			clientSocket = server.accept();
			radioOutStream = clientSocket.getOutputStream();
			return true;
		} catch (SocketException e) {
			/* accept() fails with a SocketException when the server
			 * socket is closed */
			clientSocket = null;
			return false;
		} catch (NullPointerException e) {
			/* If no server socket was given */
			return false;
		} catch (IOException e) {
			System.err.println ("TunerBridge failed to open communication channel: " + e.getMessage()); 
			return false;
		}
	}

	public boolean writeSocket() {
		/* Open a FileInputStream and use it to read bytes from 
		 * the file and 'transmit' them to the KVEM via our socket.  
		 * Keep track of the number of bytes transmitted so that we
		 * can return a successful completion status when appropriate.
		 * */
		boolean success;
		try {
			// A new stream on every call, so each delivery starts at the beginning of the file.
			fileInStream = new FileInputStream(file);
			int totalbytes = 0;
			int numbytes = -1;
			while (true) {
				numbytes = fileInStream.read(buffer);
				// Make sure we didn't reach end of file
				if (numbytes < 0)
					break;
				// The byte count is compared with fileSize so sending stops at the size measured
				// in the constructor.
				totalbytes += numbytes;
				/* Write to the OutputStream in byte format. */
				radioOutStream.write(buffer,0,numbytes);
				// check if we're done
				if (totalbytes >= fileSize)
					break;
			}
			// Success only if exactly fileSize bytes were sent. A file that shrank since
			// construction reports failure.
			if (totalbytes == fileSize)
				success = true;
			else
				success = false;
		} catch (SocketException e) {
			clientSocket=null;
			success = false;
		} catch (NullPointerException e) {
			success = false;
		} catch (IOException e) {
			System.err.println ("TunerBridge failed to deliver media data: " + e.getMessage());
			success = false;
		}
		// close the File input stream.  Set the object value to
		// null to prevent trying to close it a second time
		try {
			if (fileInStream != null)
				fileInStream.close();
		} catch (IOException e) {
			System.err.println ("TunerBridge failed to close communication channel: " + e.getMessage());
			success = false;
		}
		fileInStream=null;	
		return success;
	}

	public synchronized boolean closeSocket() {
    	/* Close the socket and delete the object associated with 
		 * it. */
		boolean success = true;
		// The stream and the socket are closed separately, so a failure on one still lets the
		// other close.
		try {
			if (radioOutStream != null)
				radioOutStream.close();
		} catch (IOException e) {
			System.err.println ("TunerBridge failed to close communication channel: " + e.getMessage());
			success = false;
		}
		radioOutStream=null;	
		try {
			// clientSocket may be null if acceptSocket failed
			if (clientSocket != null)
				clientSocket.close();
		} catch (IOException e) {
			System.err.println ("TunerBridge failed to close communication channel: " + e.getMessage());
			success = false;
		}
		clientSocket = null;
    	return success;
	}

}
