package com.sonyericsson.sdkme.common;

/**
 * One entry point (MIDlet class) of an installed MIDlet suite (tools.MidletEntry).
 */
public final class MidletEntry {

    /**
     * The owning suite. getStatusText reads its name, so a null suite makes that call throw
     * NullPointerException.
     */
    private final com.sonyericsson.sdkme.tools.MidletEntry suite;

    private final String name;

    private final String className;

    /**
     * Values are stored as given. None of them is checked.
     */
    public MidletEntry(com.sonyericsson.sdkme.tools.MidletEntry suite, String name, String className) {
        this.suite = suite;
        this.name = name;
        this.className = className;
    }

    public final String getName() {
        return name;
    }

    public final String getClassName() {
        return className;
    }

    public final com.sonyericsson.sdkme.tools.MidletEntry getSuite() {
        return suite;
    }

    /** Shown in the status line when the entry point is selected. */
    public final String getStatusText() {
        return suite.getName() + ": " + name + " - " + className;
    }

    /** Shown in lists and in the MIDlet tree. */
    public final String toString() {
        return name;
    }
}
