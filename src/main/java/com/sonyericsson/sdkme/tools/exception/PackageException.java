package com.sonyericsson.sdkme.tools.exception;

/**
 * Signals a package problem, carrying a code and an optional label.
 * */
@SuppressWarnings("serial")
public final class PackageException extends CommandFormatException {

    /** specific code of the exception */
    int code;

    /** label of the exception */
    String label;

    /** Creates new PackageException instance with given code */
    public PackageException(int code) {
        // No message reaches the superclass, so callers read getCode and getLabel instead.
        super();
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

    /**
     * The label stays null until this is called.
     */
    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }
}
