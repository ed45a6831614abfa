/*
 * Wraps a port's input stream so that an I/O failure or end of stream marks the owning TCPCommPort
 * as not opened, while each call is otherwise passed on to the wrapped stream. Socket read
 * timeouts are kept apart from other errors, so a slow peer does not mark the port closed.
 */
package com.sonyericsson.sdkme.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * This class implements streams that permit I/O on this port.
 *
 */
final class CommPortInputStream extends InputStream {

  private InputStream stream = null;
  private TCPCommPort port = null;

  CommPortInputStream(TCPCommPort port, InputStream in) {
    this.port = port;
    this.stream = in;
  }

  public final int read() throws IOException {
    int ch = 0;
    try {
      ch = this.stream.read();
    } catch (SocketTimeoutException timeout) {
      throw timeout;
    } catch(IOException e) {
      this.onError(e);
      throw e;
    }
    if (ch == -1) {
      this.onEndOfStream();
    }
    return ch;
  }

  public final int read(byte[] b) throws IOException {
    int read = 0;
    try {
      // On a socket timeout the exception is swallowed and read keeps its initial 0, so the caller
      // gets a count of 0 instead of an exception and the port stays opened.
      read = this.stream.read(b);
    } catch (SocketTimeoutException timeout) {
    } catch(IOException e) {
      this.onError(e);
      throw e;
    }
    // The wrapped stream returned -1 because the peer closed; the port is marked not opened, but
    // -1 is still passed back to the caller.
    if (read == -1) {
      this.onEndOfStream();
    }
    return read;
  }

  public final int read(byte[] b, int off, int len) throws IOException {
    int read = 0;
    try {
      // As in read(byte[]), a timeout yields a return value of 0 rather than an exception.
      read = this.stream.read(b, off, len);
    } catch (SocketTimeoutException timeout) {
    } catch(IOException e) {
      this.onError(e);
      throw e;
    }
    if (read == -1) {
      this.onEndOfStream();
    }
    return read;
  }

  public final long skip(long n) throws IOException {
    try {
      return this.stream.skip(n);
    } catch(IOException e) {
      this.onError(e);
      throw e;
    }
  }

  public final int available() throws IOException {
    try {
      return this.stream.available();
    } catch(IOException e) {
      this.onError(e);
      throw e;
    }
  }

  public final void close() throws IOException {
    try {
      this.stream.close();
    } catch(IOException e) {
      this.onError(e);
      throw e;
    }
  }

  /**
   * mark declares no IOException, so there is no error path that could mark the port closed.
   */
  public final void mark(int readlimit) {
    this.stream.mark(readlimit);
  }

  public final void reset() throws IOException {
    try {
      this.stream.reset();
    } catch(IOException e) {
      this.onError(e);
      throw e;
    }
  }

  public final boolean markSupported() {
    return this.stream.markSupported();
  }

  /**
   * Mark the connection as disconnected on any error.
   */
  private final void onError(IOException e) {
    // The exception is not inspected; every non-timeout IOException from the wrapped stream leads
    // here.
    this.port.setOpened(false);
  }

  /**
   * Mark the connection as disconnected on EOS.
   */
  private final void onEndOfStream() {
    this.port.setOpened(false);
  }

}
