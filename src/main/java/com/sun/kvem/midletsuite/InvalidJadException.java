package com.sun.kvem.midletsuite;

import java.io.IOException;

/**
 * Thrown when a MIDlet suite's descriptor or manifest is not valid.
 * The reason code tells what is wrong; the extra data names the detail
 * (a message, an attribute or a file). It is an IOException, as the descriptor
 * is read while building the class path (Executor.makeClassPath).
 */
public class InvalidJadException extends IOException {

    private final String extraData;

    public InvalidJadException(int reason, String extraData) {
        // The message holds only the reason code; the detail text is kept apart and read back
        // through getExtraData.
        super("Reason = " + reason);
        this.extraData = extraData;
    }

    public String getExtraData() {
        return extraData;
    }
}
