/*
 * Renders every row of the category tree with one reused CheckboxNodeComponent. For each row it
 * copies the node's text and viewed flag into the component and picks the store icon for the root,
 * the category icon otherwise. It then chooses a tooltip by row, sets selection or normal colours,
 * hides the checkbox on the root and passes on the focus flag. CheckboxNodeEditor builds its own
 * instance to reuse this layout when editing.
 */
package com.sun.kvem.location.ui.lmsmanager.category;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

// renderer
public class CheckboxNodeRenderer extends DefaultTreeCellRenderer {
    private static Debug debug = Debug.create(CheckboxNodeRenderer.class);

	/**
	 * Directory under ToolkitDirs.LIB that holds the two node images.
	 */
	private final static String IMAGE_RESOURCES = ToolkitDirs.LIB + File.separator + "images" + File.separator;

	private static final int ICON_STORE = 0;
	private static final int ICON_CATEGORY = 1;
    
	private static final String IMAGE_NAME_STORE = "store.gif";
	private static final String IMAGE_NAME_CATEGORY = "category.gif";

    Color selectionForeground, selectionBackground,
          textForeground;
    
    CheckboxNodeComponent customComponent;

	/**
	 * Loaded from files in IMAGE_RESOURCES once per renderer, indexed by ICON_STORE and
	 * ICON_CATEGORY.
	 */
	ImageIcon[] icons = new ImageIcon[2];
    
    public CheckboxNodeRenderer() {
        customComponent = new CheckboxNodeComponent();

        // The tree font from the look and feel is applied only when one is defined.
        Font fontValue = UIManager.getFont("Tree.font");
        if (fontValue != null) {
            customComponent.setFont(fontValue);
        }

		icons[ICON_STORE] = new ImageIcon(IMAGE_RESOURCES + IMAGE_NAME_STORE);
		icons[ICON_CATEGORY] = new ImageIcon(IMAGE_RESOURCES + IMAGE_NAME_CATEGORY);
    }

    protected CheckboxNodeComponent getRenderer() {
        return customComponent;
    }

    protected JCheckBox getCheckBox() {
        return customComponent.cbNode;
    }

    public Dimension getCheckboxOffset() {
        return new Dimension(0, 0);
    }
            
    public Component getTreeCellRendererComponent(
        JTree tree,
        Object value,
        boolean selected,
        boolean expanded,
        boolean leaf,
        int row,
        boolean hasFocus) 
    {
        super.getTreeCellRendererComponent(tree, value, selected, expanded, 
            leaf, row, hasFocus);
        // The value must be a CategoryNode, or this cast throws ClassCastException.
        CategoryNode node = (CategoryNode) value;
    
        debug.println(3, "drawing tree node: " + node.getText() + " selected=" +
            selected + " hasFocus=" + hasFocus);
    
        customComponent.setText(node.getText());
        customComponent.setSelected(node.isViewed());
        // Only the root node gets the store icon; every other node shows the category icon.
        customComponent.setIcon(node.isRoot() ? 
            icons[ICON_STORE] : icons[ICON_CATEGORY]);

        // Row 0 gets the store tooltip, row 1 the built-in category tooltip, and later rows a
        // tooltip formatted with the node's text. Each reads the checkbox state set just above, so
        // the ON text is used while the box is unchecked and OFF while it is checked. For example,
        // an unchecked row 3 gets LMS_CATEGORY_ON_TOOLTIP with its name.
        if (row > 0) {
            // set tooltip
            // - for categories
            if (row == 1) {
                // - built-in category
                if (!customComponent.cbNode.isSelected()) {
                    customComponent.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_CATEGORY_BUILTIN_ON_TOOLTIP"));
                } else {
                    customComponent.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_CATEGORY_BUILTIN_OFF_TOOLTIP"));
                }
            } else {
                // - other categories
                if (!customComponent.cbNode.isSelected()) {
                    customComponent.setToolTipText(
                        ToolkitResources.format("LOCATION_EXT.LMS_CATEGORY_ON_TOOLTIP", node.getText()));
                } else {
                    customComponent.setToolTipText(
                        ToolkitResources.format("LOCATION_EXT.LMS_CATEGORY_OFF_TOOLTIP", node.getText()));
                }
            }
        } else {
            // - for store
            customComponent.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_STORE_TOOLTIP"));
        }

        // A focused row that is not selected also gets the selection colours.
        if (selected || hasFocus) {
            // Take a note that customComponent variable is referenced with 
            // this renderer and it's re-used for all rows, this is why 
            // both selection and non selection foreground/background
            // colors need to be set properly.
            customComponent.setForeground(getTextSelectionColor());
            customComponent.setBackground(getBackgroundSelectionColor());
        } else {
            customComponent.setForeground(getTextNonSelectionColor());
            customComponent.setBackground(getBackgroundNonSelectionColor());
        }
    
        // don't display checkbox for root
        customComponent.cbNode.setVisible(!node.isRoot());
    
        // Only records the flag; CheckboxNodeComponent.paint draws the border from it.
        customComponent.setFocus(hasFocus);
    
        return customComponent;
    }
}
