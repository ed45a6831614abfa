/*
 * A growable array of Strings, used by Preverifier to build the command array for Runtime.exec.
 * Storage starts at four slots and grows to a power of two when needed; elementCount marks how
 * many slots are in use.
 */
package com.sun.kvem.ktools;

/**
 * Adds a little bit of elegance to the simple array of Strings.
 * 
 */
class StringArray {
    
    // <editor-fold defaultstate="collapsed" desc="fields">
    private String[] data = new String[4];
    
    /**
     * Slots at or beyond this index are unused.
     */
    private int elementCount = 0;
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="private methods">
    private int roundToAPowerOfTwo(int  c) {
        // Returns the smallest power of two strictly greater than c. For example, 5 gives 8, 4
        // also gives 8, and 0 gives 1.
        int result = 1;
        while (c > 0) {
            c /= 2;
            result *= 2;
        }
        return result;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="public API">    
    public void ensureCapacity(int size) {
        // If the program path plus ten arguments are appended, size 11 grows the array from 4 to
        // 16 slots.
        if (data.length < size) {
            String[] newData = new String[roundToAPowerOfTwo(size)];
            System.arraycopy(data, 0, newData, 0, elementCount);
            data = newData;
        }
    }
    
    public void append(String str) {
        ensureCapacity(elementCount + 1);
        data[elementCount] = str;
        ++elementCount;
    }
    
    public void append(String[] arr) {
        ensureCapacity(elementCount + arr.length);
        // This copies directly after the current elements, relying on the capacity ensured just
        // above.
        System.arraycopy(arr, 0, data, elementCount, arr.length);
        elementCount += arr.length;
        
    }
    
    public String[] getData() {
        // This returns the internal array itself, which may be longer than elementCount, and
        // returns null when the array is empty.
        return (elementCount == 0) ? null : data;
    }
    
    public String[] toStringArray() {
        String[] result = new String[elementCount];
        System.arraycopy(data, 0, result, 0, elementCount);
        // An empty array yields null rather than a zero-length array.
        return (elementCount == 0) ? null : result;
    }
    
    public String toString(
            String start, String delimiter, String end,
            boolean showQuote) {
        StringBuffer sb = new StringBuffer();
        sb.append(start);
        for (int i = 0; i < elementCount; ++i) {
            if (showQuote) {
                sb.append('"');
            }
            sb.append(data[i]);
            if (showQuote) {
                sb.append('"');
            }
            
            // The delimiter goes only between elements, never after the last one.
            if (i != (elementCount - 1)) {
                sb.append(delimiter);
            }
        }
        sb.append(end);
        
        return sb.toString();
    }
    
    /**
     * String for debugging.
     */
    public String toString() {
        // For example, this gives com.sun.kvem.ktools.StringArray["a", "b"].
        return toString(getClass().getName() + "[", ", ", "]", true);
    }
    
    // </editor-fold>
}
