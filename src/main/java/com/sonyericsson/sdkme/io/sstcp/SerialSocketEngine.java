package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnection;

import java.io.EOFException;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Stack;
import java.util.Vector;

/**
 * A private engine implementing the state machine of the point to point serial
 * socket protocol.
 */

public final class SerialSocketEngine extends SegmentHandler {

    /**
     * States are ordered so that tests such as state >= S_ESTABLISHED cover ESTABLISHED and every
     * closing state after it; renumbering them changes those tests.
     */
    private static final int S_CLOSED = 1;

    private static final int S_LISTEN = 2;

    private static final int S_SYN_SENT = 3;

    private static final int S_SYN_RECVD = 4;

    private static final int S_ESTABLISHED = 5;

    private static final int S_CLOSE_WAIT = 6;

    private static final int S_LAST_ACK = 7;

    private static final int S_FIN_WAIT_1 = 8;

    private static final int S_FIN_WAIT_2 = 9;

    private static final int S_CLOSING = 10;

    private static final int S_TIMED_WAIT = 11;

    private static final long RETRANSMIT_TIMEOUT = 5000L;

    private static final long OPEN_TIMEOUT = 5000L;

    private static final long BLOCKING_TIMEOUT = 3600000L;

    /**
     * Each receive segment counts as one slot of the advertised window, so the peer may have at
     * most this many unacknowledged data segments in flight.
     */
    private static final int RCV_POOL_SIZE = 40;

    private static final int XMT_POOL_SIZE = 40;

    SerialSocket owner = null;

    SerialSocketController controller = null;

    private ESLIPConnection eslipPort;

    private int localPort;

    private int remotePort;

    /**
     * Socket state
     */
    private int state = S_CLOSED;

    /**
     * Useful for diagnostics and debugging output description string.
     */
    private String description = "SerialSocket(???)";

    private SegmentSender sender;

    /**
     * Lock to control access to state transitions
     */
    private Object stateLock = new Object();

    /**
     * Parameters obtained from peer specific to our transmit side
     */
    private int peerMss = 0;

    private long overflowDrops = 0;

    private long discardedCount = 0;

    /**
     * A private pool of transmit segments. When one is acquired it is removed
     * from this stack, and when ACKed it is returned to this stack.
     */
    Stack xmtPool = new Stack();

    /**
     * Segments queued for transmission or awaiting acknowledgement
     */
    LinkedList xmtQueue = new LinkedList();

    /**
     * The segment which the application is writing into.
     */
    Segment xmtCurrent = null;

    /**
     * A single segment used for sending control segments.
     */
    Segment controlSegment;

    /**
     * Current round trip time
     */
    private long rtt;

    /**
     * Current timeout for re-transmissions.
     */
    private long retransmitTimeout = RETRANSMIT_TIMEOUT;

    /**
     * Indicates that our advertised receive window has dropped to zero.
     */
    private boolean windowClosed = false;

    /**
     * The ACK number last advertised to the peer.
     */
    private int advertisedSeq;

    /**
     * Sequence number of the next segment we will send. This is incremented for
     * each data segment when it is queued.
     */
    private int sendSeq;

    /**
     * The greatest received ACK number so far.
     */
    private int peerAckNum;

    /**
     * Advertised window size from peer
     */
    private int peerWindow;

    /**
     * The end of the peer's window: peerAckNum + peerWindow.
     */
    private int sendLimit;

    /**
     * Guards xmtCurrent, xmtPool and xmtQueue; writers wait on it for a free segment and
     * checkRetransmits notifies it after recycling acknowledged ones.
     */
    private Object xmtLock = new Object();

    /**
     * A private pool of free receive segments. A segment is taken from here
     * when one arrives from the link layer and returned once its data has been
     * read or discarded.
     */
    Stack rcvPool = new Stack();

    /**
     * Queue of Segments pending processing
     */
    Vector rcvQueue = new Vector(RCV_POOL_SIZE);

    /**
     * Queue of Segments pending application retrieval
     */
    Vector rcvReady = new Vector(RCV_POOL_SIZE);

    /**
     * Sequence number for our receive side
     */
    private int rcvNext;

    /**
     * The previous value of rcvNext, used to accept duplicate empty segments.
     */
    private int prevRcvNext;

    /**
     * Number of free segments in receive buffer pool.
     */
    private int rcvFreeSlots;

    /**
     * Guards rcvNext and rcvFreeSlots, which the receive path changes while the sender reads them
     * to stamp outgoing ACKs and windows.
     */
    private Object rcvLock = new Object();

    /**
     * If true, indicates that the transmit side has been closed.
     */
    private boolean xmtClosed = false;

    /**
     * Indicates that the receive side has been closed.
     */
    private boolean rcvClosed = false;

    private long closeDeadline = 0;

    private boolean cleanedUp = false;

    /**
     * Lets getTimerDelay send its closing FIN only once, the first time the transmit queue is
     * found empty in a closing state.
     */
    private boolean finPending = true;

    private boolean traceXmt = false;

    private boolean tracePayload = false;

    private Segment xmtSegment;

    private int segLen;

    private int xmtWritten;

    private Segment rcvSegment;

    private int rcvAvail;

    private int segAvail;

    private int readCount;

    private Segment pendingSeg;

    private boolean needTimer;

    private boolean notifyNeeded;

    private Iterator xmtIter;

    private long retransmitWait;

    private long nowMillis;

    private Segment curSeg;

    private boolean finReceived;

