package com.sun.kvem.comm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A thread to write data to the serial port.
 *
 */
public class SerialWriter implements Runnable {
	
	private OutputStream out;
	private String strIn;
    
	/**
     * Creates a new instance of 'SerialWriter'.
     * 
     * @param strIn the string to write.
     * @param out the stream for the serial port.
     */
    public SerialWriter (String strIn, OutputStream out) {
        this.out = out;
        this.strIn = strIn;
    }
    
	/**
     * Writes the string to the serial port.
     */
	public void run () {
        try
        {
        	// Uses the platform default charset; a write error is dropped without notice.
        	out.write(strIn.getBytes());
        }                
        catch (IOException e)
        {
        }            
	}	
}
