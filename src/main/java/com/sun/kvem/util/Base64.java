package com.sun.kvem.util;

import java.io.IOException;

/**
 * Base64 decoding of the signatures stored in manifest attributes.
 */
public class Base64 {

    /**
     * Decodes Base64 text; line breaks in the text are skipped.
     *
     * @throws IOException if the text is not valid Base64
     */
    public static byte[] decode(String text) throws IOException {
        try {
            // The MIME decoder skips line separators and other characters outside the Base64
            // alphabet instead of failing.
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
