/*
 * Runs one device inquiry at a time on its own thread. startDiscover moves the state from READY to
 * RUNNING and starts run(), which polls the controller every 50 ms until it gets an answer or the
 * timeout set by initialize passes. Each "address:class" entry in the answer is reported to the
 * listener. cancelDiscover sets CANCELED, which run notices at its next check. notifyDone resets
 * the state to READY and informs the listener and then the agent.
 */
package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.jsr082.bluetooth.DiscoveryAgentImpl;
import com.sun.kvem.jsr082.impl.JSR082Controller;
import com.sun.kvem.jsr082.impl.Utilites;

import java.io.IOException;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.RemoteDevice;

class BTDeviceDiscoverer implements Runnable {

	private static final boolean DEBUG = false;
	private final static String cn = "BTDeviceDiscoverer";
	private static final int DISCOVERING_RETRY_TIME = 50;

	private static final int STATE_READY = 1;
	private static final int STATE_RUNNING = 2;
	private static final int STATE_CANCELED = 4;

	/** current state */
	private int state = STATE_READY;

	/** current agent */
	private DiscoveryAgentImpl agent;

	/** discovery listener */
	private DiscoveryListener listener;

	/** Access code */
	private int accessCode;

	/** Discovery timeout */
	private int discoveryTimeout;

	public void run() {
		long start_time = System.currentTimeMillis();

		// create command
		StringBuffer args = new StringBuffer("discoverBTDevices");
		// The command is its name followed by the access code, each ended by a newline.
		args.append('\n').append(Integer.toString(accessCode)).append('\n');
		// repeat until addresses are received, discovery is canceled or
		// the timeout expires

		String addrsStr = null;
		// Because this is a do-while loop, at least one request is sent even with a timeout of 0.
		do {
			try {
				addrsStr = JSR082Controller.processCommand(
						2, args.toString());
			} catch (IOException e) {
				notifyDone(DiscoveryListener.INQUIRY_ERROR);
				return;
			}

			if (checkCanceled()) {
				return;
			}

			if (addrsStr != null) {
				// Each comma-separated entry is split at its first colon into an address and a
				// decimal class value. A malformed entry ends the inquiry with INQUIRY_ERROR, and
				// devices already reported stay reported.
				String[] addrsArr = Utilites.splitString(addrsStr, ',');
				for (int i = 0; i < addrsArr.length; i++) {
					if (checkCanceled()) {
						return;
					}

					RemoteDevice rem_dev = null;
					DeviceClass rem_rec = null;
					try {
						int index = addrsArr[i].indexOf(':');
						String addr = addrsArr[i].substring(0, index);
						rem_dev = agent.getRemoteDevice(addr);

						int rec = Integer.parseInt(addrsArr[i]
								.substring(index + 1));
						rem_rec = new DeviceClass(rec);
					} catch (Throwable e) {
						System.err
								.println("Internal Error: wrong dev disc information: "
										+ addrsArr[i]);
						notifyDone(DiscoveryListener.INQUIRY_ERROR);
						return;
					}

					// Exceptions thrown by the listener are printed and do not stop the loop.
					try {
						listener.deviceDiscovered(rem_dev, rem_rec);
					} catch (Throwable e) {
						e.printStackTrace();
					}
				}

				// The first non-null answer ends the inquiry without further polling.
				notifyDone(DiscoveryListener.INQUIRY_COMPLETED);
				return;
			}

			// An interrupt only cuts this wait short, and polling continues.
			try {
				Thread.sleep(DISCOVERING_RETRY_TIME);
			} catch (InterruptedException e) {
			}

		} while (System.currentTimeMillis() - start_time < discoveryTimeout);

		// Reaching the timeout without an answer still reports INQUIRY_COMPLETED, not an error.
		notifyDone(DiscoveryListener.INQUIRY_COMPLETED);
	}

	void initialize(int discoveryTimeout) {
		this.discoveryTimeout = discoveryTimeout;
	}

	synchronized void startDiscover(DiscoveryAgentImpl agent,
			DiscoveryListener listener, int accessCode) {
		// A second start throws until notifyDone has reset the state to READY.
		if (state != STATE_READY) {
			throw new RuntimeException(
					"Internal error: wrong device discoverer state: " + state);
		}

		this.agent = agent;
		this.listener = listener;
		this.accessCode = accessCode;
		state = STATE_RUNNING;

		(new Thread(this)).start();
	}

	synchronized void cancelDiscover() {
		// Canceling throws unless a discovery is running, including after it has already finished.
		if (state != STATE_RUNNING) {
			throw new RuntimeException(
					"Internal error: wrong device discoverer state: " + state);
		}

		state = STATE_CANCELED;
	}

	/**
	 * Checks whether the discovery was canceled and, if so, notifies
	 * the listener.
	 */
	private synchronized boolean checkCanceled() {
		if (state != STATE_CANCELED)
			return false;

		notifyDone(DiscoveryListener.INQUIRY_TERMINATED);
		return true;
	}

	/**
	 * The state is reset before the callbacks, so it is already READY when the listener runs.
	 */
	private synchronized void notifyDone(int discType) {
		// set state not running to allow new discoveries
		state = STATE_READY;

		try {
			listener.inquiryCompleted(discType);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		agent.inquiryCompleted();
	}
}
