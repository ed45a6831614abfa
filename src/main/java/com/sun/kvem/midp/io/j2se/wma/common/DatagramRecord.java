package com.sun.kvem.midp.io.j2se.wma.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The datagram form in which WMA clients, the WMA server and the device
 * exchange a message or one fragment of it: header lines
 * <code>Name: value</code>, an empty line, then the data bytes.
 * <p>
 * A fragment carries the headers Segments (number of fragments), Fragment
 * (its number, from 0), Fragment-Offset and Content-Length (size of the
 * whole message data); {@link #addData} joins fragments.
 */
public class DatagramRecord {

    /**
     * Header text is written and parsed in this charset, so changing it changes both sides of the
     * exchange.
     */
    private static final String CHARSET = "UTF-8";

    /** Headers in the order they were set. */
    private Map headers = new LinkedHashMap();

    /** The data: a fragment's own bytes, or the joined message data. */
    private byte[] data = new byte[0];

    /** Numbers of the fragments joined into data; null while data is one fragment. */
    private BitSet joined;

    /**
     * Sets a header; a null value removes it.
     */
    public void setHeader(String name, String value) {
        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    /**
     * @return the header's value, or null if it is not set
     */
    public String getHeader(String name) {
        return (String) headers.get(name);
    }

    public void setData(byte[] data) {
        this.data = data;
        joined = null;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * @return the headers and data packed for sending in a datagram
     */
    public byte[] getFormattedData() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(headerText().getBytes(CHARSET));
            out.write('\n');
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e.toString());
        }
        return out.toByteArray();
    }

    /**
     * Reads the headers and data from a packed datagram.
     *
     * @param buffer the datagram bytes
     * @param length the number of bytes used in buffer
     * @return false if the bytes hold no complete header block
     */
    public boolean parseData(byte[] buffer, int length) {
        headers.clear();
        joined = null;
        int start = 0;
        for (int i = 0; i < length; i++) {
            if (buffer[i] != '\n') {
                continue;
            }
            if (i == start) {
                // the empty line: the data follows
                data = new byte[length - i - 1];
                System.arraycopy(buffer, i + 1, data, 0, data.length);
                return true;
            }
            String line;
            try {
                line = new String(buffer, start, i - start, CHARSET);
            } catch (UnsupportedEncodingException e) {
                return false;
            }
            // The name ends at the first ": " and the value keeps the rest, so a value may itself
            // contain ": ". A line without ": " is dropped.
            int colon = line.indexOf(": ");
            if (colon != -1) {
                headers.put(line.substring(0, colon), line.substring(colon + 2));
            }
            start = i + 1;
        }
        // Without an empty line within length, the headers parsed so far stay set, but the data is
        // emptied.
        data = new byte[0];
        return false;
    }

    /**
     * Joins the data of the previous fragments of the same message to this
     * fragment's. Afterwards this record's data is the whole message data,
     * with the parts not yet received left as zeros.
     *
     * @param previous the record holding the earlier fragments, or null
     * @return true if the message is complete (also for an unfragmented one)
     * @exception IOException if a fragment does not fit in the message
     */
    public boolean addData(DatagramRecord previous) throws IOException {
        String segments = getHeader("Segments");
        int count = (segments == null) ? 1 : Integer.parseInt(segments);
        if (count <= 1) {
            return true;
        }
        // A fragmented record must carry Content-Length. A missing or non-numeric value makes
        // parseInt throw NumberFormatException.
        byte[] whole = new byte[Integer.parseInt(getHeader("Content-Length"))];
        BitSet got = new BitSet(count);
        if (previous != null) {
            // The earlier fragments go in first, so where offsets overlap, this fragment's bytes
            // win.
            previous.copyInto(whole, got);
        }
        copyInto(whole, got);
        data = whole;
        joined = got;
        // A fragment number received twice counts once. With Segments 3 and fragments 0 and 2
        // joined, cardinality is 2 and the message is not yet complete.
        return got.cardinality() >= count;
    }

    /**
     * A joined record copies its whole buffer and its fragment set, so the buffer must have the
     * message's length. A single fragment copies only its own bytes at Fragment-Offset.
     */
    private void copyInto(byte[] whole, BitSet got) throws IOException {
        if (joined != null) {
            if (data.length != whole.length) {
                throw new IOException("Fragment of another message");
            }
            System.arraycopy(data, 0, whole, 0, data.length);
            got.or(joined);
            return;
        }
        String offsetString = getHeader("Fragment-Offset");
        String fragment = getHeader("Fragment");
        int offset = (offsetString == null) ? 0 : Integer.parseInt(offsetString);
        if (offset < 0 || offset + data.length > whole.length) {
            throw new IOException("Fragment does not fit in the message");
        }
        System.arraycopy(data, 0, whole, offset, data.length);
        // A missing Fragment header counts as fragment 0. A negative number makes BitSet.set throw
        // IndexOutOfBoundsException.
        got.set((fragment == null) ? 0 : Integer.parseInt(fragment));
    }

    private String headerText() {
        StringBuffer text = new StringBuffer();
        for (Iterator i = headers.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            text.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        }
        return text.toString();
    }

    /**
     * @return the headers (addresses with their port), an empty line, then the data bytes
     *         one character a byte (for the WMA server's trace)
     */
    public String toString() {
        // ISO-8859-1 maps every byte to exactly one character, so any data can be shown without
        // decoding errors.
        return headerText() + '\n' + new String(data, StandardCharsets.ISO_8859_1);
    }
}
