/*
 * Drives one serial port as a framed packet link: outgoing segments are wrapped in SLIP-style
 * FRAME_END/FRAME_ESC framing, and a daemon reader thread decodes incoming frames into a ring of
 * ten segment buffers that receiveSegment drains. Bytes seen outside frames, AT replies and
 * dropped data are copied to an optional pipe opened by openPipe. openCommPort must run before any
 * send or receive; startSstcpModeWithCommand opens the port if needed, pauses the reader so an AT
 * handshake can use the raw streams, then resumes it. readBuffer is shared by the reader and the
 * handshake, so the pause/busy exchange keeps them apart, while readLock guards the segment ring.
 * closeCommPort, also called by the reader when it ends, sends a reset packet, stops the reader
 * and releases the port.
 */
package com.sonyericsson.sdkme.eslip;

import com.sonyericsson.sdkme.common.ConnectionParams;
import com.sonyericsson.sdkme.common.DebugLog;
import com.sonyericsson.sdkme.connection.sstcp.PacketBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.TooManyListenersException;

import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * Implements SerialPortEventListener so the port can report carrier-detect changes to serialEvent;
 * the registration happens in openCommPort.
 */
public class EslipConnection implements SerialPortEventListener {
    /**
     * Connection settings for this instance; setConnectionParameters may overwrite its serial
     * fields with the port's current values when applying them fails.
     */
    private ConnectionParams params;

    private OutputStream out;

    private InputStream in;

    private CommPortIdentifier portId;

    private SerialPort serialPort;

    /**
     * True between a successful startSstcpModeWithCommand and stopSstcpMode2; both methods return
     * early when it already has the value they would set.
     */
    private boolean sstcpMode = false;

    /**
     * Set only at the end of a fully successful openCommPort and cleared at the end of
     * closeCommPort; sending and receiving throw IOException while it is false.
     */
    private boolean commPortOpen = false;

    /**
     * Largest decoded segment, in bytes, that may be sent or queued; every buffer size is derived
     * from it in the constructor.
     */
    private int maxSegment;

    private byte[] sendBuffer;

    /**
     * Raw bytes from the port: filled by the reader thread up to readPtr, and also used by
     * issueATCommand and flushInputStream while the reader is paused.
     */
    private byte[] readBuffer;

    private static final int NUM_READ_BUFS = 10;

    /**
     * Ring of decoded segments: slot rbqNextIn is the one the decoder is filling, and slots from
     * rbqNextOut up to it are complete and waiting for dequeueSegment.
     */
    private byte[][] readBufs;

    /**
     * Length of the decoded segment in each ring slot, set when that slot is committed.
     */
    private int[] readBufLens = new int[NUM_READ_BUFS];

    /**
     * Because a full ring is detected as rbqNextIn + 1 == rbqNextOut (modulo NUM_READ_BUFS), at
     * most nine segments wait at once and one slot is always free for decoding.
     */
    private int rbqNextIn = 0;

    private int rbqNextOut = 0;

    /**
     * Monitor for the ring indexes; the decoder waits on it when the ring is full and receivers
     * wait on it when it is empty.
     */
    private Object readLock = new Object();

    /**
     * Number of valid raw bytes at the start of readBuffer; the reader appends after it and
     * compactReadBuffer shifts it down.
     */
    private int readPtr = 0;

    /**
     * True while the decoder is inside a frame, that is after a frame start and before the
     * FRAME_END that closes it.
     */
    private boolean readFoundStartCode = false;

    /**
     * Write end of the optional diagnostic pipe; null when no pipe is open or after a write to it
     * failed.
     */
    private PipedOutputStream pipeOut = null;

    private PipedInputStream pipeIn = null;

    /**
     * SLIP-style framing: FRAME_END delimits frames, and a FRAME_END or FRAME_ESC inside data
     * travels as FRAME_ESC followed by TRANSPOSED_FEND or TRANSPOSED_FESC.
     */
    private static final int FRAME_END = 0xC0; 

    private static final int FRAME_ESC = 0xDB; 

    private static final int RESERVED_33 = 0x21;

    private static final int TRANSPOSED_FEND = 0xDC; 

    private static final int TRANSPOSED_FESC = 0xDD; 

    private static final int ESC_OTHER = 0xDE;

    private static final boolean DEBUG_ENABLED = false; 

    /**
     * PrintStream over pipeOut, created by openPipe; the reader thread prints the exception that
     * ends it here.
     */
    public PrintStream log = null;

    /**
     * The current reader thread, created anew by each openCommPort; its finally block compares
     * itself with this field before closing the port.
     */
    private InputStreamReader reader = null;

    /**
     * Told of carrier loss by serialEvent; closeCommPort clears it before shutting the port down.
     */
    private ConnectionListener listener = null;

    /**
     * With no DebugLog, logger stays null and every debug call in this class is skipped.
     */
    public EslipConnection(ConnectionParams params) {
        this(params, null);
    }

    private String description;

    private DebugLog logger;

    public EslipConnection(ConnectionParams params, DebugLog log) {
        this.logger = log;

        this.params = (ConnectionParams) params.clone();

        this.maxSegment = ConnectionParams.maxSegmentSize(params.getSegmentSize());
        // Sizes allow for the worst case where every byte is escaped: for maxSegment 100,
        // readBuffer and sendBuffer hold 2*100+2 = 202 bytes, two per data byte plus two FRAME_END
        // bytes, and each ring slot holds 101 bytes, so the decoder can store one overflowing byte
        // before it detects the overflow.
        this.readBuffer = new byte[2 * maxSegment + 2];
        this.sendBuffer = new byte[2 * maxSegment + 2];
        this.readBufs = new byte[NUM_READ_BUFS][maxSegment + 1];

        // Used as the toString result and as the prefix of dumpState output.
        this.description = "ESLIPConnection(" + params.getPortName() + "): ";
    }