    private boolean ackNeeded;

    private int payloadLen;

    private int newState;

    private boolean inWindow;

    private long remainingTime;

    private int checksum;

    private SdkLogger logger;

    /**
     * Initializes a new <tt>SerialSocketEngine</tt> object and registers it
     * with the controller for the given port combination.
     * 
     * @param owner
     *            The <tt>SerialSocket</tt> this engine works for.
     * @param controller
     *            The controller of the link this socket is affiliated to.
     * @param remotePort
     *            The virtual port number of the destination system.
     * @param localPort
     *            The local port to assign the connection on.
     */
    public SerialSocketEngine(SerialSocket owner, SerialSocketController controller, int remotePort, int localPort)
            throws IOException {
        logger = SdkLogger.getInstance();

        // The port pair must be unique on the controller, because incoming segments are dispatched
        // by their local and remote port.
        if (controller.hasListener(localPort, remotePort)) {
            throw new IOException("Port combination already in use. local port = " + localPort + " remote port = "
                    + remotePort);
        }

        Properties config = SdkUtil.loadConfig();

        traceXmt = new Boolean(config.getProperty("proxy.trace.xmt", "false")).booleanValue();
        tracePayload = new Boolean(config.getProperty("proxy.trace.xmt.payload", "false")).booleanValue();

        this.owner = owner;
        this.controller = controller;
        this.eslipPort = this.controller.getCommPort();

        this.remotePort = remotePort;
        this.localPort = localPort;

        rcvNext = 0;
        // The initial sequence number comes from the controller's random source; all sequence
        // numbers wrap within 16 bits.
        sendSeq = SerialSocketController.nextRandomPort();

        description = "SerialSocket(" + controller.getCommPort().getPortName() + "," + localPort + "," + remotePort
                + ")";

        int mss = SerialParameters.maxSegmentSizeBytes(this.controller.getMaxSegmentSize());

        // Initial RTT figure is based on sending 5 segments of max size at
        // 10 bits per uart character
        rtt = (5 * mss * 10 * 1000) / this.controller.getConfig().getBaudRate();
        if (rtt < 10) {
            rtt = 10;
        }

        // The control segment is reuseable.
        controlSegment = new Segment(0, this.controller.getMaxSegmentSize());
        controlSegment.setSrcPort(getLocalPort());
        controlSegment.setDstPort(getRemotePort());
        controlSegment.reset();

        // Fill the receive pool with Segments
        for (int i = 0; i < RCV_POOL_SIZE; i++) {
            rcvPool.push(new Segment(mss, this.controller.getMaxSegmentSize()));
        }
        rcvFreeSlots = RCV_POOL_SIZE;

        // The sender thread has to exist before the listener is registered, because handleSegment
        // signals it as soon as a segment arrives.
        sender = new SegmentSender(this);
        sender.start();
        // Give segment sender an opportunity to start
        try {
            Thread.sleep(0);
        } catch (InterruptedException e) {
        }

        // LISTEN is set before registration so that a SYN arriving right after registerListener is
        // handled by the LISTEN case.
        state = S_LISTEN;
        controller.registerListener(this, this.localPort, this.remotePort);
    }

    /**
     * Fills the transmit Segment pool with Segments of the given size. Called
     * when receiving the peer's SYN.
     */
    private final void fillXmtPool(int mss) {
        Segment seg;

        for (int i = 0; i < XMT_POOL_SIZE; i++) {
            seg = new Segment(mss, controller.getMaxSegmentSize());

            seg.setSrcPort(getLocalPort());
            seg.setDstPort(getRemotePort());

            xmtPool.push(seg);
        }
    }

    /**
     * The description is generally only used for debugging
     * 
     * @return Human readable description of this instance of the socket.
     */
    public final String toString() {
        return description;
    }

    /**
     * The state, as a readable string. This is useful for debugging.
     * 
     * @return String representation of this <tt>SerialSocket</tt>'s state.
     */
    public final String stateName() {
        switch (state) {
        case S_CLOSED:
            return "CLOSED";
        case S_LISTEN:
            return "LISTEN";
        case S_SYN_SENT:
            return "SYN_SENT";
        case S_SYN_RECVD:
            return "SYN_RECVD";
        case S_ESTABLISHED:
            return "ESTABLISHED";
        case S_CLOSE_WAIT:
            return "CLOSE_WAIT";
        case S_LAST_ACK:
            return "LAST_ACK";
        case S_FIN_WAIT_1:
            return "FIN_WAIT_1";
        case S_FIN_WAIT_2:
            return "FIN_WAIT_2";
        case S_CLOSING:
            return "CLOSING";
        case S_TIMED_WAIT:
            return "TIMED_WAIT";
        }

        return "unknown";
    }

    /**
     * Return the constructed connection local port.
     * 
     * @return Integer value we assigned as our port number in the constructor.
     */
    public final int getLocalPort() {
        return localPort;
    }

    /**
     * Return the constructed connection remote port.
     * 
     * @return Integer value we assigned as the remote ports number in the
     *         constructor to talk to the remote destination.
     */
    public final int getRemotePort() {
        return remotePort;
    }

