package com.sonyericsson.sdkme.io.sstcp;

/**
 * Handles segments received for a port. Incoming segments are dispatched to
 * the <tt>SerialServerSocket</tt> or <tt>SerialSocketEngine</tt> registered
 * for the port they arrived on.
 * 
 *  
 */

abstract class SegmentHandler {
	/**
	 * Returns the buffer for the next read: the same segment if it was not kept, otherwise a
	 * replacement.
	 */
	abstract Segment handleSegment(Segment seg);
}
