/*
 * Carries SMS and CBS payloads over the inherited datagram connection dgc. Each message is wrapped
 * in DatagramRecord headers, split into fragments, and each fragment is reported to native hooks.
 * Sending runs open0, then send0 for each fragment, then close0 on one handle. Receiving relies on
 * a single background reader thread that fills the shared queue, which receive() drains while
 * joining fragments. For each first fragment, the reader also starts a notifier thread. The
 * notifier wakes the listeners whose registered port matches, using the inherited parallel vectors
 * ports, listeners and smsconnections.
 */
package com.sun.kvem.io.j2me.sms;

import com.sun.midp.io.j2me.sms.DatagramRecord;
import com.sun.midp.io.j2me.sms.TextEncoder;
import com.sun.midp.io.j2me.sms.TransportMessage;
import com.sun.midp.security.SecurityToken;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

import javax.microedition.io.Datagram;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;

public class DatagramImpl extends com.sun.midp.io.j2me.sms.DatagramImpl {
    MessageConnection connection = null;

    public void open(MessageConnection connection, SecurityToken token)
        throws IOException
    {
        this.connection = connection;
        super.open(connection, token);
    }

    public long send(String type, String address,
            byte[] data, String sourcePort) throws IOException {

        DatagramRecord dr = new DatagramRecord();
        long sendtime = System.currentTimeMillis();
        int offset = 0;
        int portheadersize = 0;
        int colon = address.indexOf(":");
        colon = address.indexOf(":", colon + 1);
        if (colon != -1) {
            portheadersize = 7; // (l)1 (d3 f2 476)1 (d<port>)3
        }
        if (data == null) {
            data = new byte[0];
        }

        // find how big each datagram can be to fit in an SMS.
        int headersize;
        if (type.equals("text")) {
            byte[] gsm7bytes = TextEncoder.encode(data);

            if (gsm7bytes != null) {
                dr.setHeader("Text-Encoding", "gsm7bit");
                fragmentsize = 160;
                headersize = 8;
                data = gsm7bytes;
            } else {
                dr.setHeader("Text-Encoding", "ucs2");
                // Only 70 UCS2-encoded chars fit in an SMS message
                // Multiply by 2 to get a byte count: 140 bytes
                fragmentsize = 140;
                headersize = 8;
                if (portheadersize != 0) {
                    portheadersize = 6; // (l)1 (d3 f2 4169)1 (d<port>)3
                }
            }
        } else {
            fragmentsize = 140; // (8 * 140) / 7 == 160 characters
            headersize = 7;
            if (portheadersize != 0) {
                portheadersize = 6; // (l)1 (d3 f2 4169)1 (d<port>)3
            }
        }
        // Worked example for 300 binary bytes with a port: 140 - 6 = 134. Since 300 >= 134, the
        // fragment header is also subtracted: 134 - 7 = 127. That gives segments = (300 + 126) /
        // 127 = 3, with sizes 127, 127 and 46.
        fragmentsize -= portheadersize;
        int segments;
        // A payload shorter than the room left after the port header is sent whole, without
        // subtracting the fragment header.
        if (data.length < fragmentsize) {
            segments = 1; // doesn't have to fit in single SMS.
        } else {
            // must fit in single SMS.
            fragmentsize -= headersize;
            segments = (data.length + fragmentsize - 1) / fragmentsize;
        }

        // At most 255 fragments are allowed; the single-segment case is checked against the
        // unreduced size.
        if (data.length > 255 * fragmentsize) {
            throw new IOException("Message is too large");
        }

        int length = data.length;
        // One native handle covers all fragments of the message and is closed after the last one.
        int md = beginSending(address);
        for (int i = 0; i < segments; i++) {

            Datagram mess = dgc.newDatagram(data.length);

            mess.setAddress("datagram://" + dhost + ":" + dportout);
            // Every fragment carries the same Date and total Content-Length, so the receiver can
            // tie fragments together.
            dr.setHeader("Date", String.valueOf(sendtime));
            dr.setHeader("Address", address);
            if (sourcePort == null) {
                dr.setHeader("SenderAddress", "sms://" + phoneNumber);
            } else {
                dr.setHeader("SenderAddress",
                             "sms://" + phoneNumber + ":" + sourcePort);
            }
            dr.setHeader("Content-Type", type);
            dr.setHeader("Content-Length", String.valueOf(data.length));
            dr.setHeader("Segments", String.valueOf(segments));
            // With one segment, offset stays 0 and length stays the full data length, so no
            // fragment headers are written.
            if (segments > 1) {
                offset = i * fragmentsize;
                length =
                    (i < segments - 1 ?
                     fragmentsize : data.length - fragmentsize * i);
                dr.setHeader("Fragment", String.valueOf(i));
                dr.setHeader("Fragment-Size", String.valueOf(length));
                dr.setHeader("Fragment-Offset", String.valueOf(offset));
            }

            byte[] buf = new byte[length];
            System.arraycopy(data, offset, buf, 0, length);
            dr.setData(buf);

            byte[] messdata = dr.getFormattedData();

            mess.setData(messdata, 0, messdata.length);

            dgc.send(mess);
            send0(md, messdata);
        }
        close0(md);

        return (long)sendtime;
    }


