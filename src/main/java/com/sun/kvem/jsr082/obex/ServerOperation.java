/*
 * Wraps one PUT or GET request for the server handler. The request headers and the already
 * received PUT data are read from it. Headers and GET data given to it are gathered into the reply
 * set and an in-memory buffer, which the session sends after the handler returns. close only sets
 * a flag that stops new streams and sendHeaders; the received headers stay readable.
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
 * The PUT or GET that a server request handler gets: the request headers and the PUT data to
 * read, the reply headers and the GET data to write.
 */
class ServerOperation implements Operation {

    private final HeaderSetImpl request;
    private final HeaderSetImpl reply;
    private final byte[] inData;
    /**
     * Every openOutputStream call returns this same buffer, so writes through several streams add
     * up; getOutData copies all of it.
     */
    private final ByteArrayOutputStream outData = new ByteArrayOutputStream();
    private boolean isClosed;

    ServerOperation(HeaderSetImpl request, HeaderSetImpl reply, byte[] inData) {
        this.request = request;
        this.reply = reply;
        // A GET has no inbound data; the empty array still lets openInputStream return a stream,
        // one that is already at its end.
        this.inData = inData == null ? new byte[0] : inData;
    }

    byte[] getOutData() {
        return outData.toByteArray();
    }

    public void abort() throws IOException {
        throw new IOException("a server cannot abort");
    }

    public HeaderSet getReceivedHeaders() {
        return request;
    }

    public void sendHeaders(HeaderSet headers) throws IOException {
        checkOpen();
        if (!(headers instanceof HeaderSetImpl)) {
            throw new IllegalArgumentException("headers not created by a session");
        }
        // Merged headers replace reply headers with the same ID; they are encoded into the
        // response after the handler returns, not sent now.
        reply.merge((HeaderSetImpl) headers);
    }

    public int getResponseCode() throws IOException {
        throw new IOException("a server has no response code to read");
    }

    public String getType() {
        return (String) request.getHeader(HeaderSet.TYPE);
    }

    public String getEncoding() {
        return null;
    }

    public long getLength() {
        Long length = (Long) request.getHeader(HeaderSet.LENGTH);
        // -1 when the request had no LENGTH header.
        return length == null ? -1 : length.longValue();
    }

    public InputStream openInputStream() throws IOException {
        checkOpen();
        return new ByteArrayInputStream(inData);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException {
        checkOpen();
        return outData;
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    public void close() {
        isClosed = true;
    }

    private void checkOpen() throws IOException {
        if (isClosed) {
            throw new IOException("operation closed");
        }
    }
}
