package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SerialParameters;
import com.sonyericsson.sdkme.io.eslip.ESLIPConnection;
import com.sonyericsson.sdkme.io.eslip.ESLIPException;
import com.sonyericsson.sdkme.io.eslip.ESLIPListener;

import java.io.IOException;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;

/**
 * Controls SSTCP mode on a single serial comm port and routes incoming
 * segments to the SegmentHandlers registered for their ports.
 */
public final class SerialSocketController implements ESLIPListener {
	
    private ESLIPConnection commPort = null;

    /** The max segment size setting of the serial parameters */
    private int maxSegmentSize;

    private static Random random = new Random();

    /** The next new ephemeral socket from a range of ports dedicated to clients */
    private int nextEphemeralPort = 1024;

    /** A bitmap of in-use ephemeral ports */
    BitSet ephemeralPortsInUse = new BitSet(1024);

    /** A table of SegmentHandlers listening for SSTCP segments.
     * Listeners are keyed by a 32-bit key consisting of the
     * <B>localPort</B> contained in the high 16-bits,
     * and the <B>remotePort</B> contained in the low 16-bits of Integer. 
     */
	Hashtable listeners = new Hashtable();

	SegmentReceiver readerThread;
	
    /** True if started */
    private boolean started = false;
    private static Segment settings = null;

    /**
     * A listener for PING response segments. We send a PING and wait for
     * the response; repeated missing responses shut SSTCP mode down.
     */
    SegmentHandler pingListener;

    /** Set to true when a ping is sent, false when one is received  */
    private boolean pingReceived = false;

    // Initialize a segment for pinging
    static {
        // One shared, prebuilt ping segment: SYN only, ports 5 to 5, no data, checksum computed
        // after all other fields are set.
        settings = new Segment(16, 1);
        settings.reset();
        settings.setSyn(true);
        settings.setSrcPort(5);
        settings.setDstPort(5);
        settings.setSeqNum(0);
        settings.setAckNum(0);
        settings.setPayloadLen(0);
        settings.setWindow(0);
        // The checksum field is zeroed before computing so its old value does not enter the sum.
        settings.setChecksum(0);
        settings.setChecksum(settings.computeChecksum());
    }
    
    // PING INTERVAL
    // A number of milliseconds > 0 is reset to the specified value
    // If newId > 0 && < 200, it is set to 200
    // A value of 0 means do not ping at all (but also delete Ping thread)
    /** The number of milliseconds to wait between PING requests. */
    private long pingIntervalMillis = 2000;
    /** Keeps track of the number of PING failures. */
    private long pingFailures = 0;

    /**
     * A listener notified when SSTCP mode is stopped.
     */
    HostListener stateListener = null;

    /** A thread to send periodic PING packets */
    PingThread pingThread = null;

    private SdkLogger logger;
    /** Controllers keyed by comm port name, one per port. */
    private static Hashtable controllers = new Hashtable();

    public static final synchronized SerialSocketController open(SerialParameters commSettings, boolean startSSTCP, SdkLogger logger) throws ESLIPException {
        String portName = commSettings.getPort();
        // At most one controller per port name; a second open returns the existing one and ignores
        // the new settings and startSSTCP flag.
        SerialSocketController connection = (SerialSocketController)controllers.get(portName);
        if(connection != null) {
            return connection;
        }
        
        // the controller keeps its own copy of the settings
        commSettings = (SerialParameters)commSettings.clone();
        connection = new SerialSocketController(commSettings, startSSTCP, logger);
        controllers.put(portName, connection);
        return connection;
    }

    public static final synchronized void close(String portName) {
        // Removed from the table first, so a later open on the same name builds a new controller.
        SerialSocketController connection = (SerialSocketController)controllers.remove(portName);
        if (connection == null) {
            return;
        }
        connection.stopSstcpMode();
        connection.closeCommPort();
    }
    
    // GET MAX SEGMENT SIZE
    /** Returns the max segment size setting of the serial parameters */
    public final int getMaxSegmentSize() {
        return maxSegmentSize;
    }

    // SET LISTENER FOR STATE CHANGES
    /**
     * Set a listener that is notified when SSTCP mode is stopped.
     */
    public final void setStateListener(HostListener pl) {
        stateListener = pl;
    }

