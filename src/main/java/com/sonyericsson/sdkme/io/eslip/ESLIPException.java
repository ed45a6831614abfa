package com.sonyericsson.sdkme.io.eslip;

/**
 * Signals that the serial link to the phone could not be opened, set up or used.
 */
public class ESLIPException extends Exception {

    /**
     * Carries only a message; no underlying cause is attached to this exception.
     */
    public ESLIPException(String message) {
        super(message);
    }
}
