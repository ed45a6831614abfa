/*
 * Holds one typed value in one of three fields chosen by the type: longValue for integers that fit
 * a long, booleanValue for BOOL, and value for strings, UUIDs, byte arrays and the Vector of a
 * sequence. Each constructor accepts only its own set of types and checks the value, so the
 * getters can trust the type tag. A getter asked for the wrong kind throws ClassCastException.
 * Sequences grow through addElement and are read through getValue.
 */
package com.sun.kvem.bluetooth;

import java.util.Vector;

/**
 * A typed value of a service record attribute: null, integers, booleans, UUIDs, strings, URLs
 * and sequences or alternatives of other elements.
 */
public class DataElement {

    public static final int NULL = 0x00;
    public static final int U_INT_1 = 0x08;
    public static final int U_INT_2 = 0x09;
    public static final int U_INT_4 = 0x0A;
    public static final int U_INT_8 = 0x0B;
    public static final int U_INT_16 = 0x0C;
    public static final int INT_1 = 0x10;
    public static final int INT_2 = 0x11;
    public static final int INT_4 = 0x12;
    public static final int INT_8 = 0x13;
    public static final int INT_16 = 0x14;
    public static final int URL = 0x40;
    public static final int UUID = 0x18;
    public static final int BOOL = 0x28;
    public static final int STRING = 0x20;
    public static final int DATSEQ = 0x30;
    public static final int DATALT = 0x38;

    /**
     * Set once by a constructor; it decides which of the other fields is meaningful.
     */
    private final int valueType;
    private long longValue;
    private boolean booleanValue;
    private Object value;

    /**
     * Creates a NULL element, or an empty DATSEQ or DATALT.
     */
    public DataElement(int valueType) {
        if (valueType != NULL && valueType != DATSEQ && valueType != DATALT) {
            throw new IllegalArgumentException("invalid type: " + valueType);
        }
        this.valueType = valueType;
        // A NULL element has no value, so getValue and getSize on it throw ClassCastException.
        if (valueType != NULL) {
            value = new Vector();
        }
    }

    /**
     * The only way to make a BOOL element; the other constructors reject that type.
     */
    public DataElement(boolean bool) {
        valueType = BOOL;
        booleanValue = bool;
    }

    /**
     * Creates an integer element; the value must fit the type.
     */
    public DataElement(int valueType, long value) {
        long min, max;
        // U_INT_8, U_INT_16 and INT_16 fall to the default here; the Object constructor builds
        // them from byte arrays.
        switch (valueType) {
        case U_INT_1: min = 0; max = 0xFFL; break;
        case U_INT_2: min = 0; max = 0xFFFFL; break;
        case U_INT_4: min = 0; max = 0xFFFFFFFFL; break;
        case INT_1: min = Byte.MIN_VALUE; max = Byte.MAX_VALUE; break;
        case INT_2: min = Short.MIN_VALUE; max = Short.MAX_VALUE; break;
        case INT_4: min = Integer.MIN_VALUE; max = Integer.MAX_VALUE; break;
        case INT_8: min = Long.MIN_VALUE; max = Long.MAX_VALUE; break;
        default:
            throw new IllegalArgumentException("invalid type: " + valueType);
        }
        // The bounds are inclusive: INT_1 takes -128 to 127, so 200 throws, and U_INT_4 takes 0 to
        // 4294967295.
        if (value < min || value > max) {
            throw new IllegalArgumentException("value out of range for type " + valueType);
        }
        this.valueType = valueType;
        longValue = value;
    }

    /**
     * Creates a URL, STRING, UUID, 16 byte or unsigned 8 byte integer element.
     */
    public DataElement(int valueType, Object value) {
        // Null is refused for every type, before the type is checked.
        if (value == null) {
            throw new IllegalArgumentException("value is null");
        }
        switch (valueType) {
        case URL:
        case STRING:
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("value is not a String");
            }
            break;
        case UUID:
            if (!(value instanceof com.sun.kvem.bluetooth.UUID)) {
                throw new IllegalArgumentException("value is not a UUID");
            }
            break;
        // The array must hold exactly 8 bytes; one of 7 or 9 bytes throws.
        case U_INT_8:
            if (!(value instanceof byte[]) || ((byte[]) value).length != 8) {
                throw new IllegalArgumentException("value is not a byte[8]");
            }
            break;
        case U_INT_16:
        case INT_16:
            if (!(value instanceof byte[]) || ((byte[]) value).length != 16) {
                throw new IllegalArgumentException("value is not a byte[16]");
            }
            break;
        default:
            throw new IllegalArgumentException("invalid type: " + valueType);
        }
        this.valueType = valueType;
        this.value = value;
    }

    public void addElement(DataElement elem) {
        elements().addElement(elem);
    }

    public int getSize() {
        return elements().size();
    }

    public int getDataType() {
        return valueType;
    }

    public long getLong() {
        // Covers only the integer types that the long constructor builds; byte-array integers are
        // read through getValue.
        switch (valueType) {
        case U_INT_1: case U_INT_2: case U_INT_4:
        case INT_1: case INT_2: case INT_4: case INT_8:
            return longValue;
        default:
            throw new ClassCastException("not an integer type: " + valueType);
        }
    }

    public boolean getBoolean() {
        if (valueType != BOOL) {
            throw new ClassCastException("not a BOOL: " + valueType);
        }
        return booleanValue;
    }

    /**
     * Returns the String, UUID or byte[] value, or an Enumeration over a copy of a sequence.
     */
    public Object getValue() {
        switch (valueType) {
        case URL: case STRING: case UUID: case U_INT_8: case U_INT_16: case INT_16:
            return value;
        case DATSEQ: case DATALT:
            // The enumeration runs over a clone of the Vector, so elements added later through
            // addElement do not show up in an enumeration already taken.
            return ((Vector) ((Vector) value).clone()).elements();
        default:
            throw new ClassCastException("no object value for type " + valueType);
        }
    }

    private Vector elements() {
        // getSize and addElement on an element that is not a sequence throw here, for example
        // getSize on a STRING.
        if (valueType != DATSEQ && valueType != DATALT) {
            throw new ClassCastException("not a DATSEQ or DATALT: " + valueType);
        }
        return (Vector) value;
    }
}
