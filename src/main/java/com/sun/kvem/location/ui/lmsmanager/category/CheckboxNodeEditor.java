/*
 * Edits a category tree node by showing the same row component the renderer draws, and toggles the
 * node's viewed flag when its checkbox changes. Each edit gets a new CheckboxNodeRenderer and a
 * one-shot item listener that flips the flag, stops editing and detaches itself. The node's
 * SelectableCategory is recorded as the editor value.
 */
package com.sun.kvem.location.ui.lmsmanager.category;

import com.sun.kvem.environment.Debug;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JTree;
import javax.swing.tree.TreeCellEditor;

public class CheckboxNodeEditor extends AbstractCellEditor implements TreeCellEditor {
    private static Debug debug = Debug.create(CheckboxNodeEditor.class);

    ItemListener itemListener;

    CheckboxNodeRenderer customRenderer;

    SelectableCategory scategory;

    public Object getCellEditorValue() {
        return scategory;
    }

    protected boolean canEditImmediately(EventObject event) {
        return false;
    }

    public Component getTreeCellEditorComponent(final JTree tree, Object value,
        boolean selected, boolean expanded,
        boolean leaf, int row) 
    {
        // A new renderer, and with it a new CheckboxNodeComponent, is made for each edit, so the
        // listener added below is attached only to this editing component.
        customRenderer = new CheckboxNodeRenderer();

        final CategoryNode node = (CategoryNode) value;
        // hasFocus is passed as true so that the editing row draws its focus border.
        final Component editor =
            customRenderer.getTreeCellRendererComponent(tree, value, selected,
            expanded, leaf, row, true);

        // Add a listener to capture the new value.
        itemListener = new ItemListener() {
            public void itemStateChanged (ItemEvent e) {
                // Flips the node's own flag rather than copying the checkbox state; the value must
                // be a CategoryNode whose user object is a SelectableCategory.
                node.setViewed(!node.isViewed());
                debug.println(3, "NODE " + 
                    ((SelectableCategory) node.getUserObject()).getName() + 
                    " has value: " + node.isViewed());

                // Stopping here ends editing on the first toggle, and the listener is then removed
                // so this component does not keep it.
                stopCellEditing();

                if (editor instanceof CheckboxNodeComponent) {
                    ((CheckboxNodeComponent) editor).removeItemListener(itemListener);
                }
            }
        };
        if (editor instanceof CheckboxNodeComponent) {
            ((CheckboxNodeComponent) editor).addItemListener(itemListener);
        }

        scategory = (SelectableCategory) node.getUserObject();
        return editor;
    }
}
