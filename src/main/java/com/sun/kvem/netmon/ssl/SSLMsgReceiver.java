/*
 * Keeps a static table of SSL message producers. connect appends one and returns its position as
 * the handle that disconnect, read, write and setSocketOption use. read and write turn the byte
 * range into a String with the platform default charset, then append it to the producer as
 * incoming (1) or outgoing (0) data.
 */
package com.sun.kvem.netmon.ssl;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;
import com.sun.kvem.util.PropWrapper;

import java.util.Vector;

public class SSLMsgReceiver {
    private static final Debug debug = Debug.create(SSLMsgReceiver.class);

    private static Vector listeners = new Vector(), producers = new Vector();

    private static boolean enabled = false;
    private static final String SSL_MSG_TYPE = "ssl";
    private static PropWrapper props;
    private static PropWrapper extProps;

    public static int connect(String URL, int port, long group) {
	SSLMsgProducer p = new SSLMsgProducer(URL, group);
	
	// addMsgListener(Collection) copies the listeners present now, so a listener added after
	// connect is not seen by this producer.
	p.addMsgListener(getListeners());
	
	producers.add(p);

	return producers.size() - 1;    
    }

    /**
     * close marks the message complete only if some data was already read or written.
     */
    public static void disconnect(int socket) {
	((SSLMsgProducer) producers.get(socket)).close();

    }

    // direction 1 is incoming data
    public static void read(int source, byte[] b, int off, int len) {
	((SSLMsgProducer) producers.get(source)).addData(1, new String(b, off, len));
    }

    // direction 0 is outgoing data
    public static void write(int source, byte[] b, int off, int len) {
	((SSLMsgProducer) producers.get(source)).addData(0, new String(b, off, len));	
    }

    public static void setSocketOption(int source, byte option, int value) {
	((SSLMsgProducer) producers.get(source)).setSocketOption(option, value);
    }


    public static void addMsgListener(MsgListener l) {
	getListeners().addElement(l);
    }

    public static void removeMsgListener(MsgListener l) {
	getListeners().removeElement(l);
    }

    protected static Vector getListeners() { return listeners; }
    
}
