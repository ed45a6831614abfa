/*
 * Enumerates the ways a sensor can be connected, gives each constant a distinct single-bit id (1,
 * 2, 4 and 8), and maps lowercase names to constants.
 */
package com.sun.kvem.sensor.api;

/**
 * An enum that allows for identification of sensor as embedded, wired, remote,
 * and short-range wireless.
 */
public enum ConnectionType {
    EMBEDDED(0x01), REMOTE(0x02), SHORT_RANGE_WIRELESS(0x04), WIRED(0x08);

    private int num;

    private ConnectionType(int num) {
        this.num = num;
    }

    public int getId() {
        return num;
    }

    /**
     * Matching is exact and case-sensitive, so "Remote" throws IllegalArgumentException, and a
     * null argument throws NullPointerException.
     */
    public static ConnectionType getByString(String s) {
        if (s.equals("embedded")) {
            return EMBEDDED;
        } else if (s.equals("remote")) {
            return REMOTE;
        } else if (s.equals("short_range_wireless")) {
            return SHORT_RANGE_WIRELESS;
        } else if (s.equals("wired")) {
            return WIRED;
        } else {
            throw new IllegalArgumentException("Wrong context type name");
        }
    }
}
