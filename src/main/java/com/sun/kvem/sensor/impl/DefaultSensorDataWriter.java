/*
 * Shared single writer returned by getInstance; it encodes only Double and Integer values, and any
 * other type makes writeData throw UnsupportedOperationException.
 */
package com.sun.kvem.sensor.impl;

import java.io.ByteArrayOutputStream;

public class DefaultSensorDataWriter extends AbstractSensorDataWriter {

    private static final DefaultSensorDataWriter INSTANCE = new DefaultSensorDataWriter();

    public static DefaultSensorDataWriter getInstance(){
        return INSTANCE;
    }

    protected void writeObjectData(final ByteArrayOutputStream dataBuffer, final Object dObjectValue) {
        throw new UnsupportedOperationException();
    }
}
