package com.sun.kvem.netmon.comm;

import com.sun.kvem.netmon.stream.StreamMessage;
import com.sun.kvem.netmon.stream.StreamMsgProducer;
import com.sun.kvem.util.ToolkitResources;

import java.util.StringTokenizer;

/**
 * This is the producer of streaming message for comm.
 */
public class CommMsgProducer extends StreamMsgProducer {

    /**
     * Marks where values are defaults, rather than user-specified
     */
    private static final String def = ToolkitResources.getString("NETMON_DEFAULT");
    //
    // connection characteristic keys
    //
    private static final String BITSPERCHAR = "NETMON_BITSPERCHAR";
    private static final String STOPBITS = "NETMON_STOPBITS";
    private static final String PARITY = "NETMON_PARITY";
    private static final String BLOCKING = "NETMON_BLOCKING";
    private static final String AUTOCTS = "NETMON_AUTOCTS";
    private static final String AUTORTS = "NETMON_AUTORTS";
    private static final String BAUDRATE = "NETMON_BAUDRATE";

    /**
     * Constructor
     *
     * @param settings the connection settings as ";"-separated name=value pairs
     */
    public CommMsgProducer(final String settings, final long group) {
        super(settings, group);

        // Initialize default values for properties
        // values are followed by the default marker to indicate they weren't user-specified
        final String defBitsPerChar = "8\t(" + def + ")";
        final String defStopBits = "1\t(" + def + ")";
        final String defParity = "none\t(" + def + ")";
        final String defBlocking = "on\t(" + def + ")";
        final String defAutoCts = "on\t(" + def + ")";
        final String defAutoRts = "on\t(" + def + ")";
        final String defBaudRate = "19200\t(" + def + ")";

        // Defaults are stored before the settings are parsed so that any key the user gives
        // overrides them.
        props.setProperty(BITSPERCHAR, defBitsPerChar);
        props.setProperty(STOPBITS, defStopBits);
        props.setProperty(PARITY, defParity);
        props.setProperty(BLOCKING, defBlocking);
        props.setProperty(AUTOCTS, defAutoCts);
        props.setProperty(AUTORTS, defAutoRts);
        props.setProperty(BAUDRATE, defBaudRate);

        // go through the name=value pairs, overriding default values for
        // those keys where the user specified a value
        final StringTokenizer st = new StringTokenizer(settings, ";");
        while (st.hasMoreTokens()) {
            final String keyName = st.nextToken();
            final int index = keyName.indexOf('=');
            if (index != -1) {
                // Only the first '=' splits the token, so a value may contain '='. Keys are
                // matched case-sensitively and unknown keys are dropped.
                final String key = keyName.substring(0, index);
                final String value = keyName.substring(index + 1);
                if (key.equals("bitsperchar")) {
                    // A user-given value carries no default marker.
                    props.setProperty(BITSPERCHAR, value);
                } else if (key.equals("stopbits")) {
                    props.setProperty(STOPBITS, value);
                } else if (key.equals("parity")) {
                    props.setProperty(PARITY, value);
                } else if (key.equals("blocking")) {
                    props.setProperty(BLOCKING, value);
                } else if (key.equals("autocts")) {
                    props.setProperty(AUTOCTS, value);
                } else if (key.equals("autorts")) {
                    props.setProperty(AUTORTS, value);
                } else if (key.equals("baudrate")) {
                    props.setProperty(BAUDRATE, value);
                }
            }
        }
    }

    public StreamMessage newMessage() {
        // The new message takes a copy of the current properties, so it starts with the settings
        // and defaults in effect now.
        return new CommMessage(props);
    }

    /**
     * Sets the current baudrate to be displayed in message summary.
     *
     * @param baudrate the current baud rate of the serial connection
     */
    public void setBaudRate(int baudrate) {
        // Updates the producer's table for messages created later, and the current message, if
        // there is one, so its summary changes too.
        props.setProperty(BAUDRATE, Integer.toString(baudrate));
        if (msg != null) {
            ((CommMessage) msg).setBaudRate(baudrate);
        }
    }
}
