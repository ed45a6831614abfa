package com.sun.kvem.lime;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Converts one Java type to and from its LIME wire form; DataManager keeps one handler per type.
 */
public interface DataHandler extends LimeConstants {

    /** The wire type number (one of the TYPE_ constants, TYPE_ARRAY set for arrays). */
    public int getTypeNumber();

    /**
     * Writes the value in this type's wire form. The caller flushes the stream.
     */
    public void writeData(DataOutputStream out, Object value) throws IOException;

    /**
     * Reads one value in the same form that writeData produces.
     */
    public Object readData(DataInputStream in) throws IOException;
}
