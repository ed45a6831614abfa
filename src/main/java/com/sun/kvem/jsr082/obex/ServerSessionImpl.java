/*
 * Runs one OBEX server session on a daemon thread that the constructor starts. run reads packets
 * and process dispatches each by opcode to the handler, sending one response packet for each
 * request packet. maxPacket is set here and by CONNECT and limits the chunks of GET data. The
 * session ends on DISCONNECT or on any IOException from the transport. close can be reached from
 * run or from outside and shuts the transport once.
 */
package com.sun.kvem.jsr082.obex;

import com.sun.kvem.obex.ResponseCodes;
import com.sun.kvem.obex.ServerRequestHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * The server end of one OBEX session: a thread reads the client's requests and answers each
 * through the handler. PUT data is collected up to the final packet before onPut is called;
 * a PUT without body is a DELETE. The data that onGet writes is sent in CONTINUE responses,
 * one per GET packet of the client, the last with the final response code.
 */
class ServerSessionImpl implements Connection, Runnable {

    private final ObexTransport transport;
    private final ServerRequestHandler handler;
    private int maxPacket;
    private boolean isClosed;

    ServerSessionImpl(ObexTransport transport, ServerRequestHandler handler) {
        this.transport = transport;
        this.handler = handler;
        // The 2-byte packet length field caps this at 0xFFFF, whatever the transport allows.
        maxPacket = Math.min(transport.getMaximumPacketSize(), ObexPacket.MAX_PACKET);
        Thread t = new Thread(this, "OBEX server session");
        t.setDaemon(true);
        t.start();
    }

