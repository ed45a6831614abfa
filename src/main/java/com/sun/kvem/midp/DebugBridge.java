/*
 * Keeps a static trace-type bit mask, starting at 0x20 and extended at class load from four
 * kvem.trace properties, plus a trace level, each with a getter and setter.
 */
package com.sun.kvem.midp;

import com.sun.kvem.Device;

/**
 * Holds the trace settings and prints debug messages
 * to standard output.
 */
public class DebugBridge {
    static int traceType = 0x20;
    static int traceLevel = 1;

    static {
        // Only the exact value "true" sets a bit, so a missing property leaves it clear; the
        // system property of the same name is passed to Device.getProperty as its second argument.
        if ("true".equals(Device.getProperty("kvem.trace.gc",
                System.getProperty("kvem.trace.gc")))) {
            traceType |= 0x80;
        }
        if ("true".equals(Device.getProperty("kvem.trace.exceptions",
                System.getProperty("kvem.trace.exceptions")))) {
            traceType |= 0x200;
        }
        if ("true".equals(Device.getProperty("kvem.trace.calls",
                System.getProperty("kvem.trace.calls")))) {
            traceType |= 0x40;
        }
        if ("true".equals(Device.getProperty("kvem.trace.class",
                System.getProperty("kvem.trace.class")))) {
            traceType |= 0x100;
        }
    }

    public static int getTraceType() {
        return traceType;
    }

    /**
     * Replaces the whole mask, discarding bits set from properties at class load.
     */
    public static void setTraceType(int type) {
        traceType = type;
    }

    public static int getTraceLevel() {
        return traceLevel;
    }

    public static void setTraceLevel(int level) {
        traceLevel = level;
    }

    public static void sendMessage(int type, byte[] message) {
        // Bytes are decoded with the platform default charset; the type argument is ignored.
        System.out.print(new String(message));
        System.out.flush();
    }

    public static void sendMessageW(int type, char[] message) {
        System.out.print(new String(message));
        System.out.flush();
    }

    public static int flushConsole() {
        return 0;
    }
}
