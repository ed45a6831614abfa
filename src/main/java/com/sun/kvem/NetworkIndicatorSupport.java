/*
 * Lets a device display a network indicator from an integer value.
 */
package com.sun.kvem;

public interface NetworkIndicatorSupport {
    void setNetworkIndicator(int value);
}
