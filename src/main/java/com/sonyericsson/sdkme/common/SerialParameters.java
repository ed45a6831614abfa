package com.sonyericsson.sdkme.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Encapsulates parameters used to configure serial / AT port access.
 * Default values are provided and a constructor is provided for reading from sdkme.properties.
 */
public final class SerialParameters implements Cloneable {
	/**
	 * Holds the numeric codes produced by the parse methods below, not raw property text; the
	 * *Name methods map codes back to labels for toString.
	 */
	private String port;
	private int baudRate;
	private int flowControlIn;
	private int flowControlOut;
	private int parity;
	private int dataBits;
	private int stopBits;
	private int receiveTimeout;
	private int readAtTimeout;
	private int pingTimeout;
	private int maxSegmentSize;
	
	private boolean cablePullDisabled;
	private boolean debug;
	private boolean autoStart;
	
	private String atCommand;

	private SdkLogger log = SdkLogger.getInstance();

	/**
	 * Initializes default values:
	 * 	port 				= COM1
	 * 	baudRate			= 9600 bps
	 * 	flowControlIn		= none (0)
	 * 	flowControlOut		= none (0)
	 * 	dataBits 			= 8
	 * 	stopBits 			= 1
	 * 	parity 				= none (0)
 	 */

	public SerialParameters() {
		// These defaults differ from the Properties constructor: 9600 baud here versus 115200
		// there, and pingTimeout 5000 versus 7000.
		this("COM1", 9600, 0, 0, 8, 1, 0);
	}
	
	/**
	 * Initializes from specified parameters
	 */

	public SerialParameters(String port, int baudRate, int flowControlIn,
			int flowControlOut, int dataBits, int stopBits, int parity) {

		this.port = port;
		this.atCommand = "AT*ESSTCP";
		this.baudRate = baudRate;
		this.flowControlIn = flowControlIn;
		this.flowControlOut = flowControlOut;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.receiveTimeout = 2000;
		this.readAtTimeout = 500;
		this.pingTimeout = 5000;
		// This is a code, not a byte count: 2 means 128 bytes via maxSegmentSizeBytes, while the
		// Properties path defaults to code 3 (256 bytes).
		this.maxSegmentSize = 2;
		this.debug = false;
		this.autoStart = false;
		this.cablePullDisabled = false;
	}
	
	/**
	 * Initializes from Properties. Parameter name translations:
	 *		comm				-> port					(default: "COM1")	
	 *		baud				-> baudRate				(default: 115200)	
	 *		flowcontrol.in		-> flowControlIn		(default: "None")
	 *		flowcontrol.out		-> flowControlOut		(default: "None")
	 *		databits			-> dataBits				(default: 8)	
	 *		stopbits			-> stopBits				(default: 1)	
	 *		parity				-> parity				(default: "None")	
	 *		segment.size		-> maxSegmentSize		(default: 256 bytes)
	 * 		jdm.start			-> atCommand			(default: "AT*ESSTCP")
	 *		timeout.proxy		-> receiveTimeout		(default: 2000 ms)
	 *		timeout.readatcmd	-> readAtTimeout		(default: 500 ms)
	 *		ping.time			-> pingTimeout			(default: 7000 ms)
	 * 		serialproxy.disable_cable_pull_listener -> cablePullDisabled (default: false) 		
	 * 
	 * debug and autoStart are always false.
 	 */
	
	public SerialParameters(Properties p) {
		// Every setter here logs and substitutes its default when the key is absent, so an empty
		// Properties still yields a fully populated instance.
		setPort(p.getProperty("comm"));
		setBaudRate(p.getProperty("baud"));
		setFlowControlIn(p.getProperty("flowcontrol.in"));
		setFlowControlOut(p.getProperty("flowcontrol.out"));
		setParity(p.getProperty("parity"));
		setDataBits(p.getProperty("databits"));
		setStopBits(p.getProperty("stopbits"));
		setAtCommand(p.getProperty("jdm.start"));
		setReceiveTimeout(p.getProperty("timeout.proxy"));
		setReadAtTimeout(p.getProperty("timeout.readatcmd"));
		setPingTimeout(p.getProperty("ping.time"));
		setMaxSegmentSize(p.getProperty("segment.size"));
		setCablePullDisabled(p.getProperty("serialproxy.disable_cable_pull_listener"));
		
		// Set directly because no property key maps to these flags.
		this.debug 				= false;
		this.autoStart 			= false;
	}

