/*
 * A JTable whose column 0 can use a different editor on each row, looked up in an attached
 * MyEditorHashTable; other columns, and rows without a registered editor, fall back to the usual
 * JTable editor choice.
 */
package com.sun.kvem.ndef;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class MyTable extends JTable {

    private MyEditorHashTable cellEditors = null;

    public MyTable() {
       super();
    }

    public MyTable(TableModel dm) {
        super(dm);
    } 

    public MyTable(TableModel dm, TableColumnModel cm) {
        super(dm, cm);
    } 

    public MyTable(TableModel dm, TableColumnModel cm, ListSelectionModel sm) {
        super(dm, cm, sm);
    } 

    public MyTable(int numRows, int numColumns) {
        super(numRows, numColumns);
    } 

    public MyTable(Vector rowData, Vector columnNames) {
        super(rowData, columnNames);
    } 

    public MyTable(Object[][] rowData, Object[] columnNames) {
        super(rowData, columnNames);
    } 

    /**
     * The map is kept by reference, so editors added or removed through it later apply to the next
     * edit without calling this again.
     */
    public void setMyEditorHashTable(MyEditorHashTable cellEditors) {
         this.cellEditors = cellEditors;
    }

    public TableCellEditor getCellEditor(int row, int column) {
        if (column == 0) {
            TableCellEditor cellEditorForRow = null;
            if (cellEditors != null)
                cellEditorForRow = cellEditors.getTableCellEditor(row);
    
            if (cellEditorForRow != null)
                return cellEditorForRow;
        }

        // Reached when no map is attached, the row has no entry, or the column is not 0.
        return super.getCellEditor(row, column);
    }

} /* end of class MyTable */
