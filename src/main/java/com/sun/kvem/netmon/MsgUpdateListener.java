package com.sun.kvem.netmon;

/**
 * The interface for all classes interested by updates of
 * a monitor tree node.
 *
 */

public interface MsgUpdateListener {
    /**
     * structureChanged is true when nodes were added or removed, not just contents changed.
     */
    void msgUpdated(DisplayableMsg m, MsgTreeNode n, boolean structureChanged);
}
