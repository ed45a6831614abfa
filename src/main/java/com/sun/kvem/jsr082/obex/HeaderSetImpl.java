/*
 * Holds OBEX headers in a table keyed by header ID and converts them to and from the packet
 * encoding. Applications fill a set through setHeader, which checks each value's class against the
 * form given by the ID's two high bits. decode fills a set through setInternal without those
 * checks. encode writes every stored header, while decode walks a received packet, storing headers
 * in the set and passing BODY and END_OF_BODY data to a separate stream. getResponseCode only
 * answers for a set built with a response code.
 */
package com.sun.kvem.jsr082.obex;

import com.sun.kvem.obex.HeaderSet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;

/**
 * Header set of OBEX requests and responses, and the header encoding of OBEX packets. The two
 * high bits of a header ID give its encoding: 0 text (UTF-16, null terminated), 1 byte sequence,
 * both with a 2-byte length that counts the ID and length bytes; 2 one byte; 3 four bytes.
 */
public class HeaderSetImpl implements HeaderSet {

    /**
     * Header IDs that the session writes itself, which setHeader refuses; decode still stores the
     * last three of them through setInternal.
     */
    static final int BODY = 0x48;
    static final int END_OF_BODY = 0x49;
    static final int CONNECTION_ID = 0xCB;
    static final int AUTH_CHALLENGE = 0x4D;
    static final int AUTH_RESPONSE = 0x4E;

    /**
     * Maps Integer header IDs to a String, byte[], Byte, Long or Calendar value; each ID holds one
     * value, and a later put replaces an earlier one.
     */
    private final Hashtable headers = new Hashtable();
    /**
     * -1 marks a set with no response code, which getResponseCode turns into an IOException.
     */
    private int responseCode = -1;

    public HeaderSetImpl() {
    }

    HeaderSetImpl(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setHeader(int headerID, Object headerValue) {
        // IDs outside 0 to 255 cannot fit the one-byte ID field, and the listed IDs belong to the
        // session layer.
        if (headerID < 0 || headerID > 0xFF || headerID == BODY || headerID == END_OF_BODY
                || headerID == CONNECTION_ID || headerID == AUTH_CHALLENGE
                || headerID == AUTH_RESPONSE) {
            throw new IllegalArgumentException("invalid header ID: " + headerID);
        }
        Integer key = Integer.valueOf(headerID);
        // A null value removes the header, so setHeader(id, null) clears it.
        if (headerValue == null) {
            headers.remove(key);
            return;
        }
        Class expected;
        // The time and type IDs are checked first because their value class differs from what
        // their ID bits alone give; other IDs follow the two high bits, e.g. 0xC3 >> 6 is 3, which
        // calls for a Long.
        if (headerID == TIME_ISO_8601 || headerID == TIME_4_BYTE) {
            expected = Calendar.class;
        } else if (headerID == TYPE) {
            expected = String.class;
        } else {
            switch (headerID >> 6) {
            case 0: expected = String.class; break;
            case 1: expected = byte[].class; break;
            case 2: expected = Byte.class; break;
            default: expected = Long.class; break;
            }
        }
        if (!expected.isInstance(headerValue)) {
            throw new IllegalArgumentException("header 0x" + Integer.toHexString(headerID)
                + " takes a " + expected.getName());
        }
        // A four-byte header holds an unsigned 32-bit value, so only 0 to 0xFFFFFFFF fits the four
        // bytes encode writes.
        if (headerValue instanceof Long) {
            long v = ((Long) headerValue).longValue();
            if (v < 0 || v > 0xFFFFFFFFL) {
                throw new IllegalArgumentException("value out of range: " + v);
            }
        }
        headers.put(key, headerValue);
    }

    /** Sets a header that applications may not set. */
    void setInternal(int headerID, Object value) {
        // Unlike setHeader there is no check of ID or value class, which lets decode store
        // whatever the packet carried.
        headers.put(Integer.valueOf(headerID), value);
    }

    public Object getHeader(int headerID) {
        if (headerID < 0 || headerID > 0xFF) {
            throw new IllegalArgumentException("invalid header ID: " + headerID);
        }
        // Returns null when the header is not in the set.
        return headers.get(Integer.valueOf(headerID));
    }

    public int getResponseCode() throws IOException {
        if (responseCode == -1) {
            throw new IOException("not a received response");
        }
        return responseCode;
    }

    void merge(HeaderSetImpl other) {
        // Headers of other replace any with the same ID here; this set's other headers stay.
        headers.putAll(other.headers);
    }

    /**
     * Writes the headers in OBEX encoding.
     */
    byte[] encode() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Headers come out in the Hashtable's enumeration order, which need not match the order
        // they were set.
        for (Enumeration e = headers.keys(); e.hasMoreElements();) {
            int id = ((Integer) e.nextElement()).intValue();
            encode(out, id, headers.get(Integer.valueOf(id)));
        }
        return out.toByteArray();
    }

