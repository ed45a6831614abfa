/*
 * Adapts an RFCOMM notifier to OBEX: each accepted stream connection is wrapped as a
 * BTGOEPConnection transport, and close closes the notifier.
 */
package com.sun.j2se.io.gcf.btgoep;

import com.sun.j2se.io.gcf.btspp.BTSPPNotifier;
import com.sun.kvem.jsr082.obex.ObexTransport;
import com.sun.kvem.jsr082.obex.ObexTransportNotifier;

import java.io.IOException;

/**
 * OBEX transport notifier on an RFCOMM notifier.
 */
class BTGOEPNotifier implements ObexTransportNotifier {

    private final BTSPPNotifier notifier;

    BTGOEPNotifier(BTSPPNotifier notifier) {
        this.notifier = notifier;
    }

    public ObexTransport acceptAndOpen() throws IOException {
        // Each accepted connection opens its own input and output streams in the transport's
        // constructor.
        return new BTGOEPConnection(notifier.acceptAndOpen());
    }

    public void close() throws IOException {
        notifier.close();
    }
}
