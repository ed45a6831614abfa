package com.sun.kvem.midp.lcdui;

import com.sun.kvem.util.ToolkitResources;

/**
 * This class can be used to warn a developer who sets
 * a displayable as the current screen that calling
 * <code> Display.setCurrent(Displayable) </code> might
 * result in the calling thread blocking.
 */

public class DisplayBlocking {
    /**
     * Writes to standard output rather than throwing, so the caller's call to setCurrent proceeds
     * unchanged.
     */
    public static void warnPotentialBlocking() {
        System.out.println(ToolkitResources.getString("WARN_DISPLAY_BLOCKING"));
    }
}
