/*
 * Does the same descriptor-to-producer bookkeeping as HttpMsgReceiver, but its messages are typed
 * "https". It keeps its own listeners and streams vectors, so its descriptors are numbered
 * separately from the HTTP ones. Unlike the HTTP receiver, a write failure is only logged and the
 * stream stays open. There is also no byte-level debug output and no count of open streams.
 */
package com.sun.kvem.netmon.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.MsgListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class HttpsMsgReceiver {

    private static final Debug debug = Debug.create(HttpMsgReceiver.class);

    private static Vector listeners = new Vector();
    private static Vector streams = new Vector();

    final private static String HTTPS_MSG_TYPE = "https";

    public static void clearAll() {
	listeners.removeAllElements();
	streams.removeAllElements();
    }

    /**
     * Returns the index of the newly appended stream; for example, the first stream gives 0.
     * Returns -1 if the producer cannot be built, and the same listener snapshot is taken at
     * creation.
     */
    public static int newStream(String url, int direction, long groupid) {
	HttpMsgProducer producer = null;
	OutputStream out = null;
	try {
	    producer = new HttpMsgProducer(url, direction, getType(),
					   groupid);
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
     * A failing write leaves the stream in its slot, so later writes to the same descriptor are
     * still attempted until close is called.
     */
    synchronized public static  void updateMsgOneByte(int md, int v) {
	try {
	    OutputStream out = (OutputStream) getStreams().elementAt(md);
	    if (out != null) {
		out.write(v);
		out.flush();
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    debug.exception(1,e);
	} catch (IOException e) {
	    debug.exception(1,e);
	}
    }

    synchronized public static void updateMsgBuff(int md,
	byte[] buf, int off, int len) {
	try {
	    OutputStream out = (OutputStream) getStreams().elementAt(md);
	    if (out != null) { 
		out.write(buf,off,len);
		out.flush();
	    }
	} catch (ArrayIndexOutOfBoundsException e) {
	    debug.exception(1,e);
	} catch (IOException e) {
	    debug.exception(1,e);
	}
    }

    /**
     * Closes the stream and nulls its slot without shifting the others. An out-of-range descriptor
     * is only logged.
     */
    public static void close(int md) {
	try {
	    if ((OutputStream) getStreams().elementAt(md) != null) {
		((OutputStream) getStreams().elementAt(md)).close();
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
	return HTTPS_MSG_TYPE;
    }

}
