/*
 * Records SMS and cell broadcast traffic for network monitoring. `open` creates one channel per
 * port and registers it in static storage under an md handle; later `received` and `send` calls
 * append raw bytes to that channel's data buffer until `close` removes it. Errors are logged, and
 * `open` returns -1 on failure.
 */
package com.sun.kvem.netmon.sms;

import com.sun.jme.toolkit.netmon.channel.AbstractNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.CBSNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.NetmonChannel;
import com.sun.jme.toolkit.netmon.channel.SMSNetmonChannel;

import org.apache.log4j.Logger;

public class SMSMsgReceiver {

    private static final String SMS_PROTOCOL = "sms";
    private static final String CBS_PROTOCOL = "cbs";
    private static final Logger LOGGER = Logger.getLogger(SMSMsgReceiver.class);
    private static ChannelStorage<AbstractNetmonChannel> channels =
            new ChannelStorage<AbstractNetmonChannel>();

    public static int open(String port, int direction,
            long timestamp) {
        int md = -1;
        try {
            AbstractNetmonChannel channel;
            // A port beginning with "cbs" (e.g. "cbs1") selects a CBS channel. Any other port,
            // including "sms1" or null, selects an SMS channel.
            if (port != null && port.startsWith(CBS_PROTOCOL)) {
                channel = (CBSNetmonChannel)
                        ChannelFactory
                                .newProtocolChannel(
                                CBS_PROTOCOL, port, timestamp);
            } else {
                channel = (SMSNetmonChannel)
                        ChannelFactory
                                .newProtocolChannel(
                                SMS_PROTOCOL, port, timestamp);
            }
            md = channels.addChannel(channel);
            // The direction comes from the caller; later `received` and `send` calls overwrite it.
            channel.setDirection(direction);
            channel.flush(true);
            LOGGER.trace("New SMS/CBS channel opened: " + channel);
        } catch (Exception e) {
            md = -1;
            LOGGER.error(e);
        }
        return md;
    }

    public static void close(int md) {
        try {
            NetmonChannel channel = channels.getChannel(md);
            // The md is removed before `close` runs, so it is dropped even if `close` throws.
            channels.removeByMd(md);
            if(channel != null){
                channel.close();
            }
            LOGGER.trace("SMS channel closed: " + channel);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    public static void received(int md, byte[] buff) {
        try {
            // There is no null check here: an unknown md or a null buff throws
            // `NullPointerException`, which is only logged.
            AbstractNetmonChannel channel = channels.getChannel(md);
            // The direction is reset on every call, so a channel used both ways keeps whichever
            // call came last. Bytes are only appended here, with no flush.
            channel.setDirection(1); // incoming
            channel.getDataBuffer().write(buff, 0, buff.length);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    public static void send(int md, byte[] buff) {
        try {
            AbstractNetmonChannel channel = channels.getChannel(md);
            channel.setDirection(0); // outgoing
            channel.getDataBuffer().write(buff, 0, buff.length);
        } catch (Exception e) {
            LOGGER.error(e, e);
        }
    }
}
