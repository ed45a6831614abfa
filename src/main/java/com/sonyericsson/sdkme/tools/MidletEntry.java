package com.sonyericsson.sdkme.tools;

import java.util.Iterator;
import java.util.Vector;

/**
 * A MIDlet suite installed on the phone, as the midlets and details commands describe it: name,
 * id, version, vendor, RMS size and its entry points (common.MidletEntry).
 */
public final class MidletEntry {

    private final String name;

    private final String id;

    /** The suite's version. */
    private String location = "";

    /** The suite's vendor. */
    private String label = "";

    /** The suite's RMS size in bytes. */
    private String status = "";

    private final Vector entries = new Vector();

    public MidletEntry(String name, String id) {
        this.name = name;
        this.id = id;
    }

    public final void addEntry(String entryName, String className) {
        // Each entry point keeps a reference back to this suite.
        entries.add(new com.sonyericsson.sdkme.common.MidletEntry(this, entryName, className));
    }

    public final Iterator entryIterator() {
        // The iterator is over the live Vector, not a copy.
        return entries.iterator();
    }

    public final int getEntryCount() {
        return entries.size();
    }

    public final String getName() {
        return name;
    }

    public final String getId() {
        return id;
    }

    public final void setLocation(String location) {
        this.location = location;
    }

    public final String getLocation() {
        return location;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public final void setStatus(String status) {
        this.status = status;
    }

    public final String getStatus() {
        return status;
    }

    /** Shown in the MIDlet tree. */
    public final String toString() {
        // The tree label is the name only; the id is not shown.
        return name;
    }
}