    /**
     * Initiates the normal 3 way handshake to initiate a connection. This
     * method guarantees this socket is open before returning or the method will
     * throw an exception. This method starts the connection from the listen
     * state.
     * 
     * @throws IOException
     *             if on any sendControl() or if the state machines ends up in a
     *             different state in the end, the Exception is thrown.
     */
    public final void open() throws IOException {
        // Only a socket still in LISTEN sends the SYN; one that was accepted from a peer's SYN
        // just waits here for the handshake to finish.
        synchronized (stateLock) {
            if (state == S_LISTEN) {
                sendControl(true, false);
                state = S_SYN_SENT;
            }

            // Wait for the state machine to bring us to ESTABLISHED state (5
            // t/o)
            try {
                // Waits up to OPEN_TIMEOUT in all, waking on each state change until the
                // handshake ends in ESTABLISHED or CLOSED.
                long openDeadline = System.currentTimeMillis() + OPEN_TIMEOUT;
                long openWait = OPEN_TIMEOUT;
                while (state > S_CLOSED && state < S_ESTABLISHED && openWait > 0) {
                    stateLock.wait(openWait);
                    openWait = openDeadline - System.currentTimeMillis();
                }
            } catch (InterruptedException e) {
            }

            // If the SYN -- SYN/ACK -- ACK hasn't happened here, send out RST
            if (state != S_ESTABLISHED) {
                sendReset();

                // Tear down the state both receive side and transmit side
                xmtClosed = true;
                rcvClosed = true;
                state = S_CLOSED;
                cleanup();

                throw new IOException("Timed-out opening SerialSocket. State=" + stateName());
            }
        }
    }

    /**
     * Buffers a byte for transmission.
     * <p>
     * <b>Note:</b> This method does <em>not</em> trigger an immediate
     * transmission unless the current segment becomes full. To transmit a
     * series of bytes you should use <tt>writeBytes()</tt>.
     * </p>
     * 
     * @see SerialOutputStream#write(int)
     * @param value
     *            The integer value to be written. Only bits 7 through 0 are
     *            written; bits 31 through 8 are ignored.
     */
    public final void write(int value) throws IOException {
        synchronized (xmtLock) {
            xmtSegment = acquireXmtSegment();
            segLen = xmtSegment.putByte(value);
            // putByte returns 0 once the segment is full, and a full segment is queued at once.
            if (segLen == 0) {
                queueXmtSegment();
            }
        }
    }

    /**
     * Buffers an array of bytes for transmission. If less than the maximum
     * Segment size there will be no transmission initiated until flush() is
     * called, closeOutput() is called or a previous write() call caused the
     * transmit Segment to be queued for transmission.
     * 
     * @see SerialOutputStream#writeBytes(byte[], int, int)
     * @param buf
     *            The buffer from which data should be sent.
     * @param off
     *            The offset of the first byte to send
     * @param len
     *            The total number of successive bytes to send.
     */
    public final void writeBytes(byte[] buf, int off, int len) throws IOException {
        xmtWritten = 0;
        synchronized (xmtLock) {
            while (xmtWritten < len) {
                xmtSegment = acquireXmtSegment();
                segLen = xmtSegment.freeSpace();
                // If the rest of the data fills the segment exactly or more, the segment is
                // queued; a partial tail stays in xmtCurrent until a flush or close.
                if (segLen <= (len - xmtWritten)) {
                    xmtSegment.putData(buf, off + xmtWritten, segLen);
                    queueXmtSegment();
                    xmtWritten += segLen;
                } else {
                    xmtSegment.putData(buf, off + xmtWritten, len - xmtWritten);
                    xmtWritten = len;
                }
            }
        }
    }

    /**
     * Forces any current transmit segment to be sent.
     * 
     * @see SerialOutputStream#flush()
     */
    public final void flush() throws IOException {
        synchronized (xmtLock) {
            // Mark the segment as pushed and queue it
            if (xmtCurrent != null) {
                xmtCurrent.setPush(true);
                queueXmtSegment();
            }
        }
    }

    /**
     * Sends what data remains to be sent, followed by a FIN flag set on the
     * last data segment, prevents any further writing.
     * 
     * @see SerialOutputStream#closeOutput()
     */
    public final void closeOutput() throws IOException {
        if (logger != null) {
            logger.log("ssi.xmtClose() called", 0);
        }

        // Check if some portion of the stream has already been closed
        if (xmtClosed) {
            return;
        }

        // Were we even in SSTCP mode?
        if (!eslipPort.isSstcpStarted()) {
            xmtClosed = true;
            rcvClosed = true;
            cleanup();
            state = S_CLOSED;
            return;
        }

        synchronized (xmtLock) {
            // Case 1, there is a current segment: set its FIN flag and queue it
            if (xmtCurrent != null) {
                xmtCurrent.setFin(true);
                queueXmtSegment();
            } else if (!xmtPool.empty()) {
                // Case 2, take a segment from the pool, set its FIN flag and
                // queue it
                xmtCurrent = (Segment) xmtPool.pop();
                xmtCurrent.setFin(true);
                queueXmtSegment();

            } else {
                // Case 3, no free segment: set the FIN flag on the last queued
                // segment and reset its send time to force transmission

                xmtSegment = (Segment) xmtQueue.getLast();

                xmtSegment.setFin(true);
                xmtSegment.setSendTime(0);
                xmtSegment.markQueued();

            }
        }

        xmtClosed = true;

        synchronized (stateLock) {
            // If the peer closed first, our FIN ends in LAST_ACK with a deadline; otherwise we are
            // the side closing first.
            if (state == S_CLOSE_WAIT) {
                state = S_LAST_ACK;

                closeDeadline = System.currentTimeMillis() + retransmitTimeout;
            } else {
                state = S_FIN_WAIT_1;
            }

            stateLock.notify();
        }
    }

