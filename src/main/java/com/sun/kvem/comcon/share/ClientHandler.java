/*
 * Serves one accepted socket on its own daemon thread, started by the constructor. The first line
 * decides the session: "PingComConServer" gets "pong" and ends, "unspecified" registers the client
 * with Server and returns the assigned address, and anything else gets "HUH?" and ends. A
 * registered client then sends framed commands, each routed to the Controller named on its line,
 * until BYE-SERVER or a stream error. run then calls destroy(true), which unregisters the client
 * and closes everything once.
 */
package com.sun.kvem.comcon.share;

import com.sun.kvem.environment.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

class ClientHandler implements Runnable {

    private static Debug debug = Debug.create(ClientHandler.class);
    private Socket clientSocket;
    private InputStream input;
    private OutputStream output;
    /**
     * Null until negotiateAddress runs, so earlier debug lines and toString show null.
     */
    private String address;
    private boolean isClosed = false;

    ClientHandler(Socket clientSocket)
        throws Exception {

        debugPrint("<init>");

        this.clientSocket = clientSocket;
        input = clientSocket.getInputStream();
        output = clientSocket.getOutputStream();

        String threadName = "Client Handler [?]";
        // The thread starts before the constructor returns; as a daemon it does not keep the VM
        // alive.
        Thread clientHandlerThread = new Thread(this, threadName);
        clientHandlerThread.setDaemon(true);
        clientHandlerThread.start();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer("ClientHandler");
        sb.append("(").append(address).append(")");
        return sb.toString();
    }

    public void run() {
        try {
            String tmp = Utils.readLine(input);
            debugPrint("run: 1st str = " + tmp);

            debugPrint("run: processPingPongCase");
            if (!processPingPongCase(tmp)) {
                debugPrint("run: negotiateAddress");
                if (negotiateAddress(tmp)) {
                    debugPrint("run: processCommand");
                    processCommand();
                }
            }

        } catch (Exception e) {
            debugPrint("run caught " + e);
            debug.exception(3, e);
        }

        destroy(true);
        debugPrint("The control handler work is done.");
    }

    /**
     * The isClosed check turns repeat calls into no-ops; passing false closes the streams and
     * socket without calling Server.unregisterClient.
     */
    void destroy(boolean unregister) {
        synchronized (this) {
            if (isClosed) {
                return;
            }
            isClosed = true;
        }

        if (unregister) {
            Server.unregisterClient(address);
        }

        try {
            input.close();
        } catch (Exception e) {
        }
        try {
            output.close();
        } catch (Exception e) {
        }
        try {
            clientSocket.close();
        } catch (Exception e) {
        }
    }

    private void processCommand()
        throws IOException {

        debugPrint("Process the command...");

        while (true) {
            String controller;
            int len;
            byte[] command;
            byte[] resp = null;
            Controller controllerObject;

            // Read command
            debugPrint("Waiting for client's command...");

            controller = Utils.readLine(input);

            if (controller.equals("BYE-SERVER")) {
                debugPrint("Client has sent good-bye command...");
                // Leaving by exception sends control to run's catch, after which destroy
                // unregisters this client.
                throw new IOException("Client disconnected");
            }

            if (controller.equals("UNREGISTER-SPECIAL")) {
                debugPrint("Client request unregister from " +
                    "controllers...");
                // This request carries no length or data part; the only reply is the OK line.
                Server.unregisterSpecial(address);
                output.write("OK\n".getBytes(Utils.CMD_ENCODING));
                output.flush();

                continue;
            }

            debugPrint("Controller: " + controller);

            // Look up a proper Controller
            controllerObject = Server.getController(controller);

            // The length and data are read only when a controller with this name exists.
            if (controllerObject != null) {
                // Read command data
                len = Utils.readInt(input);

                command = new byte[len];
                Utils.readArray(command, input);

                // Call proper controller
                try {
                    resp = controllerObject.processCommand(address, command);
                } catch (Throwable t) {
                    debug.warning("Exception in " +
                        "controller.processCommand: " +
                        controller + ": " + t);
                }
            } else {
                debug.warning("Unexpected controller: " + controller);
            }

            // Send response
            if (resp == null) {
                resp = "HUH?".getBytes(Utils.CMD_ENCODING);
            }
            Utils.writeInt(output, resp.length);
            output.write(resp);
            output.flush();
        }
    }

    private boolean processPingPongCase(String tmp)
        throws Exception {
        // Handle ping-pong case
        if (!tmp.equals("PingComConServer")) {
            return false;
        }
        debugPrint("Got a ping.");

        output.write("pong\n".getBytes(Utils.CMD_ENCODING));
        output.flush();

        debugPrint("pong is sent.");

        return true;
    }

    private boolean negotiateAddress(String address)
        throws Exception {
        debugPrint("negotiateAddress: address: " + address);

        boolean result = true;
        // Only the literal "unspecified" is accepted; the parameter shadows the field, which is
        // set from its final value either way.
        if (address.equals("unspecified")) {
            // Register client
            address = Server.registerClient(this);
            Thread.currentThread().setName("Client Handler [" + address + "]");

        } else {
            debug.warning("Unexpected key for address: " +
                address);
            result = false;
            address = "HUH?";
        }
        this.address = address;

        // Send assigned address back to the client
        debugPrint("negotiateAddress: sending to client: " + address);
        // The reply is sent even on rejection, so the client reads "HUH?" as its address before
        // this handler closes.
        output.write(address.getBytes(Utils.CMD_ENCODING));
        output.write("\n".getBytes(Utils.CMD_ENCODING));
        output.flush();

        return result;
    }

    private void debugPrint(String str) {
        debug.println(3, "(" + address + "): " + str);
    }
}
