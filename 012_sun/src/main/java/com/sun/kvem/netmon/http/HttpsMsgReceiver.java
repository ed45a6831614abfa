package com.sun.kvem.netmon.http;

import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.HttpsNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.NetmonChannel;

import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 *    The HttpsMsgReceiver is used to receive https data from the native layer.
 */
public class HttpsMsgReceiver {
    
    /**
     * Protocol to make an Secure HTTP connection over TCP
     */
    private static final String HTTPS_PROTOCOL = "https";
    
    /**
	 * Logger upon which this class logs messages.
	 */ 
    private static final Logger LOGGER = 
		Logger.getLogger(HttpsMsgReceiver.class);

    /**
     * Seeded with the current time and incremented for each stream, so every HTTPS stream gets its
     * own group ID, independent of the HTTP counter.
     */
    private static AtomicLong lastGroupId = new AtomicLong(System.currentTimeMillis());
    
    /**
     * This maps connection descriptor from native code to a HttpsNetmonChannel object.
     * 
     * @see ChannelStorage
     * @see HttpsNetmonChannel
     */
    private static ChannelStorage<HttpsNetmonChannel> channels = new ChannelStorage<HttpsNetmonChannel>();    
    


    /**
     * Opens a channel for a new https stream and returns its descriptor,
     * or -1 on failure.
     */
    public static int newStream(String URI, int type, long timeout){
        // Stays -1 unless the channel is created and registered.
        int md = -1;
        try {
            HttpsNetmonChannel channel = (HttpsNetmonChannel)ChannelFactory.newProtocolChannel(HTTPS_PROTOCOL, URI, lastGroupId.incrementAndGet());
            md = channels.addChannel(channel);
            // The native stream type is used directly as the channel direction.
            channel.setDirection(type);
            // Flushed at once so the new stream appears before any data arrives.
            channel.flush(true);
            LOGGER.trace("New http channel opened: " + channel);
        } catch(Exception e){
            md = -1;
            LOGGER.error(e);
        }
        return md;
    }
    
    /**
     * Writes a single byte to the channel's data buffer.
     */
    public static synchronized void updateMsgOneByte(int file_md, int value) {
        try {
             // Only the low 8 bits of value are kept; an unknown descriptor throws a
             // NullPointerException, which is logged.
             channels.getChannel(file_md).getDataBuffer().write((byte)value);
        } catch(Exception e){
             LOGGER.error(e, e);
        }
    }
    
    /**
     * Writes a part of the given buffer to the channel's data buffer.
     */
    public static synchronized void updateMsgBuff(int file_md, byte[] data, int offset, int len) {
        try {
            channels.getChannel(file_md).getDataBuffer().write(data, offset, len);
        } catch(Exception e){
            LOGGER.error(e, e);
        }
    }
    
    /**
     * Removes and closes the channel; an unknown descriptor is only logged as "null".
     */
    public static void close(int md){
        try{
            NetmonChannel channel = channels.getChannel(md);
            channels.removeByMd(md);
            if (channel != null) {
                channel.close();
            }
            LOGGER.trace("Http channel closed: " + channel);
        } catch(Exception ex) {
            LOGGER.error(ex, ex);
        }
    }
    
}
