package com.sun.kvem.util;

/**
 * Receives the search requests of a {@link FindDialog}.
 */
public interface FinderListener {

    /**
     * Finds the next occurrence of the text.
     *
     * @param text the text to look for
     * @param caseSensitive whether the case of the letters counts
     * @param wrap whether to go on from the start when the end is reached
     */
    void find(String text, boolean caseSensitive, boolean wrap);
}
