/*
 * Subclass of d built from a message and a b marker; the marker is ignored and only the message
 * reaches d.
 */
package org.xml.sax;

@SuppressWarnings("serial")
public final class g extends d {

    public g(String message, b marker) {
        super(message);
    }
}
