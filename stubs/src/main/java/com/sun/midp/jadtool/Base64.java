// Stand-in for the MIDP tools' com.sun.midp.jadtool.Base64 (not served on Maven Central): the members the project calls.
// Base64 on one line, as JAD attribute values are written.
package com.sun.midp.jadtool;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
