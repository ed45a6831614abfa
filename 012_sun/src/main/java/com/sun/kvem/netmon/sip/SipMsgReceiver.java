/*
 * Tracks SIP traffic for network monitoring through long-lived channels. `openServerConn` or
 * `openClientConn` creates a "sip" channel and returns its md handle. After that, `sdpSend`,
 * `acceptAndOpen`, `send` and `responseReceived` each look the channel up by md, overwrite its
 * direction, header, method, message and status code with one message, and flush it. `closeConn`
 * removes the md from the static storage and closes the channel. The per-message methods only log
 * a warning on any error, including an unknown md, so callers cannot tell whether a message was
 * recorded.
 */
package com.sun.kvem.netmon.sip;

import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.SipNetmonChannel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SipMsgReceiver {

    private static final String SIP_PROTOCOL = "sip";
    private static final Logger LOGGER = Logger.getLogger(SipMsgReceiver.class);
    private static ChannelStorage<SipNetmonChannel> channels =
            new ChannelStorage<SipNetmonChannel>();

    public static int openServerConn(String localAddr, int localPort) {
        try {
            SipNetmonChannel channel = (SipNetmonChannel)
                    ChannelFactory.newProtocolChannel(
                            SIP_PROTOCOL,localAddr + ":" + localPort,
                            System.currentTimeMillis());
            channel.setDirection(1); // incoming
            int md = channels.addChannel(channel);
            LOGGER.debug(String.format("md = %d\n New sip channel opened: %s\n", md, channel));
            return md;
        } catch (Exception e) {
            LOGGER.error(e,e);
            return -1;
        }
    }

    public static int openClientConn(String localAddr, String remoteAddr,
            int localPort) {
        try {
            // The client side is named by `remoteAddr` alone.
            SipNetmonChannel channel = (SipNetmonChannel)
                    ChannelFactory.newProtocolChannel(
                            SIP_PROTOCOL, remoteAddr, System.currentTimeMillis());
            channel.setDirection(0); // outgoing
            int md = channels.addChannel(channel);
            LOGGER.debug(String.format("md = %d\n New sip channel opened: %s\n", md, channel));
            return md;
        } catch (Exception e) {
            LOGGER.error(e,e);
            return -1;
        }
    }

    public static void closeConn(int md) {
        try {
            SipNetmonChannel channel = channels.getChannel(md);
            // The md is removed before `close` runs, so it is freed from storage even if `close`
            // throws.
            channels.removeByMd(md);
            if(channel != null){
                channel.close();
            }
            LOGGER.trace("SIP channel closed: " + channel);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    public static void sdpSend(int md, String method, byte[] header, String sdp) {
        LOGGER.trace(String.format("sdpSend ...\n md: %s, method: %s, msg=%s\n", md, method, sdp));
        try {
            SipNetmonChannel channel = channels.getChannel(md);
            if (channel == null) {
                throw new IOException(String.format("Channel md: %d doesn't exist", md));
            }
            channel.setDirection(0);
            channel.setHeader(deserializeHeader(header));
            channel.setMethod(method);
            channel.setMessage(sdp);
            // -1 marks a request rather than a response; only `responseReceived` stores a real
            // status code.
            channel.setStatusCode(-1);
            channel.flush(true);
        } catch (Exception e) {
            LOGGER.warn(e);
        }
    }

    public static void acceptAndOpen(int md, String method, byte[] header, String sdp) {
        LOGGER.trace(String.format("acceptAndOpen ...\n md: %s, method: %s, msg=%s\n", md, method, sdp));
        try {
            SipNetmonChannel channel = channels.getChannel(md);
            if (channel == null) {
                throw new IOException(String.format("Channel md: %d doesn't exist", md));
            }
            // Same steps as `sdpSend`, but the message is recorded as incoming.
            channel.setDirection(1);
            channel.setHeader(deserializeHeader(header));
            channel.setMethod(method);
            channel.setMessage(sdp);
            channel.setStatusCode(-1);
            channel.flush(true);
        } catch (Exception e) {
            LOGGER.warn(e);
        }
    }

    public static void send(int md, String method, String uri, byte[] header,
            String message) {
        LOGGER.trace(String.format("send ...\n md: %s, method: %s, msg=%s"
                + ", uri=%s\n", md, method, message, uri));
        try {
            SipNetmonChannel channel = channels.getChannel(md);
            if (channel == null) {
                throw new IOException(String.format("Channel md: %d doesn't exist", md));
            }
            channel.setDirection(0);
            channel.setHeader(deserializeHeader(header));
            channel.setMethod(method);
            channel.setUri(uri);
            channel.setMessage(message);
            channel.setStatusCode(-1);
            channel.flush(true);
        } catch (Exception e) {
            LOGGER.warn(e);
        }
    }

    public static void responseReceived(int md, String uri, byte[] header,
            int statusCode, String responseMessage) {
        LOGGER.trace(String.format("responseReceived ... \n md: %s, uri:"
                + " %s, statusCode: %d, responsePhrase: %s\n", md, uri,
                statusCode, responseMessage));
        try {
            SipNetmonChannel channel = channels.getChannel(md);
            if (channel == null) {
                throw new IllegalArgumentException(String.format("Channel md: "
                        + "%d doesn't exist", md));
            }
            channel.setDirection(1);
            channel.setHeader(deserializeHeader(header));
            // A response carries no method, so any method left on this channel by an earlier
            // message is cleared.
            channel.setMethod(null);
            channel.setUri(uri);
            channel.setMessage(responseMessage);
            channel.setStatusCode(statusCode);
            channel.flush(true);
        } catch (Exception e) {
            LOGGER.warn(e);
        }
    }

    /**
     * Reads a header map from repeated records while bytes remain. Each record is a `readUTF` key
     * (two-byte length, then modified UTF-8 bytes), a four-byte big-endian value count, and that
     * many `readUTF` values. For example, bytes 00 02 'T' 'o' 00 00 00 01 00 01 'a' give {"To":
     * ["a"]}. An empty array gives an empty map, and a repeated key keeps only its last values. A
     * count of zero throws `IOException`, and a truncated record throws `EOFException`.
     */
    static Map<String, String[]>  deserializeHeader(byte[] serialized)
                                                            throws IOException {
        Map<String, String[]> header = new HashMap<String, String[]>();
        int valuesNum;        
        ByteArrayInputStream bais = new ByteArrayInputStream(serialized);
        DataInputStream dis = new DataInputStream(bais);
        while (dis.available()>0) {
            String key = dis.readUTF();
            valuesNum = dis.readInt();
            if (valuesNum == 0) {
                throw new IOException(String.format("Number of values for key"
                        + " \"%s\" can't be 0\n", key));
            }
            // A negative count fails right here with `NegativeArraySizeException`, which the
            // callers' catch-all also absorbs.
            String[] keyValues = new String[valuesNum];
            for (int i = 0; i < valuesNum; i++) {
                keyValues[i] = dis.readUTF();
            }
            header.put(key, keyValues);
        }
        return header;
    }
}
