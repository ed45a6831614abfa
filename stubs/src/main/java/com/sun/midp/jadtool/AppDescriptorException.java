// Stand-in for the MIDP tools' com.sun.midp.jadtool.AppDescriptorException (not served on Maven Central).
// Thrown when a JAD cannot be signed: unknown alias, no certificate, no private key.
package com.sun.midp.jadtool;

public class AppDescriptorException extends Exception {
    public AppDescriptorException(String message) {
        super(message);
    }
}
