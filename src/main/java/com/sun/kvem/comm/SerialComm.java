package com.sun.kvem.comm;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

/**
 * Manages all serial communications.
 *
 */
public class SerialComm {
	
	ComProperties comPropPointer;	// Holds the settings of the communication port
    private InputStream inputStream = null;	// Input stream mechanism
	private OutputStream outputStream = null;	// Output stream mechanism
	private OutputStream sout;	// Receives the data read from the port
	private SerialPort serialPort;	// A pointer to the opened communication port
	/**
	 * Static, so all instances share one connection flag and every SerialReader stops when any
	 * instance closes.
	 */
	private static boolean connected = false; // The connection state
	private Thread readThread;	// A thread for the serial port communication
	
	private String strIn = null;	// The string to send
	public void setStrIn (String st) { strIn = st; }
    /**
     * Determines if we are connected to a serial port or not.
     *
     * @return  the current state of the connection between the KVEM and the
     *          serial port of choice.
     */
	public static boolean isConnected() { return connected; }
	
    /**
     * Opens and establishes connection with a specific serial port.
     */
	public void connect() throws Exception {
		CommPortIdentifier  portId;
        //set port
        portId = CommPortIdentifier.getPortIdentifier(comPropPointer.getPortName());
        // A busy port is only reported on the console; connect returns with no exception and
        // connected stays false.
        if (portId.isCurrentlyOwned()) {
            System.out.println ("Error: Port is currently in use");
        } else {
            //open port
        	serialPort = (SerialPort)portId.open(this.getClass().getName(), 2000);
            try {
                //set communication settings
                serialPort.setSerialPortParams(	comPropPointer.getBaudRate(), comPropPointer.getDataBits(),
      											comPropPointer.getStopBits(), comPropPointer.getParity());
                serialPort.setFlowControlMode(comPropPointer.getFlowControl());
                    }
            catch (Exception e) { e.printStackTrace(); return; }
			//if arrived here, then a connection have been succesfuly established
			connected = true;
			// get the input stream
			inputStream = serialPort.getInputStream();
			//start the serial reader
            new Thread (new SerialReader (inputStream, sout)).start ();
		}
	}
	
    /**
     * Sends data to a specific serial port.
     */
    public void sendToDevice(String strSend) throws Exception {
    	// Fails if connect has not opened a port. Each call starts a new writer thread, so the
    	// order of several quick sends is not guaranteed.
    	outputStream = serialPort.getOutputStream();
        new Thread (new SerialWriter (strSend, outputStream)).start ();
    }
    
	/**
	 * Constructs an enumeration of the CommPortIdentifier.
	 *
	 * @return Enum of CommPortIdentifier
	 */
	public Enumeration availablePortIdentifiers() {	return CommPortIdentifier.getPortIdentifiers(); }
	
	/**
	 * Constructs a list of available port names.
	 *
	 * @return Object of an array of the names of the serial ports available to the system
	 *         for connection.
	 */
	public Object[] availablePortNames() {
		Enumeration portEnum;
		CommPortIdentifier portIdentifier;
		ArrayList arrListPorts = new ArrayList();	// a list of the names of available ports
		// get all available ports
		portEnum = CommPortIdentifier.getPortIdentifiers();
		while (portEnum.hasMoreElements()) {
			portIdentifier = (CommPortIdentifier) portEnum.nextElement();
			// Only serial ports that nobody owns are listed, so a port this program already has
			// open is left out.
			if (portIdentifier.getPortType() == CommPortIdentifier.PORT_SERIAL &&
			    !portIdentifier.isCurrentlyOwned())
				arrListPorts.add(portIdentifier.getName());
		}
		return arrListPorts.toArray();
	}
	
	/**
	 * Closes the current opened serial port.
	 *
     */
	public void close() {
        try {
            // Cleared first so the reader thread stops even when close fails.
            connected = false;
	        serialPort.close();
        } catch (Exception e) { System.out.println ("Exception in close " + e.getMessage());}
	}

    /**
     * Creates a new instance of 'SerialComm' for the serial port settings
     * present in the settings object 'comPropPtr'.
     *
     * @param out   OutputStream for Serial Reader was passed to its constructor
     * @param comPropPtr 'ComProperties' object, which is the settings utility class
     */
    public SerialComm (OutputStream out, ComProperties comPropPtr) {
        sout = out;
        comPropPointer = comPropPtr;
	}

    /**
     * Creates a new instance of 'SerialComm'.
     */
    public SerialComm () {
	}
}
