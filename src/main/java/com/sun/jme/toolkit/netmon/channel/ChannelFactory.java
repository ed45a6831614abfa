/*
 * Builds the NetmonChannel for a protocol name and wires it to shared flush settings. Constructing
 * a ChannelFactory stores the buffer size, flush period, writer and a new Timer in static fields,
 * which the static newProtocolChannel then hands to every channel it makes. Until a constructor
 * runs, those fields stay 0 or null. stop cancels that shared timer.
 */
package com.sun.jme.toolkit.netmon.channel;

import java.net.MalformedURLException;
import java.util.Timer;

import org.apache.log4j.Logger;

public class ChannelFactory {

    /**
     * These defaults are what the proxy passes to the constructor; the period goes to each
     * channel's setFlushPeriod and the size to the channel types whose constructors take one.
     */
    public static final long DEFAULT_FLUSH_PERIOD = 100;
    public static final int DEFAULT_BUFFER_SIZE = 65535;
    private static final Logger LOGGER = Logger.getLogger(ChannelFactory.class);
    private static final String SOCKET = "socket";
    private static final String SSL = "ssl";
    private static final String HTTP = "http";
    private static final String HTTPS = "https";
    private static final String SIP = "sip";    
    private static final String DATAGRAM = "datagram";
    private static final String BTSPP = "btspp";
    private static final String BTL2CAP = "btl2cap";
    private static final String TCPOBEX = "tcpobex";
    private static final String IRDAOBEX = "irdaobex";
    private static final String BTGOEP = "btgoep";
    private static final String SMS = "sms";
    private static final String CBS = "cbs";
    private static final String MMS = "mms";
    private static final String PIPE = "pipe";
    private static final String APDU = "apdu";
    private static final String JCRMI = "jcrmi";
    private static final String COMM = "comm";
    /**
     * Static state overwritten by each constructor call, so a second factory changes the values
     * given to every channel created from then on.
     */
    private static ChannelWriter channelWriter;
    private static Timer flushTimer;
    private static long flushPeriod;
    private static int bufferSize;

    public ChannelFactory(int bufferSize, long flushPeriod, ChannelWriter channelWriter) {
        ChannelFactory.bufferSize = bufferSize;
        ChannelFactory.flushPeriod = flushPeriod;
        ChannelFactory.channelWriter = channelWriter;
        ChannelFactory.flushTimer = new Timer();
    }

    /**
     * Cancels the shared Timer; a cancelled java.util.Timer accepts no new tasks, and channels
     * created afterwards still receive this timer.
     */
    public void stop() throws Exception{
        flushTimer.cancel();
    }

    //url = "protocolName:protocolAttributes"
    public static NetmonChannel newProtocolChannel(String protocol, String url, long timeout)
            throws MalformedURLException {
        Object netmonChannel = null;
        // The first seven names match ignoring case, so "HTTP" works, while btl2cap and the later
        // names need exact lowercase.
        if (protocol.equalsIgnoreCase(HTTP)) {
            netmonChannel = new HttpNetmonChannel(url, timeout, bufferSize);
        } else if (protocol.equalsIgnoreCase(HTTPS)) {
            netmonChannel = new HttpsNetmonChannel(url, timeout, bufferSize);
        } else if (protocol.equalsIgnoreCase(SOCKET)) {
            netmonChannel = new SocketNetmonChannel(url, timeout, bufferSize);
        } else if (protocol.equalsIgnoreCase(SSL)) {
            netmonChannel = new SslNetmonChannel(url, timeout, bufferSize);
        }  else if (protocol.equalsIgnoreCase(SIP)) {
            netmonChannel = new SipNetmonChannel(url, timeout, bufferSize);
        }else if (protocol.equalsIgnoreCase(DATAGRAM)) {
            netmonChannel = new DatagramNetmonChannel(url, timeout, bufferSize);
        } else if (protocol.equalsIgnoreCase(BTSPP)) {
            // Bluetooth, OBEX, messaging, APDU and JCRMI channels take no buffer size; among the
            // later types only pipe and comm do.
            netmonChannel = new BTSPPNetmonChannel(url, timeout);
        } else if (protocol.equals(BTL2CAP)) {
            netmonChannel = new BTL2CAPNetmonChannel(url, timeout);
        } else if (protocol.equals(TCPOBEX)) {
            netmonChannel = new TCPOBEXNetmonChannel(url, timeout);
        } else if (protocol.equals(IRDAOBEX)) {
            netmonChannel = new IRDAOBEXNetmonChannel(url, timeout);
        } else if (protocol.equals(BTGOEP)) {
            netmonChannel = new BTGOEPNetmonChannel(url, timeout);
        } else if (protocol.equals(SMS)) {
            netmonChannel = new SMSNetmonChannel(url, timeout);
        } else if (protocol.equals(CBS)) {
            netmonChannel = new CBSNetmonChannel(url, timeout);
        } else if (protocol.equals(MMS)) {
            netmonChannel = new MMSNetmonChannel(url, timeout);
        } else if (protocol.equals(PIPE)) {
            netmonChannel = new PipeNetmonChannel(url, timeout, bufferSize);
        } else if (protocol.equals(APDU)) {
            netmonChannel = new APDUNetmonChannel(url, timeout);
        } else if (protocol.equals(JCRMI)) {
            netmonChannel = new JCRMINetmonChannel(url, timeout);
        } else if (protocol.equals(COMM)) {
            netmonChannel = new CommNetmonChannel(url, timeout, bufferSize);
        } else {
            // Any other name throws MalformedURLException with the url in its message; callers
            // such as APDUMsgReceiver.open turn it into -1.
            LOGGER.error("Error! Unsupported protocol: " + protocol);
            throw new MalformedURLException("Can't create ProtocolChannel for url: " + url);
        }

        // Every class built above must implement ControlledChannel, or this cast throws
        // ClassCastException. Without a writer the channel is returned unwired and only a warning
        // is logged.
        ControlledChannel controlledChannel = (ControlledChannel) netmonChannel;
        controlledChannel.setFlushPeriod(flushPeriod);
        controlledChannel.setFlushTimer(flushTimer);
        if (channelWriter == null) {
            LOGGER.warn("Factory not properly initialized! ChannelWriter hasn't been set.");
        } else {
            controlledChannel.setChannelWriter(channelWriter);
        }
        LOGGER.trace("Created new " + netmonChannel.getClass().getName() +
                "\n" + netmonChannel);
        return (NetmonChannel) netmonChannel;
    }   
}