	/**
	 * Constructs a new instance of this class by loading lib/sdkme.properties below the
	 * directory given by the sdkhome system property (default "C:\tmp_java"). The
	 * located file is expected to be formatted according to the Properties
	 * class. If a properties value cannot be found then a default value will be assigned.
	 * @return a new SerialParameters instance
	 */
	public static final SerialParameters loadFromHome() {
		// A missing sdkhome property falls back to a fixed Windows path; the file path is then
		// built with forward slashes, which java.io.File accepts on Windows too.
		String sdkHOME = System.getProperties().getProperty("sdkhome", "C:\\tmp_java");
		String propFile = sdkHOME + "/lib/sdkme.properties";
		Properties props = new Properties();
		try {
			// The stream is not closed here. A missing or unreadable file leaves props empty, so
			// every field takes its Properties-constructor default.
			props.load(new FileInputStream(new File(propFile)));
		} catch (IOException e) {
			// properties file not accessible: ignore
		}
		return new SerialParameters(props);
	}

	/**
	 * Returns a clone of this object.
	 * 
	 * @see java.lang.Object#clone()
	 */

	public final Object clone() {

		// Built through the no-arg constructor rather than super.clone(), so every field must be
		// copied explicitly below; a new field left out here silently keeps the constructor
		// default.
		SerialParameters params = new SerialParameters();

		params.port = this.port;
		params.baudRate = this.baudRate;
		params.flowControlIn = this.flowControlIn;
		params.flowControlOut = this.flowControlOut;
		params.parity = this.parity;
		params.dataBits = this.dataBits;
		params.stopBits = this.stopBits;
		params.atCommand = this.atCommand;
		params.receiveTimeout = this.receiveTimeout;
		params.readAtTimeout = this.readAtTimeout;
		params.pingTimeout = this.pingTimeout;
		params.maxSegmentSize = this.maxSegmentSize;
		params.debug = this.debug;
		params.autoStart = this.autoStart;
		params.cablePullDisabled = this.cablePullDisabled;
		
		return params;
	}

	/**
	 * Returns a readable string listing all of the parameters
	 * 
	 * @see java.lang.Object#toString()
	 */

	public final String toString() {

		return "SerialParameters" +
			" port=" + port	+
			" atCmd=" + atCommand	+
			" baud=" + baudRate	+
			" flowIn=" + flowControlName(flowControlIn) +
			" flowOut=" + flowControlName(flowControlOut) +
			" data=" + dataBitsName(dataBits) +
			" stop=" + stopBitsName(stopBits) +
			" parity=" + parityName(parity) +
			" cablePull=" + !cablePullDisabled +
			" rcvTO=" + receiveTimeout	+
			" pingTO=" + pingTimeout +
			" readAtTO=" + readAtTimeout +
			" maxSegSz=" + maxSegmentSizeName(maxSegmentSize) +
			" debug=" + debug +
			" autoStart=" + autoStart;
	}
	
	/**
	 * @return the port
	 */
	public final String getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public final void setPort(String port) {
		this.port = stringOrDefault(port, "COM1", "Using default com port: ");
	}

	/**
	 * @return the baudRate
	 */
	public final int getBaudRate() {
		return baudRate;
	}