    /*
     * Returns the head ready segment to the receive pool and re-opens the
     * window if it was closed.
     */

    private final void releaseReadSegment() {
        rcvSegment = (Segment) rcvReady.remove(0);
        rcvPool.push(rcvSegment);
        synchronized (rcvLock) {
            // Freeing a slot widens the window we advertise on the next ACK.
            ++rcvFreeSlots;
        }

        // Re-opened window?
        if (windowClosed) {
            // A window that reached zero is reopened with a pure ACK, since the peer has no other
            // way to learn it may send again.
            synchronized (stateLock) {
                try {
                    sendControl(false, true);
                } catch (IOException e) {
                    // Nothing we can do about it
                }
                if (logger != null) {
                    logger.log("ssi.rcvRecycleDataSegment() RE-OPENED WINDOW!", 0);
                }

                windowClosed = false;
            }
        }
    }

    /**
     * Reads one byte from this connection.
     * <b>Note:</b> This method may block for a long time waiting for an
     * incoming byte of data.
     * 
     * @see SerialInputStream#read()
     * @return The byte read
     */
    public final int read() throws IOException {
        /*
         * Wait for data. Note: processIncoming() and closeInput() notify us
         * when data arrives or the receive side is closed.
         */
        synchronized (rcvReady) {
            waitForReadable();

            // Take the byte from the segment at the head of the ready queue
            rcvSegment = (Segment) rcvReady.get(0);
            rcvAvail = rcvSegment.peekByte();

            // Last byte out, put it on the free list.
            if (rcvSegment.remaining() <= 0) {
                releaseReadSegment();
            }

            return rcvAvail;
        }
    }

    /**
     * Read an array of bytes from this connection. If no data bytes are
     * available, this call blocks until one or more are available.
     * <p>
     * <b>Important:</b> Do not read from this <tt>SerialSocket</tt> unless
     * you really intend to read the bytes, an infinite block may result
     * otherwise.
     * </p>
     * 
     * @see SerialInputStream#readBytes(byte[], int, int)
     * @param buf
     *            The destination array where read bytes should be placed.
     * @param off
     *            The offset into the destination array where bytes are placed.
     * @param len
     *            The number of bytes to be read in.
     */
    public final int readBytes(byte[] buf, int off, int len) throws IOException {
        readCount = 0;
        synchronized (rcvReady) {
            do {
                /*
                 * Wait for the next segment. Note: processIncoming() and
                 * closeInput() notify us when data arrives or the receive side
                 * is closed.
                 */

                waitForReadable();

                // Here the current segment at the head of the ready pool is
                // the location where we get the data.
                rcvSegment = (Segment) rcvReady.get(0);

                segAvail = rcvSegment.remaining();
                if (segAvail > 0) {
                    // If we have a whole segment, just return it
                    if (segAvail <= (len - readCount)) {
                        rcvSegment.getData(buf, off + readCount, segAvail);
                        releaseReadSegment();
                        readCount += segAvail;
                    } else {
                        segAvail = rcvSegment.getData(buf, off + readCount, len - readCount);
                        // getData returns what remains in the segment, so 0 means this read
                        // drained it.
                        if (segAvail == 0) {
                            releaseReadSegment();
                        }
                        readCount = len;
                    }
                }
            } while ((readCount < len) && !rcvReady.isEmpty());

            return readCount;
        }
    }

    /**
     * Discards any data remaining from this stream, then prevents any further
     * reading.
     * 
     * @see SerialInputStream#closeInput()
     */
    public final void closeInput() throws IOException {
        if (logger != null) {
            logger.log("ssi.rcvClose() called", 0);
        }

        if (rcvClosed) {
            return;
        }

        // Were we even in SSTCP mode?
        if (!eslipPort.isSstcpStarted()) {
            xmtClosed = true;
            rcvClosed = true;
            cleanup();
            state = S_CLOSED;
            return;
        }

        synchronized (rcvReady) {
            rcvClosed = true;
            // Discards unread data; those segments are not put back into the receive pool.
            rcvReady.clear();

            // Wake up any possible thread stuck in a blocking read
            rcvReady.notify();
        }
    }

    /**
     * Returns the number of bytes that can be read with certainty not to block.
     * Only the segment at the head of the ready queue is counted.
     * 
     * @return The number of bytes guaranteed not to block.
     * @see SerialInputStream#available()
     */
    public final int available() throws IOException {
        // The queue and head segment have to be stable here
        synchronized (rcvReady) {
            if (rcvReady.isEmpty()) {
                return 0;
            }

            // Report what remains in the head segment
            rcvSegment = (Segment) rcvReady.get(0);
            return rcvSegment.remaining();
        }
    }

    /**
     * Puts the current transmit segment on the queue of segments awaiting
     * transmission and acknowledgement, assigning its sequence number. Must be
     * called holding xmtLock.
     */
    private final void queueXmtSegment() {
        xmtCurrent.reset();
        xmtCurrent.setSeqNum(sendSeq);

        // If this segment had data, update our SEQ number
        if (xmtCurrent.getPayloadLen() > 0) {
            // Sequence numbers count segments, not bytes, and wrap at 16 bits; empty segments
            // reuse the current number.
            sendSeq = (sendSeq + 1) & 0xffff;
        }

        // Put on pending delivery list and force send time
        xmtCurrent.setSendTime(0);
        xmtCurrent.markQueued();
        xmtQueue.add(xmtCurrent);

        // When more data comes, we will have to acquire this again
        xmtCurrent = null;

        // And wake up the SegmentSender
        sender.signal();
    }

