package com.sun.kvem.netmon;

/**
 * The interface for producers to send messages
 *
 */

public interface MsgListener {
    /**
     * Called once per new message a producer hands to the monitor.
     */
    void post(DisplayableMsg msg);
}
