package com.sun.kvem.netmon;

import java.util.Date;

import javax.swing.tree.MutableTreeNode;

/**
 * The interface for all Monitor tree nodes excepted the
 * root node
 *
 */

public interface MsgTreeNode extends MutableTreeNode {
    /**
     * Direction values used by producers and receivers when adding data.
     */
    static final public int CLIENT2SERVER = 0;
    static final public int SERVER2CLIENT = 1;
    /**
     * Used for nodes that carry no traffic of their own.
     */
    static final public int NO_DIRECTION  = 2;

    /**
     * The direction can be CLIENT2SERVER, SERVER2CLIENT
     * or NO_DIRECTION
     */
    int getDirection();
    /**
     * The title to display in the monitor UI.
     */
    String getTitle();
    /**
     * The tool tip to display in the monitor UI.
     */
    String getToolTip();
    /**
     * The type of the message.
     * E.g. btgoep, socket...
     */
    String getType();
    /**
     * The default type that is used to select the icon in the
     * monitor UI.
     */
    String getDefaultType();
    /**
     * The date when the message has been created.
     */
    Date getStartDate();
    /**
     * The date when the message has been modified.
     * If the message is complete this date indicates the time when
     * the message has been closed.
     */
    Date getEndDate();
    /**
     * Returnes the DisplayableMsg that contains this tree node.
     * All nodes of a message have the same parent.
     */
    DisplayableMsg getDisplayableMsg();
}
