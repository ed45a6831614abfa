/*
 * Produces JCRMI stream messages for one connection. Its URL and option values are kept in a
 * Properties set that each new JCRMIMessage copies, and option changes are also pushed to the
 * current message.
 */
package com.sun.kvem.netmon.jcrmi;

import com.sun.kvem.netmon.socket.SocketMsgProducer;
import com.sun.kvem.netmon.stream.StreamMessage;
import com.sun.kvem.util.ToolkitResources;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class JCRMIMsgProducer extends SocketMsgProducer {
    private final static String def =
        ToolkitResources.getString("NETMON_DEFAULT");
    private List listeners = new Vector();

    public JCRMIMsgProducer(String url, long groupid) {
	this.groupid = groupid;
	props = new Properties();
	props.setProperty("URL",url);
    }

    /* Start JCRMI methods */

    public StreamMessage newMessage() {
        return new  JCRMIMessage(props);
    }

    /**
     * The first value set for a key gets a tab and the NETMON_DEFAULT resource text in parentheses
     * appended, while later values are stored plain. For example, setting 5 and then 7 stores
     * "5\t(...)" and then "7". The current message, if any, gets the same stored string.
     */
    public void setJCRMIOption(byte id,int val) {
	String key = options[id];
	String value = Integer.toString(val);
	if (props.getProperty(key) == null) {
	    value = value + "\t(" + def + ")";
	}
	props.setProperty(key,value);
	if (msg != null) {
	    ((JCRMIMessage) msg).setJCRMIOption(id,value);
	}
    }
}
