package com.sun.kvem.midp.io.j2se.wma.server;

import com.sun.kvem.environment.Debug;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The class responsible for handling the commands arriving on a control socket
 * when client software sends the server commands.
 * <p>
 * Commands handled:
 * <ul>
 * <li>Phone number registration/negotiation
 * <li>Server port registration/negotiation
 * <li>Phone number change requests
 * <li>Client directory (only console clients may make this request)
 * </ul>
 */
class ControlHandler implements Runnable {

    /** Handle debugging for this class */
    private static Debug debug = Debug.create(ControlHandler.class);
    public void debugPrint(String s) {
	debug.println(3, "ControlHandler on Thread " + 
		      Thread.currentThread().getName() + " (" + phoneNumber + 
		      ") : " + s);
    }

    // The input socket stream and outputstream
    private Socket clientSocket;
    private BufferedReader input;
    private OutputStream output;

    private int clientType;
    private String phoneNumber;

    /**
     * Construct the ControlHandler using an accepted Socket.
     */
    ControlHandler(Socket clientSocket) throws Exception {
	debugPrint("ControlHandler: constructing.");
	this.clientSocket = clientSocket;
	// Uses the platform default charset, matching the getBytes calls used for every reply.
	input = new BufferedReader(new InputStreamReader(
	    this.clientSocket.getInputStream()));
	output = this.clientSocket.getOutputStream();

	clientType = 0;
	phoneNumber = null;
    }

    /**
     * Handle client requests.
     */
    public void run() {
        debugPrint("ControlHandler's run called.");

	try {
	    // Wait for clients to make a request and process them
	    handleClient();

	} catch (Exception e) {
	    debugPrint("run caught " + e);
	    debug.exception(3, e);
	} finally {
	    try {
		clientSocket.close();
	    } catch (Exception e) {
		debugPrint("close caught " + e);
	    }
	}

	debugPrint("Ending ControlHandler.");
    }

    /**
     * This method handles the client request, then disconnects
     */
    private void handleClient() throws Exception {

	String aLine;

	debugPrint("Handling client...");

	// Read first line of the request to see what service is wanted
	aLine = input.readLine();

	// A ping is answered and the connection ends with no registration, so phoneNumber stays null
	// for this handler.
	if (aLine.equals("PingWMAServer")) {
	    debugPrint("Got a ping.");
	    WMAServer.notifyOfPing();
	    output.write("pong\n".getBytes());
	    return;
	}

	// A non-numeric first line throws NumberFormatException, which ends the connection through run
	// without any reply being written.
	clientType = Integer.parseInt(aLine);

	if (clientType != 1 &&
	    clientType != 2 &&
	    clientType != 3 &&
	    clientType != 4) {

	    debugPrint("requested unsupported client type: " + aLine);
	    output.write("HUH?\n".getBytes());
	} else {
	    debugPrint("client type is: " + clientType);
	    output.write("OK\n".getBytes());

	    // The new client doesn't know whats its phonenumber is or what its
	    // port is yet!
	    if (negotiatePhoneNumber()) {
	        negotiatePorts();

		// Set only after both negotiation steps succeed, so the type is recorded for a fully
		// registered number.
		WMAServer.setClientType(phoneNumber, clientType);

		handleLiveClient();

	    } // else don't sweat, the client has already been told 'NA'
	}
    }

    /**
     * Handles the phone number negotiation step
     */
    public boolean negotiatePhoneNumber() throws Exception {

        boolean result = true;
        debugPrint("negotiating phone number");
	phoneNumber = input.readLine();
        debugPrint("Phone number read: " + phoneNumber);

	String responseString = null;

	// Request for a phone number
	if (phoneNumber.equals("unspecified")) {
	    phoneNumber = WMAServer.registerClient();
	    responseString = phoneNumber;

	// Client requesting a specific phone number
	} else {
	    result = WMAServer.registerClient(phoneNumber);

	    if (!result) {
		// The reply carries the number the server would hand out next, so the client can retry
		// with it.
		responseString = "NA +" + WMAServer.peekNextPhoneNumber();
	    } else {
		responseString = "OK";
	    }
	}

	debugPrint("Sending to client: " + responseString);
	output.write(responseString.getBytes());
	output.write("\n".getBytes());

	// Boolean: whether the client's requested phone number was assigned
	return result;
    }

