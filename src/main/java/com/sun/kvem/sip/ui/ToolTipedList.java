/*
 * JList whose tooltip comes from the row under the mouse. It finds the cell whose bounds contain
 * the pointer, renders that element as unselected and unfocused, and returns the renderer
 * component's tooltip. When no row is hit, it falls back to the list's own tooltip text.
 */
package com.sun.kvem.sip.ui;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;

class ToolTipedList extends JList {
    public ToolTipedList(ListModel dataModel) {
        super(dataModel);
    }
    public String getToolTipText(MouseEvent event) {
        ListCellRenderer rendera = getCellRenderer();
        JComponent renderedCell = null;
        ListModel dataModel = getModel();
        int numItems = dataModel.getSize();
        JList list = this;
        for(int i = 0; i < numItems; i++) {
            Rectangle rect = getCellBounds(i,i);
            if (rect.contains(event.getPoint())) {
                renderedCell = (JComponent) rendera.
                getListCellRendererComponent(
                list,
                dataModel.getElementAt(i),
                i,
                false,
                false);
                return renderedCell.getToolTipText();
            }

        }
        return super.getToolTipText();
    }
}
