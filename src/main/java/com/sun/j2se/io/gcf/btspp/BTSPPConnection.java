package com.sun.j2se.io.gcf.btspp;

import com.sun.kvem.bluetooth.BluetoothConnectionException;
import com.sun.kvem.jsr082.impl.bluetooth.BTConnectionBase;
import com.sun.kvem.jsr082.impl.bluetooth.BTNotifierBase;
import com.sun.kvem.jsr082.impl.io.JSR082Connection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * SPP stream connection. The link is shared by this object and at most one input and one output
 * stream, and it is finished only after all of them are closed.
 */
public class BTSPPConnection extends BTConnectionBase
    implements StreamConnection {

    /**
     * Number of open objects sharing the underlying connection:
     * the connection itself plus every opened stream.
     * The connection is finished when this drops to zero.
     */
    private int objects = 1;

    /**
     * Flag to indicate that an input stream has been opened.
     */
    private boolean isOpened;

    /**
     * Flag to indicate that an output stream has been opened.
     */
    private boolean osOpened;

    /**
     * Creates a new SPP connection instance.
     */
    protected BTSPPConnection() {
        super();
    }

    /**
     * Read input value.
     * @param buf initial location of an array to read data to
     * @param offset offset in the <code>buf</code> to read data to
     * @param len maximum number of bytes to read
     * @return number of bytes actually read
     * @exception IOException if an I/O error occurs
     */
    protected int read(byte[] buf, int offset, int len)
        throws IOException {
        // Returns whatever the underlying connection returns, so a short count or -1 is passed
        // through unchanged.
        return conn.read(buf, offset, len);
    }

    /**
     * Send data to remote side
     * @param buf array holding the data to send
     * @param off offset in the <code>buf</code> to take data from
     * @param len number of bytes to send
     * @exception IOException if data could not be sent over this connection
     */
    protected void write(byte[] buf, int off, int len)
        throws IOException {
        conn.write(buf, off, len);
    }

    protected int clientConnectionGetTransportPort(String address, int port)
        throws IOException {
        return control.getBTSPPNotifierPort(address, port);
    }

    /**
     * Opens a data input stream over this connection.
     */
    public final DataInputStream openDataInputStream()
        throws IOException {
        return new DataInputStream(openInputStream());
    }

    /**
     * Opens a data output stream over this connection.
     */
    public final DataOutputStream openDataOutputStream()
        throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Returns an input stream for the connection.
     *
     * @return Stream for reading data from the connection
     * @exception IOException Thrown if an I/O error occurs or if an
     *  input stream has already been opened
     */
    public final InputStream openInputStream() throws IOException {
        // These checks run outside the lock. Only the flag and counter updates below are done
        // atomically with close().
        if (isClosed) {
            throw new IOException("connection closed");
        }
        if ((mode & Connector.READ) == 0) {
            throw new IOException("permission denied");
        }
        synchronized (conn) {
            // isOpened is never reset, so only one input stream can be opened per connection, even
            // after that stream is closed.
            if (isOpened) {
                throw new IOException("no more input streams");
            } else {
                isOpened = true;
            }
            // Each stream adds to the shared count. Opening both streams gives objects == 3.
            objects++;
        }
        return new SPPInputStream();
    }

    /**
     * Returns an output stream for the connection.
     *
     * @return  Stream to write data to the connection
     * @exception IOException Thrown if an I/O error occurs or if
     * an output stream has already been opened
     */
    public final OutputStream openOutputStream() throws IOException {
        if (isClosed) {
            throw new IOException("connection closed");
        }
        if ((mode & Connector.WRITE) == 0) {
            throw new IOException("permission denied");
        }
        synchronized (conn) {
            // As with input, only one output stream can ever be opened per connection.
            if (osOpened) {
                throw new IOException("no more output streams");
            } else {
                osOpened = true;
            }
            objects++;
        }
        return new SPPOutputStream();
    }

    /**
     * Initializes this connection on the server side.
     *
     * @param conn underlying connection accepted by the notifier
     * @param notif <code>BTSPPNotifier</code> instance that created
     * this <code>BTSPPConnection</code>
     * @param mode connection mode
     * @param master BT connection security
     * @param authorize BT connection security
     * @param authenticate BT connection security
     * @param encrypt BT connection security
     * @throws BluetoothConnectionException if the connection could not
     * be set up with the requested security
     * @throws IOException if an I/O error occurs
     */
    protected void initServerConnection(JSR082Connection conn,
                                        BTNotifierBase notif,
                                        int mode,
                                        boolean master,
                                        boolean authorize,
                                        boolean authenticate,
                                        boolean encrypt)
        throws BluetoothConnectionException, IOException {
        super.initServerConnection(conn, notif, mode,
                                       master, authorize, authenticate,
                                       encrypt);
    }

    /**
     * Closes this connection. The underlying connection is
     * finished once all opened streams are closed as well.
     *
     * @exception IOException if an I/O error has occurred
     */
    public void close() throws IOException {
        // Locked on conn, the same lock the streams use, so the count and flags change together. A
        // second close() is ignored, so the count drops only once.
        synchronized (conn) {
            if (isClosed) {
                return;
            }
            isClosed = true;
            objects--;
            // With both streams still open, closing the connection takes the count from 3 to 2,
            // and the link stays up until both streams are closed too.
            if (objects == 0) {
                finish();
            }
        }
    }

    private final class SPPOutputStream extends OutputStream {

        private boolean isClosed;

        public void write(int b) throws IOException {
            // Goes through OutputStream.write(byte[]) and then the three-argument override below,
            // so the closed check and the security wait also apply to single bytes.
            write(new byte[]{(byte)b});
        }

        public void write(byte[] b, int off, int len) throws IOException {
            // Check if this is closed
            if (isClosed) {
                throw new IOException("stream closed");
            }
            // Waits for the security exchange on every transfer, not once at open.
            waitSecurityExchange();
            BTSPPConnection.this.write(b, off, len);
        }

        /**
         * Closes this stream.
         * This method finishes the underlying
         * SPP connection when the connection and all
         * opened SPP streams are closed.
         *
         * @exception IOException if an I/O error has occurred
         */
        public void close() throws IOException {
            synchronized (conn) {
                // Same release rule as the connection's close(): this stream counts down once, and
                // the last of the three to close calls finish().
                if (isClosed) {
                    return;
                }
                isClosed = true;
                objects--;
                if (objects == 0) {
                    finish();
                }
            }
        }

    }

    private final class SPPInputStream extends InputStream {

        private boolean isClosed;

        public int read() throws IOException {
            byte[] b = new byte[1];
            // read(byte[]) ends up in the three-argument override below, so the closed check
            // applies here too.
            if (read(b) == -1) {
                return -1;
            }
            // The mask turns byte 0xFF into 255, so a data byte can never be mistaken for the -1
            // end marker.
            return b[0] & 0xFF;
        }

        public int read(byte[] b, int off, int len) throws IOException {
            // Check if this is closed
            if (isClosed) {
                throw new IOException("stream closed");
            }
            waitSecurityExchange();
            return BTSPPConnection.this.read(b, off, len);
        }

        public int available() throws IOException {
            if (isClosed) {
                throw new IOException("stream closed");
            }
            return conn.ready();
        }

        public void close() throws IOException {
            synchronized (conn) {
                if (isClosed) {
                    return;
                }
                isClosed = true;
                objects--;
                if (objects == 0) {
                    finish();
                }
            }
        }
    }
}
