/*
 * Helpers that build new String arrays: one element added at either end, two arrays joined, a
 * slice, or the contents of a collection. prepend and append always allocate a fresh array one
 * longer than the input.
 */
package com.sun.kvem.util;

import java.util.Collection;

public class StringArrayUtils {
    public static final String[] EMPTY_ARRAY = new String[0];

    /**
     * The input is copied after the new first slot, so prepend("x", {"a","b"}) gives
     * {"x","a","b"}; a null array throws NullPointerException.
     */
    public static String[] prepend(String what, String[] array) {
        String[] result = new String[array.length + 1];
        result[0] = what;
        System.arraycopy(array, 0, result, 1, array.length);
        return result;
    }

    public static String[] append(String what, String[] array) {
        String[] result = new String[array.length + 1];
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = what;
        return result;
    }

    public static String[] concatenate(String[] a, String[] b) {
        return (String[])ArrayUtils.concatenate(a, b);
    }

    public static String[] subarray(String[] array, 
                                    int begin, int end) {
        return (String[])ArrayUtils.subarray(array, begin, end);
    }
    
    public static String[] subarray(String[] array, int begin) {
        return (String[])ArrayUtils.subarray(array, begin);
    }

    /**
     * The shared zero-length EMPTY_ARRAY makes toArray allocate a String array of the collection's
     * size; non-String elements make it throw ArrayStoreException.
     */
    public static String[] create(Collection c) {
        return (String[])c.toArray(EMPTY_ARRAY);
    }

}