    static void encode(ByteArrayOutputStream out, int id, Object value) throws IOException {
        byte[] data;
        switch (id >> 6) {
        case 0:
            // Text gets a null terminator before UTF-16BE encoding: "ab" becomes 6 bytes, so the
            // header is 9 bytes with length bytes 0x00 0x09.
            data = (((String) value) + '\0').getBytes("UTF-16BE");
            break;
        case 1:
            // Where TYPE or TIME_ISO_8601 fall in this range they are written as ISO-8859-1 text,
            // TYPE null terminated and the time as yyyyMMddTHHmmssZ in UTC; any other ID here
            // needs a byte[].
            if (id == TYPE) {
                data = (((String) value) + '\0').getBytes("ISO-8859-1");
            } else if (id == TIME_ISO_8601) {
                data = isoFormat().format(((Calendar) value).getTime()).getBytes("ISO-8859-1");
            } else {
                data = (byte[]) value;
            }
            break;
        case 2:
            out.write(id);
            out.write(((Byte) value).byteValue());
            return;
        default:
            // TIME_4_BYTE becomes seconds since 1970 UTC; each write keeps only the low byte, so
            // 0x01020304 goes out big-endian as 01 02 03 04.
            long v = (id == TIME_4_BYTE)
                ? ((Calendar) value).getTime().getTime() / 1000 : ((Long) value).longValue();
            out.write(id);
            out.write((int) (v >> 24));
            out.write((int) (v >> 16));
            out.write((int) (v >> 8));
            out.write((int) v);
            return;
        }
        // The length counts the ID and the two length bytes, so data may be at most 0xFFFC bytes.
        if (data.length + 3 > 0xFFFF) {
            throw new IOException("header too long: 0x" + Integer.toHexString(id));
        }
        out.write(id);
        out.write((data.length + 3) >> 8);
        out.write(data.length + 3);
        out.write(data);
    }

    /**
     * Reads the headers of a packet from off to end. BODY and END_OF_BODY data go to body.
     *
     * @return true if a BODY or END_OF_BODY header was read
     */
    static boolean decode(byte[] packet, int off, int end, HeaderSetImpl set,
                          ByteArrayOutputStream body) throws IOException {
        boolean hasBody = false;
        while (off < end) {
            // Each pass reads one header and advances off by its full length len; the two high
            // bits pick the form, as in encode.
            int id = packet[off] & 0xFF;
            Object value;
            int len;
            switch (id >> 6) {
            case 2:
                len = 2;
                value = Byte.valueOf(packet[off + 1]);
                break;
            case 3:
                len = 5;
                // Masking with 0xFFL reads bytes with the high bit set as unsigned, so FF FF FF FF
                // gives 4294967295 rather than -1.
                long v = ((packet[off + 1] & 0xFFL) << 24) | ((packet[off + 2] & 0xFFL) << 16)
                    | ((packet[off + 3] & 0xFFL) << 8) | (packet[off + 4] & 0xFFL);
                if (id == TIME_4_BYTE) {
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    c.setTime(new java.util.Date(v * 1000));
                    value = c;
                } else {
                    value = Long.valueOf(v);
                }
                break;
            default:
                // Three bytes must be present to read the length; the length includes them, so a
                // value below 3 or one reaching past end is rejected.
                if (off + 3 > end) {
                    throw new IOException("bad header");
                }
                len = ((packet[off + 1] & 0xFF) << 8) | (packet[off + 2] & 0xFF);
                if (len < 3 || off + len > end) {
                    throw new IOException("bad header length");
                }
                value = decodeSequence(id, packet, off + 3, len - 3);
                break;
            }
            if (off + len > end) {
                throw new IOException("bad header");
            }
            // Body data is appended to body in arrival order, so BODY headers from one or more
            // packets join up; when body is null the data is dropped.
            if (id == BODY || id == END_OF_BODY) {
                if (body != null) {
                    body.write((byte[]) value);
                }
                hasBody = true;
            } else {
                set.setInternal(id, value);
            }
            off += len;
        }
        return hasBody;
    }

    private static Object decodeSequence(int id, byte[] packet, int off, int len)
            throws IOException {
        // Text headers lose one trailing null; a string without one is kept whole.
        if ((id >> 6) == 0) {
            String s = new String(packet, off, len, "UTF-16BE");
            return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
        }
        if (id == TYPE) {
            String s = new String(packet, off, len, "ISO-8859-1");
            return s.endsWith("\0") ? s.substring(0, s.length() - 1) : s;
        }
        // A time without a trailing Z is read as local time: the formatter switches to the default
        // zone, and the Z is appended only so the pattern's literal Z matches.
        if (id == TIME_ISO_8601) {
            String s = new String(packet, off, len, "ISO-8859-1");
            SimpleDateFormat format = isoFormat();
            if (!s.endsWith("Z")) {
                format.setTimeZone(TimeZone.getDefault());
                s = s + "Z";
            }
            Calendar c = Calendar.getInstance();
            try {
                c.setTime(format.parse(s));
            } catch (ParseException e) {
                throw new IOException("bad time header: " + s);
            }
            return c;
        }
        // Plain byte sequences are copied, so the stored value does not share the packet array.
        byte[] data = new byte[len];
        System.arraycopy(packet, off, data, 0, len);
        return data;
    }

    private static SimpleDateFormat isoFormat() {
        // A new formatter is built for each call, because SimpleDateFormat keeps state and
        // decodeSequence changes its time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
