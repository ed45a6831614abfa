/*
 * Exposes the descriptor's screen pixels as packed ARGB ints.
 */
package com.sun.kvem.cdc;

public interface ImageDescriptorMBean {
    public int[] getData();
}
