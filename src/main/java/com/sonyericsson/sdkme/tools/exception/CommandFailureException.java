package com.sonyericsson.sdkme.tools.exception;

/** Signals a command failure described by a text. */
@SuppressWarnings("serial")
public final class CommandFailureException extends CommandFormatException {

    String text = null;

    /**
     * getMessage stays null because the text is kept only in this field.
     */
    public CommandFailureException(String text) {
        super();
        this.text = text;
    }

    public final String getText() {
        return text;
    }
}
