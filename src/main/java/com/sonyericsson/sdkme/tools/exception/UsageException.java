package com.sonyericsson.sdkme.tools.exception;

/** Signals a problem with command usage. */
@SuppressWarnings("serial")
public final class UsageException extends CommandFormatException {

    /** Extra message. */
    String extra = null;

    /** Value which caused the problem */
    String value = null;

    /** Position of the problem */
    int position = 0;

    public UsageException(String value) {
        // Records position 0 when none is given.
        this(value, 0);
    }

    public UsageException(String value, int position) {
        // No message is passed up, so the details are only available through the getters.
        super();
        this.position = position;
        this.value = value;
    }

    public final String getExtra() {
        return extra;
    }

    public final String getValue() {
        return value;
    }

    public final int getPosition() {
        return position;
    }
}
