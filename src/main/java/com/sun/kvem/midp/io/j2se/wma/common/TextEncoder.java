package com.sun.kvem.midp.io.j2se.wma.common;

import java.io.ByteArrayOutputStream;

/**
 * Converts the text of a message between Java strings, UCS-2 bytes (two
 * bytes a character, high byte first) and the GSM 7-bit default alphabet
 * (one unpacked septet a byte; characters of the extension table take the
 * escape septet 0x1B and a second septet).
 */
public class TextEncoder {

    /** The GSM 7-bit default alphabet, indexed by septet. */
    private static final String GSM_ALPHABET =
        "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
        + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
        + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
        + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
        + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    private static final int ESCAPE = 0x1b;

    /** Characters of the extension table and the septets that follow the escape. */
    private static final String EXTENSION_CHARS = "\f^{}\\[~]|\u20ac";
    /**
     * Entry i is the septet for EXTENSION_CHARS.charAt(i), so both must keep the same order and
     * length. For example, the euro sign is written as 0x1B 0x65.
     */
    private static final byte[] EXTENSION_SEPTETS =
        {0x0a, 0x14, 0x28, 0x29, 0x2f, 0x3c, 0x3d, 0x3e, 0x40, 0x65};

    private TextEncoder() {
    }

    /**
     * @return the UCS-2 bytes of the string
     */
    public static byte[] toByteArray(String text) {
        // Each char becomes two bytes, high byte first. For example, 'A' (0x0041) becomes 0x00
        // 0x41. A character above U+FFFF is two surrogate chars, so it becomes four bytes.
        byte[] bytes = new byte[text.length() * 2];
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            bytes[2 * i] = (byte) (c >> 8);
            bytes[2 * i + 1] = (byte) c;
        }
        return bytes;
    }

    /**
     * @return the string of the UCS-2 bytes (an odd last byte is ignored)
     */
    public static String toString(byte[] ucs2) {
        StringBuffer text = new StringBuffer(ucs2.length / 2);
        // The test i + 1 < length stops before an odd last byte, so that byte is never read.
        for (int i = 0; i + 1 < ucs2.length; i += 2) {
            text.append((char) (((ucs2[i] & 0xff) << 8) | (ucs2[i + 1] & 0xff)));
        }
        return text.toString();
    }

    /**
     * Encodes UCS-2 bytes in the GSM 7-bit alphabet.
     *
     * @return the septets, or null if a character has no GSM 7-bit form
     */
    public static byte[] encode(byte[] ucs2) {
        String text = toString(ucs2);
        ByteArrayOutputStream septets = new ByteArrayOutputStream(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // U+001B sits at the escape position of the alphabet. Writing it as a septet would
            // make decode read the next septet as an extension, so it goes to the extension lookup
            // instead. It is not found there, so encode returns null.
            int code = (c == ESCAPE) ? -1 : GSM_ALPHABET.indexOf(c);
            if (code != -1) {
                septets.write(code);
                continue;
            }
            int ext = EXTENSION_CHARS.indexOf(c);
            if (ext == -1) {
                return null;
            }
            septets.write(ESCAPE);
            septets.write(EXTENSION_SEPTETS[ext]);
        }
        return septets.toByteArray();
    }

    /**
     * Decodes GSM 7-bit septets.
     *
     * @return the UCS-2 bytes of the text
     */
    public static byte[] decode(byte[] septets) {
        StringBuffer text = new StringBuffer(septets.length);
        for (int i = 0; i < septets.length; i++) {
            // Masking to 7 bits keeps code in 0..127, which are exactly the 128 entries of
            // GSM_ALPHABET, so charAt cannot go out of range.
            int code = septets[i] & 0x7f;
            // An escape as the last septet has no follower and decodes as the alphabet's own
            // character at 0x1B.
            if (code == ESCAPE && i + 1 < septets.length) {
                int next = septets[++i] & 0x7f;
                int ext = -1;
                for (int e = 0; e < EXTENSION_SEPTETS.length; e++) {
                    if (EXTENSION_SEPTETS[e] == next) {
                        ext = e;
                    }
                }
                // an unknown extension septet reads as its default character
                text.append(ext == -1 ? GSM_ALPHABET.charAt(next) : EXTENSION_CHARS.charAt(ext));
            } else {
                text.append(GSM_ALPHABET.charAt(code));
            }
        }
        return toByteArray(text.toString());
    }
}
