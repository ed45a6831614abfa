package com.sun.kvem.util;

/**
 * Simple MIME type helper (just a stub at the present time).
 *
 */
public class MIMETypeHelper {
    /**
     * The argument is never read, so any URL, even null, is accepted.
     */
    public static synchronized String getMIMEType(String sUrl) {
        // No MIME type is derived; always returns an empty string.
        return "";
    }
}
