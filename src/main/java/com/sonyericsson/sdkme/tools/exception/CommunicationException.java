/*
 * Checked exception for communication errors, built either with no message or with a given message
 * text.
 */
package com.sonyericsson.sdkme.tools.exception;

/**
 * An exception signaling a communication error.
 */
@SuppressWarnings("serial")
public final class CommunicationException extends Exception {

    public CommunicationException() {
        super();
    }

    public CommunicationException(String msg) {
        super(msg);
    }
}