    // SET PING FREQUENCY
    /**
     * Sets the PING interval and restarts the PING thread if started.
     */
    public final void setPingInterval(long interval) {
        this.pingIntervalMillis = interval;
        // Intervals from 1 to 199 ms are raised to 200; 0 is kept and makes the ping thread exit.
        // A negative value passes through unchanged and starts no thread.
        if (pingIntervalMillis < 200 && pingIntervalMillis != 0)
            pingIntervalMillis = 200;

        // Only restarts pinging once SSTCP mode is running; before that the interval is stored for
        // startSstcpMode to use.
        if (started) {
            // start it up!
            startPingThread();
        }
    }

    private SerialSocketController(SerialParameters config, boolean startSSTCP, SdkLogger p)
            throws ESLIPException {
        this.logger = p;
        this.maxSegmentSize = config.getMaxSegmentSize();
        this.commPort = new ESLIPConnection(config, p);
        // The port is opened here and opened again by startSstcpMode.
        initCommPort();
        if (startSSTCP) {
            try {
                startSstcpMode();
            } catch (ESLIPException e) {
                commPort.close();
                throw e;
            }
        }
    }

    /** 
     * Starts SSTCP mode on a given port. This starts the reader thread
     * that receives segments over the serial port, registers the PING
     * listener and starts the PING thread.
     */
    public final void startSstcpMode() throws ESLIPException {
        // Not synchronized, unlike stopSstcpMode; repeated calls while started return at once.
        if (started)
            return;

        initCommPort();
        commPort.startSstcpMode(commPort.getSettings().getAtCommand());

        readerThread = new SegmentReceiver(this, logger);
        readerThread.start();

        // create a listener for PING requests
        pingListener = new SegmentHandler() {
            final Segment handleSegment(Segment m) {
                if (m.isSyn() && m.isAck()) {
                    synchronized (this) {
                        setPingReceived(SerialSocketController.this, false);
                        notify();
                    }
                }
                return m;
            }
        };
        // Ping replies come back on port 5 to port 5, matching the ports of the ping segment.
        registerListener(pingListener, 5, 5);
        setPingInterval((long) commPort.getSettings().getPingTimeout());
        startPingThread();
        // Set last, so a failure above leaves the controller not started and a later call retries
        // the whole setup.
        started = true;
    }

    // STOP_SSTCP MODE
    /** Stops SSTCP mode on a given port */
    public final synchronized void stopSstcpMode() {
        if (!started)
            return;

        // The listener is told before any teardown, then given half a second to react.
        if (stateListener != null) {
            stateListener.onHostReady(this);
            try {
                Thread.currentThread().sleep(500);
            } catch (InterruptedException e) {
            }
        }

        // The ping thread is stopped before the reader, so no ping is written to the port while it
        // is being shut down.
        stopPingThread();

        // destroy message reader threads
        readerThread.shutdown();
        try {
            Thread.currentThread().sleep(0);
        } catch (InterruptedException e) {
        }

        // Every registered socket and server socket is closed so none is left waiting on a port
        // that is no longer served; close errors are ignored so the rest are still closed.
        Enumeration objects = listeners.elements();
        while (objects.hasMoreElements()) {
            SegmentHandler l = (SegmentHandler) objects.nextElement();
            log("Closing: " + l.toString());
            if (l instanceof com.sonyericsson.sdkme.io.sstcp.SerialSocketEngine) {
                try {
                    ((SerialSocketEngine)l).owner.close();
                } catch (IOException e) {/* do nothing */
                }
            } else if (l instanceof com.sonyericsson.sdkme.io.sstcp.SerialServerSocket) {
                try {
                    ((SerialServerSocket)l).close();
                } catch (IOException e) {/* do nothing */
                }
            }
        }

        // Clears the ping listener too; startSstcpMode registers a new one.
        listeners.clear();

        commPort.stopSstcpMode();
        started = false;
    }

    /** Comm Port Initialization */
    public final void initCommPort() throws ESLIPException {
    	commPort.openCommPort();
        // In polling mode the controller is not registered for comm events, so onConnectionLost is
        // not delivered to it.
        if(!commPort.getSettings().isCablePullDisabled())
            commPort.setListener(this);
    }

