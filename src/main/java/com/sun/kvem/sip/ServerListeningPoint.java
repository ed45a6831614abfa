package com.sun.kvem.sip;

/**
 * A port and transport pair, printed as "port/transport".
 */
public class ServerListeningPoint {
    private int port;
    private String transport;
    
    /**
     * Creates a server listening point. The port must be an integer in 
     * [1, 65535] range.
     * 
     * @param port Port of the listening point
     * @param transport String representation of the transport
     * @throws IllegalArgumentException if port is not in valid range
     */
    public ServerListeningPoint(int port, String transport) throws IllegalArgumentException {
        setPort(port);
        setTransport(transport);
    }
    
    /**
     * Creates a server listening point.
     * 
     * @param port String representation of port of the listening point
     * @param transport String representation of the transport
     * @throws IllegalArgumentException if port is not in valid range
     */
    public ServerListeningPoint(String port, String transport) throws IllegalArgumentException {
        // A string that is not a number fails in parsePort, and a number out of range fails in
        // setPort; both throw IllegalArgumentException.
        int portNumber = parsePort(port);
        setPort(portNumber);
        setTransport(transport);
    }
    
    /**
     * @return Returns the port.
     */
    public int getPort() {
        return port;
    }
    /**
     * @param port The port to set.
     * @throws IllegalArgumentException if port is not in valid range
     */
    public void setPort(int port) throws IllegalArgumentException {
        // Accepts only 1 to 65535; 0 and negative values are rejected.
        if (port <= 0 || port > 65535) {
            throw new IllegalArgumentException("Illegal port " + port);
        }
        this.port = port;
    }
    /**
     * @return Returns the transport.
     */
    public String getTransport() {
        return transport;
    }
    /**
     * @param transport The transport to set.
     */
    public void setTransport(String transport) {
        // Transport is not checked; a null transport makes equals throw NullPointerException when
        // it is called on another point with the same port.
        this.transport = transport;
    }
    
    /**
     * Parses the port.
     * 
     * @param port Port to parse
     * @return parsed port
     * @throws IllegalArgumentException if port cannot be parsed
     */
    private int parsePort(String port) {
        int port_number;
        try {
            port_number = Integer.parseInt(port);
        } catch (NumberFormatException ex) {
            throw new IllegalArgumentException("Illegal port number " + port);
        }        
        return port_number;        
    }
    
    /**
     * hashCode is not overridden, so equal points can have different hash codes.
     */
    public boolean equals(Object o) {
        if (o instanceof ServerListeningPoint) {
            ServerListeningPoint serverl = (ServerListeningPoint) o;
            return serverl.getPort() == this.getPort() 
                && serverl.getTransport().equals(this.getTransport());
        } else {
            return false;
        }
    }
    
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(port);
        sb.append("/");
        sb.append(transport);
        return sb.toString();
    }
}
