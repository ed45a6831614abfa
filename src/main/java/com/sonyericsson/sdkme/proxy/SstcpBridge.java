package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import java.io.IOException;
import java.net.Socket;

/**
 * Bridges a serial socket connection the phone opened to a TCP connection to the port on this PC
 * that the manager serves: what the phone sends goes to that port, and back.
 */
final class SstcpBridge extends ProxyConnection {

  SstcpBridge(SerialSocket transport, int bufferSize, BridgeManager handler) throws BridgeCreationException {
    this.handler = handler;
    this.transport = transport;
    this.bufferSize = bufferSize;
    try {
      bufferedInput = transport.getInputStream();
      rawOutput = transport.getOutputStream();
      socket = new Socket("localhost", handler.getPort());
      input = socket.getInputStream();
      output = socket.getOutputStream();
    } catch (IOException e) {
      log("no connection to TCP port " + handler.getPort() + ": " + e, 3);
      throw new BridgeCreationException();
    }
    running = true;
    writeQueue = new StreamPump("pc->phone", input, rawOutput, new YClosure(this));
    readQueue = new StreamPump("phone->pc", bufferedInput, output, new YClosure2(this));
    writeQueue.start();
    readQueue.start();
  }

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
   * Listener that counts a signal as sent bytes and flushes its bridge.
   */
  final class YClosure implements BridgeListener {

  	private final SstcpBridge bridge;

  	YClosure(SstcpBridge bridge){
  		this.bridge = bridge;
  	}

      /**
       * Records the signal on the bridge as sent bytes and flushes the bridge.
       *
       * @param signal the signal value
       */
  	@Override
  	public void onSignal(int signal) {
  		// Counts first, then flushes, so the count is recorded even if the flush blocks.
  		bridge.addSentBytes( signal );
  		bridge.flush();
  	}

  }

  /**
   * Listener that counts a signal as received bytes and then stops its bridge.
   */
  final class YClosure2 implements BridgeListener {

  	private final SstcpBridge bridge;

  	YClosure2(SstcpBridge bridge){
  		this.bridge = bridge;
  	}

      /**
       * Records the signal on the bridge as received bytes and stops the bridge.
       *
       * @param signal the signal value
       */
  	@Override
  	public void onSignal(int signal) {
  		// Counted before stopping so the last value is not lost.
  		bridge.addReceivedBytes( signal );
  		bridge.stop();
  	}

  }
}
