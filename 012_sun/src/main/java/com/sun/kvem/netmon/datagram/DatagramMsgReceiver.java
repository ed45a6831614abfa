package com.sun.kvem.netmon.datagram;

import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.DatagramNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.NetmonChannel;

import org.apache.log4j.Logger;

/**
 * Bridges native datagram callbacks to DatagramNetmonChannel objects.
 */
public class DatagramMsgReceiver
{

    /**
     * Used as the protocol name and as the URL prefix, for example "datagram:" followed by the
     * address.
     */
    private static final String DATAGRAM = "datagram";

    private static final Logger LOGGER =
		Logger.getLogger(DatagramMsgReceiver.class);
	
	/**
	 * This maps connection descriptor from native code to data.
	 * 
	 * @see
	 *    ChannelStorage
	 */
	private static ChannelStorage<DatagramNetmonChannel> channels = 
        new ChannelStorage<DatagramNetmonChannel>();
    
	/**
	 * Datagram connection for this Datagram connection has been made.
	 * <p>
	 * Callback from the native code to open a Datagram connection.
	 * 
	 * @param address
	 * 	    the address of this datagram connection
	 * @param mode
	 * 		the mode of the connection
	 * @param groupId
	 * 		the group id of the connection
	 * 
	 * @return
	 *     the descriptor of the connection, or -1 on failure
	 */
    public static int open(String address, int mode, long groupId)
	{
		// Stays -1 unless the channel is created and registered.
		int md = -1;
		try
		{
            DatagramNetmonChannel channel = (DatagramNetmonChannel)
                ChannelFactory.newProtocolChannel(DATAGRAM, DATAGRAM+":"+address, groupId);
			md = channels.addChannel(channel);
            // The mode is set after registration, so if it throws, the channel stays stored while
            // -1 is returned.
            channel.setMode(mode);
			LOGGER.trace("New datagram channel opened: " + channel);
		} catch(Exception e)
		{
			md = -1;
			LOGGER.error(e, e);
		}
		return md;
	}

	/**
	 * This connection for this Datagram connection has been closed.
	 * <p>
	 * Callback from the native code to mark the closing of the connection
	 * 
	 * @param md
	 *     descriptor of the Datagram connection
	 */    
    public static void close(int md)
	{
		try
		{
			NetmonChannel channel = channels.getChannel(md);
			// Removed before closing, so later send or receive calls for this descriptor fail and
			// are logged.
			channels.removeByMd(md);
			if(channel != null) {
				channel.close();
			}
			LOGGER.debug("Datagram channel closed: " + channel);
		} catch(Exception e)
		{
			LOGGER.error(e, e);
		}
	}
	
	
	/**
	 * Datagram has received data. Write data to the DatagramNetmonChannel
	 * object.
	 * <p>
	 * Callback from the native code to write incoming raw data to the 
	 * DatagramNetmonChannel data buffer.
	 * <p>
	 * If no channel exists for the connection descriptor, the error is logged.
	 * 
	 * @param md
	 *     descriptor of the Datagram connection
	 * @param data
	 *     data that has beed read from the connection
	 * @param offset
	 * 	   offset where to start reading out from data element
	 * @param len
	 *     number of bytes to be read
	 */
    public static void received(int md, 
						byte[] data, int offset, int len)
	{
		try
		{
            // There is no null check; an unknown descriptor throws a NullPointerException, which
            // is caught and logged.
            DatagramNetmonChannel channel = channels.getChannel(md);
            // Direction 1 marks received data; send uses 0.
            channel.setDirection(1);
			channel.getDataBuffer().write(data, offset, len);
		} catch(Exception e)
		{
			LOGGER.error(e, e);
		}		
	}
	
	/**
	 * Datagram has send data. Write data to the DatagramNetmonChannel
	 * data buffer.
	 * <p>
	 * Callback from the native code to write the outgoing raw data to the
	 * DatagramNetmonChannel
	 * <p>
	 * If no channel exists for the connection descriptor, the error is logged.
	 *
	 * @param md
	 *     descriptor of the Datagram connection
	 * @param data
	 *     data that has been sent on the connection
	 * @param offset
	 *     offset where to start reading out from data element
	 * @param len
	 *     number of bytes to be write
	 */
    public static void send(int md, byte[] data, 
					int offset, int len)
	{
		try
		{
			DatagramNetmonChannel channel =
                channels.getChannel(md);
			channel.setDirection(0);
			// Data is only buffered here and never flushed per datagram.
			channel.getDataBuffer().write(data, offset, len);
		} catch(Exception e)
		{
			LOGGER.error(e, e);
		}
	}

     /**
      * Nothing is recorded for a receive request; incoming data is
      * recorded by received.
      */
     public static void receive(int md)
     {
     }
}
