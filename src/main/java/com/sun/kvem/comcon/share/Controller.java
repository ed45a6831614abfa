package com.sun.kvem.comcon.share;

/**
 * Controller is responsible for managing access to some
 * emulator communication port (serial, socket, etc).
 */
public interface Controller {

    /**
     * This method is called from Server thread (ClientHandler.processCommand())
     * when a command arrives from Client (one command per invocation).
     *
     * @param address The client that sent a command.
     * @param cmd The command.
     * @return Controller's response.
     */
    byte[] processCommand(String address, byte[] cmd);

    /**
     * Called on every cached controller when a client unregisters. When isSpecial is true, the
     * client stays connected.
     */
    void destroyClient(String address, boolean isSpecial);
}
