/*
 * An ESLIPException that keeps the port name and its current owner as separate fields, so callers
 * can show them without parsing the message text.
 */
package com.sonyericsson.sdkme.io.eslip;

/**
 * Signals that the serial port is held by another application.
 */
public final class BusyPortException extends ESLIPException {

    private final String portName;

    private final String currentOwner;

    public BusyPortException(String portName, String currentOwner) {
        super("Port " + portName + " is in use by " + currentOwner);
        this.portName = portName;
        this.currentOwner = currentOwner;
    }

    public final String getPortName() {
        return portName;
    }

    public final String getCurrentOwner() {
        return currentOwner;
    }
}
