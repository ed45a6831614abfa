package com.sonyericsson.sdkme.proxy;

import com.sonyericsson.sdkme.io.sstcp.SerialSocketController;

import java.io.OutputStream;

/**
 * A listener for notifications from the {@linkplain com.sonyericsson.sdkme.proxy.SocketBridge socket bridging machinery}.
 */
public interface BridgeManager {
    /** signals termination of any outstanding listening thread */
    void stopListening();
    /**
     * Closes every bridge this manager tracks.
     */
    void closeAllBridges();
    /** notification that the proxy has disconnected */
    void notifyDisconnected();
    /**
     * Closes the listening socket, which also ends a blocked accept in the listen loop.
     */
    void closeServerSocket();
    /**
     * Handles the mechanics of closing a bridge.
     *
     * @param b the given bridge to close.
     */
    void closeBridge(ProxyConnection b);
    /**
     * Returns the port the bridges of this manager connect to.
     * @return the port number
     */
    int getPort();
    /** Thread-safe delegator for the SerialProxy's sent bytes method. */
    void addSentBytes(int count);
    /** Thread-safe delegator for the SerialProxy's received bytes method. */
    void addReceivedBytes(int count);
    /**
     * Notification hook; implementations refresh the proxy GUI.
     */
    void refreshGui();
    /**
     * Notification hook; implementations reset the proxy GUI.
     */
    void resetGui();

    /**
     * @return the sstcpStream
     */
    SerialSocketController getSstcpStream();

    /**
     * Handles a request to send an error message to the client.
     *
     * @param toClient the direction of communication required
     * @param errorCode the error code
     * @param message information about the error
     */
    void sendErrorMessage(OutputStream toClient, String errorCode, String message);

    /**
     * Logs a message through the proxy.
     *
     * @param message the text to log
     * @param level the log level
     */
    void log(String message, int level);
 }
