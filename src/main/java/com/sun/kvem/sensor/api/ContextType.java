package com.sun.kvem.sensor.api;

/**
 * An enum that allows for identification of sensor as attached to user,
 * ambient, or device.
 */

public enum ContextType {
    USER("user"), DEVICE("device"), AMBIENT("ambient");

    private String label;

    private ContextType(String label) {
        this.label = label;
    }

    /**
     * The label equals the name getByString accepts, so toString and getByString round-trip.
     * Sensor.getURL also relies on this label.
     */
    @Override
    public String toString() {
        return label;
    }

    public static ContextType getByString(String s) {
        if (s.equals("user")) {
            return USER;
        } else if (s.equals("device")) {
            return DEVICE;
        } else if (s.equals("ambient")) {
            return AMBIENT;
        } else {
            throw new IllegalArgumentException("Wrong context type name");
        }
    }
}
