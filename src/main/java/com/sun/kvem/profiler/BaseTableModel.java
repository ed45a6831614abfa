/*
 * Abstract Swing table model that shows profiler CallRecord rows in six columns: name, call count,
 * own cycles and percent, and cycles and percent including callees. Subclasses supply the rows
 * through getDataArray and take back the sorted array through setDataArray. The model is also its
 * own Comparator: a header click changes sortColumn and sortAscending, sorts the rows and rebuilds
 * the table. setOwner must run before any header or table method, since those dereference table.
 */
package com.sun.kvem.profiler;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

abstract class BaseTableModel extends AbstractTableModel
	           implements Comparator {
    /**
     * Null until setOwner; the header listener and updateTable dereference it.
     */
    JTable table;
    /**
     * Used only by getPercObject to reach the root's kidsCycles as the percentage denominator.
     */
    ProfView viewer;


    BaseTableModel(ProfView viewer) {
	this.viewer = viewer;
    }


    /**
     * Header labels indexed by the CallRecord column constants, so their order must stay NAME
     * through KIDS_PERC.
     */
    String[] names = {
	ToolkitResources.getString("PROFILER_EXT.TABLE.METHOD_NAME"),
	ToolkitResources.getString("PROFILER_EXT.TABLE.METHOD_COUNT"),
	ToolkitResources.getString("PROFILER_EXT.TABLE.METHOD_CYCLES"),
	ToolkitResources.getString("PROFILER_EXT.TABLE.METHOD_PERCENTAGE"),
	ToolkitResources.getString("PROFILER_EXT.TABLE.KIDS_CYCLES"),
	ToolkitResources.getString("PROFILER_EXT.TABLE.KIDS_PERCENTAGE")
    };

    /**
     * table is assigned first because setTableColumnWidths returns early on null. The cast assumes
     * the header's default renderer is a DefaultTableCellRenderer.
     */
    void setOwner(JTable t) {
	table = t;
	setTableColumnWidths();
	addMouseListenerToHeaderInTable();
	JTableHeader header = table.getTableHeader();
	DefaultTableCellRenderer defaultCellRenderer =
	    (DefaultTableCellRenderer)header.getDefaultRenderer();
	header.setDefaultRenderer
	    (new HeaderCellRenderer(defaultCellRenderer));

    }

    abstract CallRecord[] getDataArray();
    abstract void setDataArray(CallRecord[] summary);

    abstract boolean isCallGraphNode();


    CallRecord getRecordByRow(int rowIndex) {
	return getDataArray()[rowIndex];
    }


    public int getColumnCount() {
	return CallRecord.NUM_FIELDS;
    }

    public String getColumnName(int column) {
	return names[column];
    }

    public int getRowCount() {
	return getDataArray().length;
    }

    /**
     * Percent columns are recomputed on each call; an unknown column yields null.
     */
    public Object getValueAt(int row, int column) {
	CallRecord cr = getDataArray()[row];

	switch (column) {
	case CallRecord.NAME:
	    return cr.name;

	case CallRecord.COUNT:
	    return new Integer(cr.count);

	case CallRecord.ONLY_CYCLES:
	    return new Long(cr.onlyCycles);
	case CallRecord.ONLY_PERC:
	    return getPercObject(cr.onlyCycles);

	case CallRecord.KIDS_CYCLES:
	    return new Long(cr.kidsCycles);
	case CallRecord.KIDS_PERC:
	    return getPercObject(cr.kidsCycles);
	}

	return null;
    }

    /**
     * The default branch covers both percentage columns.
     */
    public Class getColumnClass(int column) {
	switch(column) {

	case CallRecord.NAME:
	    return String.class;

	case CallRecord.COUNT:
	    return Integer.class;

	case CallRecord.ONLY_CYCLES:
	case CallRecord.KIDS_CYCLES:
	    return Long.class;

	default:
	    return Double.class;
	}
    }


    //==================================================
    //
    //           Sorting by column functionality
    //
    //==================================================
    void addMouseListenerToHeaderInTable() {
	// The click position is mapped to a view column and then a model column, so sorting follows
	// the model even after columns are dragged; -1 means no column was hit.
	table.setColumnSelectionAllowed(false); 
	MouseAdapter listMouseListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    TableColumnModel columnModel =
			table.getColumnModel();
		    int viewColumn =
			columnModel.getColumnIndexAtX(e.getX());
		    int column =
			table.convertColumnIndexToModel(viewColumn);

		    if (e.getClickCount() == 1 && column != -1) {
			setSortColumn(column);
			sort();
			updateTable();
		    }
		}
	    };
	
	JTableHeader th = table.getTableHeader();
	th.addMouseListener(listMouseListener);
    }


    // Implementation of the Comparator Interface
    public int compare(Object o1, Object o2) {
	// Descending order is done by swapping operands, so each case below compares p to q in
	// ascending terms.
	CallRecord p;
	CallRecord q;
	if(sortAscending) {  // ascending
	    p = (CallRecord) o1;
	    q = (CallRecord) o2;
	} else {             // descending
	    p = (CallRecord) o2;
	    q = (CallRecord) o1;
	}

	switch(sortColumn) {
	case CallRecord.NAME: 
	    // The negation reverses name order, so the default descending state sorts names A to Z.
	    return -(p.name.compareTo(q.name));

	case CallRecord.COUNT:
	    return p.count - q.count;

	case CallRecord.ONLY_CYCLES:
	// Percentages are compared through cycles, since both share the same denominator.
	case CallRecord.ONLY_PERC:
	    if (p.onlyCycles > q.onlyCycles) return 1;
	    if (p.onlyCycles < q.onlyCycles) return -1;
	    return 0;

	case CallRecord.KIDS_CYCLES:
	default:
	    if (p.kidsCycles > q.kidsCycles) return 1;
	    if (p.kidsCycles < q.kidsCycles) return -1;
	    return 0;
	}
    }

    /**
     * Initial sort is callee-inclusive cycles, descending.
     */
    protected int sortColumn = CallRecord.KIDS_CYCLES;
    protected boolean sortAscending = false;



    /**
     * A new column starts descending; clicking the same column again toggles direction.
     */
    public void setSortColumn(int col) {
	if (sortColumn != col) {
	    sortColumn = col;
	    sortAscending = false;
	} else
	    sortAscending = !sortAscending;
    }


    /**
     * Arrays.asList is backed by data, so the sort reorders data in place and toArray(data)
     * returns that same array.
     */
    public void sort() {
	CallRecord[] data = getDataArray();
	List list = Arrays.asList(data);
	Collections.sort(list, this);
	setDataArray((CallRecord[])list.toArray(data));
    }




    /**
     * Widths are picked by model column but applied to view positions in order, which match only
     * while columns are not moved.
     */
    void setTableColumnWidths() {
	if(table == null) return;

	TableColumnModel columnModel = table.getColumnModel();
	int index = 0;
	for(int c = 0; c < names.length; c++) {
	    int width;
	    switch (c) {
	    case CallRecord.NAME:
		width = 350;
		break;

	    case CallRecord.COUNT:
		width = 70;
		break;

	    case CallRecord.ONLY_CYCLES:
		width = 70;
		break;

	    case CallRecord.ONLY_PERC:
		width = 40;
		break;

	    case CallRecord.KIDS_CYCLES:
		width = 70;
		break;

	    case CallRecord.KIDS_PERC:
	    default:
		width = 40;
		break;
	    }

	    columnModel.getColumn(index++).setPreferredWidth(width);
	}
    }


    /**
     * Swapping in an empty model and back makes JTable rebuild its columns, which resets widths,
     * so they are set again afterwards.
     */
    public void updateTable() {
	// Toggle dataModel, so column widths are respected
	table.setModel(new DefaultTableModel());
	table.updateUI();
	table.setModel(this       );
	setTableColumnWidths();
	table.updateUI();
    }


    /**
     * Share of the root's kidsCycles truncated to one decimal: kc=1234 with a root of 10000 gives
     * (int)123.4 = 123, then 12.3.
     */
    Double getPercObject(long kc) {
	double perc = (int)((double)kc/viewer.profile.root.kidsCycles*1000.0)/10.0;

	return new Double(perc);
    }


    /**
     * Wraps the header's original renderer; that single instance is reused for every column, so
     * its icon must be cleared for unsorted columns.
     */
    class HeaderCellRenderer implements TableCellRenderer {
	DefaultTableCellRenderer defaultRenderer;
	ImageIcon upIcon, downIcon;

	public HeaderCellRenderer(DefaultTableCellRenderer defaultRenderer){
	    this.defaultRenderer = defaultRenderer;
	    defaultRenderer.setHorizontalTextPosition(SwingConstants.LEFT);
	    
	    upIcon   = new ImageIcon(ToolkitDirs.LIB + "images" + File.separator + "up.gif");
	    downIcon = new ImageIcon(ToolkitDirs.LIB + "images" + File.separator + "down.gif");
	}

	public Component getTableCellRendererComponent
	    (JTable table, Object value, boolean isSelected,
	     boolean hasFocus, int row, int column) {

	    Component c = defaultRenderer.getTableCellRendererComponent
		(table, value, isSelected, hasFocus, row, column);

	    // The view column is mapped to the model index before comparing with sortColumn.
	    if(table.convertColumnIndexToModel(column)==sortColumn) {
		Font f = c.getFont();
		c.setFont(f.deriveFont(Font.BOLD));

		if(sortAscending)
		    defaultRenderer.setIcon(upIcon  );
		else
		    defaultRenderer.setIcon(downIcon);
	    } else
		defaultRenderer.setIcon(null);

	    return c;
	}
    }
}
