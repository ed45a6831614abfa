package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A single <tt>SerialSocket</tt> is an endpoint of a bidirectional
 * connection over a serial link.
 * 
 */
public final class SerialSocket {

	private SerialSocketEngine engine;

	private SerialInputStream inputStream = null;
	private SerialOutputStream outputStream = null;
	private String description;

	private boolean opened = false;
	private boolean closed = false;

	/**
	 * Initializes a new <tt>SerialSocket</tt> object on an allocated local
	 * port.
	 */
	public SerialSocket(SerialSocketController controller, int remotePort)
			throws IOException {
		// The local port comes from the controller's ephemeral range; the engine releases it in
		// cleanup.
		this(controller, remotePort, controller.allocateEphemeralPort());
	}

	/**
	 * Initializes a new <tt>SerialSocket</tt> object.
	 */
	public SerialSocket(SerialSocketController controller, int remotePort,
			int localPort) throws IOException {

		engine = new SerialSocketEngine(this, controller, remotePort, localPort);

		description = "SerialSocket(" + controller.getCommPort().getPortName()
				+ "," + localPort + "," + remotePort + ")";
	}

	final SerialSocketEngine getEngine() {
		return engine;
	}

	/**
	 * The description is generally only used for debugging
	 * 
	 * @return Human readable description of this instance of the socket.
	 */
	public final String toString() {
		return description;
	}

	/**
	 * Return an <tt>InputStream</tt> for reading bytes from this Socket.
	 * 
	 * @see InputStream
	 * @return An <tt>InputStream</tt> for this socket.
	 */
	public final synchronized InputStream getInputStream() throws IOException {
		if (closed) {
			throw new IOException(
					"Can not get input stream of a closed socket!");
		}

		ensureOpen();
		if (inputStream == null) {
			inputStream = new SerialInputStream(engine);
		}

		return inputStream;
	}

	/**
	 * Return an <tt>OutputStream</tt> for writing bytes to this Socket.
	 * 
	 * @see OutputStream
	 * @return An <tt>OutputStream</tt> for this socket.
	 */
	public final synchronized OutputStream getOutputStream() throws IOException {
		if (closed) {
			throw new IOException(
					"Can not get output stream of a closed socket!");
		}

		ensureOpen();
		if (outputStream == null) {
			outputStream = new SerialOutputStream(engine);
		}

		return outputStream;
	}

	/**
	 * Open the socket if it is not already open.
	 * 
	 */
	private final void ensureOpen() throws IOException {
		if (opened) {
			return;
		}

		try {
			// A failed open marks the socket closed, so a socket can never be opened again.
			engine.open();
			opened = true;
		} catch (IOException e) {
			closed = true;
			throw e;
		}
	}

	/**
	 * Closes this Socket.
	 */
	public final synchronized void close() throws IOException {
		// close on a socket that never opened releases the engine without trying the handshake.
		if (engine == null) {
			return;
		}

		closed = true;
		try {
			if (outputStream != null) {
				outputStream.close();
				outputStream = null;
			} else {
				engine.closeOutput();
			}
		} catch (IOException e) {
		}

		try {
			if (inputStream != null) {
				inputStream.close();
				inputStream = null;
			} else {
				engine.closeInput();
			}
		} catch (IOException e) {
		}

		// Once closed, the engine is dropped; streams already handed out keep their own reference.
		engine = null;
		closed = true;
	}
}
