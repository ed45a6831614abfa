/*
 * Records APDU traffic of one connection as stream messages; props holds the URL and option
 * values, and each new APDUMessage copies them when created.
 */
package com.sun.kvem.netmon.apdu;

import com.sun.kvem.netmon.socket.SocketMsgProducer;
import com.sun.kvem.netmon.stream.StreamMessage;
import com.sun.kvem.util.ToolkitResources;

import java.util.List;
import java.util.Properties;
import java.util.Vector;

public class APDUMsgProducer extends SocketMsgProducer {
    private static final String def =
        ToolkitResources.getString("NETMON_DEFAULT");

    private List/* <MsgListener> */listeners = new Vector();

    public APDUMsgProducer(String url, long groupid) {
        this.groupid = groupid;
        props = new Properties();
        props.setProperty("URL", url);
    }

    @Override
    public StreamMessage newMessage() {
        // The message copies props at this moment, so options set afterwards reach it only through
        // the forwarding in setAPDUOption.
        return new APDUMessage(props);
    }

    public void setAPDUOption(byte option, int value) {
        String name = options[option];
        String v = Integer.toString(value);
        // Only an option's first setting is tagged: value 5 is stored as "5\t(" + def + ")", while
        // later settings store the bare number.
        if (props.getProperty(name) == null) {
            v += "\t(" + def + ")";
        }
        props.setProperty(name, v);
        // Keeps the message currently being built in step with props; with no such message, only
        // props changes.
        if (msg != null) {
            ((APDUMessage) msg).setAPDUOption(option, v);
        }
    }
}
