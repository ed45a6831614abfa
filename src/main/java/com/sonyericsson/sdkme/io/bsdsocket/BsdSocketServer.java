package com.sonyericsson.sdkme.io.bsdsocket;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;
import com.sonyericsson.sdkme.proxy.SerialProxy;

/**
 * The command manager server for the phone's Java client connections, started and closed with
 * the SSTCP servers of a connection. The phone's socket requests are served by the SITUP handler
 * (SitupCommandHandler on SSTCP port 42); this server only follows the connection's life.
 */
public final class BsdSocketServer {

    private final SdkLogger logger;

    private boolean started = false;

    public BsdSocketServer(SerialSocketController controller, SdkLogger logger, SerialProxy proxy) {
        this.logger = logger;
    }

    /**
     * Only records the state and logs; calling it again while started logs again.
     */
    public final synchronized void start() {
        started = true;
        logger.log("BsdSocketServer started", 0);
    }

    public final synchronized void closeServer() {
        // Logs only once per start, however often it is called.
        if (started) {
            started = false;
            logger.log("BsdSocketServer closed", 0);
        }
    }
}
