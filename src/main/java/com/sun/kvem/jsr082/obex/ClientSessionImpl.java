/*
 * Runs OBEX requests over one ObexTransport, one at a time, through the busy flag that request and
 * ClientOperation take with startRequest and give back with endRequest. Every packet goes through
 * exchange, which sends, reads the answer and decodes its headers. CONNECT also narrows maxPacket
 * and stores the server's connection ID, which requestHeaders then adds to each later request.
 * connect must succeed before disconnect, setPath, delete, get and put are allowed.
 */
package com.sun.kvem.jsr082.obex;

import com.sun.kvem.obex.Authenticator;
import com.sun.kvem.obex.ClientSession;
import com.sun.kvem.obex.HeaderSet;
import com.sun.kvem.obex.Operation;
import com.sun.kvem.obex.ResponseCodes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OBEX client session on a transport. One request runs at a time.
 */
public class ClientSessionImpl implements ClientSession {

    private final ObexTransport transport;
    private Authenticator authenticator;
    /**
     * -1 means no connection ID; otherwise the value fits in 32 unsigned bits.
     */
    private long connectionID = -1;
    /** Largest packet sent: the transport's, lowered to the server's after CONNECT. */
    private int maxPacket;
    private boolean connected;
    private boolean isClosed;
    private boolean busy;

    public ClientSessionImpl(ObexTransport transport) {
        this.transport = transport;
        // Capped at ObexPacket.MAX_PACKET, whatever the transport allows.
        maxPacket = Math.min(transport.getMaximumPacketSize(), ObexPacket.MAX_PACKET);
    }

    public void setAuthenticator(Authenticator auth) {
        if (auth == null) {
            throw new NullPointerException("auth is null");
        }
        authenticator = auth;
    }

    public HeaderSet createHeaderSet() {
        return new HeaderSetImpl();
    }

    public void setConnectionID(long id) {
        if (id < 0 || id > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("invalid connection ID: " + id);
        }
        connectionID = id;
    }

    public long getConnectionID() {
        return connectionID;
    }

    public HeaderSet connect(HeaderSet headers) throws IOException {
        if (connected) {
            throw new IOException("already connected");
        }
        HeaderSetImpl reply = request(ObexPacket.CONNECT,
            ObexPacket.connectFields(maxPacket), headers, 4);
        // Only an OK answer marks the session connected. After any other code, the reply can be
        // inspected and connect called again.
        if (reply.getResponseCode() == ResponseCodes.OBEX_HTTP_OK) {
            connected = true;
            Long id = (Long) reply.getHeader(HeaderSetImpl.CONNECTION_ID);
            if (id != null) {
                connectionID = id.longValue();
            }
        }
        return reply;
    }

    public HeaderSet disconnect(HeaderSet headers) throws IOException {
        checkConnected();
        HeaderSetImpl reply = request(ObexPacket.DISCONNECT, new byte[0], headers, 0);
        // Cleared whatever the server answers.
        connected = false;
        return reply;
    }

    public HeaderSet setPath(HeaderSet headers, boolean backup, boolean create)
            throws IOException {
        checkConnected();
        // Bit 0 is set for backup and bit 1 when create is false, so backup with no create gives
        // 3. The second byte stays 0.
        byte[] fields = {(byte) ((backup ? 1 : 0) | (create ? 0 : 2)), 0};
        return request(ObexPacket.SETPATH, fields, headers, 0);
    }

    public HeaderSet delete(HeaderSet headers) throws IOException {
        checkConnected();
        // A PUT|FINAL that carries only headers and no body.
        return request(ObexPacket.PUT | ObexPacket.FINAL, new byte[0], headers, 0);
    }

    public Operation get(HeaderSet headers) throws IOException {
        checkConnected();
        return new ClientOperation(this, requestHeaders(headers), false);
    }

    public Operation put(HeaderSet headers) throws IOException {
        checkConnected();
        return new ClientOperation(this, requestHeaders(headers), true);
    }

    public void close() throws IOException {
        // The flag is set under the lock so only the first caller closes the transport. A request
        // started afterwards fails in startRequest.
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        transport.close();
    }

    int getMaxPacket() {
        return maxPacket;
    }

    /**
     * Takes the session for a request; only one runs at a time.
     */
    synchronized void startRequest() throws IOException {
        if (isClosed) {
            throw new IOException("session closed");
        }
        // A second request while a ClientOperation is unfinished throws here, rather than mixing
        // packets on the transport.
        if (busy) {
            throw new IOException("an operation is running");
        }
        busy = true;
    }

    synchronized void endRequest() {
        busy = false;
    }

    /**
     * Sends one packet and reads the response to it.
     *
     * @return the response headers, BODY data going to body
     */
    HeaderSetImpl exchange(int opcode, byte[] fields, byte[] headers, int responseFields,
                           ByteArrayOutputStream body) throws IOException {
        // Does not take the busy flag; callers must hold it.
        ObexPacket.send(transport, opcode, fields, headers);
        byte[] response = ObexPacket.read(transport);
        // The first response byte is the response code, read unsigned.
        HeaderSetImpl reply = new HeaderSetImpl(response[0] & 0xFF);
        if (opcode == ObexPacket.CONNECT && response.length >= 7) {
            // The server's maximum packet size is the big-endian 16-bit value at bytes 5 and 6. It
            // can only lower maxPacket, and values below 255 are ignored: with maxPacket 4096,
            // 1024 gives 1024, while 100 leaves 4096.
            int serverMax = ((response[5] & 0xFF) << 8) | (response[6] & 0xFF);
            if (serverMax >= 255) {
                maxPacket = Math.min(maxPacket, serverMax);
            }
        }
        // Headers start after the 3 bytes of code and length plus the opcode's response fields, so
        // at byte 7 for CONNECT.
        HeaderSetImpl.decode(response, 3 + responseFields, response.length, reply, body);
        return reply;
    }

    /** The request headers with the connection ID, if there is one. */
    HeaderSetImpl requestHeaders(HeaderSet headers) {
        HeaderSetImpl set = new HeaderSetImpl();
        if (headers != null) {
            // A set from another implementation is refused, since only HeaderSetImpl contents can
            // be merged.
            if (!(headers instanceof HeaderSetImpl)) {
                throw new IllegalArgumentException("headers not created by this session");
            }
            set.merge((HeaderSetImpl) headers);
        }
        // Added to every request, including CONNECT when setConnectionID was called before it.
        if (connectionID != -1) {
            set.setInternal(HeaderSetImpl.CONNECTION_ID, Long.valueOf(connectionID));
        }
        return set;
    }

    private HeaderSetImpl request(int opcode, byte[] fields, HeaderSet headers,
                                  int responseFields) throws IOException {
        startRequest();
        try {
            return exchange(opcode, fields, requestHeaders(headers).encode(), responseFields,
                            null);
        } finally {
            // Freed even when exchange throws.
            endRequest();
        }
    }

    private void checkConnected() throws IOException {
        if (!connected) {
            throw new IOException("not connected");
        }
    }
}
