package com.sun.kvem.midp.io.j2se.wma;

import java.io.IOException;

/**
 * Thrown when the parts of a multipart message would exceed the size a
 * message may have.
 */
public class SizeExceededException extends IOException {

    /**
     * The reason becomes the message that getMessage returns.
     */
    public SizeExceededException(String reason) {
        super(reason);
    }
}
