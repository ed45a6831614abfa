package com.sun.kvem.netmon.ssl;

import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.NetmonChannel;
import com.sun.jme.toolkit.netmon.channel.SslNetmonChannel;

import org.apache.log4j.Logger;

/**
 * This class receive messages from the emulators. Those messages are coming
 * from emulators using JNI interface. All invocations to the methods should be
 * from the native code. As part of the message flow, there might be callbacks
 * to the emulator.
 */
public class SSLMsgReceiver {
    private static final String SSL = "ssl";
    private static final Logger LOGGER =
        Logger.getLogger(SSLMsgReceiver.class);

    /**
     * This storage is separate from the socket receiver's, so an SSL id is only meaningful to this
     * class's callbacks.
     */
    private static ChannelStorage < SslNetmonChannel > channels =
        new ChannelStorage < SslNetmonChannel >();

    /**
     * Processes opening connection request message. This callback is used to
     * notify when a connection is being opened. A channel is created and, if
     * everything goes well, the method returns a handle of the channel
     * created.
     *
     * @param strAddr
     *            String with the address assigned by the emulator to this
     *            connection
     * @param mode
     *            mode of the channel
     * @param timeout
     *            timeout passed to the channel factory
     * @return id of the channel created if success or -1 if error.
     */
    public static int connect(final String strAddr, final int mode,
            final long timeout) {
        // A failed cast, factory error or storage error is logged and returned as -1, so no
        // exception escapes to the native caller.
        try {
            SslNetmonChannel nChannel =
                (SslNetmonChannel) ChannelFactory
                        .newProtocolChannel(SSL, strAddr, timeout);
            // Registration comes before setMode, so if setMode fails the channel remains stored
            // although -1 is returned.
            int newID = channels.addChannel(nChannel);
            nChannel.setMode(mode);

            LOGGER.trace("New socket channel opened: " + nChannel);
            return newID;
        }
        catch (Exception e) {
            LOGGER.error(e, e);
            return -1;
        }
    }

    /**
     * Processes closing connection event. This callback is used to notify the
     * Netmonitor when a connection handle is about to be closed.
     *
     * @param mdkey
     *            Id of the channel to disconnect
     */
    public static void disconnect(int mdkey) {
        try {
            // The channel is looked up before removal because the reference is still needed to
            // close it afterwards.
            NetmonChannel ch = channels.getChannel(mdkey);
            // Removing first means the id is gone even when close throws; the exception is only
            // logged.
            channels.removeByMd(mdkey);
            ch.close(true);
            LOGGER.debug("Socket channel closed: " + ch);
        }
        catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Processes read message events. This callback is used to notify observers
     * about the data received from the observed party.
     *
     * @param mdKey
     *            Identifier of the channel
     * @param message
     *            data
     * @param off
     *            offset to the message
     * @param len
     *            length of the message to read
     */
    public static void read(int mdKey, byte message[], int off, int len) {
        try {
            SslNetmonChannel nsc = channels.getChannel(mdKey);
            // direction 1: incoming data
            nsc.setDirection(1);
            // The write into the data buffer takes the direction set just before it, so these two
            // steps must stay in this order.
            nsc.getDataBuffer().write(message, off, len);
        }
        catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Processes write message events. This callback is used to notify observers
     * about the message data and its length sent to the observed party.
     *
     * @param mdKey
     *            Identifier of the channel
     * @param message
     *            data
     * @param off
     *            offset to the message
     * @param len
     *            length of the message to write
     */
    public static void write(int mdKey, byte message[], int off, int len) {
        try {
            SslNetmonChannel nsc = channels.getChannel(mdKey);
            // direction 0: outgoing data
            nsc.setDirection(0);
            nsc.getDataBuffer().write(message, off, len);
        }
        catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * The option is applied to the SSL channel under the same id scheme as the other callbacks.
     * Errors are logged and never reach the caller.
     */
    public static void setSocketOption(int mdKey, byte option, int value) {
        try {
            SslNetmonChannel nsc = channels.getChannel(mdKey);
            nsc.setOption(option, value);
            LOGGER.trace("Set socket option: [" + option + "," + value + "]");
        }
        catch (Exception e) {
            LOGGER.error(e, e);
        }
    }
}
