/*
 * Captures pipe stream traffic for network monitoring. `newStream` opens a "pipe" channel for a
 * stream id and returns its md handle, or -1 on failure. The update methods append bytes to that
 * channel's data buffer, and `close` unregisters and closes it. All methods log errors instead of
 * throwing.
 */
package com.sun.kvem.netmon.pipe;

import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.PipeNetmonChannel;

import org.apache.log4j.Logger;

public class PipeMsgReceiver {

    private static ChannelStorage<PipeNetmonChannel> channels = new ChannelStorage<PipeNetmonChannel>();
    private static final Logger LOGGER = Logger.getLogger(PipeMsgReceiver.class);

    public static int newStream(String streamId, int direction,
            long timestamp) {
        int md = -1;
        try {
            PipeNetmonChannel channel = (PipeNetmonChannel)
                    ChannelFactory.newProtocolChannel(
                            "pipe", streamId, timestamp);
            md = channels.addChannel(channel);
            channel.setDirection(direction);
            channel.flush(true);
            LOGGER.trace("New PIPE channel opened: " + channel);
        } catch (Exception e) {
            md = -1;
            LOGGER.error(e);
        }
        return md;
    }

    public static void updateMsgOneByte(int md, int data) {
        try {
            PipeNetmonChannel channel = channels.getChannel(md);
            // An unknown md is skipped without any log entry.
            if (channel != null) {
                // The cast keeps only the low eight bits, so data 0x141 is written as 0x41.
                channel.getDataBuffer().write((byte) data);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    public static void updateMsgBuff(int md, byte[] data, int offset, int len) {
        try {
            PipeNetmonChannel channel = channels.getChannel(md);
            if (channel != null) {
                // Writes `len` bytes starting at `data[offset]`; bounds checking is left to the
                // buffer's `write`.
                channel.getDataBuffer().write(data, offset, len);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    public static void close(int md) {
        try {
            PipeNetmonChannel channel = channels.getChannel(md);
            // The md is removed before `close` runs, so it is dropped from storage even if `close`
            // throws.
            channels.removeByMd(md);
            if (channel != null) {
                channel.close();
            }
            LOGGER.trace("PIPE channel closed: " + channel);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
}
