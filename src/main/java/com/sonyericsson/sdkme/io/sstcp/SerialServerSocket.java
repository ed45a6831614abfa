package com.sonyericsson.sdkme.io.sstcp;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Vector;

/**
 * A socket object where connections can be accepted. This type of socket does
 * not have an associated input or output stream.
 * 
 * A single <tt>SerialServerSocket</tt> object accepts all incoming
 * connections on its local port.
 *  
 */
public final class SerialServerSocket extends SegmentHandler {

	/**
	 * The implicit socket controller.
	 */
	SerialSocketController controller;

	/**
	 * The local port this socket listens on.
	 */
	private int localPort;

	private int backlog;

	private int acceptTimeout;

	private long rejectedCount = 0;

	private boolean closed = false;

	/**
	 * Collection of pending connection requests.
	 */
	Vector pending = new Vector();

	private int remotePort;

	private SerialSocket connection;


	private Segment reply;

	/**
	 * Initializes a new <tt>SerialServerSocket</tt> object and associates it
	 * to a local port number.
	 * 
	 * @param controller
	 *            a reference to a already initialized <tt>SerialSocketController</tt>.
	 *            This constructor will fail if the port is already in use.
	 * 
	 */
	public SerialServerSocket(SerialSocketController controller, int localPort) throws IOException {
		// Backlog of 8 pending connections; an accept timeout of 0 means wait with no limit.
		this(controller, localPort, 8, 0);
	}

	/**
	 * Initializes a new <tt>SerialServerSocket</tt> object and associates it
	 * to a local port number.
	 * 
	 * @param controller
	 *            the controller associated with this virtual socket.
	 */
	public SerialServerSocket(SerialSocketController controller, int localPort,
			int backlog, int acceptTimeout) throws IOException {
		this.controller = controller;
		this.localPort = localPort;

		this.backlog = backlog;
		this.acceptTimeout = acceptTimeout;

		if (controller.hasListener(this.localPort)) {
			throw new IOException("Port already in use. local port ="
					+ this.localPort);
		}

		controller.registerListener(this, this.localPort);
	}

	/**
	 * Listens for and accepts a connection. This method will block until a
	 * connection is made.
	 */
	public final SerialSocket accept() throws IOException {
		SerialSocket connection = null;
		synchronized (pending) {
			while (pending.isEmpty()) {
				if (closed) {
					throw new IOException("Socket closed.");
				}
				try {
					// A timeout only wakes the loop to check again; accept returns only on a
					// connection or on interruption.
					pending.wait(acceptTimeout);
				} catch (InterruptedException e) {
					throw new InterruptedIOException(
							"accept() timed out waiting for a connection.");
				}
			}

			connection = (SerialSocket) pending.remove(0);
		}

		return connection;
	}

	public final void close() throws IOException {
		controller.unregisterListener(localPort);
		synchronized (pending) {
			closed = true;
			// Connections never taken by accept are closed with the listener.
			while (!pending.isEmpty()) {
				((SerialSocket) pending.remove(0)).close();
			}
			pending.notifyAll();
		}
	}

	/**
	 * Handles an incoming segment for this port. A SYN creates a new socket
	 * which is queued for accept() and handed the segment; the replacement
	 * segment it returns is passed back. Segments that are not used are given
	 * back unchanged.
	 */
	final Segment handleSegment(Segment seg) {
		synchronized (pending) {
			// Beyond the backlog, SYNs are ignored without a reply, so the peer's open times out.
			if (pending.size() >= backlog) {
				// Backlog full: reject
				rejectedCount++;

				// Return the same one -- wasn't used, no new one needed
				return seg;
			}

			// A SYN is required for the first packet.
			if (!seg.isSyn()) {
				rejectedCount++;

				return seg;
			}

			remotePort = seg.getSrcPort();

			try {
				// The new socket is registered for the exact port pair, so later segments from
				// this peer go to it rather than to the listener.
				connection = new SerialSocket(controller, remotePort, localPort);
			} catch (IOException e) {
				rejectedCount++;

				return seg;
			}

			pending.add(connection);
			// The SYN is passed to the new engine, which answers with SYN+ACK; the buffer it
			// returns goes back to the receiver.
			reply = connection.getEngine().handleSegment(seg);

			// Wake a thread waiting in accept
			pending.notify();

			// Hand this one back ON to receive more packets
			return reply;
		}
	}
}
