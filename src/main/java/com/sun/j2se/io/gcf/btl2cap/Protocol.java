/*
 * Handles btl2cap: URLs on top of the shared Bluetooth protocol base. It supplies the L2CAP
 * connection and notifier objects and turns the number part of the URL into a PSM. It also takes
 * the receivemtu and transmitmtu parameters out of the parameter table before the base class reads
 * the rest. Any malformed or out-of-range value ends in an IllegalArgumentException carrying the
 * base's errorMsg.
 */
package com.sun.j2se.io.gcf.btl2cap;

import com.sun.j2se.io.ConnectionBaseInterface;
import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.L2CAPConnection;
import com.sun.kvem.jsr082.impl.bluetooth.BTConnectionBase;
import com.sun.kvem.jsr082.impl.bluetooth.BTNotifierBase;
import com.sun.kvem.jsr082.impl.bluetooth.BluetoothProtocolBase;

import java.util.Hashtable;

import javax.microedition.io.Connection;

/**
 * Protocol handler for the <code>btl2cap:</code> scheme.
 */
public class Protocol extends BluetoothProtocolBase
    implements ConnectionBaseInterface {

    /** MTUs asked for in the URL (receivemtu, transmitmtu). */
    private int receiveMTU = L2CAPConnection.DEFAULT_MTU;
    /**
     * Both fields keep the last parsed values on this handler and start at the default MTU.
     */
    private int transmitMTU = L2CAPConnection.DEFAULT_MTU;

    public Protocol() {
        super("btl2cap:");
    }

    protected BTConnectionBase createConnection() {
        return new BTL2CAPConnection();
    }

    protected BTNotifierBase createNotifier() {
        return new BTL2CAPNotifier();
    }

    /**
     * Validates and returns the PSM: up to 4 hex digits, odd, with an even upper octet.
     */
    protected int getChannelOrPSM() {
        int psm;
        try {
            // Integer.parseInt would accept a minus sign, so any '-' is refused here; more than 4
            // hex digits could not fit in 16 bits.
            if (numberStr.length() > 4 || numberStr.indexOf('-') != -1) {
                throw new NumberFormatException();
            }
            psm = Integer.parseInt(numberStr, 16);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(errorMsg);
        }
        // The PSM must be odd and have bit 0x0100 clear: "1001" passes, while "1000" (even) and
        // "1101" (odd upper octet) are refused.
        if ((psm & 0x0001) == 0 || (psm & 0x0100) != 0) {
            throw new IllegalArgumentException(errorMsg);
        }
        return psm;
    }

    /**
     * Reads the MTU parameters, then the common ones.
     */
    protected void getParameters(Hashtable parameters, Connection connection,
                                 boolean server) throws BluetoothConnectionException {
        // The MTU keys are removed from the table here, so super.getParameters no longer sees
        // them.
        if (parameters != null) {
            receiveMTU = extractMTU("receivemtu", parameters, receiveMTU);
            transmitMTU = extractMTU("transmitmtu", parameters, transmitMTU);
            // A BTL2CAPConnection gets the MTUs directly; anything else is cast to a notifier.
            if (connection instanceof BTL2CAPConnection) {
                ((BTL2CAPConnection) connection).setMTUs(receiveMTU, transmitMTU);
            } else {
                ((BTL2CAPNotifier) connection).setMTUs(receiveMTU, transmitMTU);
            }
        }
        super.getParameters(parameters, connection, server);
    }

    private int extractMTU(String key, Hashtable parameters, int defaultValue) {
        String value = (String) parameters.remove(key);
        if (value == null) {
            return defaultValue;
        }
        int mtu;
        try {
            // MTUs are parsed as decimal, unlike the PSM, which is hex.
            mtu = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(errorMsg);
        }
        // The accepted range runs from L2CAPConnection.MINIMUM_MTU up to 0xFFFF, the largest
        // 16-bit value, so "70000" is refused.
        if (mtu < L2CAPConnection.MINIMUM_MTU || mtu > 0xFFFF) {
            throw new IllegalArgumentException(errorMsg);
        }
        return mtu;
    }
}
