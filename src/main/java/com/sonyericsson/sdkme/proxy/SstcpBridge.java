package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import java.io.IOException;
import java.net.Socket;

/**
 * Bridges a serial socket connection the phone opened to a TCP connection to the port on this PC
 * that the manager serves: what the phone sends goes to that port, and back.
 */
final class SstcpBridge extends ProxyConnection {

  /**
   * The serial socket is handed in by the manager, which also closes it if construction fails;
   * only the TCP socket is created here.
   */
  SstcpBridge(SerialSocket transport, int bufferSize, BridgeManager handler) throws BridgeCreationException {
    this.handler = handler;
    this.transport = transport;
    this.bufferSize = bufferSize;
    try {
      bufferedInput = transport.getInputStream();
      rawOutput = transport.getOutputStream();
      // Connects to the local host at the manager's TCP port; a refused connection fails the
      // bridge before any pump starts.
      socket = new Socket("localhost", handler.getPort());
      input = socket.getInputStream();
      output = socket.getOutputStream();
    } catch (IOException e) {
      // Unlike SocketBridge, no status is sent to the other end; the failure only appears in the
      // log.
      log("no connection to TCP port " + handler.getPort() + ": " + e, 3);
      throw new BridgeCreationException();
    }
    running = true;
    // The pumps start last, after both ends are open and every stream field is set.
    writeQueue = new StreamPump("pc->phone", input, rawOutput, new SentCounter(this));
    readQueue = new StreamPump("phone->pc", bufferedInput, output, new ReceivedCounter(this));
    writeQueue.start();
    readQueue.start();
  }

  /**
   * The socket check covers a bridge whose TCP connection was never made; each close ignores its
   * own failure so the other still runs.
   */
  public final void disconnect() {
    running = false;
    try {
      transport.close();
    } catch (IOException e) {
    }
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Listener that counts the bytes as sent and refreshes the proxy GUI.
   */
  final class SentCounter implements BridgeListener {

  	private final SstcpBridge bridge;

  	SentCounter(SstcpBridge bridge){
  		this.bridge = bridge;
  	}

      /**
       * Records the count on the bridge as sent bytes and refreshes the proxy GUI.
       *
       * @param count the number of bytes copied
       */
  	@Override
  	public void onBytesCopied(int count) {
  		// Counts first, then refreshes, so the count is recorded even if the refresh blocks.
  		bridge.addSentBytes( count );
  		bridge.refreshGui();
  	}

  }

  /**
   * Listener that counts the bytes as received and then resets the proxy GUI.
   */
  final class ReceivedCounter implements BridgeListener {

  	private final SstcpBridge bridge;

  	ReceivedCounter(SstcpBridge bridge){
  		this.bridge = bridge;
  	}

      /**
       * Records the count on the bridge as received bytes and resets the proxy GUI.
       *
       * @param count the number of bytes copied
       */
  	@Override
  	public void onBytesCopied(int count) {
  		// Counted before resetting so the last value is not lost.
  		bridge.addReceivedBytes( count );
  		bridge.resetGui();
  	}

  }
}
