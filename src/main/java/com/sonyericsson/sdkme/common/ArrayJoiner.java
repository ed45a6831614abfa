package com.sonyericsson.sdkme.common;

/**
 * Joins an array of objects into a string.
 */
public final class ArrayJoiner {
    /*
     * Lets not create this one.
     */
    private ArrayJoiner() {
    }

    /**
     * Null items give null; an empty array gives "".
     */
    public final static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < items.length; i++) {
            // Concatenating with "" turns a null element into "null" instead of throwing.
            joined.append(items[i] + "");
            if (i < items.length - 1) {
                joined.append(separator);
            }
        }
        return joined.toString();
    }
}
