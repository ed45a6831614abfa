package com.sun.kvem.netmon.gui.obex;

import com.sun.kvem.netmon.obex.ObexOperation;
import com.sun.kvem.util.ToolkitResources;

import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/** Displays a list of OBEX Operations. */
final class ObexOperationsTable extends JTable {

	/** The elements. */
	Vector operations;

	/** Create a new list of OBEX Operations. */
	ObexOperationsTable() {
		// Create the table model.
		setModel(new HeadersTableModel());

		// Widths 80, 400, 600 and 300 for index, operation, result and data length.
		TableColumnModel cm = getColumnModel();

		// Define the width of each column.
		cm.getColumn(0).setPreferredWidth(80);  // Index
		cm.getColumn(1).setPreferredWidth(400); // Operation
		cm.getColumn(2).setPreferredWidth(600); // Result
		cm.getColumn(3).setPreferredWidth(300); // Data length

		// Keeps the columns in the order of columnNames.
		getTableHeader().setReorderingAllowed(false);
	}

	/**
	 * Keeps the caller's Vector and fires no model event. The viewer calls revalidate after
	 * changes.
	 */
	void setOperations(Vector operations) {
		this.operations = operations;
	}

	/** The OBEX operations table model. */
	class HeadersTableModel extends AbstractTableModel {

		/** Table headers. */
		private final String[] columnNames = 
		{
				"NETMON_TABLEHEADER_INDEX",
				"NETMON_OBEX_OPERATION",
				"NETMON_OBEX_RESULT",
				"NETMON_OBEX_DATA"
		};

		// Use to convert column names to nationalized strings
		public String getColumnName(int column) {
			// Column names are resource keys translated on each call.
			return ToolkitResources.getString(columnNames[column]);
		}

		/**
		 * Find the number of rows in this table.
		 *
		 * @return number of rows
		 */
		public int getRowCount() {
			// Before any connection is shown the list is null, which gives zero rows.
			if (operations == null) {
				return 0;
			} else {
				return operations.size();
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
			ObexOperation obj = (ObexOperation) operations.elementAt(row);

			switch (column) {
			case 0:
				// 1-based index: row 0 shows 1.
				return new Integer(row + 1);
			case 1:
				return obj.getOperationType();
			case 2:
				return obj.getOperationResult();
			case 3:
				// Data length is shown through the NETMON_DATALENGTH resource pattern.
				return ToolkitResources.format("NETMON_DATALENGTH", obj.getDataLength());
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
			// Read-only. setValueAt below ignores writes.
			return false;
		}

		public void setValueAt(Object object, int row, int column) {
		}
	}

}
