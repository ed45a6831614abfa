package com.sun.kvem.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A thread to read data from the serial port.
 *
 */
public class SerialReader implements Runnable {
	
	private InputStream in;
	private OutputStream out;
    
	/**
     * Creates a new instance of 'SerialReader'.
     * 
     * @param in the stream from the serial port.
     * @param out the stream for the console.
     */
    public SerialReader (InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }
    
	/**
     * Copies data from the serial port to the console stream until the
     * stream ends or the connection is closed.
     */
	public void run () {
        byte[] buffer = new byte[128];
        int len = -1;
        try {
            // read blocks, so the connected flag is only checked after data comes in; after close
            // the loop ends on the next read or on an IOException.
            while ((len = in.read(buffer)) > -1) {
                // Data already read is forwarded before the flag is checked, so the last chunk is
                // not lost.
                out.write(buffer,0,len);
				if (!SerialComm.isConnected()) { 
					break;
				}
            }
        } catch (IOException e) { e.printStackTrace(); }           
	}	
}
