/*
 * Builds new String arrays by adding one element at either end, joining, slicing or copying a
 * collection, and returns a new array from each call.
 */
package com.sun.kvem.util;

import java.util.Collection;

public class StringArrayUtils {
    public static final String[] EMPTY_ARRAY = new String[0];

    /**
     * For example, prepend("a", {"b","c"}) gives {"a","b","c"}, and a null array throws
     * NullPointerException when strings.length is read.
     */
    public static String[] prepend(String s, String[] strings) {
        String[] result = new String[strings.length + 1];
        result[0] = s;
        System.arraycopy(strings, 0, result, 1, strings.length);
        return result;
    }
    
    public static String[] append(String s, String[] strings) {
        String[] result = new String[strings.length + 1];
        System.arraycopy(strings, 0, result, 0, strings.length);
        result[strings.length] = s;
        return result;
    }
    
    public static String[] concatenate(String[] first, String[] second) {
        return (String[])ArrayUtils.concatenate(first, second);
    }
    
    public static String[] subarray(String[] values, int from, int to) {
        return (String[])ArrayUtils.subarray(values, from, to);
    }

    public static String[] subarray(String[] values, int from) {
        return (String[])ArrayUtils.subarray(values, from);
    }
    
    /**
     * Passing the zero-length EMPTY_ARRAY makes toArray allocate a String array sized to the
     * collection, and a non-String element raises ArrayStoreException.
     */
    public static String[] create(Collection values) {
        return (String[])values.toArray(EMPTY_ARRAY);
    }
}
