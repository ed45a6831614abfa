package com.sun.kvem.netmon;

/**
 * The exception thrown when some error occur during XML parsing
 *
 */

public class SyntaxErrorException extends Exception {
    /**
     * Thrown by readXML when a stored value cannot be parsed.
     */
    public SyntaxErrorException() {
        super();
    }
    public SyntaxErrorException(String s) {
        super(s);
    }
    public SyntaxErrorException(Throwable t) {
        super(t);
    }
}