    /**
     * Returns the current transmit segment, or a free one to hold outgoing
     * data, waiting for one to become free if needed.
     */
    private final Segment acquireXmtSegment() throws EOFException {
        if (xmtClosed) {
            throw new EOFException("Transmit side of socket has been closed.");
        }

        // Segment currently attached?
        if (xmtCurrent != null) {
            return xmtCurrent;
        }

        while (xmtPool.empty()) {
            // Wait for acknowledged segments to be returned to the pool
            try {
                // Woken by checkRetransmits when acknowledged segments return to the pool; closing
                // the transmit side also ends the wait with an EOFException.
                xmtLock.wait(BLOCKING_TIMEOUT);
            } catch (InterruptedException e) {
            }
            if (xmtClosed) {
                throw new EOFException("Transmit side of socket has been closed.");
            }
        }

        xmtCurrent = (Segment) xmtPool.pop();

        return xmtCurrent;
    }

    /**
     * Stamps a data segment with our current ACK and window, checksums it and
     * sends it.
     */
    private final void transmitData(Segment seg) throws IOException {
        // rcvNext and rcvFreeSlots are guarded by rcvLock
        synchronized (rcvLock) {
            advertisedSeq = rcvNext;

            // Ack the last byte we received
            seg.setAckNum(rcvNext);

            // The advertised window is the count of free receive segments, not a byte count.
            seg.setWindow(rcvFreeSlots);
            if (rcvFreeSlots == 0) {
                windowClosed = true;
            }
        }

        seg.setAck(true);
        // The checksum is computed with its own field zeroed, matching how the receiver verifies
        // it.
        seg.setChecksum(0);
        checksum = seg.computeChecksum();
        seg.setChecksum(checksum);
        seg.setSendTime(System.currentTimeMillis());

        seg.finalizeHeader();

        sendToLink(seg);
    }

    /**
     * Sends a control segment with the given SYN and ACK flags, carrying our
     * current ACK number and window.
     */
    private final void sendControl(boolean syn, boolean ack) throws IOException {
        synchronized (rcvLock) {
            if (ack) {
                advertisedSeq = rcvNext;
            }
            controlSegment.setAckNum(rcvNext);
            controlSegment.setWindow(rcvFreeSlots);
            if (rcvFreeSlots == 0) {
                windowClosed = true;
            }
        }

        controlSegment.clearFlags();
        controlSegment.setSyn(syn);
        controlSegment.setAck(ack);
        controlSegment.setSeqNum(sendSeq);
        controlSegment.setChecksum(0);
        checksum = controlSegment.computeChecksum();
        controlSegment.setChecksum(checksum);

        sendToLink(controlSegment);
    }

    private final void sendReset() throws IOException {
        controlSegment.clearFlags();
        controlSegment.setRst(true);
        controlSegment.setAckNum(rcvNext);
        controlSegment.setSeqNum(sendSeq);

        controlSegment.setChecksum(0);
        checksum = controlSegment.computeChecksum();
        controlSegment.setChecksum(checksum);
        sendToLink(controlSegment);
    }

    private final void sendFin() throws IOException {
        controlSegment.clearFlags();
        controlSegment.setFin(true);
        controlSegment.setAckNum(rcvNext);
        controlSegment.setSeqNum(sendSeq);

        controlSegment.setChecksum(0);
        checksum = controlSegment.computeChecksum();
        controlSegment.setChecksum(checksum);
        sendToLink(controlSegment);
    }

    /**
     * Hands a segment to the link layer, tracing it if enabled.
     */
    private final void sendToLink(Segment seg) throws IOException {
        if (traceXmt) {
            seg.dump("XMT", System.out, tracePayload);
        }

        eslipPort.writeSegment(seg.getBuffer(), seg.getLength());
        if (traceXmt) {
            logger.log("XMT t=" + System.currentTimeMillis() + " return from eslip.sendSegment()", 0);
        }
    }

