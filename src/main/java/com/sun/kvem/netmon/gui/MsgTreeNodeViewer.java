package com.sun.kvem.netmon.gui;

import com.sun.kvem.netmon.MsgTreeNode;

import java.util.Properties;

import javax.swing.JComponent;

/**
 * Provides the method for viewing information about the node inside
 * the MsgTree control.
 */
public interface MsgTreeNodeViewer {

    /**
     * Used to display node's info
     *
     * @param node    node inside MsgTree
     * @return        viewer of node's info
     */
    public JComponent show(MsgTreeNode node);

    /**
     * Called when the node currently shown by this viewer changes its content.
     */
    public void nodeUpdated();

    /**
     * Sets the properties for the viewer.
     *
     * @param props    properties
     */
    public void setProperties(Properties props);
}
