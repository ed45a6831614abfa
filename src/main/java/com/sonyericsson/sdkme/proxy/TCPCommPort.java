/*
 * Presents a TCP socket as a javax.comm SerialPort. The constructor connects at once; the streams
 * are created lazily from the socket, and the input stream is wrapped together with this port.
 * Receive timeouts and buffer sizes map onto socket options, while line settings report fixed
 * values and their setters do nothing. The CD, CTS, DSR and RTS lines report whether the socket is
 * open, and setOpened sends events for the CD, CTS and DSR flags enabled in eventMask when that
 * state changes. close() tears everything down and clears the listener after the final events are
 * sent.
 */
package com.sonyericsson.sdkme.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.TooManyListenersException;

import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * This class represents a TCP based communications port.
 */
class TCPCommPort extends SerialPort {
  private InputStream inputStream = null;
  private OutputStream outputStream = null;
  private Socket socket = null;
  /**
   * Connection state; it is changed only through setOpened so that listeners are told.
   */
  private boolean opened = false;
  
  private int port;
  private String host;
  
  // Receive timeout stuff
  private int receiveTimeout = 0;
  private boolean receiveTimeoutEnabled = false;
  
  // Event listener stuff
  private SerialPortEventListener eventListener = null;
  
  /**
   * Bit set of requested events: 1 is carrier detect, 2 is CTS and 4 is DSR.
   */
  private int eventMask = 0;
  
  protected TCPCommPort(String host, int port) throws IOException {
    this.host = host;
    this.port = port;
    
    // Sets the port name inherited from the superclass as "host:port", e.g. "localhost:9000".
    name = new StringBuffer().append(host).append(":").append(port).toString();
    
    // Connecting here means an unreachable host makes the constructor throw IOException.
    ensureSocket();
  }

  public final String toString() {
    return new StringBuffer("TCPCommPort ").append(name).toString();
  }

  /**
   * Opens a new socket whenever the port is not open, so after close() the next stream request
   * connects again.
   */
  private final Socket ensureSocket() throws IOException {
    if (!opened) {
      socket = new Socket(host, port);
      setOpened(true);
    }
    return socket;
  }

  public final InputStream getInputStream() throws IOException {
    if (inputStream == null) {
      inputStream = new CommPortInputStream(this, ensureSocket().getInputStream());
    }
    return inputStream;
  }

  public final OutputStream getOutputStream() throws IOException {
    if (outputStream == null) {
      outputStream = ensureSocket().getOutputStream();
    }
    return outputStream;
  }

