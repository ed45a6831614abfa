package com.sun.kvem.bluetooth;

/**
 * A 128-bit universally unique identifier. Short (16 or 32 bit) values stand for the 128-bit
 * value built on the Bluetooth base UUID 00000000-0000-1000-8000-00805F9B34FB.
 */
public class UUID {

    private static final long BASE_HIGH = 0x0000000000001000L;
    private static final long BASE_LOW = 0x800000805F9B34FBL;

    private final long high;
    private final long low;

    /**
     * Creates a UUID from a 16-bit or 32-bit value.
     */
    public UUID(long uuidValue) {
        if (uuidValue < 0 || uuidValue > 0xFFFFFFFFL) {
            throw new IllegalArgumentException("uuidValue is not in the range [0, 2^32 -1]");
        }
        // The short value fills the top 32 bits of the high half over the base, e.g. 0x1101 gives
        // high 0x0000110100001000 and the base low half.
        high = (uuidValue << 32) | BASE_HIGH;
        low = BASE_LOW;
    }

    /**
     * Creates a UUID from hex digits: 4 or 8 of them for a short UUID, 1 to 32 for a long one.
     */
    public UUID(String uuidValue, boolean shortUUID) {
        if (uuidValue == null) {
            throw new NullPointerException("uuidValue is null");
        }
        int len = uuidValue.length();
        // A short UUID must be exactly 4 or 8 digits; a long one may omit leading zeros, up to 32
        // digits.
        if (shortUUID ? (len != 4 && len != 8) : (len < 1 || len > 32)) {
            throw new IllegalArgumentException("wrong length of uuidValue: " + uuidValue);
        }
        for (int i = 0; i < len; i++) {
            if (Character.digit(uuidValue.charAt(i), 16) == -1) {
                throw new NumberFormatException("not a hex value: " + uuidValue);
            }
        }
        if (shortUUID) {
            high = (Long.parseLong(uuidValue, 16) << 32) | BASE_HIGH;
            low = BASE_LOW;
        } else {
            // Left-pads to 32 digits so the first 16 form the high half, e.g. "1" gives 31 zeros
            // then 1, so high 0 and low 1.
            String padded = "00000000000000000000000000000000".substring(len) + uuidValue;
            // Unsigned parsing is required because 16 hex digits can exceed Long.MAX_VALUE, e.g. a
            // leading 8 or higher.
            high = Long.parseUnsignedLong(padded.substring(0, 16), 16);
            low = Long.parseUnsignedLong(padded.substring(16), 16);
        }
    }

    /**
     * Returns the 128-bit value in upper-case hex, without leading zeros.
     */
    public String toString() {
        String s = String.format("%016X%016X", high, low);
        int i = 0;
        // The loop stops before the last character, so at least one digit is always returned.
        while (i < s.length() - 1 && s.charAt(i) == '0') {
            i++;
        }
        return s.substring(i);
    }

    public boolean equals(Object value) {
        return value instanceof UUID && ((UUID) value).high == high && ((UUID) value).low == low;
    }

    public int hashCode() {
        // Folds both halves into 32 bits; equals compares both halves, so equal UUIDs always hash
        // alike.
        return (int) (high ^ (high >>> 32) ^ low ^ (low >>> 32));
    }
}
