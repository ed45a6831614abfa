/*
 * Records single MMS messages for network monitoring. `send` and `received` each create a fresh
 * "mms" channel named by the given address, register it in the static storage, set its direction,
 * attach the parsed message, flush it and return the storage's md handle. That handle stays
 * registered until `close` is called with it, and it is looked up only in this class's own
 * storage. Any failure is logged and reported as -1 rather than thrown.
 */
package com.sun.kvem.netmon.mms;

import com.sun.jme.toolkit.netmon.channel.AbstractNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.MMSMessage;
import com.sun.jme.toolkit.netmon.channel.MMSNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.NetmonChannel;

import java.io.IOException;

import org.apache.log4j.Logger;

public class MMSMsgReceiver {

    private static final String MMS_PROTOCOL = "mms";
    private static final Logger LOGGER = Logger.getLogger(MMSMsgReceiver.class);
    /**
     * Static storage shared by `send`, `received` and `close`, mapping each md handle returned
     * here to its channel.
     */
    private static ChannelStorage<AbstractNetmonChannel> channels = new ChannelStorage<AbstractNetmonChannel>();

    public static int send(String address, byte[] message) {
        try {
            MMSNetmonChannel channel = (MMSNetmonChannel)
                    ChannelFactory.newProtocolChannel(
                            MMS_PROTOCOL, address, System.currentTimeMillis());
            int md = channels.addChannel(channel);
            channel.setDirection(0); // outgoing
            addMessage(channel, message);
            channel.flush(true);
            LOGGER.trace(String.format("Succesfuly created mms message.\nMMSNetmonChannel=%s\n", channel));
            return md;
        } catch (Exception e) {
            LOGGER.error(e, e);
            // Any exception ends in -1, including a failed cast when the factory returns a channel
            // that is not an `MMSNetmonChannel`. Callers must treat -1 as "no channel".
            return -1;
        }

    }

    public static int received(String address, byte[] message) {
        int md;
        try {
            MMSNetmonChannel channel = (MMSNetmonChannel)
                    ChannelFactory.newProtocolChannel(
                            MMS_PROTOCOL, address, System.currentTimeMillis());
            md = channels.addChannel(channel);
            channel.setDirection(1); // incoming
            addMessage(channel, message);
            channel.flush(true);
            LOGGER.trace(String.format("Succesfuly created mms message.\nMMSNetmonChannel=%s\n", channel));
            return md;
        } catch (Exception e) {
            LOGGER.error(e, e);
            return -1;
        }
    }

    public static void close(int md) {
        try {
            NetmonChannel channel = channels.getChannel(md);
            // The md is removed before `close` runs, so it is dropped from storage even if `close`
            // throws. An unknown md gives a null channel, and only the log line runs.
            channels.removeByMd(md);
            if(channel != null){
                channel.close();
            }
            LOGGER.trace("MMS channel closed: " + channel);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Parse failures are logged and swallowed, so the caller still flushes the channel with no
     * message set on it.
     */
    static void addMessage(MMSNetmonChannel channel, byte[] buff) {
        try {
            MMSMessage mmsMsg = new MMSMessage();
            mmsMsg.deserializeFromNative(buff);
            channel.setMmsMessage(mmsMsg);
        } catch (IOException e) {
            LOGGER.error(e, e);
        }
    }
}
