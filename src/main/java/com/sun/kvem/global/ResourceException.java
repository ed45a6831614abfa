package com.sun.kvem.global;

/**
 * Thrown when a resource file (.res) or the resource directory structure
 * is not valid. The reason code tells what is wrong (5: invalid content,
 * 6: unknown resource); the message gives the detail. It is unchecked: the
 * resource reading code throws it from methods that do not declare it.
 */
public class ResourceException extends RuntimeException {

    private final int reason;

    public ResourceException(int reason, String message) {
        super(message);
        this.reason = reason;
    }

    /**
     * The reason code appears in parentheses between the class name and the message, so a printed
     * stack trace shows it.
     */
    public String toString() {
        return getClass().getName() + " (" + reason + "): " + getMessage();
    }
}
