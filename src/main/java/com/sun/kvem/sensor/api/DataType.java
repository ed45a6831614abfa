package com.sun.kvem.sensor.api;

/**
 * An enum that allows for identification of type of measurement as double,
 * int, or object
 **/

public enum DataType {
    DOUBLE(0x01), INTEGER(0x02), OBJECT(0x04);

    private int id;

    private DataType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * This is the inverse of getId. Any other id, including combined bits such as 0x03, throws
     * IllegalArgumentException.
     */
    public static DataType intToType(int id) {
        switch (id) {
            case 0x01:
                return DOUBLE;
            case 0x02:
                return INTEGER;
            case 0x04:
                return OBJECT;
            default:
                throw new IllegalArgumentException("Wrong Data Type id");
        }
    }
}
