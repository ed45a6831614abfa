/*
 * Adds writers for error tables, measurement ranges, string maps and strings on top of
 * DataOutputStream's encoding.
 */
package com.sun.kvem.sensor.impl;

import com.sun.kvem.sensor.api.MeasurementRange;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.SortedMap;

public class ExtDataOutputStream extends DataOutputStream {

    public ExtDataOutputStream(final OutputStream out) {
        super(out);
    }

    /**
     * Writes the count, then every key, then every message; a SortedMap yields both in ascending
     * key order, so the nth message belongs to the nth key.
     */
    public void writeErrors(final SortedMap<Integer,String> errors) throws IOException {
        writeInt(errors.size());
        for (Integer i: errors.keySet()){
            writeInt(i);
        }

        for (String message: errors.values()){
            writeString(message);
        }
    }

    /**
     * No count is written, only three doubles per range, so the reader must know how many ranges
     * follow.
     */
    public void writeMeasurementRanges(final MeasurementRange[] ranges) throws IOException {

        for (int j = 0; j < ranges.length; j++) {
            writeDouble(ranges[j].getSmallest().doubleValue());
            writeDouble(ranges[j].getLargest().doubleValue());
            writeDouble(ranges[j].getResolution().doubleValue());
        }
    }

    public void writeProperties(final Map<String,String> properties) throws IOException {
        writeInt(properties.size());
        for (String s: properties.keySet()){
            writeString(s);
            writeString(properties.get(s));
        }
    }

    /**
     * The length is the char count and each char then takes two bytes: "ab" becomes the int 2
     * followed by four bytes.
     */
    public final void writeString(final String s) throws IOException {
        this.writeInt(s.length());
        super.writeChars(s);
    }
}
