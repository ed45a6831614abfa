package com.sonyericsson.sdkme.tools.exception;

/**
 * An exception signaling an installation error.
 */
public final class InstallException extends Exception {
	/**
	 * Extends Exception directly, so catching CommandFormatException does not catch it.
	 */
	public InstallException() {
		super();
	}

	public InstallException(String msg) {
		super(msg);
	}
}