    /**
     * Receives a message from the network.
     *
     * @return the message that was received
     *
     * @exception InterruptedIOException if the connection is closed
     */
    public TransportMessage receive() throws IOException {
        // The reader thread is started lazily and shared with setMessageListener, which also
        // starts it only when none exists.
        if (reader == null) {
            reader = new Thread(new KvemDatagramReader());
            reader.start();
        }

        int md = beginReceiving();

        Datagram mess = null;

        DatagramRecord previous = null;
        DatagramRecord current = null;


        for (;;) {
            synchronized (queue) {
                // Waits until the reader adds a datagram. An interrupt is ignored and the wait
                // resumes, but a close noticed after waking ends the wait with
                // InterruptedIOException.
                while (queue.size() == 0) {
                    try {
                        queue.wait();
                        if (closed) {
                            throw new InterruptedIOException("connection closed");
                        }
                    } catch (InterruptedException e) {
                    }
                }

                mess = (Datagram) queue.elementAt(0);
                queue.removeElementAt(0);
            }

            received0(md, mess.getData(), mess.getLength());

            current = new DatagramRecord();

            // Stops when a datagram cannot be parsed. Otherwise addData joins it with the previous
            // fragment; a true result ends the loop and current becomes the message, else current
            // is kept for the next fragment.
            if (!current.parseData(mess.getData(), mess.getLength())) {
                break;
            }

            if ( current.addData(previous) ) {
                break;
            }

            previous = current;
        }

        close0(md);

        // A CBS address is preferred over the plain Address header.
        String addr = current.getHeader("CBSAddress");
        if ( addr == null ) {
            addr = current.getHeader("Address");
        }

        String senderAddr = current.getHeader("SenderAddress");

        long time = 0;
        try {
            // A missing or unparsable Date leaves the time at 0, because Long.parseLong throws
            // NumberFormatException for both.
            time = Long.parseLong(current.getHeader("Date"));
        } catch (NumberFormatException e) {
        }

        String type = current.getHeader("Content-Type");

        byte[] buf = current.getData();
        if ("text".equals(type)) {
            String te = current.getHeader("Text-Encoding");
            // Only GSM 7-bit text is decoded here; UCS-2 text and binary data are returned as
            // received.
            if (te != null && te.equals("gsm7bit")) {
                buf = TextEncoder.decode(buf);
            }
        }

        TransportMessage msg = new TransportMessage(addr,
                                                    senderAddr,
                                                    type,
                                                    time,
                                                    buf);

	return msg;
    }