    public String toString() {
        return description;
    }

    /**
     * Package-private access to the raw buffer that the reader thread and the AT handshake share.
     */
    byte[] getReadBuffer() { 
        return readBuffer; 
    }

    public String getPortName() {
        return params.getPortName();
    }

    public ConnectionParams getParams() {
        return params;
    }

    /**
     * Enters SSTCP mode without an AT command, so the reader is only paused and resumed around
     * setting the flag.
     */
    public void startSstcpMode() throws ConnectionException {
        startSstcpModeWithCommand("");
    }

    public void startSstcpModeAfterAt(String at) throws ConnectionException {
        startSstcpModeWithCommand(at);
    }

    /**
     * Same as closeCommPort.
     */
    public void close() {
        closeCommPort();
    }

    /**
     * From the moment the pipe exists, non-frame bytes, AT replies and dropped raw data are copied
     * into it. The caller has to keep reading the returned stream, since a java.io pipe write
     * blocks once the pipe's buffer is full.
     */
    public synchronized InputStream openPipe() throws IOException {
        pipeIn = new PipedInputStream();
        try {
            pipeOut = new PipedOutputStream(pipeIn);
        } catch (IOException e) {
            // On failure the half-built pipe is closed and both fields reset, so writers see
            // pipeOut as null and skip the pipe.
            pipeIn.close();
            pipeIn = null;
            pipeOut = null;
            throw e;
        }
        log = new PrintStream(pipeOut, true);
        return pipeIn;
    }

    /**
     * Closing the PrintStream also closes the pipeOut beneath it, so the later close of pipeOut
     * has no further effect; each field is nulled so the reader stops copying into the pipe.
     */
    public synchronized void closePipes() {
        if (log != null) {
            log.close();
            log = null;
        }
        if (pipeIn != null) {
            try {
                pipeIn.close();
            } catch (IOException nop) {
            }
            pipeIn = null;
        }
        if (pipeOut != null) {
            try {
                pipeOut.close();
            } catch (IOException nop) {
            }
            pipeOut = null;
        }
    }

    /**
     * Order: look up the port, open it allowing 400 ms for its owner to release it, register for
     * carrier-detect events, apply the serial settings, set the read timeout, fetch the streams,
     * then start the reader. Steps that throw after the port is opened close it again, so a failed
     * call leaves commPortOpen false.
     */
    public synchronized void openCommPort() throws ConnectionException {
        if (logger != null) {
            logger.debug("SLIP.openCommPort() called", 1);
        }

        // A second call while open does nothing, so the existing reader and streams stay in use.
        if (commPortOpen) {
            if (logger != null) {
                logger.debug("SLIP.openCommPort() return (already open)",
                        1);
            }
            return;
        }

        try {
            portId = CommPortIdentifier.getPortIdentifier(params.getPortName());
        } catch (NoSuchPortException e) {
            throw new ConnectionException("Open Failed. No Such Port Name: "
                    + params.getPortName());
        }

        try {
            serialPort = (SerialPort) portId.open("ESLIP Connection", 400);
        } catch (PortInUseException e) {
            // PortInUseException2 carries the port name and the current owner reported by
            // javax.comm.
            throw new PortInUseException2(params.getPortName(), e.currentOwner);
        }

        try {
            // A TooManyListenersException is ignored; the port still opens, but carrier loss may
            // then not reach serialEvent.
            serialPort.addEventListener(this);
            serialPort.notifyOnCarrierDetect(true);
        } catch (TooManyListenersException e) {
        }

        try {
            setConnectionParameters();
        } catch (ConnectionException e) {
            serialPort.close();
            throw e;
        }

        // the reader's reads time out, so a later startSstcpMode's pauseReader reaches it
        applyReadTimeout();

        try {
            out = serialPort.getOutputStream();
            in = serialPort.getInputStream();
        } catch (IOException e) {
            serialPort.close();
            throw new ConnectionException(
                    "Unable to open input and output streams.");
        }
        // The reader is started only once both streams exist, because its loop reads from in
        // straight away.
        reader = new InputStreamReader(this);
        reader.start();
        // Set last, so a failure in any earlier step leaves the connection reported as closed.
        commPortOpen = true;
        if (logger != null) {
            logger.debug("SLIP.openCommPort() return", 1);
        }
    }

