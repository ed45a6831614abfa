/*
 * Runs one PUT or GET on a ClientSessionImpl, holding the session's busy flag from construction
 * until finish or abort releases it. The request is gathered in request and outData. finish is
 * reached from getResponseCode, getReceivedHeaders, openInputStream or close, and sends everything
 * once through session.exchange. It leaves the response in reply and any received body in inData.
 * Type and length are read from the reply first, then from the request.
 */
package com.sun.kvem.jsr082.obex;

import com.sun.kvem.obex.HeaderSet;
import com.sun.kvem.obex.Operation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A PUT or GET of a client session. The data of a PUT is collected until the operation is
 * finished (by getResponseCode, openInputStream, getReceivedHeaders or close), then sent in
 * BODY headers split to the packet size, the last one END_OF_BODY. A GET is sent when its
 * answer is first asked for; the server's CONTINUE responses are followed until the final one.
 */
class ClientOperation implements Operation {

    private final ClientSessionImpl session;
    private final HeaderSetImpl request;
    private final boolean isPut;
    private final ByteArrayOutputStream outData = new ByteArrayOutputStream();
    private HeaderSetImpl reply;
    private byte[] inData = new byte[0];
    /**
     * Set before any packet is sent, so a failed send is not tried again and later finish calls
     * return at once.
     */
    private boolean done;
    private boolean isClosed;
    private boolean outOpened;
    private boolean inOpened;

    ClientOperation(ClientSessionImpl session, HeaderSetImpl request, boolean isPut)
            throws IOException {
        // Taken before the fields are set, so a closed or busy session throws and no operation is
        // made. The flag stays taken until finish or abort.
        session.startRequest();
        this.session = session;
        this.request = request;
        this.isPut = isPut;
    }

    public void abort() throws IOException {
        if (done) {
            throw new IOException("operation finished");
        }
        // Ends the operation without an exchange. reply holds only the ABORT code, which
        // getResponseCode then returns, and the session is freed for the next request.
        done = true;
        reply = new HeaderSetImpl(ObexPacket.ABORT);
        session.endRequest();
    }

    public HeaderSet getReceivedHeaders() throws IOException {
        finish();
        return reply;
    }

    public void sendHeaders(HeaderSet headers) throws IOException {
        if (done) {
            throw new IOException("operation finished");
        }
        if (!(headers instanceof HeaderSetImpl)) {
            throw new IllegalArgumentException("headers not created by the session");
        }
        // Merged headers take effect only in a PUT's first packet or in a GET's request, because
        // both are built when finish runs.
        request.merge((HeaderSetImpl) headers);
    }

    public int getResponseCode() throws IOException {
        finish();
        return reply.getResponseCode();
    }

    public String getType() {
        return (String) header(HeaderSet.TYPE);
    }

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        Long length = (Long) header(HeaderSet.LENGTH);
        // Returns -1 when neither reply nor request has a LENGTH header.
        return length == null ? -1 : length.longValue();
    }

    public InputStream openInputStream() throws IOException {
        checkOpen();
        if (inOpened) {
            throw new IOException("input stream opened already");
        }
        // Marked before finish so that a failing finish still leaves the stream counted as opened.
        // For a PUT the stream is empty.
        inOpened = true;
        finish();
        return new ByteArrayInputStream(inData);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        checkOpen();
        if (!isPut || done) {
            throw new IOException("no data can be sent");
        }
        if (outOpened) {
            throw new IOException("output stream opened already");
        }
        outOpened = true;
        // Bytes are only buffered here; they reach the server when the operation finishes.
        return new OutputStream() {
            public void write(int b) throws IOException {
                write(new byte[] {(byte) b}, 0, 1);
            }

            public void write(byte[] b, int off, int len) throws IOException {
                if (done) {
                    throw new IOException("operation finished");
                }
                outData.write(b, off, len);
            }
        };
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() throws IOException {
        if (isClosed) {
            return;
        }
        isClosed = true;
        // Closing also sends a PUT or GET that was not finished yet.
        finish();
    }

    private Object header(int id) {
        Object value = reply == null ? null : reply.getHeader(id);
        return value != null ? value : request.getHeader(id);
    }

    private void checkOpen() throws IOException {
        if (isClosed) {
            throw new IOException("operation closed");
        }
    }

    private void finish() throws IOException {
        if (done) {
            return;
        }
        done = true;
        try {
            if (isPut) {
                sendPut();
            } else {
                sendGet();
            }
        } finally {
            // Released even when the exchange throws, so the session can run another request.
            session.endRequest();
        }
    }

    private void sendPut() throws IOException {
        byte[] body = outData.toByteArray();
        byte[] headers = request.encode();
        int off = 0;
        boolean first = true;
        while (true) {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            if (first) {
                packet.write(headers);
            }
            // Each packet leaves room for 6 bytes, plus the encoded request headers in the first
            // packet only. Example with a 255-byte limit, 20 bytes of headers and 500 body bytes:
            // chunks of 229, 249 and 22 bytes, the last sent as END_OF_BODY with PUT|FINAL.
            int room = session.getMaxPacket() - 6 - packet.size();
            // With no room left while body bytes remain, the loop could make no progress, so it
            // throws. An empty body still sends one empty END_OF_BODY.
            if (room < 0 || (room == 0 && off < body.length)) {
                throw new IOException("headers do not fit in a packet");
            }
            int n = Math.min(room, body.length - off);
            boolean last = off + n == body.length;
            byte[] chunk = new byte[n];
            System.arraycopy(body, off, chunk, 0, n);
            HeaderSetImpl.encode(packet,
                last ? HeaderSetImpl.END_OF_BODY : HeaderSetImpl.BODY, chunk);
            off += n;
            first = false;
            reply = session.exchange(last ? ObexPacket.PUT | ObexPacket.FINAL : ObexPacket.PUT,
                                     new byte[0], packet.toByteArray(), 0, null);
            // Any response other than CONTINUE before the last chunk ends the PUT with that
            // response.
            if (last || reply.getResponseCode() != ObexPacket.CONTINUE) {
                return;
            }
        }
    }

    private void sendGet() throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        HeaderSetImpl received = new HeaderSetImpl();
        // Only the first packet carries the request headers. The follow-ups are empty GETs, sent
        // while the server answers CONTINUE, and each adds its BODY data to body.
        HeaderSetImpl response = session.exchange(ObexPacket.GET | ObexPacket.FINAL,
            new byte[0], request.encode(), 0, body);
        received.merge(response);
        while (response.getResponseCode() == ObexPacket.CONTINUE) {
            response = session.exchange(ObexPacket.GET | ObexPacket.FINAL, new byte[0],
                                        new byte[0], 0, body);
            received.merge(response);
        }
        // The reply takes the final response code together with the headers gathered from every
        // response.
        reply = new HeaderSetImpl(response.getResponseCode());
        reply.merge(received);
        inData = body.toByteArray();
    }
}
