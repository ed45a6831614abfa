package com.sun.jme.toolkit.netmon.obex;

import com.sun.jme.toolkit.netmon.channel.BTGOEPNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.IRDAOBEXNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.ObexNetmonChannel;
import com.sun.jme.toolkit.netmon.channel.ServiceRecord;
import com.sun.jme.toolkit.netmon.channel.TCPOBEXNetmonChannel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.MalformedURLException;

import org.apache.log4j.Logger;

/**
 * OBEX Message Receiver
 * <p>
 * This class is called from native code over JNI. It is a help class that
 * takes care of all JNI invocations from native code. It adapts native OBEX
 * connection and message data to NetmonChannels it has open. The only purpose
 * of this class is to send data from native code to ObexNetmonChannels so that
 * they can deal with the data.
 */
public final class ObexMsgReceiver {

    /**
     * Protocol to make an OBEX connection over TCP
     */
    private static final String TCPOBEX_PROTOCOL = "tcpobex";

    /**
     * Protocol to make an OBEX connection over IRDA
     */
    private static final String IRDAOBEX_PROTOCOL = "irdaobex";

    /**
     * Protocol to make an OBEX connection GOEP
     */
    private static final String BTGOEP_PROTOCOL = "btgoep";

    /**
     * Logger upon which this class logs messages.
     */ 
    private static final Logger LOGGER = 
		Logger.getLogger(ObexMsgReceiver.class);

    /**
     * This maps connection descriptor from native code to a ObexNetmonChannel.
     * 
     * @see ChannelStorage
     * @see ObexNetmonChannel
     */
	private static ChannelStorage<ObexNetmonChannel> channels;
	
	 /**
     * This static construct is called when object is first loaded in JVM.
     */ 
	static {
		// Created once when the class loads, before any native callback can reach it.
		channels = new ChannelStorage<ObexNetmonChannel>();
	}
	
    /**
     * Notifier connection for this OBEX connection has been made.
     * <p>
     * Callback from the native code to open a OBEX notifier connection for
     * this gived URL.
     * @param url
     *     URL for the notifier connection
     * @param group_id
     *     group ID of the connection
     * @return
     *     the descriptor of notifier connection
     */
    public static int notifierConnect(String url, long group_id) {
        LOGGER.trace("notifierConnect");
        // The notifier and client paths differ only in the isNotifier flag passed to open.
        return open(url, group_id, true);
    }

    /**
     * Notifier connection for this OBEX connection has been closed.
     * <p>
     * Callback from the native code to mark the closing of the notifier
     * connection descriptor.
     *
     * @param md
     *     descriptor of the notifier connection
     */
    public static void notifierDisconnect(int md) {
        LOGGER.trace("Notifier disconnect.");
        // The notifier and client descriptors share one storage, so both are closed by the same
        // method.
        close(md);
    }

    /**
     * Connection for this OBEX connection has been made.
     * <p>
     * Callback from the native code to open a OBEX client connection for
     * this gived URL.
     * 
     * @param url
     *     URL for the client connection
     * @param group_id
     *     group ID of the connection
     * @return
     *     the descriptor of the client connection
     */
    public static int connect(String url, long group_id) {
        LOGGER.trace("Connect");
        return open(url, group_id, false);
    }

    /**
     * This connection for this OBEX connection has been closed.
     * <p>
     * Callback from the native code to mark the closing of the client
     * connection descriptor.
     *
     * @param md
     *     descriptor of the OBEX client connection
     */
    public static void disconnect(int md) {
        LOGGER.trace("Disconnect.");
        close(md);
    }

    /**
     * OBEX client connection has read data. Write data to the ObexNetmonChannel
     * object.
     * <p>
     * Callback from the native code to write data that has been read into
     * the ObexNetmonChannel data buffer.
     * <p>
     * If no channel exists for the connection descriptor, the error is logged.
     * 
     * @param md
     *     descriptor of the OBEX client connection
     * @param data
     *     data that has beed read from the connection
     */
    public static void read(int md, byte[] data) {
        LOGGER.trace("Read.");
        try {
            ObexNetmonChannel channel = channels.getChannel(md);
            // Assertions are usually disabled, so an unknown descriptor reaches the next line as a
            // null channel; the resulting exception is caught and logged.
            assert(channel != null);
            // Direction 1 marks data read from the connection; write uses 0.
            channel.setDirection(1);
			// A null data array throws here, and the exception is logged rather than passed to
			// native code.
			channel.getDataBuffer().write(data, 0, data.length);
            LOGGER.trace(String.format("%d bytes written to channel: %s\n", 
				data.length, channel));
        } catch(Exception e){
            LOGGER.error(e, e);
        }
    }