    public void run() {
        try {
            // Requests are handled one after another; a PUT or GET reads its further packets
            // inside process before this loop reads again.
            while (!isClosed) {
                byte[] packet = ObexPacket.read(transport);
                if (!process(packet)) {
                    break;
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                // Closes the transport whether the loop ended by DISCONNECT or by an exception.
                close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Answers one request.
     *
     * @return false when the session ends
     */
    private boolean process(byte[] packet) throws IOException {
        int opcode = packet[0] & 0xFF;
        HeaderSetImpl request = new HeaderSetImpl();
        HeaderSetImpl reply = new HeaderSetImpl();
        switch (opcode) {
        case ObexPacket.CONNECT: {
            // CONNECT carries the opcode, 2-byte length, version, flags and a 2-byte maximum
            // packet size before its headers, so it is at least 7 bytes.
            if (packet.length < 7) {
                throw new IOException("bad CONNECT packet");
            }
            int clientMax = ((packet[5] & 0xFF) << 8) | (packet[6] & 0xFF);
            // Client maximums below 255 are ignored, and a client can only lower maxPacket: a
            // server at 4096 and a client at 1024 give 1024.
            if (clientMax >= 255) {
                maxPacket = Math.min(maxPacket, clientMax);
            }
            HeaderSetImpl.decode(packet, 7, packet.length, request, null);
            int code = handler.onConnect(request, reply);
            // Setting bit 0x80 marks the response final; the CONNECT response carries version,
            // flags and this side's maximum packet size.
            ObexPacket.send(transport, code | 0x80, ObexPacket.connectFields(maxPacket),
                            reply.encode());
            return true;
        }
        case ObexPacket.DISCONNECT:
            HeaderSetImpl.decode(packet, 3, packet.length, request, null);
            handler.onDisconnect(request, reply);
            ObexPacket.send(transport, ResponseCodes.OBEX_HTTP_OK, new byte[0], reply.encode());
            // Returning false makes run leave its loop and close, after the OK response has been
            // sent.
            return false;
        case ObexPacket.SETPATH: {
            if (packet.length < 5) {
                throw new IOException("bad SETPATH packet");
            }
            HeaderSetImpl.decode(packet, 5, packet.length, request, null);
            // Byte 3 holds the flags and byte 4 a constants byte, so headers start at 5; flag bit
            // 0 set and flag bit 1 clear become the two boolean arguments.
            int code = handler.onSetPath(request, reply, (packet[3] & 1) != 0,
                                         (packet[3] & 2) == 0);
            ObexPacket.send(transport, code | 0x80, new byte[0], reply.encode());
            return true;
        }
        case ObexPacket.PUT:
        case ObexPacket.PUT | ObexPacket.FINAL:
            processPut(packet, request, reply);
            return true;
        case ObexPacket.GET:
        case ObexPacket.GET | ObexPacket.FINAL:
            processGet(packet, request, reply);
            return true;
        case ObexPacket.ABORT:
            // An ABORT outside a PUT or GET is only acknowledged.
            ObexPacket.send(transport, ResponseCodes.OBEX_HTTP_OK, new byte[0], new byte[0]);
            return true;
        default:
            ObexPacket.send(transport, ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED, new byte[0],
                            new byte[0]);
            return true;
        }
    }

    private void processPut(byte[] packet, HeaderSetImpl request, HeaderSetImpl reply)
            throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        boolean hasBody = false;
        while (true) {
            // Headers from every packet collect in request and body data in body; hasBody becomes
            // true if any packet held BODY or END_OF_BODY, even an empty one.
            hasBody |= HeaderSetImpl.decode(packet, 3, packet.length, request, body);
            if ((packet[0] & ObexPacket.FINAL) != 0) {
                break;
            }
            // Each non-final PUT packet gets CONTINUE so the client sends the next.
            ObexPacket.send(transport, ObexPacket.CONTINUE, new byte[0], new byte[0]);
            packet = ObexPacket.read(transport);
            // An ABORT in the middle of a PUT is acknowledged and the handler is never called.
            if ((packet[0] & 0xFF) == ObexPacket.ABORT) {
                ObexPacket.send(transport, ResponseCodes.OBEX_HTTP_OK, new byte[0],
                                new byte[0]);
                return;
            }
        }
        int code;
        // A PUT without body headers goes to onDelete.
        if (hasBody) {
            code = handler.onPut(new ServerOperation(request, reply, body.toByteArray()));
        } else {
            code = handler.onDelete(request, reply);
        }
        ObexPacket.send(transport, code | 0x80, new byte[0], reply.encode());
    }

    private void processGet(byte[] packet, HeaderSetImpl request, HeaderSetImpl reply)
            throws IOException {
        while (true) {
            // GET request headers may span several packets; any body data in them is dropped.
            HeaderSetImpl.decode(packet, 3, packet.length, request, null);
            if ((packet[0] & ObexPacket.FINAL) != 0) {
                break;
            }
            ObexPacket.send(transport, ObexPacket.CONTINUE, new byte[0], new byte[0]);
            packet = ObexPacket.read(transport);
        }
        ServerOperation op = new ServerOperation(request, reply, null);
        int code = handler.onGet(op);
        byte[] body = op.getOutData();
        // A code other than OK goes back in a single final packet with the reply headers and no
        // body.
        if (code != ResponseCodes.OBEX_HTTP_OK) {
            ObexPacket.send(transport, code | 0x80, new byte[0], reply.encode());
            return;
        }
        int off = 0;
        boolean first = true;
        while (true) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (first) {
                out.write(reply.encode());
            }
            // Six bytes are kept for the packet's opcode and length and the body header's ID and
            // length, and the reply headers go only in the first packet; e.g. maxPacket 255, 20
            // header bytes and 500 body bytes give chunks of 229, 249 and 22.
            int room = maxPacket - 6 - out.size();
            if (room < 0) {
                throw new IOException("headers do not fit in a packet");
            }
            int n = Math.min(room, body.length - off);
            // An empty body still yields one final packet, holding an END_OF_BODY of zero bytes.
            boolean last = off + n == body.length;
            byte[] chunk = new byte[n];
            System.arraycopy(body, off, chunk, 0, n);
            HeaderSetImpl.encode(out, last ? HeaderSetImpl.END_OF_BODY : HeaderSetImpl.BODY,
                                 chunk);
            off += n;
            first = false;
            ObexPacket.send(transport, last ? code | 0x80 : ObexPacket.CONTINUE, new byte[0],
                            out.toByteArray());
            if (last) {
                return;
            }
            // Any client packet other than ABORT asks for the next chunk; its contents are not
            // read.
            packet = ObexPacket.read(transport);
            if ((packet[0] & 0xFF) == ObexPacket.ABORT) {
                ObexPacket.send(transport, ResponseCodes.OBEX_HTTP_OK, new byte[0],
                                new byte[0]);
                return;
            }
        }
    }

    public void close() throws IOException {
        // Setting the flag under the lock lets only the first caller close the transport, whether
        // that is run's finally or another thread.
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        transport.close();
    }
}
