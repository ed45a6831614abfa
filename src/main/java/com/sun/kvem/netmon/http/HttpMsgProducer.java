/*
 * Turns bytes written into an in-memory queue into HTTP messages on its own thread and hands each
 * message to its listeners. A writer pushes raw bytes through getOutputStream(), and run() reads
 * them back from the input side of the same Queue. For each message it sets direction, type, URL
 * and group, reads a WTK header and then the HTTP header, posts the message, and then reads its
 * body. The loop ends when a message reads as empty. A syntax error drops only that message, while
 * an IOException ends the thread.
 */
package com.sun.kvem.netmon.http;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgListener;
import com.sun.kvem.netmon.SyntaxErrorException;
import com.sun.kvem.netmon.util.Queue;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

public class HttpMsgProducer extends Thread {

    private static final Debug debug = Debug.create(HttpMsgProducer.class);
    public static int Count = 0;

    private Queue queue = new Queue();
    private Vector listeners = new Vector();

    private int direction;
    private String msgType;
    private String URL;
    private long groupid;


    public HttpMsgProducer(String url, int direction, String msgType,
				long groupid) throws IOException {
	this.direction = direction;
	this.msgType = msgType;
	URL = url;
	this.groupid = groupid;
    }

    public OutputStream getOutputStream() {
	return queue.getOutputStream();
    }

    synchronized public void addMsgListener(MsgListener l) {
	listeners.addElement(l);
    }

    synchronized public void addMsgListener(Collection c) {
	listeners.addAll(c);
    }

    /**
     * Synchronized on the same lock as both addMsgListener methods, so the listener vector cannot
     * change while this loop iterates it.
     */
    synchronized public void post(DisplayableMsg dmsg) {
	Enumeration e = listeners.elements();
	while (e.hasMoreElements()) {
	    MsgListener l = (MsgListener) e.nextElement();
	    l.post(dmsg);
	}
    }

    public void run() {
	HttpMessage msg = null;
	try {
	    boolean done = false;
	    BufferedInputStream in =
		new BufferedInputStream(queue.getInputStream());
	    while (!done) {
		try {
		    msg = new HttpMessage();
		    msg.setDirection(direction);
		    msg.setType(msgType);
		    msg.setURL(URL);
		    msg.setGroup(groupid);
		    msg.readWTKHeader(in, null);
		    msg.readHeader(in, null);
		    // Listeners receive the message before readBody runs, so at posting time only the
		    // headers have been read. An empty header set is taken as the end of the stream.
		    if (!msg.isEmpty()) {
			post(msg);
			msg.readBody(in, null);
		    } else {
			done = true;
		    }
		} catch (SyntaxErrorException e) {
		    debug.exception(1, e);
		}
	    }
	} catch (IOException e) {
	    debug.exception(2, e);
	}
    }
}
