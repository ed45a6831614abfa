/*
 * Holds one row per ManagedResource, with column 0 holding the ID as a Long and column 1 the
 * resource object. It tracks whether the rows changed since they were loaded and the largest ID
 * seen. setResources loads rows and clears the changed flag. Adds, removals and cell updates set
 * the flag. getResources rebuilds an array and writes each row's column 0 ID back into its
 * resource.
 */
package com.sun.kvem.global.ui;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.global.ManagedResource;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

/**
 * A DefaultTableModel which allows cell editing, row insert and row delete
 */
public class EditableResourceTableModel extends DefaultTableModel {

    private static final Debug debug =
            Debug.create(EditableResourceTableModel.class);

    /**
     * Reset only by setResources. clearall leaves it as is.
     */
    private boolean changed = false;
    /**
     * Largest ID seen from setResources or addResource. It only grows, except that clearall resets
     * it to 0.
     */
    private int lastID = 0;

    /** Creates a new instance of EditableResourceTableModel */
    public EditableResourceTableModel(String[] columnNames) {
        super(columnNames, 0);
    }


    public void setResources(ManagedResource[] resources) {
        changed = false;
        // Rows are appended to any already present, so call clearall first to replace them. lastID
        // keeps its maximum across calls.
        if (resources != null && resources.length > 0) {
            int len = resources.length;
            for (int i = 0; i < len; i++) {
                addRow(resources[i].toArray());
                int id = resources[i].getId();
                if (id > lastID) {
                    lastID = id;
                }
            }
        }
    }

    /**
     * retrieve the last resource id
     */
    public int getLastID() {
        return lastID;
    }

    public boolean hasChanged() {
        return changed;
    }

    public void updateResource(int row, ManagedResource resource) {
        // Only flags the model as changed; the row's stored values are not modified here.
        changed = true;
    }

    public void addResource(ManagedResource resource) {
        changed = true;
        addRow(resource.toArray());

        int id = resource.getId();
        if (id > lastID) {
            lastID = id;
        }

    }


    public void clearall() {
        lastID = 0;
        // Deleted rows are reported as one range from 0 to numRows - 1. Nothing fires when the
        // model is already empty.
        int numRows = dataVector.size();
        debug.println(3, "Removing {0} elements", numRows);
        if (numRows > 0) {
            dataVector.removeAllElements();
            fireTableRowsDeleted(0, numRows - 1);
        }
    }

    /**
     * removes a given row, notifies any listeners
     */
    public void removeRow(int row) {
        changed = true;
        dataVector.removeElementAt(row);
        fireTableRowsDeleted(row, row);
    }


    public Object getValueAt(int row, int column) {
        try {
            // An out-of-range row or column returns null instead of throwing.
            return dataVector.elementAt(row).elementAt(column);
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    public void fireTableCellUpdated(int row, int column) {
        changed = true;
        fireTableChanged(new TableModelEvent(this, row, row, column));
    }

    public ManagedResource[] getResources() {
        int numRows = getRowCount();
        ManagedResource r[] = new ManagedResource[numRows];
        for (int i = 0; i < numRows; i++) {
            // Column 1 must hold the ManagedResource and column 0 a Long, or the casts throw
            // ClassCastException. An edited ID cell therefore ends up in the returned resource.
            Object res = getValueAt(i, 1);
            ((ManagedResource)res).setId(((Long)getValueAt(i, 0)).intValue());
            r[i] = (ManagedResource)res;
        }
        return r;
    }

}
