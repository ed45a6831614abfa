/*
 * Rejects a double outside a closed range, or NaN, with an IllegalArgumentException.
 */
package com.sun.kvem.location;

class Util {
    
    static void checkRange(double val, double lo, double hi, String msg) {
        if (val < lo || val > hi)
            throw new IllegalArgumentException(msg + val);
        // NaN fails both comparisons, so only this separate check catches it.
        if (Double.isNaN(val))
            throw new IllegalArgumentException(msg + "NaN");
    }
    
}
