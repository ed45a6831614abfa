package com.sun.kvem.memorymon;

import com.sun.kvem.environment.ToolkitDirs;

import java.awt.Component;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer that gives nodes allocating in the current pass their own icon.
 */
class MyRenderer extends DefaultTreeCellRenderer {

        /**
         * Loaded once per renderer from the images folder under the toolkit library directory.
         */
        ImageIcon icon = new ImageIcon
            (ToolkitDirs.LIB + "images" + File.separator + "default-msg.gif");

        public MyRenderer() {
        }

        /**
         * Method for rendering cells; allocating nodes get a special icon.
         * @param tree is the tree being rendered.
         * @param value is the node to render.
         * @param sel is were the item isselected.
         * @param expanded is whether the node is expanded.
         * @param leaf is whether the node is a leaf.
         * @param row is the row of the node.
         * @param hasFocus is if item has focus.
         * @return is the Component that renders the specified values.
         */
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean sel,
                                                      boolean expanded,
                                                      boolean leaf, int row,
                                                      boolean hasFocus) {
            // The superclass sets up the label and default icon first; only allocating nodes get
            // that icon replaced.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            // Every rendered value must be a MyTreeNode, or this throws ClassCastException.
            MyTreeNode theNode = (MyTreeNode)value;
            if (theNode.isAllocating())
                setIcon(icon);

            return this;

        }
}
