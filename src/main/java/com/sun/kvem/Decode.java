/*
 * Turns configuration text into ints, one value or a list split on commas, spaces, newlines and
 * tabs.
 */
package com.sun.kvem;

import java.util.StringTokenizer;

/**
 * Simple helper class for parsing integers with
 * <code>Integer.decode()</code>.
 */
public class Decode {
    public static int parseInt(String value) {
        return Integer.decode(value.trim()).intValue();
    }
    public static int[] parseIntList(String str, int array[]) {
        StringTokenizer tokens = new StringTokenizer(str, ", \n\t");
        if (array == null)
            array = new int[tokens.countTokens()];
        // Stops at whichever runs out first, array slots or tokens, so "1, 0x10" into a null array
        // gives {1, 16}.
        for(int i=0;i<array.length && tokens.hasMoreTokens();i++)
            array[i] = parseInt(tokens.nextToken());
        return array;
    }
}