    /**
     * Walks the transmit queue: recycles acknowledged segments, retransmits
     * timed-out ones and sends segments not yet sent, coalescing following
     * empty segments into them. Sends a pure ACK if our advertised ACK is out
     * of date. Returns the time to wait before the next check, or 0 if no
     * timer is needed.
     */
    final long checkRetransmits() {
        retransmitWait = 0;
        needTimer = true;
        notifyNeeded = false;
        pendingSeg = null;

        // Nothing to do once CLOSED
        if (state == S_CLOSED) {
            return retransmitWait;
        }

        synchronized (xmtLock) {
            xmtIter = xmtQueue.iterator();

            nowMillis = System.currentTimeMillis();

            // Walk the queue, including a segment read ahead while coalescing
            while ((pendingSeg != null) || xmtIter.hasNext()) {

                // Use the segment read ahead, if any
                if (pendingSeg != null) {
                    curSeg = pendingSeg;
                    pendingSeg = null;
                } else {
                    curSeg = (Segment) xmtIter.next();
                }

                // Segment has been sent before
                if (curSeg.getSendTime() != 0L) {
                    // Not yet acknowledged? A segment near the top of the
                    // 16-bit sequence space counts as acknowledged once the
                    // peer's ACK number has wrapped around to the bottom.

                    if ((curSeg.getSeqNum() >= peerAckNum) && (((curSeg.getSeqNum() & 0xf000) != 0xf000)
                            || ((peerAckNum & 0xf000) != 0x0000))) {

                        // Only if we haven't already accounted for a retransmit
                        if (needTimer) {
                            // Has the retransmit timeout passed for this
                            // segment?
                            if (nowMillis > (curSeg.getSendTime() + retransmitTimeout)) {
                                try {
                                    transmitData(curSeg);
                                } catch (IOException e) {
                                    // we handle the error cases as time-outs
                                }

                                // Exponential back-off, capped at one minute
                                long backoff;
                                if (curSeg.getRetries() > 30) {
                                    backoff = 60000L;
                                } else {
                                    // Example: rtt 40 ms after 3 retries gives 40 << 3 = 320 ms; a
                                    // count above 30 is capped first so the shift cannot overflow.
                                    backoff = rtt << curSeg.getRetries();
                                }

                                if (backoff > 60000L) {
                                    backoff = 60000L;
                                }

                                if (retransmitTimeout < backoff) {
                                    retransmitTimeout = backoff;
                                }
                                continue;
                            } else {
                                // Not yet timed-out: compute the wait for the
                                // next check
                                retransmitWait = (curSeg.getSendTime() + retransmitTimeout - System.currentTimeMillis());

                                if (retransmitWait < 5) {
                                    retransmitWait = 5;
                                }

                                needTimer = false;
                                continue;
                            }
                        }

                        continue;
                    }

                    // If here, we were acknowledged
                    // The ack time will automatically compute the RTT
                    curSeg.setAckTime(System.currentTimeMillis());
                    rtt = (rtt + curSeg.getRttSample()) / 2L;

                    // Keep the RTT at least 10ms
                    if (rtt < 10L) {
                        rtt = 10;
                    }

                    // A fresh sample resets the timeout to twice the smoothed RTT and undoes any
                    // back-off.
                    retransmitTimeout = rtt << 1;

                    // Remove from queue and put back into the pool
                    xmtIter.remove();
                    curSeg.recycle();

                    xmtPool.push(curSeg);

                    notifyNeeded = true;

                } else {
                    // Never sent yet. Stop at the end of the peer's window.
                    if (curSeg.getSeqNum() == sendLimit) {
                        break;
                    }

                    // Check if we can piggy-back following empty segments
                    try {
                        // Empty segments that follow carry only flags, so their PUSH and FIN are
                        // merged into this segment to save a send.
                        while (xmtIter.hasNext()) {
                            pendingSeg = (Segment) xmtIter.next();

                            // If it is empty, merge its PUSH and FIN flags
                            // into the current segment and recycle it
                            if (pendingSeg.getPayloadLen() == 0) {
                                if (pendingSeg.isPush()) {
                                    curSeg.setPush(true);
                                }

                                if (pendingSeg.isFin()) {
                                    curSeg.setFin(true);
                                }

                                xmtIter.remove();
                                pendingSeg.recycle();

                                xmtPool.push(pendingSeg);

                                // A non-empty read-ahead segment stays in pendingSeg and is
                                // handled first on the next pass of the loop.
                                pendingSeg = null;
                            } else {
                                break;
                            }
                        }

                        transmitData(curSeg);
                    } catch (IOException e) {
                        // Handled as time-outs
                    }
                }
            }

            // Regardless of any sends, if we have extra packets to ack,
            // send an ACK
            if ((state >= S_ESTABLISHED) && (advertisedSeq != rcvNext)) {
                try {
                    sendControl(false, true);
                } catch (IOException e1) {
                    // Handled as time-outs
                }
            }

            // Wake writers waiting for a free transmit segment
            if (notifyNeeded) {
                xmtLock.notify();
            }
        }

        return retransmitWait;
    }

    /*
     * Always called inside a synchronized rcvReady block.
     */
    private final void waitForReadable() throws IOException {
        while (rcvReady.isEmpty()) {
            if (rcvClosed) {
                throw new EOFException("Receive side closed.");
            }

            if (state != S_ESTABLISHED && state != S_FIN_WAIT_1 && state != S_FIN_WAIT_2) {
                throw new EOFException("Serial Stream No Longer Established! (State: " + stateName() + ")");
            }

            // Don't wait for new segment forever -- notification may have
            // been sent before we had a lock on rcvReady.
            try {
                // The wait has a time limit so a notify that came before this thread held the lock
                // cannot block it forever.
                rcvReady.wait(BLOCKING_TIMEOUT);
            } catch (InterruptedException e) {
            }
        }
    }

    /*
     * If the segment was not used, it is simply returned to you. If it was
     * used, a replacement segment was returned.
     */