    /**
     * Order matters: the listener is cleared, the reset packet is sent while the port still counts
     * as open, the reader is told to stop before the streams are closed, and only then are DTR and
     * RTS lowered, a 100 ms break sent and the port closed.
     */
    public synchronized void closeCommPort() {
        if (logger != null) {
            logger.debug("eslip.closeCommPort start", 2);
        }
        if (!commPortOpen) {
            if (logger != null) {
                logger.debug("eslip.closeCommPort return - not open!",
                        2);
            }
            return;
        }

        // Clearing the listener first means a carrier drop caused by the closing steps below does
        // not reach connectionLost.
        setListener((ConnectionListener) null);

        if (logger != null) {
            logger.debug("eslip.closeCommPort calling stopSstcpMode()",
                    2);
        }
        // Runs while commPortOpen is still true, because sendSlipSegment throws once it is false.
        stopSstcpMode2();
        if (logger != null) {
            logger.debug("eslip.closeCommPort returned from stopSstcpMode()",
                    2);
        }

        if (logger != null) {
            logger.debug("eslip.closeCommPort killing inputStreamReader()",
                    2);
        }
        // killReader only flags, wakes and interrupts the reader; it does not wait for the thread
        // to end.
        reader.killReader();
        if (logger != null) {
            logger.debug("eslip.closeCommPort inputStreamReader is dead!",
                    2);
        }
        try {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }
        if (logger != null) {
            logger.debug("eslip.closeCommPort closing Serial Port ...",
                    2);
        }
        if (serialPort != null) {
            serialPort.setDTR(false);
            serialPort.setRTS(false);
            serialPort.sendBreak(100);
            serialPort.close();
            serialPort = null;
        }
        if (logger != null) {
            logger.debug("eslip.closeCommPort Serial Port closed",
                    2);
        }
        commPortOpen = false;
    }

    /**
     * If the port is closed it is opened here and closed again on failure; if it was already open,
     * a failure instead restores the normal read timeout and resumes the reader, so the connection
     * keeps working as before. An empty or null command skips the handshake, so the call only
     * pauses and resumes the reader. Any handshake failure leaves sstcpMode false.
     */
    public synchronized void startSstcpModeWithCommand(String at)
            throws ConnectionException {

        if (logger != null) {
            logger
                    .debug("SLIP.startSstcpMode() called", 1);
        }
        if (sstcpMode) {
            if (logger != null) {
                logger.debug("SLIP.startSstcpMode() return (already started)",
                        1);
            }
            return;
        }
        // Remembers whether this call opened the port, so that only a port opened here is closed
        // on failure.
        boolean autoClose = !commPortOpen;
        if (autoClose) {
            openCommPort();
        }

        try {
            if (logger != null) {
                logger.debug("SLIP.startSstcpMode() Read AT CMD timeout = "
                        + params.getAtCommandTimeout(), 1);
            }
            // The reader must stop reading before the handshake, as both use in and readBuffer;
            // pauseReader returns once the reader is idle.
            reader.pauseReader();
            if (at != null && at.length() > 0) {
                try {
                    issueATCommand(at);
                } catch (ConnectionException e) {
                    // After a failed first attempt an SSTCP reset packet is sent, the code waits
                    // one AT timeout, and the command is tried once more; a second
                    // ConnectionException goes to the handler below.
                    sendHardTerminate();
                    try {
                        Thread.sleep(params.getAtCommandTimeout());
                    } catch (InterruptedException ie) {
                    }
                    issueATCommand(at);
                }
            }
        } catch (IOException ioe) {
            if (autoClose) {
                closeCommPort();
            } else {
                applyReadTimeout();
                reader.resumeReader();
            }
            throw new ConnectionException("Unable to handshake with handset: "
                    + ioe.getMessage());
        } catch (ConnectionException ce) {
            if (autoClose) {
                closeCommPort();
            } else {
                applyReadTimeout();
                reader.resumeReader();
            }
            throw ce;
        }
        // issueATCommand left the AT timeout on the port, so the normal read timeout is restored
        // before the reader reads again.
        applyReadTimeout();
        reader.resumeReader();
        sstcpMode = true;
        if (logger != null) {
            logger.debug("SLIP.startSstcpMode() return", 
                1);
        }
    }

    /**
     * Sends the reset packet and clears sstcpMode; a failure to send is ignored, so the flag is
     * cleared either way. The port stays open.
     */
    public synchronized void stopSstcpMode2() {
        if (logger != null) { 
            logger.debug("SLIP.stopSstcpMode() called", 1);
        }
        if (!sstcpMode) {
            if (logger != null) {
                logger.debug("SLIP.stopSstcpMode() return (already stopped)",
                        1);
            }
            return;
        }
        try {
            sendHardTerminate();
        } catch (IOException ioe) {
        }
        sstcpMode = false;
        if (logger != null) {
            logger.debug("SLIP.stopSstcpMode() return", 1);
        }
    }

    /**
     * Not synchronized; serialEvent reads this field from the port's event thread.
     */
    public void setListener(ConnectionListener l) {
        listener = l;
    }

    /**
     * Only a carrier-detect change to false is reported; other event types and a rising carrier
     * are ignored.
     */
    public void serialEvent(SerialPortEvent event) {
        if (event.getEventType() == SerialPortEvent.CD
                && event.getNewValue() == false && listener != null) {
            listener.connectionLost();
        }
    }

    /**
     * A failed write closes the pipe and nulls pipeOut, which turns off later copying, since each
     * caller checks pipeOut for null before calling.
     */
    private void writeToPipe(byte[] buffer, int off, int len) {
        try {
            pipeOut.write(buffer, off, len);
            pipeOut.flush();
        } catch (IOException e) {
            try {
                pipeOut.close();
            } catch (IOException nop) {
            }
            pipeOut = null;
        }
    }

