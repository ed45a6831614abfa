package com.sun.kvem.location;

/**
 * The address of a landmark on the toolkit's side (the device has its own
 * JSR-179 copy): text fields by their JSR-179 ids, 1 (extension) to 17
 * (phone number); a field not set is null.
 */
public class AddressInfo {

    /** The number of address fields. */
    static final int FIELDS = 17;

    /**
     * Field id n is kept at index n - 1, e.g. field 17 at index 16.
     */
    private final String[] fields = new String[FIELDS];

    public AddressInfo() {
    }

    public String getField(int field) {
        return fields[index(field)];
    }

    public void setField(int field, String value) {
        fields[index(field)] = value;
    }

    /**
     * Ids outside 1 to 17 throw IllegalArgumentException instead of an array index error.
     */
    private static int index(int field) {
        if (field < 1 || field > FIELDS) {
            throw new IllegalArgumentException("Unknown address field " + field);
        }
        return field - 1;
    }
}