    /**
     * Sets the listener who is to receive incoming messages. <p>
     *
     * @param connection <tt>MessageConnection</tt> for which the listener
     *        is set.
     * @param listener <tt>MessageListener<tt> object.
     *
     * @exception IOException if no connection can be established
     */
    public void setMessageListener(MessageConnection connection,
                                   MessageListener listener, String port)
        throws IOException {
	// Starts the reader only if the datagram connection exists, a listener is being set, and no
	// reader is running yet.
	if (dgc != null && listener != null && reader == null) {
	   reader = new Thread(new KvemDatagramReader());
           reader.start();
        }
	super.setMessageListener(connection, listener, port);
    }

    public class KvemDatagramReader implements Runnable {
        KvemDatagramReader() {
            // Each reader installs a fresh queue before its thread starts, so receive() waits on
            // the queue this reader fills.
            queue = new Vector<Datagram> ();
        }

        /**
         * This method receives packets from the other end and adds them to
         * queue, notifying listeners for the first fragment of a message.
         */

        public void run() {
            try {
                while (true) {
                    // Every datagram is received into a new 1500-byte buffer and queued before its
                    // headers are examined, so receive() still sees fragments that trigger no
                    // notification.
                    Datagram mess = dgc.newDatagram(1500);
                    dgc.receive(mess);
                    synchronized (queue) {
                        queue.addElement(mess);
                        queue.notify();
                    }
                    DatagramRecord dr = new DatagramRecord();
                    dr.parseData(mess.getData(), mess.getLength());
                    String addr = dr.getHeader("Address");
                    String cbsaddr = dr.getHeader("CBSAddress");
                    if (addr != null && ("1".equals(dr.getHeader("Segments")) ||
                                         "0".equals(dr.getHeader("Fragment")))) {
                        String target_sms_port =
                            addr.substring(addr.lastIndexOf(':') + 1);
                        String target_cbs_port = null;
                        if (cbsaddr != null) {
                            target_cbs_port =
                                cbsaddr.substring(cbsaddr.lastIndexOf(':') + 1);
                        }
                        try {
                            new Thread(new KvemDatagramNotifier(
                                           target_sms_port,
                                           target_cbs_port)).start();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (InterruptedIOException iioe) {
                // nothing to do, thread shutting down
            } catch (IOException ioe) {
                // can't recover from this
            }

        }
    }

    /**
     * Runs once per first fragment on its own thread and calls each listener whose registered port
     * matches.
     */
    public class KvemDatagramNotifier implements Runnable {

        String sms_port;
        String cbs_port;

        protected KvemDatagramNotifier(String smsPort, String cbsPort) {
            sms_port = smsPort;
            cbs_port = cbsPort;
        }

        public void run() {

            int len = ports.size();
            for (int i = 0;i < len; i++) {
                // Index i refers to the same connection in ports, listeners and smsconnections.
                // CBS connections are matched against the CBS port and others against the SMS
                // port, so a message without CBSAddress never matches a CBS connection.
                String p = smsconnections.elementAt(i) instanceof com.sun.kvem.io.j2me.cbs.Protocol ?
                    cbs_port : sms_port;
                Object e = ports.elementAt(i);
            
                if (e.equals(p)) {
                    MessageListener l =
                        (MessageListener) listeners.elementAt(i);

                    l.notifyIncomingMessage((MessageConnection)smsconnections.elementAt(i));
                }
            }
        }
    }

    /**
     * Mode 0 opens a native handle for sending to the given address; mode 1 with an empty address
     * opens one for receiving. Both are stamped with the current time.
     */
    private static int beginSending(String url) {
        return open0(url, 0, System.currentTimeMillis());
    }

    private static int beginReceiving() {
        return open0("", 1, System.currentTimeMillis());
    }

    private static native int open0(String url, int mode, long time);
    private static native void close0(int handle);
    private static native void send0(int handle, byte[] data);
    private static native void received0(int handle, byte[] data, int length);
}
