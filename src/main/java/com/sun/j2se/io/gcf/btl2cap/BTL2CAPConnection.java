package com.sun.j2se.io.gcf.btl2cap;

import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.bluetooth.L2CAPConnection;
import com.sun.kvem.jsr082.impl.bluetooth.BTConnectionBase;
import com.sun.kvem.jsr082.impl.bluetooth.BTNotifierBase;
import com.sun.kvem.jsr082.impl.io.JSR082Connection;

import java.io.IOException;

/**
 * L2CAP packet connection. Each packet goes over the link as a 2-byte length and the data. When
 * the link is set up, each side sends its receive MTU; the transmit MTU is the smaller of the
 * one asked for and the peer's receive MTU.
 */
public class BTL2CAPConnection extends BTConnectionBase implements L2CAPConnection {

    /**
     * Both stay at DEFAULT_MTU until setMTUs or the MTU exchange changes them.
     */
    private int receiveMTU = DEFAULT_MTU;
    private int transmitMTU = DEFAULT_MTU;

    protected BTL2CAPConnection() {
        super();
    }

    /**
     * Must be called before the link is set up, because exchangeMTU sends receiveMTU and lowers
     * transmitMTU from this value.
     */
    void setMTUs(int receiveMTU, int transmitMTU) {
        this.receiveMTU = receiveMTU;
        this.transmitMTU = transmitMTU;
    }

    protected int clientConnectionGetTransportPort(String address, int psm)
        throws IOException {
        return control.getBTL2CAPNotifierPort(address, psm);
    }

    protected void initClientConnection(JSR082Connection conn, int mode,
        boolean master, boolean authenticate, boolean encrypt)
        throws BluetoothConnectionException, IOException {
        super.initClientConnection(conn, mode, master, authenticate, encrypt);
        // The MTU exchange runs on the open link, after the base setup. The server side does the
        // same, so both sides write before they read.
        exchangeMTU();
    }

    protected void initServerConnection(JSR082Connection conn,
        BTNotifierBase notifier, int mode, boolean master,
        boolean authorize, boolean authenticate, boolean encrypt)
        throws BluetoothConnectionException, IOException {
        super.initServerConnection(conn, notifier, mode, master, authorize,
                                   authenticate, encrypt);
        exchangeMTU();
    }

    private void exchangeMTU() throws IOException {
        // receiveMTU goes out as two big-endian bytes. For example, 672 is sent as 0x02 0xA0.
        byte[] mtu = {(byte) (receiveMTU >> 8), (byte) receiveMTU};
        conn.write(mtu);
        // A read that does not return exactly 2 bytes is taken to mean the link has closed.
        if (conn.read(mtu) != 2) {
            throw new IOException("connection closed");
        }
        // For example, if 1024 was asked for and the peer receives 672, transmitMTU becomes 672.
        transmitMTU = Math.min(transmitMTU, ((mtu[0] & 0xFF) << 8) | (mtu[1] & 0xFF));
    }

    public int getTransmitMTU() throws IOException {
        checkOpen();
        return transmitMTU;
    }

    public int getReceiveMTU() throws IOException {
        checkOpen();
        return receiveMTU;
    }

    /**
     * Sends one packet; only the first transmit MTU bytes of a longer one are sent.
     */
    public void send(byte[] data) throws IOException {
        checkOpen();
        // Longer data is cut to transmitMTU, and the header carries the cut length.
        int len = Math.min(data.length, transmitMTU);
        byte[] packet = new byte[len + 2];
        packet[0] = (byte) (len >> 8);
        packet[1] = (byte) len;
        System.arraycopy(data, 0, packet, 2, len);
        // Writes start only after the security exchange. The lock serializes writers so that whole
        // packets do not interleave on the link.
        waitSecurityExchange();
        synchronized (this) {
            conn.write(packet);
        }
    }

    /**
     * Receives one packet; the bytes that do not fit in inBuf are dropped.
     */
    public int receive(byte[] inBuf) throws IOException {
        checkOpen();
        waitSecurityExchange();
        byte[] header = new byte[2];
        if (conn.read(header) != 2) {
            throw new IOException("connection closed");
        }
        // The 2-byte header gives the data length, from 0 to 65535.
        byte[] packet = new byte[((header[0] & 0xFF) << 8) | (header[1] & 0xFF)];
        // An empty packet needs no second read.
        if (packet.length > 0 && conn.read(packet) != packet.length) {
            throw new IOException("connection closed");
        }
        // Returns the number of bytes copied, so a cut packet reports inBuf.length.
        int len = Math.min(packet.length, inBuf.length);
        System.arraycopy(packet, 0, inBuf, 0, len);
        return len;
    }

    public void close() throws IOException {
        synchronized (this) {
            // Only the first close calls finish(). Later calls return at once.
            if (isClosed) {
                return;
            }
            isClosed = true;
        }
        finish();
    }

    private void checkOpen() throws IOException {
        if (isClosed) {
            throw new IOException("connection closed");
        }
    }
}
