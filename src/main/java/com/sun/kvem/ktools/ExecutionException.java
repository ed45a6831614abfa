package com.sun.kvem.ktools;

/**
 * A build step (compiler, preverifier, jar, obfuscator) failed; the message, if any, says why.
 */
public class ExecutionException extends Exception {
    /**
     * For failures the tool has already reported itself.
     */
    public ExecutionException() {
    }

    public ExecutionException(String message) {
        super(message);
    }

    public ExecutionException(Throwable cause) {
        super(cause);
    }
}