	/**
	 * @param baudRate the baudRate to set
	 */
	public final void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}
	
	/**
	 * Sets the baud rate. Uses "115200" as a default if the input is missing or malformed.
	 * @param baudRate
	 */
	public final void setBaudRate(String baudRate) {
		this.baudRate = parseIntOrDefault(baudRate, 115200, "Using default baud rate: ");
	}

	/**
	 * @return the flowControlIn
	 */
	public final int getFlowControlIn() {
		return flowControlIn;
	}

	/**
	 * @param flowControlIn the flowControlIn to set
	 */
	public final void setFlowControlIn(String flowControlIn) {
		this.flowControlIn = parseFlowControl(flowControlIn, "None", true);
	}

	/**
	 * @return the flowControlOut
	 */
	public final int getFlowControlOut() {
		return flowControlOut;
	}

	/**
	 * @param flowControlOut the flowControlOut to set
	 */
	public final void setFlowControlOut(String flowControlOut) {
		this.flowControlOut = parseFlowControl(flowControlOut, "None", false);
	}

	/**
	 * @return the dataBits
	 */
	public final int getDataBits() {
		return dataBits;
	}

	/**
	 * @param dataBits the dataBits to set
	 */
	public final void setDataBits(int dataBits) {
		this.dataBits = dataBits;
	}
	
	/**
	 * Sets the data bits. Takes a string argument to facilitate loading from properties.
	 * Uses "8" as a default if the input is malformed.
	 * @param dataBits
	 */
	public final void setDataBits(String dataBits) {
		this.dataBits = parseDataBits(dataBits, "8");
	}

	/**
	 * @return the stopBits
	 */
	public final int getStopBits() {
		return stopBits;
	}

	/**
	 * @param stopBits the stopBits to set
	 */
	public final void setStopBits(int stopBits) {
		this.stopBits = stopBits;
	}
	
	/**
	 * Sets the stop bits. Takes a string argument so that values of 1.5 can be handled.
	 * Uses "1" as a default if the input is malformed.
	 * @param stopBits
	 */
	public final void setStopBits(String stopBits) {
		this.stopBits = parseStopBits(stopBits, "1");
	}

	/**
	 * @return the parity
	 */
	public final int getParity() {
		return parity;
	}

	/**
	 * @param parity the parity to set
	 */
	public final void setParity(int parity) {
		this.parity = parity;
	}
	
	/**
	 * Sets the parity. Takes a string argument to facilitate loading from properties.
	 * Uses "None" as a default if the input is malformed.
	 * @param parity
	 */
	public final void setParity(String parity) {
		this.parity = parseParity(parity, "None");
	}

	/**
	 * @return the atCommand
	 */
	public final String getAtCommand() {
		return atCommand;
	}
	
	/**
	 * @param atCommand the atCommand to set
	 */
	public final void setAtCommand(String atCommand) {
		this.atCommand = stringOrDefault(atCommand, "AT*ESSTCP", "Using default AT command: ");
	}
	
	/**
	 * @return the receiveTimeout (ms)
	 */
	public final int getReceiveTimeout() {
		return receiveTimeout;
	}

	/**
	 * @param receiveTimeout the receiveTimeout (ms) to set
	 */
	public final void setReceiveTimeout(String receiveTimeout) {
		this.receiveTimeout = parseIntOrDefault(receiveTimeout, 2000, "Using default proxy timeout: ");
	}

	/**
	 * @return the readAtTimeout (ms)
	 */
	public final int getReadAtTimeout() {
		return readAtTimeout;
	}

	/**
	 * @param readAtTimeout the readAtTimeout (ms) to set
	 */
	public final void setReadAtTimeout(String readAtTimeout) {
		this.readAtTimeout = parseIntOrDefault(readAtTimeout, 500, "Using default read AT timeout: ");
	}	
	
	/**
	 * @return the pingTimeout
	 */
	public final int getPingTimeout() {
		return pingTimeout;
	}

	/**
	 * @param pingTimeout the pingTimeout to set
	 */
	public final void setPingTimeout(int pingTimeout) {
		this.pingTimeout = pingTimeout;
	}
	
	/**
	 * @param pingTimeout the pingTimeout to set
	 */
	public final void setPingTimeout(String pingTimeout) {
		this.pingTimeout = parseIntOrDefault(pingTimeout, 7000, "Using default proxy timeout: ");
	}

	/**
	 * @return the maxSegmentSize
	 */
	public final int getMaxSegmentSize() {
		return maxSegmentSize;
	}

	/**
	 * @param maxSegmentSize the maxSegmentSize to set
	 */
	public final void setMaxSegmentSize(String maxSegmentSize) {
		this.maxSegmentSize = parseMaxSegmentSize(maxSegmentSize, "256");
	}
	
	
	/**
	 * Indicates whether cable pull listener should be disabled
	 * @return boolean
	 */
	public final boolean isCablePullDisabled() {
		return cablePullDisabled;
	}

	/**
	 * Sets whether cable pull listener should be disabled
	 * @param cablePullDisabled
	 */
	public final void setCablePullDisabled(String cablePullDisabled) {
		// Boolean.valueOf yields true only for "true" in any case; null or any other text gives
		// false.
		this.cablePullDisabled = Boolean.valueOf(cablePullDisabled).booleanValue();
	}


	/*
	 *  Private methods
	 */

	/**
	 * Parses integer. Defaults on error.
	 * @param value
	 * @return parsed or default value
	 */
	private final int parseIntOrDefault(String value, int defaultValue, String logPrefix) {

		if (value == null) {
			if (log != null) log.log(logPrefix + "\"" +	defaultValue + "\"", 2);
			return defaultValue;
		}

		try {
			// Surrounding whitespace is tolerated, e.g. " 9600 " parses to 9600; range is not
			// checked, so zero or negative timeouts pass through.
			return Integer.parseInt(value.trim());
		}
		catch(NumberFormatException e) {
			// Level 3 for malformed values versus 2 for absent ones, so bad input is logged at a
			// different level than a missing key.
			if (log != null) log.log(logPrefix + "\"" +	defaultValue + "\"", 3);
			return defaultValue;
		}
	}

	/**
	 * @param port
	 * @return port or the default string if the parameter is null
	 */
	private final String stringOrDefault(String port, String defaultString, String logPrefix) {

		if (port == null) {
			if (log != null) log.log(logPrefix + "\"" + defaultString + "\"", 2);
			return defaultString;
		}
		
		return port;
	}
	
	/**
	 * Parses a flow control setting String
	 * @param value
	 * @return flowControl int
	 */
	private final int parseFlowControl(String value, String defaultValue, boolean input) {

		// Direction matters: input and output get different codes for the same setting, e.g.
		// RTS/CTS is 1 in and 2 out, Xon/Xoff is 4 in and 8 out.
		if (value == null) {
			value = defaultValue;
			if (log != null) log.log("Unspecified flow control setting, using: \"" + defaultValue + "\"", 2);
		}

		// Matching is case-insensitive but exact otherwise; surrounding spaces make the value
		// unrecognized and fall back to 0.
		if (value.equalsIgnoreCase("None")) 
			return 0;
		else if (value.equalsIgnoreCase("Xon/Xoff"))
			if (input)
				return 4;
			else
				return 8;
		else if (value.equalsIgnoreCase("RTS/CTS")) 
			if (input)
				return 1;
			else
				return 2;
		else {
			if (log != null) log.log("Unrecognized flow control setting: \"" + value + 
					"\", using: \"None\"", 2);
			return 0;
		}
	}

	/**
	 * @param int flowControlType
	 * @return flowControl human readable label
	 */
	final String flowControlName(int value) {
		// Both directional codes map to one label, and unknown codes print as None.
		switch (value){
		case 0:
			return "None";
		case 1:
		case 2:
			return "RTS/CTS";
		case 4:
		case 8:
			return "Xon/Xoff";
		default:
			return "None";
		}
	}
	
	/**
	 * Parses a parity setting String. Defaults to "None".
	 * @param value
	 * @return parity int
	 */
	private final int parseParity(String value, String defaultValue) {

		if (value == null) {
			value = defaultValue;
			if (log != null) log.log("Unspecified parity setting, using: \"" + defaultValue + "\"", 2);
		}
		
		if (value.equalsIgnoreCase("None")) 
			return 0;
		else if (value.equalsIgnoreCase("Even"))
			return 2;
		else if (value.equalsIgnoreCase("Odd")) 
			return 1;
		else {
			if (log != null) log.log("Unrecognized parity setting: \"" + value + 
					"\", using: \"None\"", 2);
			return 0;
		}
	}

	/**
	 * @param int parityType
	 * @return parity human readable label
	 */
	private final String parityName(int value) {
		switch (value){
		case 0:
			return "None";
		case 1:
			return "Odd";
		case 2:
			return "Even";
		default:
			return "None";
		}
	}
	
	/**
	 * Parses a dataBits setting String. Default "8" on error.
	 * @param value
	 * @return dataBits int
	 */
	private final int parseDataBits(String value, String defaultValue) {

		if (value == null) {
			value = defaultValue;
			if (log != null) log.log("Unspecified data bits, using: \"" + defaultValue + "\"", 2);
		}
		
		// Exact string match with no trimming, unlike the integer fields; "8 " falls back to 8
		// with a log entry.
		if (value.equals("5"))
			return 5;
		else if (value.equals("6"))
			return 6;
		else if (value.equals("7"))
			return 7;
		else if (value.equals("8"))
			return 8;
		else {
			if (log != null) log.log("Unrecognized data bits setting: \"" + value + 
					"\", using: \"8\"", 2);
			return 8;
		}
	}

	/**
	 * @param int dataBits
	 * @return dataBits human readable label
	 */
	private final String dataBitsName(int value) {
		switch (value){
		case 5:
			return "5";
		case 6:
			return "6";
		case 7:
			return "7";
		case 8:
			return "8";
		default:
			return "8";
		}
	}

	/**
	 * Parses a stopBits setting String, defaulting to "1".
	 * @param value
	 * @return stopBits int
	 */
	private final int parseStopBits(String value, String defaultValue) {

		if (value == null) {
			value = defaultValue;
			if (log != null) log.log("Unspecified stop bits, using: \"" + defaultValue + "\"", 2);
		}

		// 1.5 stop bits is encoded as 3 because an int field cannot hold it; stopBitsName reverses
		// this.
		if (value.equals("1"))
			return 1;
		else if (value.equals("1.5"))
			return 3;
		else if (value.equals("2"))
			return 2;
		else {
			if (log != null) log.log("Unrecognized stop bits setting: \"" + value + 
					"\", using: \"1\"", 2);
			return 1;
		}
	}

	/**
	 * @param int stopBits
	 * @return stopBits human readable label
	 */
	private final String stopBitsName(int value) {
		switch (value){
		case 1:
			return "1";
		case 2:
			return "2";
		case 3:
			return "1.5";
		default:
			return "1";
		}
	}
	
	/**
	 * Parses a maxSegmentSize setting String defaulting to "256"
	 * @param String value
	 * @return maxSegmentSize int
	 */
	private final int parseMaxSegmentSize(String value, String defaultValue) {

		if (value == null) {
			value = defaultValue;
			if (log != null) log.log("Unspecified MAX segment size, using: \"" + defaultValue + "\"", 2);
		}

		// Maps byte sizes to codes 1 to 7, each a doubling from 64; any other size, e.g. "300",
		// becomes code 3 (256 bytes).
		if (value.equals("64"))
			return 1;
		else if (value.equals("128"))
			return 2;
		else if (value.equals("256"))
			return 3;
		else if (value.equals("512"))
			return 4;
		else if (value.equals("1024"))
			return 5;
		else if (value.equals("2048"))
			return 6;
		else if (value.equals("4096"))
			return 7;
		else {
			if (log != null) log.log("Unrecognized MAX segment size setting: \"" + value + 
					"\", using: \"256\"", 2);
			return 3;
		}
	}
	
	/**
	 * @param int maxSegmentSize
	 * @return maxSegmentSize human readable label
	 */
	private final String maxSegmentSizeName(int value) {
		switch (value){
		case 1:
			return "64";
		case 2:
			return "128";
		case 3:
			return "256";
		case 4:
			return "512";
		case 5:
			return "1024";
		case 6:
			return "2048";
		case 7:
			return "4096";
		default:
			return "256";
		}
	}
	
	/**
	 * Converts integer id for MAX segment size to serial parameter value in bytes
	 * @param maxSegmentSize
	 * @return size in bytes
	 */
	public final static int maxSegmentSizeBytes(int maxSegmentSize) {
		
		switch (maxSegmentSize){
		case 1:
			return 64;
		case 2:
			return 128;
		case 3:
			return 256;
		case 4:
			return 512;
		case 5:
			return 1024;
		case 6:
			return 2048;
		case 7:
			return 4096;
		default:
			// Unknown codes give 0 bytes here, whereas maxSegmentSizeName shows them as "256".
			return 0;
		}		
	}
	
}