    /**
     * OBEX client connection has writen data. Write data to the 
     * ObexNetmonChannel object.
     * <p>
     * Callback from the native code to write data that has been written to
     * the connection into the ObexNetmonChannel data buffer.
     * <p>
     * If no channel exists for the connection descriptor, the error is logged.
     * 
     * @param md
     *     descriptor of the OBEX client connection
     * @param data
     *     data that has been written to the connection
     */
    public static void write(int md, byte[] data){
        LOGGER.trace("Write.");
        try {
            ObexNetmonChannel channel = channels.getChannel(md);
            // With assertions off, a missing channel fails on the next line and is logged by the
            // catch below.
            assert(channel != null);
            channel.setDirection(0);
			channel.getDataBuffer().write(data, 0, data.length);
            LOGGER.trace(String.format("%d bytes written to channel: %s\n",
					data.length, channel));
        } catch(Exception e){
            LOGGER.error(e, e);
        }
    }

    /**
     * Makes an OBEX open connection
     * <p>
     * Opens the OBEX client or notifier connection for the given URL 
     * and allocates a ObexNetmonChannel to receive it. If URL is invalid or
     * channel could not have been created, the return descriptor will be marked 
     * as -1. For an unknown protocol 0 is returned.
     *
     * @param url
     *     URL to be used for the client connection
     * @param group_id
     *     group ID of the connection
     * @param isNotifier
     *     is notifier connection
     * @return
     *     descriptor of the client/notifier connection  
     */
    private static int open(String url, long group_id, boolean isNotifier) {
		int md = -1;
        try {
			// Throws MalformedURLException when there is no colon, or when the colon is the first
			// character.
			String protocol = getProtocol(url);
			ObexNetmonChannel channel = null;
			// Comparison is case-sensitive, so "TCPOBEX:..." is treated as an unknown protocol.
			if (protocol.equals(TCPOBEX_PROTOCOL)) {
				channel = (TCPOBEXNetmonChannel)ChannelFactory.
					newProtocolChannel(protocol, url, group_id);
			} else if (protocol.equals(IRDAOBEX_PROTOCOL)) {
				channel = (IRDAOBEXNetmonChannel)ChannelFactory.
					newProtocolChannel(protocol, url, group_id);
			} else if (protocol.equals(BTGOEP_PROTOCOL)) {
				channel = (BTGOEPNetmonChannel)ChannelFactory.
					newProtocolChannel(protocol, url, group_id);
			}
			// For an unknown protocol 0 is returned, not -1, and no channel is stored.
			if (channel == null) {
				return 0;
			}
			md = channels.addChannel(channel);
			// A client channel starts inactive, while a notifier is flushed at once so it appears
			// immediately.
			if(!isNotifier) {
				channel.setInactive();
			} else {
				channel.flush(true);
			}
            LOGGER.trace(String.format("Opened channel: md=%d, url=%s, protocol=%s\n", md, url, protocol));
        } catch (MalformedURLException e) {
            LOGGER.error(String.format("Malformed Url: %s\n", url), e);
			// Any descriptor already assigned is discarded and -1 is returned, even though a
			// channel may still be stored.
			md = -1;
        } catch (Exception e) {
            LOGGER.error(String.format("Can't open channel on url: %s", url), e);
            md = -1;
        }
		return md;
    }
    
    /**
     * Updates service record. 
     * <p>
     * Reads a service record from the native data, sets it on the
     * ObexNetmonChannel and flushes the channel.
     * 
     * @param md
     *     Descriptor of ObexNetmonChannel to update the protocol service
     *     record
     * @param data
     *     Service record and attributes data for the ObexNetmonChannel
     */
    public static void updateServiceRecord(int md, byte[] data) {
        LOGGER.trace("Update service record");
        try {
            ObexNetmonChannel channel = channels.getChannel(md);
            assert(channel != null);
			ByteArrayInputStream stream = new ByteArrayInputStream(data);
			DataInputStream dataStream = new DataInputStream(stream);
			ServiceRecord record = new ServiceRecord();
			// The record is read in the native layout; a short or malformed array throws and is
			// logged, leaving the channel's record unchanged.
			record.deserializeFromNative(dataStream);
			dataStream.close();
            channel.setServiceRecord(record);
            // The flush makes the new service record visible straight away.
            channel.flush(true);
			LOGGER.trace(String.format(
				"Succesfuly updated service record.\nObexNetmonChannel=%s\n",
				channel));
        } catch(Exception e){
            LOGGER.error("Can't update service record!", e);
        }    
    }

    /**
     * Removes the descriptor and closes its channel; an unknown descriptor is only logged as
     * "null".
     */
    public static void close(int md){
        try {
			ObexNetmonChannel channel = channels.getChannel(md);
			channels.removeByMd(md);
			if (channel != null) {
				// The argument passed to close is true only when no service record was ever set.
				channel.close(!channel.hasServiceRecord());
			}
			LOGGER.trace("Channel closed: " + channel);
        } catch(Exception ex) {
			LOGGER.error(ex, ex);
		}
    }   

	/**
	 * Extracts protocol as defined in the URL.
	 * <p>
	 * URL is of the form:
	 *    protocol:<...parameters...>
	 *
	 * @param url
	 *     this url is scanned for protocol
	 * @return 
	 *     the string representation of protocol that was embedded in the url
	 */ 
	private static String getProtocol(String url) throws MalformedURLException {
		int i = url.indexOf(':');
		if (i > 0) {
			return url.substring(0, i);
		} else {
			throw new MalformedURLException(url);
		}
	}
}
