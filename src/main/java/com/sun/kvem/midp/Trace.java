package com.sun.kvem.midp;

/**
 * Trace flags to be ORed together as the first argument to "System.trace()".
 *
 */
class Trace {
	/**
	 * Holds constants only and is never instantiated. Each flag is a distinct single bit, so flags
	 * combine with |. For example, STDOUT | STDERR gives 0x0030, and METHOD_CALLS | EXCEPTIONS
	 * gives 0x0240.
	 */
	private Trace() {
	}

	/**
	 * Print KVM's standard output. This flag is set to enable printing of
	 * stuff written to stdout by KVM.
	 */
	public static final int STDOUT = 0x0010;

	/**
	 * Print KVM's standard error. This flag is set to enable printing of stuff
	 * written to stderr by KVM.
	 */
	public static final int STDERR = 0x0020;

	/**
	 * Print every method as it is called. This flag is set to enable verbose
	 * printing of executed Java methods.
	 */
	public static final int METHOD_CALLS = 0x0040;

	/**
	 * Print every stage of garbage collection. This flag is set to enable
	 * verbose printing of garbage collection messages.
	 */
	public static final int GARBAGE_COLLECTION = 0x0080;

	/**
	 * Print every class load. This flag is set to enable verbose printing of
	 * class loading.
	 */
	public static final int CLASS_LOADING = 0x0100;

	/**
	 * Print stack trace whenever KVM "throws" an exception (well, creates one).
	 * This flag is set to enable printing stack traces of all exceptions thrown
	 * by KVM.
	 */
	public static final int EXCEPTIONS = 0x0200;

	/**
	 * Profiling. This flag is set to enable
	 * collecting profiling information.
	 */
	public static final int PROFILING = 0x0400;
}
