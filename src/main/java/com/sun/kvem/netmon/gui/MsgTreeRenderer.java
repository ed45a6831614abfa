package com.sun.kvem.netmon.gui;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.netmon.DisplayableMsg;
import com.sun.kvem.netmon.MsgTreeNode;
import com.sun.kvem.util.PropWrapper;

import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * This class is custom renderer for the JTree defined in the MsgView class.
 *
 */
class MsgTreeRenderer extends DefaultTreeCellRenderer  {

    /** The string suffixed to the default node type icon. */
    private final static String ICON_NAME_SUFIX = "-msg.gif";

    /** The font used to display the nodes. */
    Font defFont;

    /** The application image directory. */
    private String imageRoot = ToolkitDirs.LIB + "images" + File.separator;

    /** An  icon used to represent a msg node that couldn't be found. */
    private ImageIcon defaultIcon = new ImageIcon(imageRoot
            + "default-msg.gif");

    /** A cache for all the node icons. */
    private Hashtable iconCache = new Hashtable();

    /** The set of wrapped properties. */
    private PropWrapper props;

    /**
     * Creates a cache cell renderer for treenodes.
     * @param properties the set of properties for the tree display.
     * @param font the node font used to display the default node content.
     */
    public MsgTreeRenderer(Properties properties, Font font) {
        // Set property wrapper.
        props = new PropWrapper(properties, "kvem.netmon.tree.");

        // Initialize font
        defFont = font;
    }

    /**
     * Returns the component used for drawing the specified value. The method
     * compute the icon to be displayed corresponding to the node type.
     * @param tree the JTree in which we renderer treenodes.
     * @param value the current value of the component being rendered
     * @param sel true if the component is selected
     * @param expanded true if the component is expanded
     * @param leaf true if the component's value represents a leaf node
     * @param hasFocus true if the component has the focus
     * @return this DefaultTreeCellRenderer, configured to render the value
     */
    public Component getTreeCellRendererComponent(JTree tree,
            Object value, boolean sel, boolean expanded, boolean leaf,
            int row, boolean hasFocus) {
        // Store the selection and focus state
        this.selected = sel;
        // Both are protected fields of DefaultTreeCellRenderer that its paint code reads.
        this.hasFocus = hasFocus;

        // Reset the font
        setFont(defFont);

        // Sets the text color
        if (sel) {
            setForeground(getTextSelectionColor());
        } else {
            setForeground(getTextNonSelectionColor());
        }

        // Sets the icon, tool-tip and text
        if (value instanceof MsgTreeNode) {
            MsgTreeNode node = (MsgTreeNode) value;

            // Set the tree cell icons
            setIcon(node);

            // Set the tool-tip
            setToolTipText(node.getToolTip());

            if (node instanceof DisplayableMsg) {
                DisplayableMsg msg = (DisplayableMsg) node;

                // An incomplete message is shown in bold.
                if (!msg.isComplete()) {
                    setFont(defFont.deriveFont(Font.BOLD));
                }

                // Set the message preferences
                setText(msg.getTitle());
                // For messages, the tooltip is the title, replacing the node tooltip set above.
                setToolTipText(msg.getTitle());
            } else {
                setText(node.getTitle());
            }
        } else {
            // Objects that are not MsgTreeNodes get the default icon.
            setIcon(defaultIcon);

            // Set the tool-tip to the object.toString().
            setToolTipText(value.toString());
            // Set the text to the object.toString().
            setText(value.toString());
        }

        return this;
    }

    /**
     * Method used to find a corresponding Icon from the set of default ones.
     * @param name the resource name for the corresponding image.
     * @return The ImageIcon used to represent the <code>name</code> node.
     */
    ImageIcon getIcon(String name) {
        // Check if it is cached already
        ImageIcon icon = (ImageIcon) iconCache.get(name);
        // Only found icons are cached, so a missing image is looked up again on each call.
        if (icon != null) {
            return icon;
        }

        // Look for the corresponding image in the resource directory
        icon = new ImageIcon(imageRoot + name);
        // ImageIcon gives width -1 when the file could not be loaded, and that is how a missing
        // image is detected.
        if (icon.getIconWidth() == -1) {
            return null;
        }
        // Store the icon in its unique instance in the cache.
        iconCache.put(name, icon);
        return icon;
    }

    /**
     * Method used to find a corresponding icon from the set of default ones.
     * The type and the direction is extracted and composed to find a file
     * of the same name. An failing that a default one is used.
     * @param node the treenode we want to get the icon from.
     */
    private void setIcon(MsgTreeNode node) {
        int direction = node.getDirection();
        String type = node.getType();
        ImageIcon icon;

        // Display the corresponding icon containing the message type
        // and its direction (0 is out, 2 has no direction).
        if (direction == 2) {
            // display type msg
            icon = getIcon(node.getType() + ICON_NAME_SUFIX);
        } else {
            String name;
            if (direction == 0) {
                name = type + "-out.gif";
            } else {
                name = type + "-in.gif";
            }
            icon = getIcon(name);
            if (icon == null) {
                icon = getIcon(node.getType() + ICON_NAME_SUFIX);
            }
        }

        // If no icon was found, the default is displayed.
        if (icon == null) {
            icon = defaultIcon;
        }
        // Finally sets the icon.
        setIcon(icon);
    }
}
