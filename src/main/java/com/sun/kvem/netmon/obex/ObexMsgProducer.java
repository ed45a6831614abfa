package com.sun.kvem.netmon.obex;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.stream.StreamMessage;
import com.sun.kvem.netmon.stream.StreamMsgProducer;

/**
 * An OBEX message producer tracks an OBEX connection.
 */
final public class ObexMsgProducer extends StreamMsgProducer {

    private final static Debug debug =
            Debug.create(ObexMsgProducer.class);

    private ObexConnection connection;

    /**
     * Create a new OBEX message producer
     * 
     * @param protocol the protocol, may be null
     * @param id   the ID of the client or server connection
     */
    public ObexMsgProducer(String protocol, long id) {
	super(protocol, id);
        debug.println(2, "ObexMsgProducer.constructor");
    }

    public void newConnection() {
        debug.println(2, "ObexMsgProducer.newConnection");
        // Each call replaces the tracked connection; packets and close then apply only to the
        // newest one.
        connection = new ObexConnection();
	connection.setProperties(props);
        connection.setGroup(groupid);
        // The connection is posted before the first update event fires, so listeners already know
        // it when notified.
        post(connection);
        // send initial mod message
        connection.fireMsgUpdateEvent(connection, true);
    }

    public void newPacket(int dir, final byte[] data) {
        debug.println(2, "ObexMsgProducer.newPacket");
        // The packet is tied to the connection made by newConnection, so data cannot be accepted
        // before connect has run.
        ObexPacket p = new ObexPacket(connection, dir, data);
	p.setGroup(groupid);
        connection.addPacket(p);
    }

    public void close() {
        debug.println(2, "ObexMsgProducer.close");
        connection.setEndDateAndComplete();
    }

    public StreamMessage newMessage() {
        debug.println(2, "ObexMsgProducer.newMessage");
        throw new RuntimeException("unused");
    }
}
