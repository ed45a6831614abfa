/*
 * Receives native callbacks for Bluetooth connections and mirrors each one in a
 * BluetoothNetmonChannel kept in a static ChannelStorage under an integer md. connect and
 * notifierConnect create and register a channel through open and return its md. read, write and
 * updateServiceRecord look the channel up by that md and append data or attach a service record.
 * disconnect and notifierDisconnect free the md and close the channel, so an open call must come
 * before any call that uses its md.
 */
package com.sun.jme.toolkit.netmon.bluetooth;

import com.sun.jme.toolkit.netmon.channel.BTL2CAPNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.BTSPPNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.BluetoothNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.ServiceRecord;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.MalformedURLException;

import org.apache.log4j.Logger;

/**
 * Native MIDlet calls methods of this class on every transaction with BluetoothNetmonChannel. <br> Methods include:<br>
 * <ul><li>notifierConnect</li>
 * <li>updateServiceRecord</li>
 * <li>notifierDisconnect</li>
 * <li>connect</li>
 * <li>disconnect</li>
 * <li>read</li>
 * <li>write</li>
 * </ul>
 *
 */
public final class BluetoothMsgReceiver {

    /**
     * Compared with exact, case-sensitive equals in open, so a URL with any other prefix,
     * including a different letter case, gets no channel.
     */
    private static final String BTSPP_PROTOCOL = "btspp";
    private static final String BTL2CAP_PROTOCOL = "btl2cap";
    private static final Logger LOGGER = Logger.getLogger(BluetoothMsgReceiver.class);
    /**
     * Shared by every method here; md values come from this storage alone, so they start at 0 and
     * are reused after close.
     */
    private static ChannelStorage<BluetoothNetmonChannel> channels = new ChannelStorage<BluetoothNetmonChannel>();

    /**
     * Takes the same path as connect: both go through open, so the returned md follows open's
     * rules.
     */
    public static int notifierConnect(String url, long timeout) {
        LOGGER.trace("notifierConnect");
        return open(url, timeout);
    }

    /**
     * Looks up the channel by md, rebuilds a ServiceRecord from the native byte form, attaches it
     * and flushes with true, as open does after creating a channel. Any failure, including an
     * unknown md when assertions are off, is caught and only logged.
     */
    public static void updateServiceRecord(int md, byte[] serializedSrvRec) {
        LOGGER.trace("Update service record");
        try {
            BluetoothNetmonChannel channel = channels.getChannel(md);
            assert channel != null;
            ByteArrayInputStream bais = new ByteArrayInputStream(serializedSrvRec);
            DataInputStream dis = new DataInputStream(bais);
            ServiceRecord scr = new ServiceRecord();
            scr.deserializeFromNative(dis);
            dis.close();
            channel.setServiceRecord(scr);
            channel.flush(true);
            LOGGER.trace(String.format("Succesfuly updated service record.\n" + "BluetoothNetmonChannel=%s\n", channel));
        } catch (Exception e) {
            LOGGER.error("Can't update service record!", e);
        }
    }

    public static void notifierDisconnect(int md) {
        LOGGER.trace("Notifier disconnect.");
        close(md);
    }

    public static int connect(String url, long timeout) {
        LOGGER.trace("Connect");
        return open(url, timeout);
    }

    public static void disconnect(int md) {
        LOGGER.trace("Disconnect.");
        close(md);
    }

    /**
     * Sets direction 1 before appending the whole array to the channel's data buffer; write does
     * the same with direction 0. With an unknown md and assertions disabled, the null channel
     * throws NullPointerException, which the catch only logs.
     */
    public static void read(int md, byte[] dataBuffer) {
        LOGGER.trace("Read.");
        try {
            BluetoothNetmonChannel channel = channels.getChannel(md);
            assert channel != null;
            channel.setDirection(1);
            channel.getDataBuffer().write(dataBuffer, 0, dataBuffer.length);
            LOGGER.trace(String.format("%d bytes written to channel: %s\n", dataBuffer.length, channel));
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    public static void write(int md, byte[] dataBuffer) {
        LOGGER.trace("Write.");
        try {
            BluetoothNetmonChannel channel = channels.getChannel(md);
            assert channel != null;
            channel.setDirection(0);
            channel.getDataBuffer().write(dataBuffer, 0, dataBuffer.length);
            LOGGER.trace(String.format("%d bytes written to channel: %s\n", dataBuffer.length, channel));
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Called through notifierConnect or connect methods when a btspp or btl2cap connection opens. Creates new
     * BluetoothNetmonChannel object with new md (monitor descriptor), and flushes this channel.
     *
     * @param url channel URL.
     * @return md (monitor descriptor) of opened channel, 0 for other protocols, -1 on failure.
     */
    private static int open(String url, long timeout) {
        try {
            String protocol = getProtocol(url);
            if (protocol.equals(BTSPP_PROTOCOL)) {
                BTSPPNetmonChannel btsppChannel = (BTSPPNetmonChannel) ChannelFactory.newProtocolChannel(protocol, url, timeout);
                int md = channels.addChannel(btsppChannel);
                btsppChannel.flush(true);
                LOGGER.trace(String.format("Opened channel: md=%d, url=%s, protocol=%s\n", md, url, protocol));
                return md;
            } else if (protocol.equals(BTL2CAP_PROTOCOL)) {
                BTL2CAPNetmonChannel btl2capChannel = (BTL2CAPNetmonChannel) ChannelFactory.newProtocolChannel(protocol, url, timeout);
                int md = channels.addChannel(btl2capChannel);
                btl2capChannel.flush(true);
                LOGGER.trace(String.format("Opened channel: md=%d, url=%s, protocol=%s\n", md, url, protocol));
                return md;
            }
        } catch (MalformedURLException e) {
            LOGGER.error(String.format("Malformed Url: %s\n", url), e);
            return -1;
        } catch (Exception e) {
            LOGGER.error(String.format("Can't open channel on url: %s", url), e);
            return -1;
        }
        // Reached only when the prefix is neither btspp nor btl2cap; no channel is created or
        // stored.
        return 0;
    }

    /**
     * Native calls this method when connection closes.
     *
     * @param md md (monitor descriptor) of closing channel.
     */
    public static void close(int md) {
        try {
            BluetoothNetmonChannel channel = channels.getChannel(md);
            // The md is freed before the channel is closed, so it is reusable even if close
            // throws; an unknown md makes removeByMd a no-op and the log shows null.
            channels.removeByMd(md);
            if (channel != null) {
                // Passes true only when no service record was attached through
                // updateServiceRecord.
                channel.close(!channel.hasServiceRecord());
            }
            LOGGER.trace("Channel closed: " + channel);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    private static String getProtocol(String url) throws MalformedURLException {
        int colonIndex = url.indexOf(':');
        if (colonIndex > 0) {
            return url.substring(0, colonIndex);
        } else {
            throw new MalformedURLException(url);
        }
    }
}
