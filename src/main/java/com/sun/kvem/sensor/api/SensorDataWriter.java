package com.sun.kvem.sensor.api;

import com.sun.kvem.sensor.model.Data;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>
 * Defines a method for writing {@link Data} to streams.
 */
public interface SensorDataWriter {

    /**
     * Writes data measured by the given proxy into the stream. Failures surface as IOException.
     */
    void writeData(ByteArrayOutputStream outputStream, SensorProxy proxy, Data data) throws IOException;
}
