/*
 * Runs a SLIP-framed link over a javax.comm serial port. openCommPort configures the port,
 * registers for signal events and starts a daemon reader thread; the reader decodes frames into a
 * ring of SEGMENT_COUNT segment buffers and sends bytes outside frames to an optional pipe.
 * Callers send frames with writeSegment and take decoded ones with readSegment, which waits on the
 * shared lock object until the reader commits a segment. startSstcpMode pauses the reader, runs an
 * AT command on the raw port that must be answered with CONNECT, and then resumes it; leaving
 * SSTCP mode, which is also part of closing, sends a reset segment when the state reads as
 * connected. That state is either forced to disconnected by an IO error, which also alerts the
 * listener, or read from the port signals on demand.
 */
package com.sonyericsson.sdkme.io.eslip;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.sstcp.Segment;
import com.sonyericsson.sdkme.proxy.SerialPortSignalReader;
import com.sonyericsson.sdkme.proxy.SignalStatus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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
 * The port reports CTS, DSR, ring and carrier-detect events to serialEvent on this object, and
 * handleIoError calls serialEvent too. openCommPort, closeCommPort, both startSstcpMode overloads'
 * work, stopSstcpMode and writeSegment synchronize on this object.
 */
public class ESLIPConnection
implements SerialPortEventListener
{
    /**
     * Holds the result of parms.clone(), not parms itself; setConnectionParameters may write the
     * port's earlier values back into it, and getSettings returns this same object.
     */
    private SerialParameters settings;

    /**
     * Obtained in openCommPort, written only through rawWrite and flushOutput, and closed in
     * closeCommPort.
     */
    private OutputStream outputStream;
    /**
     * Read only through rawRead, which keeps a local reference so a failure on a stream replaced
     * by a later open is not charged to the new port.
     */
    private InputStream  inputStream;
    private CommPortIdentifier portIdentifier;
    /**
     * Set to null by closeCommPort; isStateExpected treats a null port as matching no state.
     */
    private SerialPort serialPort;


    /** True when an SSTCP connection is established and marked
        as ready to send or receive SSTCP messages */
    private boolean sstcpStarted = false;

    /** True when the port is actually open */
    private boolean portOpen = false;

    /** Maximum segment size in bytes */
    private int maxSegmentSize;

    /** Buffer for SLIP-encoding outgoing segments */
    private byte[] txBuffer;

    /** A buffer used for looking at incoming data for AT responses, etc */
    private byte[] rxBuffer;

    /**
     * Number of Segments we can have queued up at one time.
     */
    private static final int SEGMENT_COUNT = 10;

    /**
     * Reassembly buffers for decoded incoming segments.
     */
    private byte segments[][];
    /**
     * Each entry is the length of the segment decoded into the same row of segments; the reader
     * writes it before advancing writeIndex, and dequeueSegment reads it under lock.
     */
    private int segmentLengths[] = new int[SEGMENT_COUNT];

    /*
     * The following three items support the circular-buffer
     * that we use for transferring segments between the reader-thread
     * and the application's readSegment method.
     */
    /**
     * When incremented, if equal to readIdx, segment buffer is full,
     * and reader-thread must use read-lock to wait until room available.
     * <br>If equal to readIdx, queue is empty, and app must wait for data.
     */
    private int writeIndex = 0;

    /**
     * When incremented, if equal to writeIdx, segment buffer is empty,
     * and app must use the read-lock to wait until data available.
     * <br>When incremented, if equal to writeIdx, segment buffer is full,
     * and app should notify the reader-thread that there is room.
     */
    private int readIndex = 0;

    /**
     * Provides locking between the reader thread and readSegment() method.
     */
    private Object lock = new Object();

    /**
     * Number of valid bytes in rxBuffer; new data is read in at this position.
     */
    private int readPtr = 0;

    /**
     * True when Reader Thread determines that it is inside a segment.
     */
    private boolean inFrame = false;

    /**
     * Receives non-SLIP data read from the port, if set.
     */
    private PipedOutputStream        pipe = null;

    /**
     * When set, the reader thread prints the exception that ends it, with its stack trace, to this
     * stream.
     */
    public PrintStream debugStream = null;

    /** Reads and decodes data from the port */
    private ReaderThread readerThread = null;

    /** Notified when the connection goes down */
    private ESLIPListener listener = null;

    /** The logfile */
    private SdkLogger log;

    /**
     * Built once in the constructor from the port name and returned by toString.
     */
    private String logPrefix;
    /**
     * Incremented by the reader thread each time it discards a frame that filled rxBuffer or
     * passed maxSegmentSize.
     */
    private long packetCounter = 0;

    /** Connection state forced by an IO error; 3 means undetermined,
     * so the port signals are consulted */
    private int connectionState = 3;

    /**
     * With no logger every log call in the class is skipped, since each one is guarded by a null
     * check.
     */
    public ESLIPConnection( SerialParameters parms )
    {
        this( parms, (SdkLogger)null );
    }

    public ESLIPConnection( SerialParameters parms, SdkLogger s )
    {
        log          = s;
        settings     = (SerialParameters) parms.clone();
        // Converted through SerialParameters.maxSegmentSizeBytes; every buffer size below derives
        // from it.
        maxSegmentSize = SerialParameters.maxSegmentSizeBytes(parms.getMaxSegmentSize());
        // 2 * maxSegmentSize + 2 leaves room for a frame whose every byte is escaped into two,
        // plus the two 192 markers; a maxSegmentSize of 100 gives 202 bytes.
        rxBuffer = new byte[ 2 * maxSegmentSize + 2 ];
        txBuffer = new byte[ 2 * maxSegmentSize + 2 ];
        // Each row has one spare byte, so the reader can store the byte that pushes a frame past
        // maxSegmentSize before its overflow check drops the frame.
        segments = new byte[SEGMENT_COUNT][ maxSegmentSize + 1 ];
        logPrefix = "ESLIPConnection(" + parms.getPort() + "): ";
    }

    public final String toString()
    {
        return logPrefix;
    }

    public final String getPortName()
    {
        return settings.getPort();
    }

    /**
     * Returns the internal settings object itself, so a caller's changes to it reach later calls
     * such as applyReceiveTimeout and issueATCommand.
     */
    public final SerialParameters getSettings() {
        return settings;
    }

    /**
     * With an empty command no AT exchange happens: the port is opened if needed, the reader is
     * paused, the Windows disconnection check runs, and reading resumes.
     */
    public final void startSstcpMode() throws ESLIPException
    {
        startSstcpMode( "" );
    }

    public final void close()
    {
        closeCommPort();
    }

    /**
     * portOpen becomes true only after the reader has started, so an exception from any earlier
     * step leaves it false and a later call can try again.
     */
    public final synchronized void openCommPort()
        throws ESLIPException
    {
        if( log != null ) log.log( "SLIP.openCommPort() called" , 2  );
        // Repeated opens return here without touching the port or the reader.
        if( portOpen )
        {
            if( log != null ) log.log( "SLIP.openCommPort() return (already open)" , 2  );
            return;
        }
        try {
            portIdentifier =
                CommPortIdentifier.getPortIdentifier(settings.getPort());
        } catch (NoSuchPortException nspe) {
            throw new ESLIPException("Open Failed. No Such Port Name: "+
                                     settings.getPort());
        }
        try {
            // Waits up to 400 ms for another owner to release the port, and claims it under the
            // name given.
            serialPort = (SerialPort)
                portIdentifier.open("ESLIP Connection", 400);
        } catch (PortInUseException piue) {
            // A busy port is reported separately from an unknown port name, carrying the current
            // owner from PortInUseException.
            throw new BusyPortException(settings.getPort(),
                                        piue.currentOwner);
        }

        registerListeners();

        try {
            setConnectionParameters();
        } catch (ESLIPException ele) {
            // The port is already open here, so it is closed again before the error is passed on.
            serialPort.close();
            throw ele;
        }

        // the reader's reads time out, so a later startSstcpMode's pause() reaches it
        applyReceiveTimeout();

        try {
            outputStream = serialPort.getOutputStream();
            inputStream  = serialPort.getInputStream();
        } catch (IOException ioe) {
            serialPort.close();
            throw new ESLIPException("Unable to open input and output streams.");
        }

        // rxBuffer is shared between this reader and issueATCommand, which is why startSstcpMode
        // pauses the reader before the AT exchange.
        readerThread = new ReaderThread();
        readerThread.start();

        // write, writeSegment and readSegment refuse to work until this is set.
        portOpen = true;
        if( log != null) log.log( "SLIP.openCommPort() return" , 0 );
    }

    /**
     * The listener is cleared first, so neither the reset segment nor the signal changes from
     * closing report a lost connection. The reset is sent while the port still works, then the
     * reader is stopped, the streams are closed, and the port is closed with DTR and RTS dropped
     * and a 100 ms break sent.
     */
    public final synchronized void closeCommPort()
    {
        if( log != null ) log.log( "eslip.closeCommPort start" , 3  );
        // Makes repeated closes harmless, including the call the reader thread makes when it ends.
        if( !portOpen )
        {
            if( log != null ) log.log( "eslip.closeCommPort return - not open!" , 0  );
            return;
        }
        setListener( (ESLIPListener)null );
        if( log != null ) log.log( "eslip.closeCommPort calling stopSstcpMode()" , 3  );
        // Sends the hard terminate only if SSTCP mode was started and the connection state reads
        // as connected.
        stopSstcpMode();
        if( log != null ) log.log( "eslip.closeCommPort returned from stopSstcpMode()" , 0  );
        if( log != null ) log.log( "eslip.closeCommPort killing inputStreamReader()" , 0  );
        // Does not wait for the reader to end; the reader's own closing call in its finally block
        // then finds portOpen false, or a newer reader in place, and does nothing.
        readerThread.kill();
        if( log != null ) log.log( "eslip.closeCommPort inputStreamReader is dead!" , 0  );
        try {
            // Errors closing the streams are ignored so that the port itself is still released.
            if (outputStream != null) outputStream.close();
            if (inputStream  != null) inputStream.close();
        } catch (IOException ioe) {
        }
        if( log != null ) log.log( "eslip.closeCommPort closing Serial Port ..." , 2  );
        if ( serialPort != null ) {
            serialPort.setDTR(false);
            serialPort.setRTS(false);
            serialPort.sendBreak(100);
            serialPort.close();
            serialPort = null;
        }
        if( log != null ) log.log( "eslip.closeCommPort Serial Port closed" , 0  );
        portOpen = false;
    }

    /**
     * If any step fails, a port opened by this call is closed again; otherwise the configured
     * timeout and the reader are restored as on success. The error is then rethrown as an
     * ESLIPException.
     */
    public final synchronized void startSstcpMode( String parmAtCommand )
        throws ESLIPException
    {
        boolean openedHere = false;
        String  osName;

        if( log != null ) log.log( "SLIP.startSstcpMode() called" , 2  );
        // Calling again while started does nothing, even with a different AT command.
        if( sstcpStarted )
        {
            if( log != null ) log.log( "SLIP.startSstcpMode() return (already started)" , 2  );
            return;
        }
        // openedHere records that this call made the open, so only then does a failure close the
        // port.
        if( !portOpen )
        {
            openedHere = true;
            openCommPort();
        }
        try {
            if( log != null ) log.log( "SLIP.startSstcpMode() Read AT CMD timeout = " + settings.getReadAtTimeout(), 0 );
            
            // Must come before any direct port access, so the reader does not consume the reply
            // and does not use rxBuffer at the same time.
            readerThread.pause();
            // Runs only when os.name starts with Windows; isDisconnected is true only when an IO
            // error forced the state or the signals clearly show a disconnection.
            if( ((osName=System.getProperty("os.name")) != null) && (osName.startsWith("Windows")) &&
                ( isDisconnected() ) )
            {
                if( log != null ) log.log( "SLIP.startSstcpMode() No connection to phone via " + settings.getPort(), 1  );
                throw new ESLIPException("No connection to phone via " + settings.getPort());
            }
            // A null or empty command skips the handshake.
            if( (parmAtCommand != null) && (parmAtCommand.length() > 0) )
            {
                try {
                    issueATCommand( parmAtCommand );
                } catch( ESLIPException eslip ) {
                    // Allows one retry: the first failure sends a hard terminate (only if the
                    // state reads as connected), waits one AT read timeout, and repeats the
                    // command. A second failure, or an IOException from the terminate, goes to the
                    // outer handlers.
                    issueSstcpHardTerminate();
                    try {
                        Thread.sleep( settings.getReadAtTimeout() );
                    } catch( InterruptedException ie ) {}
                    issueATCommand( parmAtCommand );
                }
            }
        } catch( IOException ioe ) {
            if( openedHere )
            {
                closeCommPort();
            }
            else {
                // issueATCommand left the AT read timeout on the port, so the configured one is
                // restored before the reader runs again.
                applyReceiveTimeout();
                readerThread.resumeReading();
            }
            throw new ESLIPException( "Unable to handshake with handset: " + ioe.getMessage() );
        } catch( ESLIPException eslip ) {
            if( openedHere )
            {
                closeCommPort();
            }
            else {
                applyReceiveTimeout();
                readerThread.resumeReading();
            }
            throw eslip;
        }
        applyReceiveTimeout();
        readerThread.resumeReading();
        // The mode is marked started only after the handshake has succeeded or was skipped.
        sstcpStarted = true;
        if( log != null ) log.log( "SLIP.startSstcpMode() return" , 0  );
    }

    /**
     * Errors while sending the reset are ignored, so a started mode is marked stopped even if the
     * reset fails.
     */
    public final synchronized void stopSstcpMode()
    {
        if( log != null ) log.log( "SLIP.stopSstcpMode() called" , 2  );
        if( !sstcpStarted )
        {
            if( log != null ) log.log( "SLIP.stopSstcpMode() return (already stopped)" , 2  );
            return;
        }
        try {
            issueSstcpHardTerminate();
        } catch( IOException ioe ) {}
        sstcpStarted = false;
        if( log != null ) log.log( "SLIP.stopSstcpMode() return" , 0  );
    }

    /**
     * Not synchronized; closeCommPort clears the listener so that no callback follows a deliberate
     * close.
     */
    public final void setListener( ESLIPListener callback )
    {
        listener = callback;
    }

    /**
     * Every CTS, DSR, ring or carrier-detect event, and each handleIoError call (with a null
     * event), triggers a disconnection check. The listener is called once for each event on which
     * the check holds, so one loss can produce several calls.
     */
    public final void serialEvent( SerialPortEvent event )
    {
        if ( (listener != null) && (isDisconnected()) ) {
            if( log != null ) {
                log.log( "SLIP.serialEvent() Detected connection went down on " + settings.getPort(), 3 );
            }
            listener.onConnectionLost();
        }
    }

    /**
     * On a write failure the pipe is closed and dropped; every caller in this class checks for
     * null first, so later writes skip it.
     */
    private final void writeToPipe(byte[] buf, int offset, int len) {
        try {
            pipe.write(buf, offset, len);
            pipe.flush();
        } catch (IOException ioe) {
            try {
                pipe.close();
            } catch (IOException closeEx) {
            }
            pipe = null;
        }
    }

    /**
     * Drains pending input by reading until a read returns fewer bytes than rxBuffer holds; num
     * starts at rxBuffer.length so at least one read happens. It depends on the receive timeout
     * set by issueATCommand so that the last read returns. If reads return 202 and then 98 bytes
     * with a 202-byte buffer, the loop stops after the second. The bytes go to the pipe if one is
     * set and are otherwise discarded.
     */
    private final void flushInputStream() throws IOException
    {
        int num = rxBuffer.length;
        while( num == rxBuffer.length )
        {
            if( (num = rawRead( rxBuffer, 0, rxBuffer.length )) > 0 )
            {
                if( pipe != null ) {
                    if( log != null ) log.log( "SLIP.flushInputStream() "
                                               + new String(rxBuffer,0,num), 0 );
                    writeToPipe(rxBuffer,0,num);
                }
            }
        }
    }

    /**
     * Applies the configured receive timeout, or disables it when none
     * is set. Ports that do not support timeouts are left as they are.
     */
    private final void applyReceiveTimeout() {
        int timeout = 0;

        try {
            // A receive timeout of zero or less counts as no timeout.
            if( (timeout = settings.getReceiveTimeout()) > 0 ) {
                serialPort.enableReceiveTimeout(timeout);
            } else {
                serialPort.disableReceiveTimeout();
            }
        } catch (UnsupportedCommOperationException ucoe) {
        }
    }

    /**
     * Switches the port to the AT read timeout, drains input, and sends ATE0 and then the command,
     * each followed by a 300 ms pause. It collects the reply until 20 bytes have arrived or the
     * deadline passes, and accepts it only if CONNECT follows any line breaks found at offset 11.
     * Command characters are cast straight to bytes, so the command plus CR LF must fit in
     * rxBuffer.
     */
    private final void issueATCommand( String parmAtCommand  )
        throws ESLIPException, IOException
    {
        if( log != null ) log.log( "SLIP.issueATCommand() called: " + parmAtCommand, 2 );

        /*
         * A timeout keeps read() from blocking while waiting for the response.
         */
        try {
            // A port that refuses timeouts only produces a log entry here, and the exchange goes
            // on.
            serialPort.enableReceiveTimeout( settings.getReadAtTimeout() );
        } catch( UnsupportedCommOperationException ucoe ) {
            if( log != null ) log.log( "SLIP.issueATCommand() exception setting Timeout: " + ucoe, 3 );
        }

        /*
         * flush the input queue
         */
        if( log != null ) log.log( "SLIP.issueATCommand() flushing input stream ...", 0 );
        // Clears stale input so it cannot be read as part of the reply.
        flushInputStream();
        if( log != null ) log.log( "SLIP.issueATCommand() input stream flushed." , 0 );
        byte atOK[] = { 65, 84, 69, 48, 13, 10 }; // ATE0\r\n
        rawWrite( atOK, 0, atOK.length );
        flushOutput();
        try {
            Thread.sleep( 300 );
        } catch( InterruptedException ie ) {}

        int num = 0;
        for( ; num < parmAtCommand.length(); num++ )
        {
            rxBuffer[num] = (byte)parmAtCommand.charAt(num);
        }

        // CR and then LF end the command line.
        rxBuffer[num++] = 13;
        rxBuffer[num++] = 10;
        rawWrite( rxBuffer, 0, num );
        flushOutput();

        try {
            Thread.sleep( 300 );
        } catch( InterruptedException ie ) {}

        num = 0;

        String expected = "CONNECT";

        // The deadline is fixed once, so the whole reply gets one AT read timeout.
        long   giveUpTime = System.currentTimeMillis() + settings.getReadAtTimeout();

        if( log != null ) log.log( "SLIP.issueATCommand() checking AT response", 2 );
        int bytes_read = 0;
        // The loop needs segmentPartLength + 7 + 2 = 20 bytes, 7 being the length of "CONNECT".
        int segmentPartLength = 11;
        while( num < ( segmentPartLength + expected.length() + 2 ) )
        {
            bytes_read = rawRead( rxBuffer, num, rxBuffer.length-num );
            num += bytes_read;

            // The deadline is checked only after a read that returned nothing, so a reply that
            // keeps arriving can run the loop past it.
            if( (bytes_read == 0) && (num < ( segmentPartLength + expected.length() + 2 ))
                && (System.currentTimeMillis() > (giveUpTime)) )
            {
                if( log != null )
                {
                    log.log( "SLIP.issueATCommand() Timed out reading response to AT Command! num=" + num, 3 );
                    if( num > 0 ) {
                        log.log( "data = " + new String(rxBuffer, 0, num ), 3 );
                    }
                }
                throw new ESLIPException( "Timed out reading response to AT Command!" );
            }
        }
        // The whole reply collected, not only the part that is checked, is copied to the pipe.
        if( pipe != null ) writeToPipe(rxBuffer,0,num);
        if( log != null ) log.log( "SLIP.issueATCommand() read: " +
                                   new String( rxBuffer, 0, num ),
                                   1
                                   );

        // Used only for logging: decodes as many leading bytes as the command has characters.
        String response = new String( rxBuffer, 0, parmAtCommand.length(), "US-ASCII" );
        if( log != null ) log.log( "SLIP.issueATCommand() response = " + response, 1 );

        int index = segmentPartLength;
        while( (rxBuffer[index] == 10) || (rxBuffer[index] == 13) ) index++;
        if( log != null ) log.log( "SLIP.issueATCommand() looking for CONNECT", 1 );
        response = new String( rxBuffer, index, expected.length(), "US-ASCII" );
        if( log != null ) log.log( "SLIP.issueATCommand() response = " + response, 1 );
        
        if( response.equalsIgnoreCase( expected ) == false )
        {
            throw new ESLIPException( "AT Command: " + parmAtCommand + " not supported by the device!" );
        }
        if( log != null ) log.log( "SLIP.issueATCommand() return", 0 );
    }

    /**
     * Sends nothing when the state does not read as connected: after an IO error, when the signals
     * are ambiguous, or when autodetection is off and no state was forced.
     */
    private final void issueSstcpHardTerminate()
        throws IOException
    {
        if( log != null ) log.log( "SLIP.issueSSTCPHardTerminate() called" , 0  );
        if ( isConnected() ) {
            // Builds a hard terminate, a reset on the control port 5, and sends it only when the
            // signals show a connection.
            Segment segment = new Segment( 16, 1 );
            segment.reset();
            segment.setAck( true );
            segment.setRst( true );
            segment.setSrcPort( 5 );
            segment.setDstPort( 5 );
            segment.setChecksum( 0 );
            segment.setChecksum( segment.computeChecksum() );
            // Goes through writeSegment, so the reset is SLIP-framed like any other segment and
            // fails with an IOException if the port is closed.
            writeSegment( segment.getBuffer(), segment.getLength() );
        } else {
            if( log != null ) log.log( "SLIP.issueSSTCPHardTerminate() no connection" , 0  );
        }
        if( log != null ) log.log( "SLIP.issueSSTCPHardTerminate() return" , 0  );
    }

    /**
     * Expects serialPort to be set, so it works only on an opened port.
     */
    public final void setConnectionParameters()
        throws ESLIPException
    {
        if( log != null ) log.log( "SLIP.setConnectionParameters() called" , 0  );

        // The current values are read first so that, if the new ones are rejected, settings can
        // again report what the port still uses.
        int originalBaud   = serialPort.getBaudRate();
        int originalDataB  = serialPort.getDataBits();
        int originalStopB  = serialPort.getStopBits();
        int originalParity = serialPort.getParity();
        serialPort.getFlowControlMode();

        try {
            serialPort.setSerialPortParams(
                                          settings.getBaudRate(),
                                          settings.getDataBits(),
                                          settings.getStopBits(),
                                          settings.getParity()
                                          );
        } catch (UnsupportedCommOperationException ucoe) {
            settings.setBaudRate (originalBaud);
            settings.setDataBits (originalDataB);
            settings.setStopBits (originalStopB);
            settings.setParity   (originalParity);
            throw new ESLIPException("Unsupported parameter");
        }



        try {
            // The input and output flow-control flags are combined into one mode value; unlike the
            // step above, a rejected mode throws without changing settings.
            serialPort.setFlowControlMode(settings.getFlowControlIn()
                                          | settings.getFlowControlOut());
        } catch (UnsupportedCommOperationException ucoe) {
            throw new ESLIPException("Unsupported flow control");
        }
        if( log != null ) log.log( "SLIP.setConnectionParameters() return" , 0  );
    }

    public final boolean isSstcpStarted()
    {
        return sstcpStarted;
    }

    /**
     * getBytes uses the platform's default charset.
     */
    public final void writeString(String str) throws IOException {
        write(str.getBytes());
    }

    /**
     * Sends bytes raw, with no SLIP framing; once the port is known to be open, a null or empty
     * array sends nothing.
     */
    public final void write( byte buffer[] )
        throws IOException
    {
        if( !portOpen )
        {
            throw new IOException( "COMM Port is closed." );
        }
        if( buffer == null || buffer.length == 0 ) return;

        rawWrite(buffer, 0, buffer.length);
        flushOutput();
    }

    /**
     * Synchronized, so frames from concurrent writeSegment callers do not mix in txBuffer or on
     * the wire. A length of 0 with a non-empty buffer still sends the two 192 markers.
     */
    public synchronized void writeSegment( byte buffer[], int length )
        throws IOException {

        int txBufferIdx = 0;

        if( !portOpen ) {
            throw new IOException( "COMM Port is closed." );
        }
        // Keeping length within maxSegmentSize keeps even a fully escaped frame within txBuffer.
        if ( length > maxSegmentSize ) {
            throw new IOException("Buffer length=" + length +
                                  " exceeds maximum length of " +
                                  maxSegmentSize);
        }
        if ( ( buffer == null ) || ( buffer.length == 0 ) ) {
            return;
        }

        txBuffer[txBufferIdx++] = (byte) 192;
        // Each 192 becomes 219 220 and each 219 becomes 219 221; the bytes 1, 192, 219 go out as
        // 192, 1, 219, 220, 219, 221, 192.
        for ( int i = 0; i < length; i++ ) {
            switch ( buffer[i] ) {
                case (byte) 192:
                    txBuffer[txBufferIdx++] = (byte) 219;
                    txBuffer[txBufferIdx++] = (byte) 220;
                    break;

                case (byte) 219:
                    txBuffer[txBufferIdx++] = (byte) 219;
                    txBuffer[txBufferIdx++] = (byte) 221;
                    break;

                default :
                    txBuffer[txBufferIdx++] = buffer[i];
                    break;
            }
        }
        txBuffer[txBufferIdx++] = (byte) 192;

        rawWrite(txBuffer, 0, txBufferIdx);
        flushOutput();
    }


    /**
     * The buffer must hold maxSegmentSize bytes, the longest segment the reader can queue, because
     * dequeueSegment copies without checking the length. Returns the segment length, or -1 when
     * nothing arrived within the receive timeout, the wait was interrupted, or the reader was
     * killed while the queue was empty.
     */
    public final int readSegment( byte buffer[] ) throws IOException
    {
        if( !portOpen )
        {
            throw new IOException( "COMM Port is closed." );
        }
        if ( buffer == null ) {
            throw new NullPointerException( "Null Pointer for receive buffer!" );
        }
        if ( buffer.length <= 0 ) {
            if ( log != null ) log.log( "SLIP.receiveSegment() return 0", 1 );
            return 0;
        }
        if( buffer.length < maxSegmentSize )
        {
            throw new IOException( "Buffer size less than Max Seg Size of " +
                                   maxSegmentSize
                                   );
        }

        // A receive timeout of 0 is passed to Object.wait as 0, which sets no time limit on the
        // wait.
        return readerThread.dequeueSegment(buffer, settings.getReceiveTimeout());
    }


    /**
     * Centralized state checks
     */
    private final boolean isStateExpected(int state) {

        boolean result = false;

        if ( serialPort != null ) {

            // Read on every check and true when the key is not configured.
            boolean autodetect = SdkUtil.getConfigBoolean( "autodetect.disconnections", true );
            if ( connectionState != 3 ) {
                // if already set to something definite, pretty much go with that;
                result = connectionState == state;
            } else if ( autodetect == true ) {
                SignalStatus newsignal =
                    SerialPortSignalReader.getSignalStatus( serialPort );
                if( newsignal.isAmbiguous() ) {
                    // the signals do not tell the state: treat it as not matching
                    if ( log != null ) {
                        log.log( "SLIP.isStateExpected() " + newsignal, 3);
                    }
                } else if ( newsignal.state == state ) {
                    result = true;
                }
            } else {
                result = false;
            }

        }

        return result;

    } // end isStateExpected(int) method

    /**
     * Its only caller is issueSstcpHardTerminate.
     */
    private final boolean isConnected()
    {
        return isStateExpected(1);
    }

    /**
     * Used by the Windows check in startSstcpMode and by serialEvent.
     */
    private final boolean isDisconnected() {

        return isStateExpected(2);

    } // end isDisconnected() method


    /**
     * Register serial-event listeners, but don't do any processing yet.
     */
    private final void registerListeners() {

        // Resetting to undetermined on each open keeps a disconnection forced on an earlier open
        // from carrying over.
        connectionState = 3;

		try {
			// If the port already has a listener, the exception stops registration before any
			// notifyOn call, and serialEvent is then reached only through handleIoError.
			serialPort.addEventListener( this );
			serialPort.notifyOnCTS( true );
			serialPort.notifyOnDSR( true );
			serialPort.notifyOnRingIndicator( true );
			serialPort.notifyOnCarrierDetect( true );
		}
		catch( TooManyListenersException e ) {
			// ignore - we can't register, so we will
			// not notify listener of anything
		}

	} // end registerListers() method


    /**
     * Centralized handling of IO errors -- treat it as equivalent
     * to being disconnected, whether this is the case or not.
     */
    private final void handleIoError() {

        if( log != null ) log.log( "ESLIPConnection: IO error - enforce DISCONNECTED", -1);
        // The forced state stays until registerListeners runs on the next open, so isConnected
        // stays false and no reset segment is sent.
        connectionState = 2;
        // Reuses serialEvent's check to notify the listener; while serialPort is set,
        // isDisconnected now returns true.
        serialEvent(null);

    } // end handleIoError() method


    /**
     * Centralized wrapper for herding calls to IO output stream
     */
    private final void rawWrite(byte[] buffer, int offset, int length)
        throws IOException {

        try {
            outputStream.write(buffer, offset, length);
        } catch ( IOException ioex ) {
            handleIoError();
            throw ioex;
        }

    } // end rawWrite(byte[],int,int) method


    /**
     * Centralized wrapper for herding calls to IO output stream
     */
    private final void flushOutput()
        throws IOException {

        try {
            outputStream.flush();
        } catch ( IOException ioex ) {
            handleIoError();
            throw ioex;
        }

    } // end flushOutput() method


    /**
     * Centralized wrapper for herding calls to IO input stream
     */
    private final int rawRead(byte[] outdata, int offset, int maxlen)
        throws IOException {

        InputStream in = inputStream;
        try {
            return in.read(outdata, offset, maxlen);
        } catch ( IOException ioex ) {
            // the stream of a port closed since says nothing of the one open now
            if( in == inputStream ) handleIoError();
            throw ioex;
        }

    } // end rawRead(byte[],int,int) method


    /**
     * segmentIdx is the next write position in segments[writeIndex], and readBufIdx is the next
     * unprocessed byte in rxBuffer, always below or at readPtr. kill, pause, resumeReading and
     * waitWhilePaused synchronize on this thread object, while the segment ring uses lock.
     */
    private final class ReaderThread
    extends Thread
    {
        boolean killed        = false;
        boolean paused        = false;
        boolean resumePending = false;
        /** True while the loop may read the port or use rxBuffer; pause() waits until it is not */
        boolean busy          = false;
        private int segmentIdx = 0;
        private int readBufIdx = 0;
        private int lastReadLen;

        ReaderThread()
        {
            // As a daemon thread, it does not keep the JVM running.
            setDaemon( true );
        }

        /**
         * Clearing paused lets a reader waiting in waitWhilePaused leave, notifying lock makes a
         * dequeueSegment waiting on an empty queue return -1, and the interrupt ends a blocked
         * wait or sleep.
         */
        final synchronized void kill()
        {
            if( log != null ) log.log( "SLIP.isReader.kill() called", 0  );
            if( killed ) return;
            killed = true;
            // a paused reader is let go too, so it ends
            paused = false;
            synchronized( lock )
            {
                lock.notify(); // -- tell the dequeueSegment() method that we are leaving!
            }
            notifyAll();
            interrupt();
        }

        /**
         * busy is false before the first loop pass, so a pause during the initial one-second sleep
         * returns at once; the interrupt cuts that sleep short and the loop then waits in
         * waitWhilePaused.
         */
        final synchronized void pause()
        {
            paused = true;
            // Interrupts a blocking read or wait so the loop re-checks paused and enters
            // waitWhilePaused, and waits until it is there (or has ended), so the caller reads
            // the port alone.
            interrupt();
            // wait() releases this monitor, which waitWhilePaused and the finally block in run
            // need in order to clear busy.
            while( busy )
            {
                try {
                    wait();
                } catch( InterruptedException ie ) {}
            }
        }

        /**
         * Does nothing unless paused; resumePending makes the reader write a newline to the pipe
         * once it wakes, and the interrupt ends its wait.
         */
        final synchronized void resumeReading()
        {
            if( !paused ) return;
            resumePending = true;
            paused = false;
            interrupt();
        }

        /**
         * Clearing busy and calling notifyAll releases a pause() caller; busy is set back to true
         * only after paused has been cleared.
         */
        final synchronized void waitWhilePaused()
        {
            while( paused )
            {
                busy = false;
                notifyAll();
                try
                {
                    if( log != null ) log.log( "SLIP.isReader.PAUSED" , 0  );

                    wait();
                }
                catch( InterruptedException ie )
                {
                }
            }
            busy = true;
            if( (resumePending) )
            {
                if( log != null ) log.log( "SLIP.isReader.RESUMED" , 0  );

                if( pipe != null )
                {
                    try
                    {
                        // Write errors are ignored here and the pipe is kept, unlike in
                        // writeToPipe.
                        pipe.write( '\n' );
                        pipe.flush();
                    } catch( IOException ioe )
                    {
                    }
                }
                resumePending = false;
            }
        }

        /**
         * Commits the segment already decoded in place into segments[writeIndex]. The ring holds
         * at most SEGMENT_COUNT - 1 = 9 segments: with writeIndex 9 and readIndex 0, the next
         * index 0 equals readIndex and the reader waits. An interrupt during that wait, from
         * pause() or kill(), returns without advancing writeIndex, so that segment is not queued
         * and its row is reused.
         */
        final void enqueueSegmentLength(int length)
        {
            synchronized (lock) {
                /* save the buffer length */
                segmentLengths[writeIndex] = length;

                /* mark the next buffer as the next write index */
                int newIdx = (writeIndex + 1) % SEGMENT_COUNT;

                /* wait for the application to read data */
                while(newIdx == readIndex) {
                    try {
                        lock.wait();
                    } catch(InterruptedException ie) {
                        return;
                    }
                }

                /* move on to the next length */
                writeIndex = (writeIndex + 1) % SEGMENT_COUNT;

                /* let the application know that there is data */
                lock.notify();
            }
        }

        /**
         * Waits at most once; if the queue is still empty after the wait, for whatever reason it
         * ended, the result is -1. The notify after taking a segment wakes a reader blocked on a
         * full ring.
         */
        final int dequeueSegment(byte[] buf, int timeoutMs)
        {
            synchronized (lock) {
                /* if there is no data ready */
                if (readIndex == writeIndex) {
                    try {
                        /* wait for data */
                        lock.wait(timeoutMs);
                    } catch(InterruptedException ie) {
                        return -1;
                    }
                }

                /* if still no data present */
                if (readIndex == writeIndex) {
                    return -1;
                }

                /* copy data into the supplied buffer */
                System.arraycopy(segments[readIndex], 0,
                                 buf, 0, segmentLengths[readIndex]);

                /* remember the length */
                int len = segmentLengths[readIndex];

                /* go to the next segment */
                readIndex = (readIndex + 1) % SEGMENT_COUNT;

                /* notify that we are done */
                lock.notify();

                return len;
            }
        }

        /**
         * Moves the unprocessed bytes to the front of the read buffer
         */
        private final void compactReadBuffer() {
            // With readBufIdx 5 and readPtr 8, bytes 5 to 7 move to 0 to 2, readPtr becomes 3 and
            // readBufIdx 0.
            lastReadLen = readPtr - readBufIdx;
            if ( lastReadLen > 0) {
                System.arraycopy(rxBuffer,readBufIdx,rxBuffer,0,lastReadLen);
                readPtr = lastReadLen;
            } else {
                readPtr = 0;
            }
            readBufIdx = 0;
        }


        /**
         * Each outer pass waits out any pause, reads if needed, and then takes one step: outside a
         * frame it skips non-SLIP bytes up to a marker, and inside one it decodes one byte or
         * escape pair. It then checks for overflow. Non-SLIP bytes go to the pipe and complete
         * frames go to the segment ring.
         */
        public final void run()
        {
            if( log != null ) log.log( "SLIP.isReader.run() called" , 0  );

            int bytesRead;
            try {
                // A pause or kill interrupt ends this first sleep early.
                Thread.sleep(1000);
            } catch (Exception e) {}

            try
            {
                readPtr = 0;
                while( !killed )
                {
                    waitWhilePaused();
                    if( killed ) continue;
                    // Reads more when nothing is unprocessed, or when the last byte read is an
                    // escape (219) whose partner has not arrived and the buffer has room; with
                    // readPtr 5 and rxBuffer[4] = 219 it reads again even though bytes remain. A
                    // read of 0 bytes, such as after a receive timeout, just loops, and a kill or
                    // pause ends the loop.
                    while( ((readBufIdx >= readPtr) || (readPtr > 0 && readPtr < rxBuffer.length && (rxBuffer[readPtr-1] == ((byte)219)))) && !killed && !paused )
                    {
                        if( log != null ) log.log( "SLIP.isReader.run() calling read, readPtr=" + readPtr + " readBufIdx=" + readBufIdx , 1  );
                        
                        if( (bytesRead = rawRead( rxBuffer, readPtr, rxBuffer.length-readPtr )) > 0)
                        {
                            if( log != null ) log.log( "SLIP.isReader.run() read " + bytesRead + " bytes: " +
                                                       new String( rxBuffer, readPtr, bytesRead ),
                                                       1
                                                       );
                            
                            readPtr += bytesRead;
                            if( log != null ) log.log( "SLIP.isReader.run() readPtr=" + readPtr + " readBufIdx=" + readBufIdx , 1  );
                        } else
                        {
                            if( log != null ) log.log( "SLIP.isReader.run read 0 bytes.", 1  );
                        }
                    }
                    // After a pause or kill breaks the read loop there may be nothing to process,
                    // and the outer loop goes round again.
                    if (readBufIdx < readPtr) {
                        if ( !inFrame )
                        {
                            /*
                             * A leading byte in the range 0x11..0x17 (e.g. XON/XOFF)
                             * starts a frame directly, otherwise scan for the
                             * SLIP frame marker
                             */
                            if( readBufIdx == 0 && rxBuffer[readBufIdx] >= (byte) 0x11 && rxBuffer[readBufIdx] <= (byte) 0x17) {
                                inFrame = true;
                                segmentIdx = 0;
                            } else {
                                int lastReadIdx = readBufIdx;
                                /* scan  for SLIP characters */
                                while ((readBufIdx < readPtr) && (rxBuffer[readBufIdx] != (byte)192)) {
                                    readBufIdx++;
                                }
                                /* copy the non-slip data that didn't contain a slip character*/
                                if( lastReadIdx != readBufIdx) {
                                    if( pipe != null ) writeToPipe(rxBuffer,lastReadIdx,readBufIdx-lastReadIdx);
                                    if( log != null ) log.log( "Non-slip data: " +
                                                               new String(rxBuffer,
                                                                          lastReadIdx,
                                                                          readBufIdx - lastReadIdx )
                                                              , 1
                                                             );
                                    // Move remaining data to front of buffer
                                    compactReadBuffer();
                                    // readPtr 0 means the scan found no marker and everything was
                                    // passed on, so rxBuffer[0] is stale and the pass ends before
                                    // testing it.
                                    if (readPtr == 0) {
                                        continue;
                                    }
                                }
                                // After compaction a found marker sits at index 0; if nothing was
                                // skipped, readBufIdx already points at it.
                                if( rxBuffer[readBufIdx] == (byte)192)
                                {
                                    inFrame = true;
                                    /* skip over frame start marker */
                                    readBufIdx++;
                                    segmentIdx = 0;
                                }
                            }
                        }
                        else
                        {
                            switch( rxBuffer[readBufIdx] )
                            {
                            case (byte)192:
                                // A marker met inside a frame with nothing decoded yet is skipped,
                                // so a run of markers produces no empty segment.
                                if( segmentIdx > 0 )
                                {
                                    /* skip over frame end marker */
                                    readBufIdx++;

                                    // Move remaining data to front of buffer
                                    compactReadBuffer();
                                    // Logged before enqueuing, while writeIndex still names this
                                    // segment's row.
                                    if( log != null ) log.log( "SLIP buffer is ready. Size = "
                                                               + segmentIdx +
                                                               " bytes: " +
                                                               new String(
                                                                          segments[writeIndex],
                                                                          0,
                                                                          segmentIdx
                                                                         )
                                                               , 1
                                                               );
                                    enqueueSegmentLength(segmentIdx);
                                    if( log != null ) log.log( "SLIP continue, look for next buffer ..." , 1  );
                                    inFrame = false;
                                    segmentIdx = 0;
                                }
                                else
                                {
                                    readBufIdx++;
                                }
                                break;
                            case (byte)219:
                                // An escape that is the last unprocessed byte is left in place
                                // until the read loop fetches its partner; 219 followed by 220
                                // stores 192.
                                if( (readBufIdx + 1) < readPtr )
                                {
                                    switch( rxBuffer[++readBufIdx] )
                                    {
                                    case (byte)220:
                                        segments[writeIndex][segmentIdx] = (byte)192;
                                        break;
                                    case (byte)221:
                                        segments[writeIndex][segmentIdx] = (byte)219;
                                        break;
                                    // Any other byte after an escape is stored as received, and
                                    // the escape itself is dropped.
                                    default:
                                        segments[writeIndex][segmentIdx] = rxBuffer[readBufIdx];
                                        break;
                                    }
                                    segmentIdx++;
                                    readBufIdx++;
                                }
                                break;
                            default:
                                segments[writeIndex][segmentIdx] = rxBuffer[readBufIdx];
                                segmentIdx++;
                                readBufIdx++;
                                break;
                            }
                        }
                        /* if this segment is too long */
                        if( (readBufIdx >= rxBuffer.length) || (segmentIdx > maxSegmentSize) )
                        {
                            if( log != null )
                            {
                                log.log( "SLIP.isReader.run() *** DATA SEGMENT DROPPED ***", 1  );
                                log.log( "SLIP.isReader.run() readBufIdx=" + readBufIdx + " idx = " + segmentIdx + " readPtr = " + readPtr , 1  );
                                log.log( "Non-slip data: " + new String(
                                                                        rxBuffer,
                                                                        0,
                                                                        readBufIdx
                                                                       ), 1
                                         );
                                log.log( "SLIP buffer: " + new String(
                                                                      segments[writeIndex],
                                                                      0,
                                                                      segmentIdx
                                                                     ), 1
                                         );
                            }
                            // The raw bytes consumed so far from rxBuffer, frame bytes included,
                            // go to the pipe.
                            if( pipe != null ) writeToPipe(rxBuffer,0,readBufIdx);

                            // count dropped segments
                            packetCounter++;

                            // Move remaining data to front of buffer
                            compactReadBuffer();

                            // Reset slip state
                            inFrame = false;
                            segmentIdx = 0;
                        }
                    }
                }
            }
            catch( IOException ioe )
            {
                // An IOException from rawRead ends the reader; rawRead has already forced the
                // disconnected state and notified the listener, unless the stream had been
                // replaced.
                if( log != null ) log.log( "SLIP.isReader.run() Exception: " + ioe, 3  );
                if( debugStream != null )
                {
                    debugStream.println( "Exception inside ESLIPConnection.InputStreamReader: " + ioe );
                    ioe.printStackTrace(debugStream);
                    debugStream.flush();
                }
            } catch( Throwable t ) {
                // Any other Throwable ends the reader in the same way, after the same reporting.
                if( log != null ) log.log( "SLIP.isReader.run() Exception: " + t, 3  );
                if( debugStream != null )
                {
                    debugStream.println( "Exception inside ESLIPConnection.InputStreamReader: " + t );
                    t.printStackTrace(debugStream);
                    debugStream.flush();
                }
            } finally {
                // pause() waits no longer for a reader that has left its loop
                synchronized( this ) {
                    busy = false;
                    notifyAll();
                }
                if( log != null ) log.log( "SLIP.isReader.run() closing COM port ", 2  );
                // However the loop ends, whether killed, by an IO error or by any other Throwable,
                // the port is closed if this is still the connection's current reader.
                // closeCommPort returns at once if it is already closed.
                synchronized( ESLIPConnection.this ) {
                    if( readerThread == this ) closeCommPort();
                }
                if( log != null ) log.log( "SLIP.isReader.run() return" , 0  );
            }
        }
    }
}
