/*
 * Tracks which orientations are allowed and starts with all four. set adds or removes one, and
 * because this is a set, repeating a call changes nothing.
 */
package com.sun.kvem;

import java.util.HashSet;
import java.util.Set;

public class SupportedOrientations {
    private Set<Orientation> set = new HashSet<Orientation>();
    
    public SupportedOrientations() {
        for (Orientation orient : Orientation.values()) {
            set.add(orient);
        }
    }
    
    public void set(final Orientation orient, final boolean supported) {
        if (supported) {
            set.add(orient);
        } else {
            set.remove(orient);
        }
    }
    
    public boolean contains(final Orientation orient) {
        return set.contains(orient);
    }
    
    /**
     * False only once every orientation has been removed.
     */
    public boolean hasSupportedOrientation() {
        return !set.isEmpty();
    }
}