    public final Segment handleSegment(Segment seg) {
        Segment spare = null;

        // Track the peer's ACK and window
        if (seg.isAck()) {
            peerAckNum = seg.getAckNum();
        }

        peerWindow = seg.getWindow();
        // Example: ACK 0xfffe with window 4 gives a limit of 0x0002 after the 16-bit wrap.
        sendLimit = (peerAckNum + peerWindow) & 0xffff;

        // Get a new receive buffer (a non-blocking pop)
        synchronized (stateLock) {
            // When the pool is empty the segment is dropped and handed back, so the receiver keeps
            // its own buffer.
            if (rcvPool.empty()) {
                overflowDrops++;
                if (logger != null) {
                    logger.log("ssi.receiveDataSegment dropped segment (over-flow) localPort=" + localPort
                            + " remotePort=" + remotePort, 2);
                }
                // No free segment: drop this one and hand it back
                return seg;
            }
            spare = (Segment) rcvPool.pop();

            rcvQueue.add(seg);
        }

        if (state >= S_ESTABLISHED) {
            if (seg.isSyn()) {

                // SerialSocket Trace
                if (logger != null) {
                    logger.log("ssi.receiveDataSegment received SYN bit when state = " + state + " localPort="
                            + localPort + " remotePort=" + remotePort, 2);
                }
            }
        }

        // Process the queued segments and update the state
        try {
            processIncoming();
        } catch (IOException e) {
            if (logger != null) {
                logger.log("ssi.receiveDataSegment exception: " + e + " localPort=" + localPort + " remotePort="
                        + remotePort, 3);
            }
        }

        sender.signal();

        // Potentially the same segment, if we were out of pool space, otherwise
        // a fresh, clean new spare segment.

        return spare;
    }

    /**
     * Processes the queued received segments: drives the state machine and
     * moves in-sequence data onto the ready queue for the application.
     */
    final void processIncoming() throws IOException {
        // Transition variables needed outside of sync blocks
        ackNeeded = false;
        finReceived = false;

        if (state == S_CLOSED) {
            return;
        }

        while (!rcvQueue.isEmpty()) {
            ackNeeded = false;

            Segment seg = (Segment) rcvQueue.remove(0);

            synchronized (stateLock) {
                newState = state;
                inWindow = false;

                // Parse the header fields
                seg.parseHeader();
                payloadLen = seg.getPayloadLen();

                // Beyond the handshake, check whether the segment is the next
                // in sequence or an empty duplicate of the previous one
                if (state > S_SYN_RECVD) {
                    final int segRcvNum = seg.getSeqNum();
                    // Only the next expected sequence is accepted, or an empty repeat of the
                    // previous one, such as a pure ACK; out-of-order data is dropped.
                    inWindow = ((segRcvNum == rcvNext) || (segRcvNum == prevRcvNext && payloadLen == 0));
                }

                // Advance our receive sequence for in-sequence data
                if (inWindow && payloadLen > 0) {
                    synchronized (rcvLock) {
                        prevRcvNext = rcvNext;
                        rcvNext = (rcvNext + 1) & 0xffff;
                        // Each accepted data segment takes one slot until the application reads
                        // it.
                        --rcvFreeSlots;
                    }
                }

                // A reset closes the connection at once
                if (seg.isRst()) {
                    cleanup();
                    state = S_CLOSED;
                    stateLock.notify();

                    break;
                }

                switch (state) {
                case S_LISTEN:
                    if (seg.isSyn()) {
                        // Received a SYN
                        rcvNext = seg.getSeqNum();
                        peerMss = seg.getMss();

                        // Generate a pool of send-segments with the given size.
                        fillXmtPool(SerialParameters.maxSegmentSizeBytes(peerMss));
                        prevRcvNext = rcvNext;

                        sendControl(true, true);
                        ackNeeded = true;
                        newState = S_SYN_RECVD;
                    }
                    break;
                case S_SYN_RECVD:
                    if (seg.isAck()) {
                        newState = S_ESTABLISHED;
                    }
                    if (inWindow) {
                        ackNeeded = true;
                    }

                    break;
                case S_SYN_SENT:
                    if (seg.isSyn()) {
                        rcvNext = seg.getSeqNum();
                        peerMss = seg.getMss();
                        fillXmtPool(SerialParameters.maxSegmentSizeBytes(peerMss));
                        prevRcvNext = rcvNext;
                        ackNeeded = true;

                        // SYN+ACK completes the handshake; a bare SYN is
                        // answered with SYN+ACK
                        if (seg.isAck()) {
                            sendControl(false, true);
                            newState = S_ESTABLISHED;
                        } else {
                            sendControl(true, true);
                            newState = S_SYN_RECVD;
                        }
                    }
                    break;
                case S_ESTABLISHED:
                    if (inWindow) {
                        ackNeeded = true;
                        if (seg.isFin()) {
                            finReceived = true;
                            // FIN takes one sequence number, so rcvNext moves past it.
                            rcvNext = (seg.getSeqNum() + 1) & 0xffff;
                            newState = S_CLOSE_WAIT;
                            // Accept the close request and auto-send a close
                            // reply
                            forceCloseOutput();
                            // On the peer's FIN our side closes too, going straight to LAST_ACK
                            // without waiting for the application.
                            newState = S_LAST_ACK;
                        }
                    }
                    break;
                case S_FIN_WAIT_1:
                    if (inWindow) {
                        ackNeeded = true;
                        if (seg.isFin()) {
                            finReceived = true;
                            rcvNext = (seg.getSeqNum() + 1) & 0xffff;
                            newState = S_CLOSING;
                        }
                    }
                    break;
                case S_FIN_WAIT_2:
                    if (inWindow) {
                        ackNeeded = true;
                        if (seg.isFin()) {
                            finReceived = true;
                            rcvNext = (seg.getSeqNum() + 1) & 0xffff;
                            newState = S_TIMED_WAIT;
                        }
                    }
                    break;
                case S_CLOSE_WAIT:
                case S_LAST_ACK:
                case S_CLOSING:
                case S_TIMED_WAIT:
                    // Not accepting anything more
                    newState = state;
                }

                if (newState != state) {
                    state = newState;
                    stateLock.notify();
                }
            }

            synchronized (rcvReady) {
                // Only in-window data is delivered; anything else goes back to the receive pool.
                if (!ackNeeded || payloadLen <= 0) {

                    // Not delivered: return the segment to the pool, counting
                    // discarded data

                    if (payloadLen > 0) {
                        discardedCount++;
                    }
                    rcvPool.push(seg);
                } else {
                    seg.setPayloadLen(payloadLen);
                    rcvReady.add(seg);

                    // Wake a reader waiting in waitForReadable()
                    rcvReady.notify();
                }

                // After a FIN a reader waiting on an empty queue is woken so it can see that the
                // socket has left ESTABLISHED.
                if (finReceived) {
                    rcvReady.notify();
                }
            }
        }

        // A reset leaves the socket CLOSED; wake a reader blocked in waitForReadable()
        if (state == S_CLOSED) {
            synchronized (rcvReady) {
                rcvReady.notify();
            }
        }
    }

