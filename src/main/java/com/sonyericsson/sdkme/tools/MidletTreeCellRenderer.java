package com.sonyericsson.sdkme.tools;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Custom renderer for JTree.
 *
 */
final class MidletTreeCellRenderer extends DefaultTreeCellRenderer {

    /**
     * Icon to show on nodes that are none of the known types.
     */
    ImageIcon notConnectedIcon = null;

    /**
     * Icon to show on the about node.
     */
    ImageIcon phoneIcon = null;

    /**
     * Icon to show on entry point nodes that are not running.
     */
    ImageIcon entryPointIcon = null;

    /**
     * Icon to show on the entry point node that is running.
     */
    ImageIcon runningIcon = null;

    /**
     * Icon to show on the midlet nodes.
     */
    ImageIcon midletIcon = null;

    /**
     * DeviceExplorer instance.
     */
    DeviceExplorer explorer;


    /**
     * Constructor
     */
    public MidletTreeCellRenderer(DeviceExplorer exp) {
        explorer = exp;

        // Create image icons.
        notConnectedIcon = new ImageIcon(ClassLoader.getSystemResource(exp.getDescription("midlets.notconnectedicon")));

        phoneIcon = new ImageIcon(ClassLoader.getSystemResource(exp.getDescription("midlets.phoneicon")));

        midletIcon = new ImageIcon(ClassLoader.getSystemResource(exp.getDescription("midlets.midleticon")));

        entryPointIcon = new ImageIcon(ClassLoader.getSystemResource(exp.getDescription("midlets.entrypointicon")));

        runningIcon = new ImageIcon(ClassLoader.getSystemResource(exp.getDescription("midlets.runningicon")));
    }

    /**
     * Invoked by Swing whenever the tree needs to be displayed.
     *
     */
    public final Component getTreeCellRendererComponent(JTree jTree,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean isExpanded,
                                                        boolean isLeaf,
                                                        int row,
                                                        boolean hasFocus) {
        // The superclass call sets the label text, colours and default icon; the icon and tooltip
        // chosen below replace that default for every node.
        super.getTreeCellRendererComponent(jTree,
                                           value,
                                           isSelected,
                                           isExpanded,
                                           isLeaf,
                                           row,
                                           hasFocus);
        // Get the actual object.
        DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode)value;
        // Every node reaching this renderer is cast to DefaultMutableTreeNode, so a tree built
        // with another node type would throw ClassCastException here.
        Object userObject = treeNode.getUserObject();
        int red = 0;
        int blue = 0;
        // AboutInfo, MidletEntry and entry point objects get their own icons; anything else
        // is shown as not connected.
        if (userObject instanceof AboutInfo) {
            setIcon(phoneIcon);
            // Remove any old tooltip.
            setToolTipText(null);

        } else if (userObject instanceof MidletEntry) {
            // Both the name MidletEntry and com.sonyericsson.sdkme.common.MidletEntry are tested;
            // the unqualified one resolves to this package, so the two branches handle different
            // classes.
            setIcon(midletIcon);
            MidletEntry entry = (MidletEntry)userObject;
            StringBuffer buf = new StringBuffer();
            buf.append(explorer.localize("common.midlet.vendor"));
            buf.append(": ");
            buf.append(entry.getLabel());
            buf.append(", ");
            buf.append(explorer.localize("common.midlet.version"));
            buf.append(":");
            buf.append(entry.getLocation());
            setToolTipText(buf.toString());

        } else if (userObject instanceof com.sonyericsson.sdkme.common.MidletEntry) {
            // Reference comparison: only the exact object held as the started entry gets the
            // running icon, not an equal copy.
            if (explorer.getStartedMidlet() == userObject) {
                setIcon(runningIcon);
            }
            else {
                setIcon(entryPointIcon);
            }
            // Set a tooltip.
            String tooltip = null;
            tooltip = explorer.localize("guitool.tree.midletoptions");
            setToolTipText(tooltip);

        } else {
            // The renderer component is reused for every row, so each branch sets or clears the
            // tooltip to stop a previous row's text showing here.
            setIcon(notConnectedIcon);
            // Remove any old tooltip.
            setToolTipText(null);
        }
        return this;
    }
}
