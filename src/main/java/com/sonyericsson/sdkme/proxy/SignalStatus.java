package com.sonyericsson.sdkme.proxy;

/** Describes the connection status of a serial port's modem control signals, and the
 * possible hardware profiles that might account for that signal pattern.
 *
 */

public final class SignalStatus {
    public int state;
    String source;
    boolean[] signals;
    String[] connectedPorts = null;
    String[] disconnectedPorts = null;
    String[] ambiguousPorts = null;
    /**
     * Order matches the pin array built in SerialPortSignalReader: CTS, DSR, RING, CD.
     */
    private static final String[] signalNames = new String[] { "CTS", "DSR", "RING", "CD" };

    SignalStatus(String who, boolean[] modemSignals, String[] connections, String[] disconnections,
            String[] ambigous) {
        source = who;
        signals = modemSignals;
        connectedPorts = connections;
        disconnectedPorts = disconnections;
        ambiguousPorts = ambigous;

        // 1 = connected, 2 = disconnected, 3 = ambiguous
        if ((connectedPorts != null) && (disconnectedPorts == null) && (ambiguousPorts == null)) {
            state = 1;
        } else if ((connectedPorts == null) && (disconnectedPorts != null) && (ambiguousPorts == null)) {
            state = 2;
        } else {
            state = 3;
        }
    }

    /**
     * Asserts whether the port this signal status is associated with is in an ambiguous state
     * and needs some other discriminating factor to change to connected or disconnected.
     *
     * @return true if in the ambiguous state, false if connected or disconnected
     */
    public final boolean isAmbiguous() {
        // State 3 also covers an unknown driver and the case where every variant was contradicted.
        return (state == 3) ? true : false;
    }

    public final String toString() {
        String result = "INVALID";

        // Clear states print a single word; ambiguous ones print the raw pins and candidate
        // variants.
        switch (state) {
            case 1:
                result = "CONNECTED";
                break;
            case 2:
                result = "DISCONNECTED";
                break;
            case 3:
                result = describeSignals();
                break;
        }

        return result;
    }

    // private method to build a "(a, b, c)"-style list with a header into a stringbuffer

    private final void appendNamedList(StringBuffer sb, String header, String[] items) {
        sb.append(header);
        sb.append("(");
        // The items array must not be null; callers check before calling.
        for (int p = 0; p < items.length; p++) {
            if (p > 0) {
                sb.append(", ");
            }
            sb.append(items[p]);
        }
        sb.append(")");
    }

    // private method to output all the info we have

    private final String describeSignals() {
        StringBuffer result = new StringBuffer();

        // output the raw signals
        result.append("signal(");
        // Assumes at most four signals, since the names table has four entries.
        for (int p = 0; p < signals.length; p++) {
            if (p > 0) {
                result.append(", ");
            }
            result.append(signalNames[p]);
            result.append("=");
            result.append(signals[p]);
        }
        result.append(") from ");
        result.append(source);
        result.append(" maybe");

        // output any positive matches
        if (connectedPorts != null) {
            result.append(" ");
            appendNamedList(result, "connected", connectedPorts);
        }

        // output any obvious disconnects
        if (disconnectedPorts != null) {
            result.append(" ");
            appendNamedList(result, "disconnected", disconnectedPorts);
        }

        // propose the possible ambiguous matches
        if (ambiguousPorts != null) {
            result.append(" ");
            appendNamedList(result, "ambigous", ambiguousPorts);
        }

        return result.toString();
    }
}
