package com.sun.kvem.netmon.comm;

import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.CommNetmonChannel;

import org.apache.log4j.Logger;

/**
 * Bridges native comm port callbacks to CommNetmonChannel objects.
 */
public class CommMsgReceiver
{
   
    private static final Logger LOGGER =
		Logger.getLogger(CommMsgReceiver.class);

    /**
     * Maps native connection descriptors to their channels.
     */
    private static ChannelStorage<CommNetmonChannel> channels = 
		new ChannelStorage<CommNetmonChannel>();
	
	/**
	 * Connection for this Comm connection has been made.
	 * <p>
	 * Callback from the native code to open a Comm connection for this gived 
	 * URL.
	 * 
	 * 
	 * @param url
	 *      the fully qualified URL for the desired device
	 * @param baudRate
	 * 		the defined baudrate of the connection
	 * @param group_id
	 *    group ID of the connection
	 * @return
	 *     the descriptor of the connection, or -1 on failure
	 */
    public static int connect(String url, int baudRate, long group_id)
	{
		// Stays -1 unless the channel is created and registered.
		int md = -1;
		try
		{
			CommNetmonChannel channel = (CommNetmonChannel)
				ChannelFactory.newProtocolChannel("comm", url, group_id);
			md = channels.addChannel(channel);
			// A new comm channel starts in the incoming direction and is flushed at once, so it
			// appears immediately.
			channel.setDirection(1);
			channel.setBaudRate(baudRate);
			channel.flush(true);
			LOGGER.trace("New COMM channel opened: " + channel);
		} catch(Exception e)
		{
			md = -1;
			LOGGER.error(e);
		}
		return md;
	}
	

	/**
	 * This connection for this Comm connection has been closed.
	 * <p>
	 * Callback from the native code to mark the closing of the connection
	 * 
	 * @param md
	 *     descriptor of the Comm connection
	 */    
	public static void disconnect(int md)
	{
		try
		{
			CommNetmonChannel channel = channels.getChannel(md);
			// The descriptor is removed before the close, so later read or write calls for it fail
			// and are logged.
			channels.removeByMd(md);
			if(channel != null) {
				channel.close(true);
			}
			LOGGER.trace("COMM channel closed: " + channel);
		} catch(Exception e)
		{
			LOGGER.error(e, e);
		}
	}

	/**
	 * Comm connection has read data. Write data to the CommNetmonChannel
	 * object.
	 * <p>
	 * Callback from the native code to write data that has been read into
	 * the CommNetmonChannel.
	 * 
	 * If no channel exists for the connection descriptor, the error is logged.
	 * 
	 * @param md
	 *     descriptor of the Comm connection
	 * @param data
	 *     data that has beed read from the connection
	 * @param offset
	 * 	   the start offset
	 * @param len
	 * 	   the number of bytes read	   
	 */
    public static synchronized void read(int md, byte[] data, int offset, int len)
	{
		// The method is synchronized so that read, write and baud changes cannot interleave their
		// direction changes and flushes.
		try
		{
			CommNetmonChannel channel = channels.getChannel(md);
			// No null check here: an unknown descriptor throws a NullPointerException, which is
			// caught and logged.
			channel.setDirection(1);
			channel.getDataBuffer().write(data, offset, len);
			// Each chunk is flushed immediately, unlike datagram data, which is only buffered.
			channel.flush();
		} catch(Exception e)
		{
			LOGGER.error(e, e);
		}
	}
	
	/**
	 * Comm connection has send data. Write data to the CommNetmonChannel
	 * object.
	 * <p>
	 * Callback from the native code to send data through the comm port.
	 * 
	 * If no channel exists for the connection descriptor, the error is logged.
	 * 
	 * @param md
	 *     descriptor of the Comm connection
	 * @param data
	 *     data that has been written to the connection
	 * @param offset
	 *     the start offset
	 * @param len
	 *     the number of bytes sent	   
	 */
    public static synchronized void write(int md,byte[] data, int offset, int len)
	{
		try
		{
			CommNetmonChannel channel = channels.getChannel(md);
			channel.setDirection(0);
			channel.getDataBuffer().write(data, offset, len);
			channel.flush();
		} catch(Exception e)
		{
			LOGGER.error(e, e);
		}
	}
	
	/**
	 * The baudrate has been changed.
	 * <p>
	 * Callback from the native code to tell about a new baudrate
	 * 
	 * If no channel exists for the connection descriptor, the error is logged.
	 * 
	 * @param md
	 *     descriptor of the Comm connection
	 * @param baudrate
	 *     the new baudrate to use
	 */
    public static synchronized void setBaudRate(int md, int baudrate)
	{
		try
		{
			CommNetmonChannel channel = channels.getChannel(md);
			// The new rate is recorded before both flushes, so both directions carry it.
			channel.setBaudRate(baudrate);
			// Flush both directions so each side records the new baudrate
			int direction = channel.getDirection();
			// The opposite direction is flushed first, and the original is restored last so later
			// writes keep it; with direction 0 the order is 1 and then 0.
			channel.setDirection((0 == direction) ? 1 : 0);
			channel.flush();
			channel.setDirection(direction);
			channel.flush();
		} catch(Exception e)
		{
			LOGGER.error(e, e);
		}
	}
	
}