    public final void closeCommPort() {
        log("SSC.closeCommPort - calling stopSstcpMode");
        stopSstcpMode();
        
        log("SSC.closeCommPort - returned from stopSstcpMode");
        log("SSC.closeCommPort - calling closeCommPort");
        commPort.close();
        log("SSC.closeCommPort - returned from stopSstcpMode");
    }

    private final void log(String msg) {
        if (logger != null) {
            logger.log(msg, 1);
        }
    }
    
    /**
     * The 100 ms pause gives the stopping thread time to finish any write in progress on the comm
     * port.
     */
    private final void stopPingThread() {
        if (pingThread != null) {
            pingThread.requestStop();
            pingThread = null;
            // let the pingThread die so the commPort can
            // be used safely by the calling thread
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Start the thread to check the connection with PING */
    private final void startPingThread() {
        stopPingThread();

        // create pingThread
        if (pingIntervalMillis > 0) {
            pingThread = new PingThread();
            pingThread.start();
        }
    }

    /** Sends PINGs periodically and stops SSTCP mode after three failures in a row. */
    private final class PingThread extends Thread {
        boolean running = true;
        int pingFailureCount = 0;
        {
            setDaemon(true);
        }

        public final void requestStop() {
            running = false;
            interrupt();
        }
        public final void run() {
            while (running) {
                // An interval of 0 ends the thread; a later setPingInterval with a positive value
                // starts a fresh one.
                if (getPingInterval(SerialSocketController.this) == 0) {
                    // delete this thread quietly -- setInterval will
                    // start a new one!
                    return;
                }
                try {
                    if (pingFailureCount == 0) {
                        sleep(getPingInterval(SerialSocketController.this));
                    } else {
                        // retry sooner after a failed ping
                        sleep(getPingInterval(SerialSocketController.this)/4);
                    }
                } catch (InterruptedException e) {
                }
                // requestStop interrupts the sleep, so the flag is checked again before pinging on
                // a stopped controller.
                if (!running) {
                    return;
                }
                if (SerialSocketController.this.ping() == false) {
                    pingFailureCount++;
                    if (getLogger(SerialSocketController.this) != null) {
                        getLogger(SerialSocketController.this).log("PING Failed, count = " + pingFailureCount, 2);
                    }
                } else {
                    // reset our count!
                    pingFailureCount = 0;
                }
                // Three failed pings in a row shut SSTCP mode down; one success resets the count.
                if (pingFailureCount >= 3) {
                    if (getLogger(SerialSocketController.this) != null) {
                        getLogger(SerialSocketController.this).log("PING Failed, shutting down ...", 0);
                    }
                    // Rechecked so a thread already told to stop does not tear down SSTCP mode a
                    // second time.
                    if (!running) {
                        return;
                    }
                    SerialSocketController.this.stopSstcpMode();
                    return;
                }
            }
        }
    }

    /**
     * Returns the comm port used by this controller.
     */
    final ESLIPConnection getCommPort() {
        return commPort;
    }

    /** 
     * Returns the serial parameters of the comm port.
     */
    final SerialParameters getConfig() {
        return commPort.getSettings();
    }

    /**
     * Called when a segment is ready for processing.
     */
    final Segment receiveDataSegment(Segment m, int localPort, int remotePort) {
        // Route the incoming socket to the handler that takes care of all
        // future segments for that stream.  Keys to this engine lookup
        // table are localPort and remotePort.  Look for an exact match
        // first -- if that fails, look for a second chance listener.

        SegmentHandler engine = findListener(localPort, remotePort);

        if (engine == null) {
            // logger is checked here as the log method does, but logged at level 0.
            if (logger != null) {
                logger.log("SerialSocketController.receiveDataSegment() dropped segment. NO LISTENER! "+
                    "localPort = " + localPort + " remotePort = " + remotePort, 0);
            }
            return m;
        }
        return engine.
            handleSegment(m);
    }

    final SegmentHandler findListener(int localPort, int remotePort) {
        // Exact match first: key is localPort in the high 16 bits, remotePort in the low 16.
        // Example: local 5, remote 7 gives 0x00050007.
        SegmentHandler engine = (SegmentHandler)listeners.get(new Integer((localPort << 16) | (remotePort & 0xFFFF)));
        if (engine == null) {
            // Fallback to the wildcard entry registered with remotePort 0, i.e. a listener for any
            // remote port on this localPort.
            engine = (SegmentHandler)listeners.get(new Integer((localPort << 16)));
        }
        return engine;
    }
    
    final SegmentHandler registerListener(SegmentHandler e, int localPort) {
        return registerListener(e, localPort, 0);
    }

    final SegmentHandler registerListener(SegmentHandler e, int localPort, int remotePort) {
        // Returns the handler previously under the same key, if any; a second registration for one
        // port pair silently replaces the first.
        return (SegmentHandler)listeners.put(new Integer((localPort << 16) | (remotePort & 0xFFFF)), e);
    }
    
    final SegmentHandler unregisterListener(int localPort) {
        return unregisterListener(localPort, 0);
    }
    
    final SegmentHandler unregisterListener(int localPort, int remotePort) {
        return (SegmentHandler)listeners.remove(new Integer((localPort << 16) | (remotePort & 0xFFFF)));
    }
    
    final boolean hasListener(int localPort) {
        return hasListener(localPort, 0);
    }
    
    final boolean hasListener(int localPort, int remotePort) {
		if (listeners.get(new Integer((localPort << 16) | (remotePort & 0xFFFF))) != null) {
            return true;
        }
        return false;
    }

   static final int nextRandomPort() {
		// Keeps only the low 16 bits, giving a value from 0 to 65535.
		return random.nextInt() & 0xFFFF;
    }

    /**
     * Used to establish outgoing connections.
     */
    final int allocateEphemeralPort() throws IOException {
        // Remembers where the scan began so a full lap over 1024..2047 is detected as exhaustion
        // rather than looping forever.
        int start = nextEphemeralPort;
        while (ephemeralPortsInUse.get(nextEphemeralPort)) {
            nextEphemeralPort++;
            // Ephemeral ports wrap within 1024..2047; the bitmap holds 1024 bits but is indexed by
            // the port number itself.
            if (nextEphemeralPort > 2047)
                nextEphemeralPort = 1024;
            if (nextEphemeralPort == start) {
                throw new IOException("Exhausted all available ephemeral numbers!");
            }
        }
        ephemeralPortsInUse.set(nextEphemeralPort);
        // Advances past the port just handed out so the next allocation starts after it instead of
        // rechecking it.
        int retval = nextEphemeralPort++;
        if (nextEphemeralPort > 2047)
            nextEphemeralPort = 1024;
        return retval;
    }

    final void releaseEphemeralPort(int port) {
        // Ports outside the ephemeral range are ignored, so releasing a fixed port never clears a
        // bit.
        if (port >= 1024 && port <= 2047)
            ephemeralPortsInUse.clear(port);
    }

    //
    // CommListener message
    //
    public final void onConnectionLost() {
        if (logger != null) {
            logger.log("SerialSocketController: Cable Pulled, shutting down ...", 3);
        }
        // A pulled cable ends SSTCP mode but leaves the comm port open and the controller
        // registered.
        stopSstcpMode();
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // PING RELATED STUFF
    //
    ///////////////////////////////////////////////////////////////////////////

    public final boolean ping() {
        try {
            sendPingPacket();
        } catch (IOException e) {
            pingFailures++;
            return false;
        }

        // Locks the same object the ping listener notifies on, so the reply cannot set the flag
        // and notify between our setting it and waiting.
        synchronized(pingListener) {
            // The flag means "still waiting": set true before waiting, cleared by the listener
            // when a SYN+ACK arrives.
            setPingReceived(this, true);

            try {
                pingListener.wait(1000);
            } catch (InterruptedException ie) { /* ignore */
            }

            // Still true after the wait means no reply within one second (or the wait was
            // interrupted), which counts as a failure.
            if (pingReceived == true) {
                pingFailures++;
                return false;
            }
        }

        return true;
    }

    // SEND PING PACKET
    // Sends a PING segment -- no DATA
    private final void sendPingPacket() throws IOException {
            
            commPort.writeSegment(settings.getBuffer(), settings.getLength());
    }

    static final boolean setPingReceived(SerialSocketController connection, boolean newValue) {
        connection.pingReceived = newValue;
        return connection.pingReceived;
    }
    
    static final long getPingInterval(SerialSocketController controller) {
      return controller.pingIntervalMillis;
    }
    
    static final SdkLogger getLogger(SerialSocketController controller) {
      return controller.logger;
    }
    
}