    /**
     * Keeps reading while each read fills the whole of readBuffer and stops at the first shorter
     * read, forwarding the bytes to the pipe. Example: with a 202-byte buffer, reads of 202 and
     * then 15 bytes stop after the second read.
     */
    private void flushInputStream() throws IOException {
        int num = readBuffer.length;
        while (num == readBuffer.length) {
            num = in.read(readBuffer, 0, readBuffer.length);
            if (num > 0 && pipeOut != null) {
                if (logger != null) {
                    logger.debug("SLIP.flushInputStream() "
                            + new String(readBuffer, 0, num),
                            1);
                }
                writeToPipe(readBuffer, 0, num);
            }
        }
    }

    /**
     * A value above zero sets the port's receive timeout in milliseconds; zero or less disables
     * it. UnsupportedCommOperationException is ignored.
     */
    private void applyReadTimeout() {
        try {
            int time = params.getReadTimeout();
            if (time > 0) {
                serialPort.enableReceiveTimeout(time);
            } else {
                serialPort.disableReceiveTimeout();
            }
        } catch (UnsupportedCommOperationException impossible) {
        }
    }

    /**
     * The caller must have paused the reader. The method flushes pending input, sends ATE0 and
     * then the command, each ending in CR LF and followed by a 500 ms pause, reads until the reply
     * has replyStart + 7 + 2 = 20 bytes, and accepts only if, after skipping CR and LF from offset
     * 11, the next seven bytes equal CONNECT ignoring case.
     */
    private void issueATCommand(String at) throws ConnectionException,
            IOException {
        if (logger != null) {
            logger.debug("SLIP.issueATCommand() called: " + at,
                    1);
        }
        try {
            serialPort.enableReceiveTimeout(params.getAtCommandTimeout());
        } catch (UnsupportedCommOperationException impossible) {
            if (logger != null) {
                logger.debug("SLIP.issueATCommand() exception setting Timeout: "
                        + impossible, 1);
            }

        }
        if (logger != null) {
            logger.debug("SLIP.issueATCommand() flushing input stream ...",
                    1);
        }
        flushInputStream();
        if (logger != null) {
            logger.debug("SLIP.issueATCommand() input stream flushed.",
                    1);
        }
        // position in the reply after which the CONNECT answer is expected
        int replyStart = 11;
        int i;
        // ATE0 switches off the command echo
        byte[] smartAt = { (byte) 'A', (byte) 'T', (byte) 'E', (byte) '0',
                (byte) 0x0D, (byte) 0x0A };
        out.write(smartAt, 0, smartAt.length);
        out.flush();
        try {Thread.sleep(500);} catch(InterruptedException e){}

        // The command line is built in readBuffer, so at.length() + 2 must fit in it; i ends as
        // the number of bytes sent.
        for (i = 0; i < at.length(); i++) {
            readBuffer[i] = (byte) at.charAt(i);
        }
        readBuffer[i++] = 0x0D;
        readBuffer[i++] = 0x0A;
        out.write(readBuffer, 0, i);
        out.flush();
        try {Thread.sleep(500);} catch(InterruptedException e){}
        int swVersionSize = 0;
        int mysteryByte = 0;
        int num;
        String match = "CONNECT";
        // The deadline is checked only when a read returns no bytes.
        long giveUpAt = System.currentTimeMillis() + params.getAtCommandTimeout();
        if (logger != null) {
            logger.debug("SLIP.issueATCommand() checking AT response",
                    1);
        }
        // Loops until at least 20 bytes have arrived; a single read may take more, up to the rest
        // of readBuffer.
        for (num = 0; num < replyStart + match.length() + 2;) {
            int read = in.read(readBuffer, num, readBuffer.length - num);
            num += read;

            if (read == 0 && num < replyStart + match.length() + 2) {
                if (System.currentTimeMillis() > giveUpAt) {
                    if (logger != null) {
                        logger
                                .debug(
                                        "SLIP.issueATCommand() Timed out reading response to AT Command! num="
                                                + num,
                                        1);
                        if (num > 0) {
                            logger.debug("data = "
                                    + new String(readBuffer, 0, num),
                                    1);
                        }
                    }
                    throw new ConnectionException(
                            "Timed out reading response to AT Command!");
                }
            }
        }
        // The whole reply goes to the pipe so its reader sees what the device answered.
        if (pipeOut != null) {
            writeToPipe(readBuffer, 0, num);
        }
        if (logger != null) {
            logger.debug("SLIP.issueATCommand() read: "
                    + new String(readBuffer, 0, num),
                    1);
        }
        String response = new String(readBuffer, 0, i - 2, "US-ASCII");
        if (logger != null) {
            logger.debug("SLIP.issueATCommand() response = " + response,
                    1);
        }
        // Any CR and LF bytes from offset 11 on are skipped. Example: if offsets 11 and 12 hold CR
        // and LF, the comparison uses offsets 13 to 19, which lie within the 20 bytes read.
        int j = replyStart;
        while (readBuffer[j] == 0x0A || readBuffer[j] == 0x0D) {
            j++;
        }

        if (logger != null) {
            logger.debug("SLIP.issueATCommand() looking for CONNECT",
                    1);
        }
        response = new String(readBuffer, j, match.length(), "US-ASCII");
        if (logger != null) {
            logger.debug("SLIP.issueATCommand() response = " + response,
                    1);
        }
        if (!response.equalsIgnoreCase(match)) {
            throw new ConnectionException("AT Command: " + at
                    + " not supported by the device!");
        }
        if (logger != null) {
            logger.debug("SLIP.issueATCommand() return",
                    1);
        }
    }

