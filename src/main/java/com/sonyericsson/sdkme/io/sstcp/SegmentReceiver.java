/*
 * A daemon thread that reads raw segments from the controller's comm port, checks each one and
 * passes the good ones to the controller for dispatch by port pair. A segment is checked for
 * version 1, then for a header length equal to the bytes read, then for its checksum; a failure at
 * any step drops the segment and logs the running drop count. The loop runs until shutdown()
 * clears the flag or a read throws, which also stops SSTCP mode.
 */
package com.sonyericsson.sdkme.io.sstcp;

import com.sonyericsson.sdkme.common.SdkLogger;
import com.sonyericsson.sdkme.common.SdkUtil;
import com.sonyericsson.sdkme.common.SerialParameters;

import java.io.IOException;
import java.util.Properties;

final class SegmentReceiver extends Thread {

	private SerialSocketController controller;

	private String name;

	private SdkLogger log;

	/**
	 * Checked only at the top of each loop pass, so shutdown takes effect after the current read
	 * returns.
	 */
	private boolean running = true;

	private long droppedSegments = 0;

	private long idleReads = 0;

	private long errorCount = 0;

	private boolean traceReceive = false;

	private boolean tracePayload = false;

	SegmentReceiver(SerialSocketController controller, SdkLogger log) {
		super();

		setDaemon(true);

		this.controller = controller;
		this.log = log;

		name = "SerialSocketRcvDeMux(" + controller.getCommPort().getPortName()
				+ ")";
		setName(name);

		Properties config = SdkUtil.loadConfig();
		traceReceive = new Boolean(config
				.getProperty("proxy.trace.rcv", "false")).booleanValue();
		tracePayload = new Boolean(config.getProperty("proxy.trace.rcv.payload",
				"false")).booleanValue();
	}

	public final String toString() {
		return name;
	}

	public final void shutdown() {
		running = false;
	}

	public final void run() {
		int maxSegmentSize = controller.getMaxSegmentSize();
		// One segment serves as the read buffer; it is replaced only by what the controller hands
		// back after dispatch.
		Segment seg = new Segment(SerialParameters
				.maxSegmentSizeBytes(maxSegmentSize), maxSegmentSize);

		int readCount = 0;
		int fullCount = 0;

		while (running) {
			try {
				readCount = controller.getCommPort().readSegment(
						seg.getBuffer());
				if (readCount <= 0) {
					// Nothing read, try again
					idleReads++;
					continue;
				}
			} catch (IOException e) {
				// A link read failure is fatal for this thread: it returns and nothing here
				// restarts it.
				controller.stopSstcpMode();
				droppedSegments++;
				errorCount++;
				reportError(e);
				return;
			}

			if (traceReceive) {
				seg.dump("RCV", System.out, tracePayload);
			}

			// If the version is wrong, drop the segment
			if (seg.getVersion() != 1) {
				droppedSegments++;
				reportDrop();
				continue;
			}

			// If we did a short read or partial read, forget it.
			if (seg.getLength() != readCount) {
				droppedSegments++;
				reportDrop();
				continue;
			}

			// Verify the checksum, computed with the checksum field zeroed
			int receivedChecksum = seg.getChecksum();
			seg.setChecksum(0);

			// The header is parsed with the checksum field at zero, and the received value is
			// restored afterwards so handlers see the segment as it arrived.
			seg.parseHeader();
			int segmentChecksum = seg.computeChecksum();
			seg.setChecksum(receivedChecksum); // put back intact

			// If the transfer was screwed up, forget it.
			if (receivedChecksum != segmentChecksum) {
				droppedSegments++;
				reportDrop();
				continue;
			}

			// Dispatch to the handler for the port combination
			int destinationPort = seg.getDstPort();
			int sourcePort = seg.getSrcPort();
			// The returned segment is the buffer for the next read, so a handler that keeps this
			// one must give back a spare.
			seg = controller.receiveDataSegment(seg, destinationPort,
					sourcePort);
		}
	}

	/**
	 * A null exception makes reportError log only the drop count.
	 */
	private final void reportDrop() {
		reportError((Exception) null);
	}

	private final void reportError(Exception e) {
		if (e != null) {
			e.printStackTrace();
			log.log("Exception: " + e, 0);
		}

		log.log("SerialSocketRcvDeMux numDroppedSegments = " + droppedSegments,
				0);
	}
}
