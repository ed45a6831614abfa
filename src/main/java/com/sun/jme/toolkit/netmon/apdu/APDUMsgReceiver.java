package com.sun.jme.toolkit.netmon.apdu;

import com.sun.jme.toolkit.netmon.channel.APDUNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;

import org.apache.log4j.Logger;

/**
 * Entry points invoked by native code for APDU traffic; all channels share one static descriptor
 * pool, and every failure is logged rather than thrown back to native.
 */
public class APDUMsgReceiver {

    private static ChannelStorage<APDUNetmonChannel> channels = new ChannelStorage<APDUNetmonChannel>();
    private static final Logger LOGGER = Logger.getLogger(APDUMsgReceiver.class);

    /**
     * Native calls this method to inform that a new APDU channel has been opened.
     * Creates new APDUNetmonChannel object, saves it with new id and returns this id to native.
     * APDUNetmonChannel.flush() method is launched after this.
     *
     * @param url APDU channel URL.
     * @return id of created channel, or -1 on failure.
     */
    public static int open(String url, long timeout) {
        int md;
        try {
            APDUNetmonChannel channel = (APDUNetmonChannel) ChannelFactory.newProtocolChannel(
                    "apdu", url, timeout);
            md = channels.addChannel(channel);
            // -- Set initial direction
            channel.setDirection(0);
            // The channel is registered and flushed once at open, then made inactive; later
            // exchanges still toggle direction and write into its buffer.
            channel.flush(true);
            // -- then disable channel permanently, we don't expect more
            //      data on that channel
            channel.setInactive();
            LOGGER.trace("New APDU channel opened: " + channel);
        } catch (Exception e) {
            md = -1;
            LOGGER.error(e);
        }
        return md;
    }

    /**
     * Native calls this method when data transfer occurs on previously opened channel.
     *
     * @param md channel id.
     * @param dataBuffer read/write data.
     */
    public static void exchangeAPDU(int md, byte[] dataBuffer) {
        try {
            APDUNetmonChannel channel = channels.getChannel(md);
            if (channel != null) {
                // Each call flips direction, so calls are assumed to alternate command and
                // response starting from direction 0 set at open.
                channel.setDirection(channel.getDirection() == 0 ?
                        1 : 0);
                channel.getDataBuffer().write(dataBuffer);
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

    /**
     * Native calls this method when APDU channel closes.
     *
     * @param md closed channel id.
     */
    public static void disconnect(int md) {
        try {
            APDUNetmonChannel channel = channels.getChannel(md);
            // The descriptor is returned to the free pool even when no channel was found, so an
            // unknown md still joins the free intervals.
            channels.removeByMd(md);
            if (channel != null) {
                // Direction is reset to 0 before close so the final flush reports the same
                // direction a fresh channel starts with.
                channel.setDirection(0);
                channel.close();
            }
            LOGGER.trace("APDU channel closed: " + channel);
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
}
