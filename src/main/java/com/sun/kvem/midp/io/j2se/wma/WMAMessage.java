/*
 * Defines the operations a message object offers so callers can print it, count its segments,
 * check its address and send it over a datagram socket.
 */
package com.sun.kvem.midp.io.j2se.wma;

import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;

public interface WMAMessage {
    public void dump(PrintStream out);
    public int numberOfSegments();
    public void _send(String wmaServerHost, 
                      int port, 
                      DatagramSocket socket) throws IOException;
    public void validityCheck();
}