    /**
     * Builds one SSTCP control packet with the reset and final flags, source and destination port
     * 5, sequence and acknowledge 0, then a zero short and a zero byte, appends the builder's
     * checksum and sends the result as one framed segment. It throws IOException through
     * sendSlipSegment when the port is closed.
     */
    private void sendHardTerminate() throws IOException {
        if (logger != null) {
            logger.debug("SLIP.issueSSTCPHardTerminate() called",
                    1);
        }
        PacketBuilder build = new PacketBuilder(0x10, 0x01);
        build.reset();
        build.setControlPacket(true); 
        build.setReset(true); 
        build.setFinal(true); 
        build.setSourcePort(0x05); 
        build.setDestinationPort(0x05); 
        build.setSequence(0x0);
        build.setAcknowledge(0x0); 
        build.writeHeader(); 
        build.writeShort(0x0);
        build.writeByte(0x0); 

        build.writeByte(build.checksum());
        sendSlipSegment(build.getBuffer(), build.getLength());
        if (logger != null) {
            logger.debug("SLIP.issueSSTCPHardTerminate() return",
                    1);
        }
    }

    /**
     * Applies baud rate, data bits, stop bits and parity together, then flow control as the OR of
     * the in and out modes. serialPort must already be open.
     */
    public void setConnectionParameters() throws ConnectionException {
        if (logger != null) {
            logger.debug("SLIP.setConnectionParameters() called",
                    1);
        }

        // The port's current settings are saved so that, if the new ones are rejected, params is
        // set back to the values the port still uses.
        int savedBaud = serialPort.getBaudRate();
        int savedDataBits = serialPort.getDataBits();
        int savedStopBits = serialPort.getStopBits();
        int savedParity = serialPort.getParity();
        int savedFlow = serialPort.getFlowControlMode();

        try {
            serialPort.setSerialPortParams(params.getBaudRate(), params.getDataBits(),
                    params.getStopBits(), params.getParity());
        } catch (UnsupportedCommOperationException e) {
            params.setBaudRate(savedBaud);
            params.setDataBits(savedDataBits);
            params.setStopBits(savedStopBits);
            params.setParity(savedParity);
            throw new ConnectionException("Unsupported parameter");
        }
        try {
            serialPort.setFlowControlMode(params.getFlowControlIn()
                    | params.getFlowControlOut());
        } catch (UnsupportedCommOperationException e) {
            throw new ConnectionException("Unsupported flow control");
        }
        if (logger != null) {
            logger.debug("SLIP.setConnectionParameters() return",
                    1);
        }
    }

    public boolean isSstcpMode() {
        return sstcpMode;
    }

    public boolean isCommPortOpen() {
        return commPortOpen;
    }

    /**
     * Uses the platform default charset and sends the bytes unframed, straight to the port.
     */
    public void writeText(String s) throws IOException {
        writeBytes(s.getBytes());
    }

    /**
     * Raw unframed write; null or empty input sends nothing.
     */
    public void writeBytes(byte[] buf) throws IOException {
        if (!commPortOpen) {
            throw new IOException("COMM Port is closed.");
        }
        if (buf == null || buf.length == 0) {
            return;
        }
        out.write(buf, 0, buf.length);
        out.flush();
    }

    /**
     * Sends FRAME_END, the first len bytes of buf with FRAME_END and FRAME_ESC escaped, then
     * FRAME_END. Example: 01 C0 02 goes out as C0 01 DB DC 02 C0. A len above maxSegment throws
     * before anything is written, which keeps the frame within sendBuffer's 2*maxSegment+2 bytes.
     */
    public void sendSlipSegment(byte[] buf, int len) throws IOException {
        if (!commPortOpen) {
            throw new IOException("COMM Port is closed.");
        }
        if (len > maxSegment) {
            throw new IOException("Buffer length=" + len + " exceeds maximum length of " + maxSegment);
        }
        if (buf == null || buf.length == 0) {
            return;
        }

        int i = 0;
        sendBuffer[i++] = (byte) FRAME_END; 
        for (int k = 0; k < len; k++) {

            switch (buf[k]) {
            case (byte) FRAME_END:

                sendBuffer[i++] = (byte) FRAME_ESC; 
                sendBuffer[i++] = (byte) TRANSPOSED_FEND; 
                break;
            case (byte) FRAME_ESC:

                sendBuffer[i++] = (byte) FRAME_ESC; 
                sendBuffer[i++] = (byte) TRANSPOSED_FESC; 
                break;
            default:
                sendBuffer[i++] = buf[k]; 
                break;
            }
        }
        sendBuffer[i++] = (byte) FRAME_END; 
        out.write(sendBuffer, 0, i);
        out.flush();
    }

    /**
     * Returns the length of the next decoded segment copied into buf, or -1 if none arrives within
     * the read timeout or the wait is interrupted, and 0 for an empty buffer. buf must hold at
     * least maxSegment bytes, since a segment may be that long.
     */
    public int receiveSegment(byte[] buf) throws IOException {
        if (!commPortOpen) {
            throw new IOException("COMM Port is closed.");
        }
        if (buf == null) {
            throw new NullPointerException(
                    "Null Pointer for receive buffer!");
        }
        if (buf.length <= 0) {
            if (logger != null) {
                logger.debug("SLIP.receiveSegment() return 0",
                        1);
            }
            return 0;
        }
        if (buf.length < maxSegment) { 
            throw new IOException("Buffer size less than Max Seg Size of "
                    + maxSegment);
        }
        return reader.dequeueSegment(buf, params.getReadTimeout());
    }

