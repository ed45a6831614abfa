package com.sun.kvem.midp;

/**
 * Trace levels for "System.trace()".
 *
 */
class TraceLevel {
	/**
	 * Holds constants only and is never instantiated. The levels are the plain values 0, 1 and 2.
	 */
	private TraceLevel() {}

	/**
	 * No verbose trace output. Equivalent to zero.
	 */
	public static final int OFF = 0x0000;

	/**
	 * Normal verbose trace output. This level is set to enable simple verbose
	 * tracing output (method names, basic object/array info).
	 */
	public static final int NORMAL = 0x0001;

	/**
	 * Verbose verbose trace output. This level is set to enable very verbose
	 * tracing output (method arguments, stack frame info).
	 */
	public static final int VERBOSE = 0x0002;
}
