package com.sun.kvem.netmon.socket;

import com.sun.jme.toolkit.netmon.channel.ChannelFactory;
import com.sun.jme.toolkit.netmon.channel.ChannelStorage;
import com.sun.jme.toolkit.netmon.channel.NetmonChannel;
import com.sun.jme.toolkit.netmon.channel.SocketNetmonChannel;

import org.apache.log4j.Logger;

/**
 * This class receive messages from the emulators. Those messages are coming
 * from emulators using JNI interface. All invocations to the methods should be
 * from the native code. As part of the message flow, there might be callbacks
 * to the emulator.
 */
public class SocketMsgReceiver {
    private static final String SOCKET = "socket";
    private static final Logger LOGGER =
        Logger.getLogger(SocketMsgReceiver.class);

    /**
     * One storage is shared by every socket channel of every emulator, and the ids it hands out
     * are the handles the native side passes back to the other callbacks.
     */
    private static ChannelStorage < SocketNetmonChannel > channels =
        new ChannelStorage < SocketNetmonChannel >();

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
        // Any failure, including a factory result that is not a socket channel and so fails the
        // cast, is logged and reported to the native caller as -1 instead of being thrown across
        // the JNI boundary.
        try {
            SocketNetmonChannel nChannel =
                (SocketNetmonChannel) ChannelFactory
                        .newProtocolChannel(SOCKET, strAddr, timeout);
            // The channel is stored before its mode is set, so if setMode throws, the channel
            // stays registered while the caller still gets -1.
            int newID = channels.addChannel(nChannel);
            nChannel.setMode(mode);

            LOGGER.trace("New socket channel opened: " + nChannel);
            return newID;
        }
        catch (Exception e) {
            // Every callback catches Exception so that nothing propagates back into the native
            // emulator code.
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
            // An unknown id makes the lookup or close fail; that failure is only logged.
            NetmonChannel ch = channels.getChannel(mdkey);
            // The id is removed before closing, so later callbacks with this id no longer reach
            // the channel even if close throws.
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
            SocketNetmonChannel nsc = channels.getChannel(mdKey);
            // direction 1: incoming data
            nsc.setDirection(1);
            // Direction must be set before the bytes are written, since the data buffer shares one
            // direction setting for both read and write.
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
            SocketNetmonChannel nsc = channels.getChannel(mdKey);
            // direction 0: outgoing data
            nsc.setDirection(0);
            nsc.getDataBuffer().write(message, off, len);
        }
        catch (Exception e) {
            LOGGER.error(e, e);
        }
    }

    /**
     * Passes a socket option through to the channel. A failure, such as an unknown id, is only
     * logged.
     */
    public static void setSocketOption(int mdKey, byte option, int value) {
        try {
            SocketNetmonChannel nsc = channels.getChannel(mdKey);
            nsc.setOption(option, value);
            LOGGER.trace("Set socket option: [" + option + "," + value + "]");
        }
        catch (Exception e) {
            LOGGER.error(e, e);
        }
    }
}
