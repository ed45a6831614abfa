package com.sonyericsson.sdkme.tools.exception;

/** Exception signaling that a command is wrong */
@SuppressWarnings("serial")
public class CommandFormatException extends Exception {

    /**
     * Not final: PackageException, UsageException and CommandFailureException extend this class.
     */
    public CommandFormatException() {
        super();
    }

    public CommandFormatException(String msg) {
        super(msg);
    }
}
