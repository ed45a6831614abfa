package com.sun.jme.toolkit.netmon.jcrmi;

import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.JCRMINetmonChannel;

import org.apache.log4j.Logger;

/**
 * JCRMI Message Receiver
 * <p>
 * This class is called from native code over JNI. It is a help class that
 * takes care of all JNI invocations from native code. It adapts native JCRMI
 * connection and message data to NetmonChannels it has open. The only purpose
 * of this class is to send data from native code to JCRMINetmonChannels so that
 * they can deal with the data.
 */
public class JCRMIMsgReceiver {
	
	/**
	 * This maps connection descriptor from native code to a JCRMINetmonChannel object.
	 * 
	 * @see ChannelStorage
	 * @see JCRMINetmonChannel
	 */
	private static ChannelStorage<JCRMINetmonChannel> channels = new ChannelStorage<JCRMINetmonChannel>();
	
	/**
	 * Logger upon which this class logs messages.
	 */
	private static final Logger LOGGER = Logger.getLogger(JCRMIMsgReceiver.class);
    
     /**
      * Opens a JCRMI connection.
      * <p>
      * Opens the JCRMI connection for the given URL and allocates a 
      * JCRMINetmonChannel to receive data read from the given URL.
      * 
      * @param conn - the URL to open the connection to
      * @param num  - the ID that will be associated with this particular conversation with the remote server
      * @return
      *     the descriptor of the connection, or -1 on failure
      */
     public static int open(String conn, long num) {
		// Stays -1 unless the channel is created and registered; native code treats -1 as failure.
		int md = -1;
		try
		{
			JCRMINetmonChannel channel = (JCRMINetmonChannel)
				ChannelFactory.newProtocolChannel("jcrmi", conn, num);
			// The channel is registered before it is configured, so a failure after this line
			// still leaves it in storage while -1 is returned.
			md = channels.addChannel(channel);
            // Direction 0 marks outgoing data, the same value invoke uses for invocation bytes.
            channel.setDirection(0);
            channel.flush(true);
            // After the initial flush the channel is left inactive until traffic arrives.
            channel.setInactive();
            LOGGER.trace("New JCRMI channel opened: " + channel);
		} catch(Exception e)
		{
			md = -1;
			LOGGER.error(e);
		}
		return md;
    }
    
     /**
      * Writes data for an invoked JCRMI method.
      * <p>
      * Callback from the native code to write the data of an invocation.
      * 
      * @param tid - the invoked method
      * @param md - the descriptor of the connection
      * @param b - the data written
      */
     public static void invoke(String tid, int md, byte[] b){
        try{
            JCRMINetmonChannel channel = channels.getChannel(md);
            // An unknown or already removed descriptor is ignored silently, with nothing logged.
            if(channel != null){
            	channel.setDirection(0);
            	channel.setMethod(tid);
            	// Each invocation sets the method name before its bytes, so later writes are
            	// attributed to the latest invoked method.
            	channel.getDataBuffer().write(b);
            }
       }catch(Exception e){
          LOGGER.error(e);
       }
    }

     /**
      * Writes a response to a JCRMI call to the data stream.
      * <p>
      * Callback from the native code to write data to a JCRMINetmonChannel. The
      * data is written to the JCRMINetmonChannel data buffer.
      * 
      * @param num - the descriptor of the connection
      * @param b - the data written
      */
    public static void response(int num, byte[] b){
        try{
            JCRMINetmonChannel channel = channels.getChannel(num);
            if(channel != null) {
            	// Direction 1 marks incoming data, in contrast to the 0 used for invocations.
            	channel.setDirection(1);
            	channel.getDataBuffer().write(b);
            }
        }catch(Exception e){
            LOGGER.error(e);
        }
    }
    
     /**
      * Closes the JCRMI connection.
      * <p>
      * Removes the JCRMINetmonChannel from the storage and closes it.
      * @param num - the descriptor of the connection
      */   
    public static void disconnect(int num){
        try{
            JCRMINetmonChannel channel = channels.getChannel(num);
            // The channel is taken out before closing, so callbacks that arrive later for this
            // descriptor find nothing.
            channels.removeByMd(num);
            if(channel != null) {
            	channel.setDirection(0);
            	channel.close();
            }
            // Logs "null" when the descriptor was unknown.
            LOGGER.trace("JCRMI channel closed: " + channel);
        }catch(Exception e){
            LOGGER.error(e);
        }
    }
    
    
    
}