    /**
     * Writes settings, mode flags, ring indexes and decoder position at level 3, reading the
     * fields without locking.
     */
    public void dumpState(DebugLog l) {
        l.debug(description + " " + portId + " " + serialPort,
                3);
        l.debug("  parms=" + params, 3);
        l.debug("  sstcpMode=" + sstcpMode + " commPortOpen=" + commPortOpen
                + " maximumSegment=" + maxSegment 
                + " numDroppedSegments=" + droppedSegments, 
                3);
        l.debug("  readBuffer.length=" + readBuffer.length 
                + " NUM_READ_BUFS=" + NUM_READ_BUFS
                + " rbqNextIn=" + rbqNextIn + " rbqNextOut=" + rbqNextOut
                + " readPtr=" + readPtr + " readFoundStartCode="
                + readFoundStartCode,
                3);
    }

    /**
     * Daemon thread that reads raw bytes into owner.readBuffer and decodes frames into the owner's
     * ring. Each pass first fills the buffer when needed, then takes one decoding step; bytes seen
     * outside a frame go to the pipe. Pausing for the AT handshake, resuming and killing are
     * coordinated through this thread's own monitor.
     */
    static class InputStreamReader extends Thread {

        /**
         * Set once by killReader; both loops in run test it.
         */
        boolean killed;

        /**
         * Set by pauseReader and cleared by resumeReader or killReader; the read loop stops
         * reading while it is true.
         */
        boolean paused;

        /**
         * Set by resumeReader so that the next pass through waitIfPaused writes a newline to the
         * pipe.
         */
        boolean resumeNeeded;

        /** True while the loop may read the port or use readBuffer; pauseReader waits until it is not. */
        boolean busy;

        /**
         * Number of decoded bytes stored so far in the current ring slot.
         */
        private int segLen = 0;

        /**
         * Decode position in owner.readBuffer: bytes before it are consumed, bytes from it up to
         * owner.readPtr are pending.
         */
        private int readBufIdx = 0;

        /**
         * Number of unconsumed bytes moved by the last compactReadBuffer.
         */
        private int remaining;

        private final EslipConnection owner;

        public InputStreamReader(final EslipConnection owner) {
            this.owner = owner;
            killed = false;
            paused = false;
            resumeNeeded = false;
            segLen = 0;
            readBufIdx = 0;
            setDaemon(true);
        }

        /**
         * Repeated calls do nothing. It wakes one waiter on readLock (a decoder blocked on a full
         * ring, or a receiver), wakes pause waiters through notifyAll, and interrupts the thread
         * so that a wait or an interruptible read ends.
         */
        synchronized void killReader() {
            if (owner.logger != null) {
                owner.logger.debug("SLIP.isReader.kill() called",
                        1);
            }
            if (killed) { 
                return;
            }
            killed = true;
            // a paused reader is let go too, so it ends
            paused = false;
            synchronized (owner.readLock) {
                owner.readLock.notify();
            }
            notifyAll();
            interrupt();
        }

