/*
 * Holds the socket, streams and byte counters of one proxied bridge and forwards traffic counts,
 * GUI refreshes and log lines to its BridgeManager handler. Each StreamPump thread copies one
 * direction while running is true and, when it finishes, calls releaseConnection; the released
 * flag makes the handler's closeBridge run at most once per connection. Subclasses supply
 * disconnect, which finalize also calls.
 */
package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public abstract class ProxyConnection {
  BridgeManager handler = null;
  Socket socket = null;
  InputStream input = null;
  OutputStream output = null;
  SerialSocket transport = null;
  InputStream bufferedInput = null;
  OutputStream rawOutput = null;
  ProxyConnection.StreamPump readQueue = null;
  ProxyConnection.StreamPump writeQueue = null;
  int sentBytes = 0;
  int receivedBytes = 0;
  int bufferSize = 1024;
  boolean running = false;

  public abstract void disconnect();

  boolean released = false;

  // Tells the handler only once that this connection is finished.
  private final void release() {
    // Locking keeps two pumps that finish together from both calling closeBridge; released is set
    // only after the call, so if closeBridge throws, a later release tries again.
    synchronized(this) {
      if(!this.released) {
        this.handler.closeBridge(this);
        this.released = true;
      }

    }
  }

  /**
   * Bytes are counted both per connection and in the handler's totals; the lock serializes updates
   * to this connection's sum.
   */
  public final synchronized void addSentBytes(int count) {
    this.sentBytes = this.sentBytes + count;
    this.handler.addSentBytes(count);
  }

  public final synchronized void addReceivedBytes(int count) {
    this.receivedBytes = this.receivedBytes + count;
    this.handler.addReceivedBytes(count);
  }

  public final void refreshGui() {
    this.handler.refreshGui();
  }

  public final void resetGui() {
    this.handler.resetGui();
  }

  public final void log(String message, int level) {
    // The hash code prefix tells apart log lines from bridges running at the same time.
    this.handler.log("[br:" + this.hashCode() + "] " + message, level);
  }

  public final void finalize() throws Throwable {
    this.disconnect();
    super.finalize();
  }

  static final void releaseConnection(ProxyConnection connection) {
    connection.release();
  }


  /**
   * Copies one direction of a bridge: reads from one stream and writes what it read to the other,
   * telling its listener the byte count of each chunk. At the end of the input, or on an error,
   * the bridge is released.
   */
  final class StreamPump extends Thread {
    private final InputStream from;
    private final OutputStream to;
    private final BridgeListener listener;

    StreamPump(String name, InputStream from, OutputStream to, BridgeListener listener) {
      super(name);
      setDaemon(true);
      this.from = from;
      this.to = to;
      this.listener = listener;
    }

    public final void run() {
      // The buffer is sized from bufferSize when the thread starts, 1024 by default; later changes
      // do not affect a running pump.
      byte[] buffer = new byte[bufferSize];
      try {
        int count;
        // running is checked before each read, so clearing it stops the pump once the current read
        // returns; reads of 0 bytes copy nothing.
        while (running && (count = from.read(buffer, 0, buffer.length)) != -1) {
          if (count > 0) {
            to.write(buffer, 0, count);
            to.flush();
            listener.onBytesCopied(count);
          }
        }
      } catch (java.io.IOException e) {
        // Errors after running was cleared come from the bridge being shut down and are not
        // logged.
        if (running) {
          log(getName() + ": " + e, 2);
        }
      }
      // Reached at end of input or after an IOException.
      releaseConnection(ProxyConnection.this);
    }
  }

}
