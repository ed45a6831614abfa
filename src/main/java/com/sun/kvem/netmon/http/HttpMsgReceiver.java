/*
 * Keeps a static table of HTTP producers that callers address by an integer descriptor. newStream
 * starts a producer thread and returns the index of that producer's output stream in the shared
 * streams vector. Callers then feed it bytes through updateMsgOneByte or updateMsgBuff using that
 * index, and finish with close. close leaves a null slot, so later descriptors keep their
 * positions. Listeners registered here are copied into each producer when it is created. clearAll
 * empties both vectors.
 */
package com.sun.kvem.netmon.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;
import com.sun.kvem.util.PropWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class HttpMsgReceiver {

    private static final Debug debug = Debug.create(HttpMsgReceiver.class);
    private static final Debug debugBytes =
                                Debug.create(HttpMsgReceiver.class,"bytes");

    private static Vector listeners = new Vector();
    private static Vector streams = new Vector();

    final static String HTTP_MSG_TYPE = "http";

    private static PropWrapper props;
    private static PropWrapper extProps;

    public static int Count = 0;

    synchronized public static void clearAll() {
	listeners.removeAllElements();
	streams.removeAllElements();
    }

    /**
     * The stream was just appended, so indexOf gives its slot: for example, the third stream
     * opened returns 2. Returns -1 if the producer cannot be built.
     */
    public static int newStream(String url, int direction, long groupid) {
	HttpMsgProducer producer = null;
	OutputStream out = null;
	try {
	    producer = new HttpMsgProducer(url, direction, getType(),
					   groupid);
	    // addAll copies the current listeners, so a listener added here later does not reach
	    // producers that already exist.
	    producer.addMsgListener(getListeners());
	    out = producer.getOutputStream();
	    getStreams().addElement(out);
	    producer.start();
	    return getStreams().indexOf(out);
	} catch (IOException e) {
	    debug.exception(1, e);
	    return -1;
	}
    }

    /**
     * Counts non-null slots only, because closed streams stay in the vector as nulls. With three
     * streams opened and one closed, the result is 2.
     */
    public static int numOfOpenStreams() {
	int num = 0;
	Enumeration e = getStreams().elements();
	while (e.hasMoreElements()) {
	    if (e.nextElement() != null) num++;
	}
	return num;
    }

    /**
     * Each byte is flushed at once so the producer thread can read it. An unknown descriptor is
     * only logged, but a write failure also closes that descriptor.
     */
    synchronized public static void updateMsgOneByte (int md, int v) {
	debugBytes.println(3,"{0}","char md="+md+" ch:'"+
			   ((char) v)+"' val="+v);
	try {
	    OutputStream out = (OutputStream) getStreams().elementAt(md);
	    if (out != null) {
		out.write(v);
		out.flush();
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    debug.exception(1,e);
	} catch (IOException e) {
	    close(md);
	    debug.exception(1,e);
	}
    }

    synchronized public static void updateMsgBuff(int md,
	byte[] buff, int off, int len) {
	// The slice is copied into a String only when level-3 byte debugging is on. The String is
	// decoded with the platform default charset.
	if (debugBytes.level(3)) {
	    byte [] b =new byte[len];
	    System.arraycopy(buff,off,b,0,len);
	    debugBytes.println(3,"{0}","buff size="+len+
			       " md="+md+" :\n"+new String(b)+"\nend buff md="+md);
	}
	try {
	    OutputStream out = (OutputStream) getStreams().elementAt(md);
	    if (out != null) { 
		out.write(buff,off,len);
		out.flush();
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    debug.exception(1,e);
	} catch (IOException e) {
	    close(md);
	    debug.exception(1,e);
	}
    }

    /**
     * The slot is set to null rather than removed so that the indexes of other open descriptors
     * stay valid.
     */
    public static void close(int md) {
	try {
	    OutputStream out = (OutputStream) getStreams().elementAt(md);
	    if (out != null) {
		out.close();
		getStreams().setElementAt(null, md);
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    debug.exception(1,e);
	} catch (IOException e) {
	    debug.exception(1,e);
	}
    }

    public static void addMsgListener(MsgListener l) {
	getListeners().addElement(l);
    }

    public static void removeMsgListener(MsgListener l) {
	getListeners().removeElement(l);
    }


    protected static Vector getListeners() {
	return listeners;
    }

    protected static Vector getStreams() {
	return streams;
    }
    protected static String getType() {
	return HTTP_MSG_TYPE;
    }

}
