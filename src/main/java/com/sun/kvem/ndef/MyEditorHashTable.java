/*
 * Maps table row numbers to per-row cell editors, using each row boxed as an Integer key in a
 * Hashtable; adding a row again replaces its editor, and unregistered rows look up as null.
 */
package com.sun.kvem.ndef;

import java.util.Hashtable;

import javax.swing.table.TableCellEditor;

public class MyEditorHashTable {

    private Hashtable data;

    public MyEditorHashTable() {
        data = new Hashtable();
    }

    public void clearMyEditorHashTable() {
        data.clear();
    }

    public void addRowinMyEditorHashTable(int row, TableCellEditor editor) {
        data.put(new Integer(row), editor);
    }

    public void removeRowFromMyEditorHashTable(int row) {
        data.remove(new Integer(row));
    }

    public TableCellEditor getTableCellEditor(int row) {
        return (TableCellEditor) data.get(new Integer(row));
    }
}