        /**
         * The interrupt wakes the reader so it stops reading from the port, and this waits until
         * it has stopped (or ended). The AT handshake then has the input stream to itself.
         */
        synchronized void pauseReader() {
            paused = true;
            interrupt();
            while (busy) {
                try {
                    wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

        /**
         * Does nothing unless paused. The interrupt wakes the reader from its wait in
         * waitIfPaused, which then sees paused false and goes on.
         */
        synchronized void resumeReader() {
            if (!paused) {
                return;
            }
            resumeNeeded = true;
            paused = false;
            interrupt();
        }

        /**
         * Called at the top of each pass. While paused it clears busy and notifies, which lets
         * pauseReader return, then waits; on leaving it sets busy again before any read. After a
         * resume it writes one newline to the pipe, separating handshake output from later data.
         */
        synchronized void waitIfPaused() {
            while (paused) {
                busy = false;
                notifyAll();
                try {
                    if (owner.logger != null) {
                        owner.logger.debug("SLIP.isReader.PAUSED",
                                1);
                    }
                    wait();
                } catch (InterruptedException ignore) {
                }
            }
            busy = true;
            if (resumeNeeded) {
                if (owner.logger != null) {
                    owner.logger.debug("SLIP.isReader.RESUMED",
                            1);
                }
                if (owner.pipeOut != null) {
                    try {
                        owner.pipeOut.write(0x0A);
                        owner.pipeOut.flush();
                    } catch (IOException ignore) {
                    }
                }
                resumeNeeded = false;
            }
        }

        /**
         * Publishes the slot at rbqNextIn with length len, advances rbqNextIn and wakes a
         * receiver. If the ring is full it waits for dequeueSegment to free a slot; an interrupt
         * during that wait returns without advancing, so that segment is never delivered.
         */
        void commitReadBuffer(int len) {
            synchronized (owner.readLock) {
                owner.readBufLens[owner.rbqNextIn] = len;
                int next = (owner.rbqNextIn + 1) % NUM_READ_BUFS;
                while (next == owner.rbqNextOut) { // queue full
                    try {
                        owner.readLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                owner.rbqNextIn = (owner.rbqNextIn + 1) % NUM_READ_BUFS;
                owner.readLock.notify();
            }
        }

        /**
         * Waits at most once, for timeout milliseconds; a timeout of 0 makes Object.wait block
         * until notified. Returns -1 if the ring is still empty afterwards or the wait is
         * interrupted; otherwise it copies the oldest segment, advances rbqNextOut and wakes a
         * decoder waiting for space.
         */
        int dequeueSegment(byte[] buf, int timeout) {
            int len;
            synchronized (owner.readLock) {
                if (owner.rbqNextOut == owner.rbqNextIn) { // empty
                    try {
                        owner.readLock.wait(timeout);
                    } catch (InterruptedException donothing) {
                        return -1;
                    }
                }
                if (owner.rbqNextOut == owner.rbqNextIn) {
                    return -1;
                } else {
                    System.arraycopy(owner.readBufs[owner.rbqNextOut], 0, buf, 0,
                            owner.readBufLens[owner.rbqNextOut]);
                    len = owner.readBufLens[owner.rbqNextOut];
                    owner.rbqNextOut = (owner.rbqNextOut + 1) % NUM_READ_BUFS;
                    owner.readLock.notify();
                }
            }

            return len;
        }

        /**
         * Moves the unconsumed bytes to the front of readBuffer and resets readBufIdx to 0.
         * Example: readPtr 10 and readBufIdx 7 move three bytes to offsets 0 to 2 and set readPtr
         * to 3.
         */
        private void compactReadBuffer() {
            remaining = owner.readPtr - readBufIdx;
            if (remaining > 0) {
                System.arraycopy(owner.readBuffer, readBufIdx, owner.readBuffer, 0, remaining);
                owner.readPtr = remaining;
            } else {
                owner.readPtr = 0;
            }
            readBufIdx = 0;
        }

        /**
         * Any exception ends the loop for good; the finally block then releases pauseReader and
         * closes the port.
         */
        public void run() {
            int num;
            if (owner.logger != null) {
                owner.logger.debug("SLIP.isReader.run() called",
                        1);
            }
            try {
                owner.readPtr = 0;
                while (!killed) {
                    waitIfPaused();
                    if (killed) {
                        continue;
                    }
                    // More bytes are read when all buffered bytes are consumed, or when the last
                    // buffered byte is FRAME_ESC and the buffer has room, so an escape pair is not
                    // decoded with its second byte missing. The loop also stops once the reader is
                    // killed or paused.
                    while ((readBufIdx >= owner.readPtr 
                            || (owner.readPtr > 0 
                            && owner.readPtr < owner.readBuffer.length 
                            && owner.readBuffer[owner.readPtr - 1] == (byte) FRAME_ESC))
                            && !killed && !paused) {
                        if (owner.logger != null) {
                            owner.logger.debug("SLIP.isReader.run() "
                                    + "calling read, readPtr="
                                    + owner.readPtr + " readBufIdx="
                                    + readBufIdx, 1);
                        }
                        num = owner.in.read(owner.readBuffer, owner.readPtr, owner.readBuffer.length
                                - owner.readPtr);
                        // A read that returns no bytes, such as after the receive timeout, only
                        // retries; the loop guard then notices a pause or kill.
                        if (num <= 0) {
                            if (owner.logger != null) {
                                owner.logger.debug(
                                        "SLIP.isReader.run read 0 bytes.",
                                        1);
                            }
                            continue;
                        }
                        if (owner.logger != null) {
                            owner.logger.debug("SLIP.isReader.run() read "
                                    + num + " bytes: "
                                    + new String(owner.readBuffer, owner.readPtr, num),
                                    1);
                        }
                        owner.readPtr += num;
                        if (owner.logger != null) {
                            owner.logger.debug(
                                    "SLIP.isReader.run() readPtr="
                                            + owner.readPtr + " readBufIdx=" + readBufIdx,
                                    1);
                        }
                    }
                    if (readBufIdx < owner.readPtr) {
                        // Outside a frame, a first buffered byte from 0x11 to 0x17 opens a frame
                        // at once, with no FRAME_END, and is not skipped: the next pass stores it
                        // as the segment's first data byte.
                        if (!owner.readFoundStartCode) {
                            if (readBufIdx == 0
                                    && owner.readBuffer[readBufIdx] >= 0x11
                                    && owner.readBuffer[readBufIdx] <= 0x17) {
                                owner.readFoundStartCode = true;
                                segLen = 0;
                            } else {
                                // Scans to the next FRAME_END; the skipped bytes are non-frame
                                // data, sent to the pipe and dropped from the buffer. If no
                                // FRAME_END was found the buffer is now empty and the pass ends.
                                int idx = readBufIdx;
                                for (; readBufIdx < owner.readPtr
                                        && owner.readBuffer[readBufIdx] != (byte) FRAME_END; readBufIdx++) {
                                    ;
                                }
                                if (idx != readBufIdx) {
                                    if (owner.pipeOut != null) {
                                        owner.writeToPipe(owner.readBuffer,
                                                idx, readBufIdx - idx);
                                    }
                                    if (owner.logger != null) {
                                        owner.logger.debug("Non-slip data: "
                                                + new String(
                                                        owner.readBuffer,
                                                        idx, readBufIdx
                                                                - idx),
                                                1);
                                    }
                                    compactReadBuffer();
                                    if (owner.readPtr == 0) {
                                        continue;
                                    }
                                }
                                // The FRAME_END that opens the frame is consumed and decoding
                                // starts with an empty segment.
                                if (owner.readBuffer[readBufIdx] == (byte) FRAME_END) {
                                    owner.readFoundStartCode = true;
                                    readBufIdx++;
                                    segLen = 0;
                                }
                            }
                        } else {
                            // Inside a frame, each pass decodes one raw byte or one escape pair
                            // into the slot at rbqNextIn.
                            switch (owner.readBuffer[readBufIdx]) {
                            case (byte) FRAME_END:
                                // A FRAME_END after data closes the segment: the buffer is
                                // compacted and the segment committed, which may block while the
                                // ring is full. A FRAME_END with no data yet, as between
                                // back-to-back frames, is just skipped.
                                if (segLen > 0) {
                                    readBufIdx++;
                                    compactReadBuffer();
                                    if (owner.logger != null) {
                                        owner.logger
                                                .debug(
                                                        "SLIP buffer is ready. Size = "
                                                                + segLen
                                                                + " bytes: "
                                                                + new String(
                                                                        owner.readBufs[owner.rbqNextIn],
                                                                        0, segLen),
                                                        1);
                                    }
                                    commitReadBuffer(segLen);
                                    if (owner.logger != null) {
                                        owner.logger
                                                .debug(
                                                        "SLIP continue, look for next buffer "
                                                                + "...",
                                                        1);
                                    }
                                    owner.readFoundStartCode = false;
                                    segLen = 0;
                                } else {
                                    readBufIdx++;
                                }
                                break;
                            // An escape pair is decoded only when both bytes are buffered;
                            // otherwise nothing is consumed and the read loop fetches more. An
                            // escaped byte other than the two transposed codes is stored
                            // unchanged.
                            case (byte) FRAME_ESC: 
                                if (readBufIdx + 1 < owner.readPtr) {
                                    readBufIdx++;
                                    switch (owner.readBuffer[readBufIdx]) {
                                    case (byte) TRANSPOSED_FEND: 
                                        owner.readBufs[owner.rbqNextIn][segLen] = (byte) FRAME_END; 
                                        break;
                                    case (byte) TRANSPOSED_FESC: 
                                        owner.readBufs[owner.rbqNextIn][segLen] = (byte) FRAME_ESC; 
                                        break;
                                    default:
                                        owner.readBufs[owner.rbqNextIn][segLen] = owner.readBuffer[readBufIdx];
                                        break;
                                    }
                                    segLen++;
                                    readBufIdx++;
                                }
                                break;
                            default:
                                owner.readBufs[owner.rbqNextIn][segLen] = owner.readBuffer[readBufIdx];
                                segLen++;
                                readBufIdx++;
                                break;
                            }
                        }
                        // Overflow: the segment grew past maxSegment or the raw buffer was
                        // consumed to its end. The raw bytes up to readBufIdx go to the pipe, the
                        // drop is counted and decoding restarts outside a frame. Example: with
                        // maxSegment 100, the 101st data byte lands in the slot's spare byte,
                        // segLen becomes 101 and the segment is dropped.
                        if (readBufIdx >= owner.readBuffer.length
                                || segLen > owner.maxSegment) {
                            if (owner.logger != null) {
                                owner.logger.debug("SLIP.isReader.run() ***"
                                        + " DATA SEGMENT DROPPED ***",
                                        1);
                                owner.logger.debug(
                                        "SLIP.isReader.run() readBufIdx=" + readBufIdx + " idx = " + segLen 
                                        + " readPtr = " + owner.readPtr,
                                        1);
                                owner.logger.debug("Non-slip data: "
                                        + new String(owner.readBuffer, 0,
                                                readBufIdx),
                                        1);
                                owner.logger.debug("SLIP buffer: "
                                        + new String(owner.readBufs[owner.rbqNextIn],
                                                0, segLen),
                                        1);
                            }
                            if (owner.pipeOut != null) {
                                owner.writeToPipe(owner.readBuffer, 0, readBufIdx);
                            }
                            owner.droppedSegments++;
                            compactReadBuffer();
                            owner.readFoundStartCode = false;
                            segLen = 0;
                        }
                    }
                }
            } catch (IOException e) {
                if (owner.logger != null) {
                    owner.logger.debug("SLIP.isReader.run() Exception: " + e,
                            3);
                }
                if (owner.log != null) {
                    owner.log.println("Exception inside ESLIPConnection."
                            + "InputStreamReader: " + e);
                    e.printStackTrace(owner.log);
                    owner.log.flush();
                }
            } catch (Throwable t) {
                if (owner.logger != null) {
                    owner.logger.debug("SLIP.isReader.run() Exception: " + t,
                            3);
                }
                if (owner.log != null) {
                    owner.log.println("Exception inside ESLIPConnection."
                            + "InputStreamReader: " + t);
                    t.printStackTrace(owner.log);
                    owner.log.flush();
                }
            } finally {
                // pauseReader waits no longer for a reader that has left its loop
                synchronized (this) {
                    busy = false;
                    notifyAll();
                }
                if (owner.logger != null) {
                    owner.logger.debug("SLIP.isReader.run() closing COM port ",
                            1);
                }
                // When the reader stops for any reason, including an I/O error, the port is
                // closed if this is still the connection's current reader. closeCommPort returns
                // at once if it is already closed.
                synchronized (owner) {
                    if (owner.reader == this) {
                        owner.closeCommPort();
                    }
                }
                if (owner.logger != null) {
                    owner.logger.debug("SLIP.isReader.run() return",
                            1);
                }
            }
        }
    }

    /**
     * Count of segments the decoder discarded for overflow, shown by dumpState; only the reader
     * thread updates it.
     */
    private long droppedSegments = 0;
}
