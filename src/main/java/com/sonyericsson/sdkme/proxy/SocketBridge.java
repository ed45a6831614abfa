package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialSocket;

import java.io.IOException;
import java.net.Socket;

/**
 * Bridges a TCP connection of a tool on this PC to a new serial socket connection to the phone's
 * port that the manager serves: what the tool sends goes to the phone, and back.
 */
final class SocketBridge extends ProxyConnection {

  /**
   * The tool socket's streams are taken first, so that if the phone port cannot be opened an error
   * status can still be written back to the tool.
   */
  SocketBridge(Socket socket, int bufferSize, BridgeManager handler) throws BridgeCreationException {
    this.handler = handler;
    this.socket = socket;
    this.bufferSize = bufferSize;
    try {
      input = socket.getInputStream();
      output = socket.getOutputStream();
    } catch (IOException e) {
      throw new BridgeCreationException();
    }
    try {
      transport = new SerialSocket(handler.getSstcpStream(), handler.getPort());
      bufferedInput = transport.getInputStream();
      rawOutput = transport.getOutputStream();
    } catch (IOException e) {
      log("no connection to phone port " + handler.getPort() + ": " + e, 3);
      // The tool gets a status with code "6" and the exception message before creation fails; the
      // caller closes the tool socket.
      handler.sendErrorMessage(output, "6", e.getMessage());
      throw new BridgeCreationException();
    }
    // The pumps start last, after every stream field is set, so neither can copy before both ends
    // are open.
    running = true;
    writeQueue = new StreamPump("tool->phone", input, rawOutput, new SentCounter(this));
    readQueue = new StreamPump("phone->tool", bufferedInput, output, new ReceivedCounter(this));
    writeQueue.start();
    readQueue.start();
  }

  /**
   * Each close ignores its own failure, so the transport is still closed when closing the tool
   * socket fails.
   */
  public final void disconnect() {
    running = false;
    try {
      socket.close();
    } catch (IOException e) {
    }
    try {
      transport.close();
    } catch (IOException e) {
    }
  }

  /**
   * Counts the bytes as received and resets the proxy GUI.
   */
  final class ReceivedCounter implements BridgeListener {

  	private final SocketBridge bridge;

  	ReceivedCounter(SocketBridge bridge){
  		this.bridge = bridge;
  	}

  	public void onBytesCopied(int count) {
  		bridge.addReceivedBytes( count );
  		bridge.resetGui();
  	}

  }

  /**
   * Counts the bytes as sent and refreshes the proxy GUI.
   */
  final class SentCounter implements BridgeListener {

  	private final SocketBridge bridge;

  	SentCounter(SocketBridge bridge){
  		this.bridge = bridge;
  	}

  	public void onBytesCopied(int count) {
  		bridge.addSentBytes( count );
  		bridge.refreshGui();
  	}

  }
}