  /**
   * Closes output, then input, then the socket, ignoring their IOExceptions. setOpened(false) runs
   * before the listener is cleared, so a registered listener still gets the drop events for its
   * enabled flags.
   */
  public final void close() {
    if (outputStream != null) {
      try {
        outputStream.close();
      } catch (IOException ioe) {
      }
      outputStream = null;
    }

    if (inputStream != null) {
      try {
        inputStream.close();
      } catch (IOException ioe) {
      }
      inputStream = null;
    }

    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ioe) {
      }
      socket = null;
    }

    setOpened(false);

    eventListener = null;

    super.close();
  }

  public final void enableReceiveThreshold(int threshold)
          throws UnsupportedCommOperationException {
    throw new UnsupportedCommOperationException(
            "Not supported by IR driver");
  }

  public final void disableReceiveThreshold() {
    // Not supported.
  }

  public final boolean isReceiveThresholdEnabled() {
    // Not supported.
    return false;
  }

  public final int getReceiveThreshold() {
    // Not supported.
    return 0;
  }

  /**
   * The time goes to Socket.setSoTimeout in milliseconds; the fields change only if that call
   * succeeds.
   */
  public final void enableReceiveTimeout(int time)
          throws UnsupportedCommOperationException {
    setSocketTimeout(time);
    
    receiveTimeout = time;
    receiveTimeoutEnabled = true;
  }

  public final void disableReceiveTimeout() {
    receiveTimeoutEnabled = false;
    receiveTimeout = 0;
    
    try {
      // A socket timeout of 0 means reads wait without limit.
      setSocketTimeout(0);
    } catch (UnsupportedCommOperationException uoe) {
    }
  }

  public final boolean isReceiveTimeoutEnabled() {
    return receiveTimeoutEnabled;
  }

  public final int getReceiveTimeout() {
    return receiveTimeout;
  }

  public final void enableReceiveFraming(int framingByte)
          throws UnsupportedCommOperationException {
    // Not supported.
    throw new UnsupportedCommOperationException(
            "Not supported by IR driver");
  }

  public final void disableReceiveFraming() {
    // Not supported.
  }

  public final boolean isReceiveFramingEnabled() {
    // Not supported.
    return false;
  }

  public final int getReceiveFramingByte() {
    // Not supported.
    return 0;
  }

  /**
   * Delegates to the socket; failures are ignored. The getters below return 0 when the socket call
   * fails.
   */
  public final void setInputBufferSize(int size) {
    try {
      socket.setReceiveBufferSize(size);
    } catch (SocketException se) {
    }
  }

  public final int getInputBufferSize() {
    int size = 0;

    try {
      size = socket.getReceiveBufferSize();
    } catch (SocketException se) {
    }

    return size;
  }

  public final void setOutputBufferSize(int size) {
    try {
      socket.setSendBufferSize(size);
    } catch (SocketException se) {
    }
  }

  public final int getOutputBufferSize() {
    int size = 0;

    try {
      size = socket.getSendBufferSize();
    } catch (SocketException se) {
    }

    return size;
  }

  /**
   * Turns a SocketException into the exception type the comm API declares.
   */
  private final void setSocketTimeout(int timeout) throws UnsupportedCommOperationException {
    try {
      socket.setSoTimeout(timeout);
    } catch (SocketException se) {
      throw new UnsupportedCommOperationException();
    }
  }

  // Implementation of methods inherited from SerialPort.
  public final int getBaudRate() {
    // Not supported.
    return 115200;
  }

  public final int getDataBits() {
    // Not supported.
    return 8;
  }

  public final int getStopBits() {
    // Not supported.
    return 1;
  }

  public final int getParity() {
    // Not supported.
    return 0;
  }

  public final void sendBreak(int duration) {
    // Not supported.
  }

  public final void setFlowControlMode(int flowControlIn)
          throws UnsupportedCommOperationException {
    // Not supported.
  }

  public final int getFlowControlMode() {
    // Not supported.
    return 0;
  }

  public final void setSerialPortParams(int baudRate, int dataBits,
          int stopBits, int parity)
          throws UnsupportedCommOperationException {
    // Not supported. 
  }

  public final void setDTR(boolean state) {
    // Not supported.
  }

  public final boolean isDTR() {
    // Not supported.
    return false;
  }

  public final void setRTS(boolean state) {
    // Not supported.
  }

  public final boolean isRTS() {
    // Reflects the connection state.
    return opened;
  }

  public final boolean isCTS() {
    // Reflects the connection state.
    return opened;
  }

  public final boolean isDSR() {
    // Reflects the connection state.
    return opened;
  }

  public final boolean isRI() {
    // Not supported.
    return false;
  }

  public final boolean isCD() {
    // Reflects the connection state.
    return opened;
  }

  /**
   * Only one listener is allowed; adding a second throws, while passing null clears the current
   * one.
   */
  public final void addEventListener(SerialPortEventListener listener)
          throws TooManyListenersException {
    if (listener != null && eventListener != null) {
      throw new TooManyListenersException("Not supported by TCP driver");
    } else {
      eventListener = listener;
    }
  }

  public final void removeEventListener() {
    eventListener = null;
  }

  public final void notifyOnDataAvailable(boolean enable) {
    // Not supported.
  }

  public final void notifyOnOutputEmpty(boolean enable) {
    // Not supported.
  }

  public final void notifyOnCTS(boolean enable) {
    // CTS is bit 2 of eventMask.
    setEventFlag(2, enable);
  }

  public final void notifyOnDSR(boolean enable) {
    // DSR is bit 4 of eventMask.
    setEventFlag(4, enable);
  }

  public final void notifyOnRingIndicator(boolean enable) {
    // Not supported.
  }

  public final void notifyOnCarrierDetect(boolean enable) {
    // Carrier detect is bit 1 of eventMask.
    setEventFlag(1, enable);
  }

  public final void notifyOnOverrunError(boolean enable) {
    // Not supported.
  }

  public final void notifyOnParityError(boolean enable) {
    // Not supported.
  }

  public final void notifyOnFramingError(boolean enable) {
    // Not supported.
  }

  public final void notifyOnBreakInterrupt(boolean enable) {
    // Not supported.
  }

  // Helpers
  private final void setEventFlag(int flag, boolean enable) {
    if (enable) {
      // Example: a mask of 2 with flag 4 enabled becomes 6; disabling flag 2 then leaves 4.
      eventMask |= flag;
    } else {
      eventMask &= ~flag;
    }
  }

  /**
   * Fires events only on a real change, and before opened is updated, so a listener calling isCD
   * during the event still sees the old state. Example: with eventMask 6, opening sends a CTS
   * event and a DSR event, each with old value false and new value true.
   */
  final void setOpened(boolean isOpened) {
    if (opened != isOpened) {
      // read once: close() on another thread clears the field while the reader thread fires here
      SerialPortEventListener listener = eventListener;
      if (listener != null) {
        // carrier detect, CTS and DSR flags
        int[] maskSet = new int[] {
          1, 2, 4
        };
        // Paired by position with maskSet: bit 1 gives CD, bit 2 gives CTS and bit 4 gives DSR.
        int[] eventSet = new int[] {
          SerialPortEvent.CD, SerialPortEvent.CTS, SerialPortEvent.DSR
        };
        for (int i = 0; i < maskSet.length; i++) {
          if ((eventMask & maskSet[i]) != 0) {
            listener.serialEvent(new SerialPortEvent(this,
                    eventSet[i], !isOpened, isOpened));
          }
        }
      }

      opened = isOpened;
    }
  }
}
