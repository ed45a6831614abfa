/*
 * Checked exception for an absent property, with an optional message.
 */
package com.sun.kvem.util;

class PropertyDoesntExist extends Exception {
    public PropertyDoesntExist () {
    }

    public PropertyDoesntExist (String s) {
        super(s);
    }
}
