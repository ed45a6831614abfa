/*
 * Shows a Hashtable as a read-only two-column table. setHash rebuilds the row array with each
 * key's text and its value, joining Vector values into one string. It then signals a structure
 * change so attached views reload. Rows follow the hashtable's key enumeration order.
 */
package com.sun.kvem.netmon.gui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class HashTableModel extends AbstractTableModel {

    private String[] columnNames;
    /**
     * Starts empty, so getRowCount returns 0 until setHash is called.
     */
    private Object[][] rowData = new Object[0][];

    public HashTableModel(String label1, String label2) {
        columnNames = new String[] {label1, label2};
    }

    public void setHash(Hashtable hash) {
        // Rows are rebuilt from scratch each time; an empty hashtable gives zero rows.
        rowData = new Object[hash.size()][];
        for (int i = 0; i < rowData.length; i++) {
            rowData[i] = new Object[2];
        }

        int i = 0;
        for (Enumeration e = hash.keys(); e.hasMoreElements(); i++) {
            Object key = e.nextElement();
            rowData[i][0] = key.toString();

            Object value = hash.get(key);
            if (value instanceof Vector) {
                // A vector value is shown as a comma separated list
                Vector vector = (Vector)value;
                StringBuffer buf = new StringBuffer();
                if (vector.size() > 0) {
                    // Example: a Vector holding a, b and c becomes "a, b, c", while an empty
                    // Vector becomes "".
                    buf.append(vector.firstElement().toString());
                    for (int j = 1; j < vector.size(); j++) {
                        buf.append(',');
                        buf.append(" ");
                        buf.append(vector.elementAt(j).toString());
                    }
                }
                rowData[i][1] = buf.toString();
            }
            else {
                rowData[i][1] = value;
            }
        }

        // A structure change makes views reread both the columns and all rows.
        fireTableStructureChanged();
    }

    public void setValueAt(Object value, int row, int col) {
        rowData[row][col] = value;
        fireTableCellUpdated(row, col);
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    public int getRowCount() {
        return rowData.length;
    }

    public int getColumnCount() {
        return 2;
    }

    public Object getValueAt(int row, int column) {
        return rowData[row][column];
    }

    public boolean isCellEditable(int row, int column) {
        return false;
    }

}
