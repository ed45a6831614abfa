/*
 * Wraps another table model and forwards column, row, value and edit calls to it unchanged, so a
 * subclass can override only the methods it needs to alter. getModel exposes the wrapped model.
 */
package com.sun.kvem.location.util;

import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

public abstract class ProxyTableModel extends AbstractTableModel {
    private TableModel model;

    public ProxyTableModel(TableModel model) {
        this.model = model;
    }

    public TableModel getModel() {
        return model;
    }

    //###
    //### javax.swing.table.AbstractTableModel implementation
    //###   

    public void addTableModelListener(TableModelListener listener) {
        // The listener is registered both here and on the wrapped model, so it hears events fired
        // by this proxy and by the model itself; removal undoes both registrations.
        super.addTableModelListener(listener);
        model.addTableModelListener(listener);
    }

    public Class getColumnClass(int columnIndex) {
        return model.getColumnClass(columnIndex);
    }

    public int getColumnCount() {
        return model.getColumnCount();
    }

    public String getColumnName(int columnIndex) {
        return model.getColumnName(columnIndex);
    }

    public int getRowCount() {
        return model.getRowCount();
    }

    public Object getValueAt(int rowIndex, int columnIndex) {
        return model.getValueAt(rowIndex, columnIndex);
    }

    public boolean isCellEditable(int rowIndex, int columnIndex) {
        return model.isCellEditable(rowIndex, columnIndex);
    }

    public void removeTableModelListener(TableModelListener listener) {
        model.removeTableModelListener(listener);
        super.removeTableModelListener(listener);
    }

    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        model.setValueAt(value, rowIndex, columnIndex);
    }
}
