package com.sun.j2se.io.gcf.btspp;

import com.sun.j2se.io.ConnectionBaseInterface;
import com.sun.kvem.jsr082.impl.bluetooth.BTConnectionBase;
import com.sun.kvem.jsr082.impl.bluetooth.BTNotifierBase;
import com.sun.kvem.jsr082.impl.bluetooth.BluetoothProtocolBase;

import java.io.IOException;

import javax.microedition.io.Connector;

/**
 * General protocol implementation handler
 */
public class Protocol extends BluetoothProtocolBase
    implements ConnectionBaseInterface {

    /**
     * Debug flag
     */
    private static final boolean DEBUG = false;

    /**
     * Private class name, used in debug output
     */
    private static final String cn = "btspp.Protocol";


    /**
     * Initializes base values used in BT connections
     * for the <code>btspp:</code> scheme.
     */
    public Protocol() {
        // The scheme string passed here selects which URLs this handler serves.
        super("btspp:");
    }

    protected BTConnectionBase createConnection() throws IOException {
        return new BTSPPConnection();
    }

    protected BTNotifierBase createNotifier() throws IOException {
        return new BTSPPNotifier(isSystemUse);
    }


    /**
     * Validates and returns the RFCOMM channel.
     *
     * @return the RFCOMM channel
     */
    protected int getChannelOrPSM() {
        // At most two characters and no sign. "07" becomes 7, while "100" and "-1" are rejected
        // before parsing.
        if (numberStr.length() > 2 || numberStr.indexOf('-') != -1) {
            throw new IllegalArgumentException(errorMsg);
        }

        int cid;

        try {
            cid = Integer.parseInt(numberStr, 10);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(errorMsg);
        }

        // is cid in valid range?
        if (cid < 1 || cid > 30) {
            throw new IllegalArgumentException(errorMsg);
        }

        return cid;
    }

    /**
     * Checks connection mode.
     *
     * @param mode connection mode
     */
    protected void checkOpenMode(int mode) {

        // Any bit outside READ and WRITE is rejected. Note that mode 0 passes this check.
        if ((mode & ~Connector.READ_WRITE) != 0) {
            throw new IllegalArgumentException("Unsupported mode: " +
                                               mode);
        }
    }

}
