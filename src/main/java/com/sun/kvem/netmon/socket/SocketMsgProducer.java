/*
 * A stream producer that builds SocketMessage objects from its properties and keeps socket option
 * values in those properties, forwarding each change to the current message once one exists.
 */
package com.sun.kvem.netmon.socket;

import com.sun.kvem.netmon.stream.StreamMessage;
import com.sun.kvem.netmon.stream.StreamMsgProducer;
import com.sun.kvem.util.ToolkitResources;

public class SocketMsgProducer extends StreamMsgProducer {
    private static final String def = ToolkitResources.getString("NETMON_DEFAULT");
    public static final String[] options = { "NETMON_DELAY", "NETMON_LINGER", "NETMON_KEEPALIVE", "NETMON_RCVBUF", "NETMON_SNDBUF"};

    protected SocketMsgProducer() {
	super(); 
    }

    public SocketMsgProducer(String URL, long group) {
	super(URL, group);
    }
    
    public StreamMessage newMessage() {
	return new SocketMessage(props);
    }

    public void setSocketOption(byte option, int value) {
	String key = options[option];
	String v = Integer.toString(value);
	
	// The first value stored for an option is labelled with the default marker, and later values
	// are stored bare. For example, option 1 set to 5 stores "5\t(" + def + ")" under
	// NETMON_LINGER.
	if (props.getProperty(key) == null) {
	    v += "\t(" + def + ")";
	}
	
	props.setProperty(key, v);

	if (msg != null) {
	    ((SocketMessage) msg).setSocketOption(option, v);
	}
    }
}