    private final void forceCloseOutput() {
        if (logger != null) {
            logger.log("ssi.forceXmtSideClosed() called", 0);
        }

        // The peer closed: no more writing is allowed
        xmtClosed = true;

        synchronized (xmtLock) {
            // Discard the segment currently being written
            if (xmtCurrent != null) {
                xmtCurrent.recycle();
                xmtPool.push(xmtCurrent);
                xmtCurrent = null;
            }

            // Discard all queued segments that were never sent; the first of
            // them gives the sequence number for the closing segment.
            Iterator i = xmtQueue.iterator();
            boolean firstSent = true;
            while (i.hasNext()) {
                Segment seg = (Segment) i.next();
                if (seg.getSendTime() == 0) {
                    if (firstSent) {
                        firstSent = false;

                        // Unsent segments are dropped, so the closing sequence goes back to the
                        // first of them and its numbers are reused.
                        sendSeq = seg.getSeqNum();
                    }
                    i.remove();
                    seg.recycle();
                    xmtPool.push(seg);
                }
            }

            // Queue an empty segment carrying the FIN
            if (!xmtPool.empty()) {
                xmtCurrent = (Segment) xmtPool.pop();
                xmtCurrent.setFin(true);
                queueXmtSegment();
            } else {
                // No free segment: set the FIN on the last queued segment and force its resend
                xmtSegment = (Segment) xmtQueue.getLast();
                xmtSegment.setFin(true);
                xmtSegment.setSendTime(0);
                xmtSegment.markQueued();
            }
        }

        try {
            sendFin();
        } catch (IOException e) {
        }

        try {
            sendFin();
        } catch (IOException e) {
        }

        // The window is limited to just the FIN segment so that nothing else is sent.
        sendLimit = (sendSeq + 1) & 0xffff;

        closeDeadline = System.currentTimeMillis() + retransmitTimeout;
    }

    final long getTimerDelay() {
        remainingTime = 0;

        // The link becomes unusable.
        if (!eslipPort.isSstcpStarted()) {
            cleanup();
            state = S_CLOSED;
            return remainingTime;
        }

        // Advance the closing states once the peer has ACKed everything we
        // sent
        if ((state == S_FIN_WAIT_1 || state == S_CLOSING || state == S_LAST_ACK)
                && (peerAckNum >= sendSeq || (((peerAckNum & 0xf000) == 0xf000) && ((sendSeq & 0xf000) == 0x0000)))) {

            switch (state) {
            case S_LAST_ACK:
                // Unread data keeps the socket open; the LAST_ACK deadline below then closes it.
                if (rcvReady.isEmpty() || rcvClosed) {
                    cleanup();
                    state = S_CLOSED;
                }
                break;
            case S_FIN_WAIT_1:
                state = S_FIN_WAIT_2;
                break;
            case S_CLOSING:
                state = S_TIMED_WAIT;
                break;
            }
        }

        // Send a final FIN once the transmit queue has drained
        if (finPending && (state == S_FIN_WAIT_1 || state == S_FIN_WAIT_2 || state == S_LAST_ACK)
                && xmtQueue.size() <= 0) {

            try {
                sendFin();
            } catch (IOException e) {
            }
            finPending = false;
        }

        // Hold TIMED_WAIT and LAST_ACK for one retransmit timeout before
        // closing
        if ((state == S_TIMED_WAIT) || (state == S_LAST_ACK)) {
            if (closeDeadline == 0) {
                closeDeadline = System.currentTimeMillis() + retransmitTimeout;
                remainingTime = retransmitTimeout;
            } else {
                remainingTime = closeDeadline - System.currentTimeMillis();

                // While unread data remains, the socket is kept open and checked again every 300
                // ms whatever the deadline.
                if (!rcvReady.isEmpty() && !rcvClosed) {
                    // Data is still waiting for the application; check again
                    // in 300ms
                    return 300;
                }

                if (remainingTime <= 0) {
                    cleanup();
                    state = S_CLOSED;
                    remainingTime = 0;
                }
            }
        }

        return remainingTime;
    }

    /**
     * Release all the memory held up for buffers.
     */
    private final void cleanup() {
        // Runs once only; the close paths, reset, timer and open failure can each call it.
        if (cleanedUp) {
            return;
        }

        controller.releaseEphemeralPort(localPort);
        controller.unregisterListener(localPort, remotePort);

        rcvPool.clear();
        rcvReady.clear();
        rcvQueue.clear();
        synchronized (xmtLock) {
            xmtPool.clear();
            xmtQueue.clear();
        }

        sender.shutdown();

        cleanedUp = true;
    }
}
