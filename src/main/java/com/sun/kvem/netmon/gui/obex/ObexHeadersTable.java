package com.sun.kvem.netmon.gui.obex;

import com.sun.kvem.netmon.obex.ObexHeader;
import com.sun.kvem.util.ToolkitResources;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/** Displays a list of OBEX Headers. */
final class ObexHeadersTable extends JTable {

	/** The elements. */
	Vector headers;

	/** Create a new list of OBEX Headers. */
	ObexHeadersTable() {
		// Create the table model.
		setModel(new HeadersTableModel());

		// Preferred widths 80, 400, 600 and 300 set the relative width of index, name, value and
		// size.
		TableColumnModel cm = getColumnModel();

		// Define the width of each column.
		cm.getColumn(0).setPreferredWidth(80);  // Index
		cm.getColumn(1).setPreferredWidth(400); // Name
		cm.getColumn(2).setPreferredWidth(600); // Value
		cm.getColumn(3).setPreferredWidth(300); // Size

		// Keeps the columns in the order of columnNames.
		getTableHeader().setReorderingAllowed(false);
	}

	/**
	 * Stores the caller's Vector itself and fires no model event. Callers revalidate to show the
	 * change.
	 */
	void setHeaders(Vector headers) {
		this.headers = headers;
	}

	/** The OBEX headers table model. */
	class HeadersTableModel extends AbstractTableModel {

		/** Table headers. */
		private final String[] columnNames = 
		{
				"NETMON_TABLEHEADER_INDEX",
				"NETMON_OBEX_NAME",
				"NETMON_OBEX_VALUE",
				"NETMON_OBEX_SIZE"
		};

		// Use to convert column names to nationalized strings
		public String getColumnName(int column) {
			// Column names are resource keys, looked up on every call.
			return ToolkitResources.getString(columnNames[column]);
		}

		/**
		 * Find the number of rows in this table.
		 *
		 * @return number of rows
		 */
		public int getRowCount() {
			// A null list shows as an empty table, not an error.
			if (headers == null) {
				return 0;
			} else {
				return headers.size();
			}
		}

		/**
		 * Find the number of cols in this table.
		 *
		 * @return number of columns
		 */
		public int getColumnCount() {
			return columnNames.length;
		}

		/**
		 * Get the value in a table cell.
		 *
		 * @return tables entry
		 */
		public Object getValueAt(int row, int column) {
			ObexHeader obj = (ObexHeader) headers.elementAt(row);

			switch (column) {
			case 0:
				// The index column is 1-based: row 0 shows 1.
				return new Integer(row + 1);
			case 1:
				return obj.getName();
			case 2:
				return obj.getValue();
			case 3:
				// Size is shown through the NETMON_DATALENGTH resource pattern.
				return ToolkitResources.format("NETMON_DATALENGTH",
						obj.getLength());
			default:
				return null;
			}
		}

		/**
		 * Is the cell editable.
		 *
		 * @param row table row
		 * @param column table column
		 * @return true if the cell can be edited
		 */
		public boolean isCellEditable(int row, int column) {
			// Read-only table. setValueAt below ignores writes.
			return false;
		}

		public void setValueAt(Object object, int row, int column) {
		}
	}

}