    /**
     * Handles the port negotiation step
     */
    public void negotiatePorts() throws Exception {

	debugPrint("Negotiating ports.");

	try {
	    // Read client's port
	    String portString = input.readLine();
	    debugPrint("Read client's port : " + portString); 

	    WMAServer.setClientPort(phoneNumber, Integer.parseInt(portString));

	} catch (Exception e) {
	    // Unregister client, then re-throw.
	    WMAServer.unregisterClient(phoneNumber);
	    // The client was already registered by negotiatePhoneNumber, so a bad or missing port line
	    // must undo that registration before the error propagates.
	    throw e;
	}
    }

    /**
     * Handles subsequent requests by clients: leaving, changing phone numbers
     */
    private void handleLiveClient() throws Exception {

	debugPrint("Handling client.");

	try {
	    for (;;) {
	        debugPrint("Waiting for client's command...");
		// readLine returns null when the client closes the socket; the equals call then throws,
		// and the finally block still unregisters the client.
		String aLine = input.readLine();
	        debugPrint("Command: " + aLine); 
	    
		if (aLine.equals("NEWNUM")) {
		    changePhoneNumber();
		} else if (aLine.equals("GETLISTENERS")) {
		    sendListeners();
		} else if (aLine.equals("BYE")) {
		    // Unknown commands are ignored and the loop keeps reading; only BYE or an exception
		    // leaves it.
		    return;
		}
	    }

	} finally {
	    // Unregister client from the server
	    WMAServer.unregisterClient(phoneNumber);
	}
    }

    /**
     * Used when the client wants to change its phone number.
     */
    private void changePhoneNumber() throws Exception {

	// The gateway's phone number can't be changed.
	if (phoneNumber.equals(".Default Gateway.")) {
	    debugPrint("Gateway client illegally asked to change phone number");
	    output.write("BAD\n".getBytes());
	    return;
	}

	// We need to remember our current phone number
	String oldPhoneNumber = phoneNumber;
	debugPrint("Sending READY to client...");
	output.write("READY\n".getBytes());

	// On a refused request phoneNumber is restored to the old number and
	// the client has been sent "NA +" with the next free number.
	if (!negotiatePhoneNumber()) {
	    phoneNumber = oldPhoneNumber;
	}

	// Now migrate the port over to the new phone number and deregister the
	// old one
	if (phoneNumber != oldPhoneNumber) {
	    // The port registered under the old number is copied to the new one before the old number
	    // is dropped, since unregistering first would lose it.
	    WMAServer.setClientPort(phoneNumber,
		WMAServer.getClientPort(oldPhoneNumber));
	    WMAServer.unregisterClient(oldPhoneNumber);
	}
    }

    /**
     * Sends a directory to a console client.
     */
    private void sendListeners() throws Exception {
	// Only type 4 clients may list others; any other type gets "-1" in place of the count line.
	if (clientType != 4) {

	    debugPrint("Non-console client " + phoneNumber + 
		       " illegally asked for a client list.");
	    output.write("-1\n".getBytes());
	    return;
	}

	String[] phoneNumbers = WMAServer.getAddressableClients();

	// Indicates how many numbers follow
	int numReturned = 0;

	if (phoneNumbers != null) {
	    numReturned = phoneNumbers.length;
	}

	// Write the number of phone numbers being sent
	output.write((String.valueOf(numReturned)).getBytes());
	output.write("\n".getBytes());

	if (numReturned > 0) {
	    for (int i = 0; i < numReturned; i++) {
		output.write((phoneNumbers[i]).getBytes());
		output.write("\n".getBytes());
	    }
	}
    }
}
