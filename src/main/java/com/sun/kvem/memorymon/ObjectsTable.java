/*
 * Swing table that lists ObjectNode records held by an ObjectsMonitor, one row per class, with
 * columns for class name, live and total counts, total size and average size. The model reads each
 * row on demand from monitor.rowToObject, keyed by row number, and sort() rebuilds that map and
 * monitor.idToRow from monitor.idToObject, using this object as the Comparator. A single header
 * click or a popup menu command ends up in sortBy, which keeps the selected class selected after
 * the reorder. The header renderer reads the sort state to bold the sort column and show a
 * direction icon, and updateRows and updateTable tell the model which rows changed.
 */
package com.sun.kvem.memorymon;

import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/** Custom Jtable used for displaying. */

class ObjectsTable extends JTable
    implements Comparator, ActionListener {

    /**
     * Model index of the column last sorted by; -1 means no sort yet, so no header cell matches it
     * and none gets an icon.
     */
    protected int sortColumn = -1;
    /**
     * Direction for sortColumn; only setSortColumn changes it, and compare and the header renderer
     * both read it.
     */
    protected boolean sortAscending = false;
    private MyTableModel model;
    private ObjectsMonitor monitor;
    /**
     * Number of rows the model has already reported to the table; updateRows uses it to split a
     * changed range into updated and newly inserted rows.
     */
    private int               lastUpdateRowCount;

    public ObjectsTable(ObjectsMonitor m) {

    monitor = m;
    model = new MyTableModel();
    setModel(model);
    setColumnSelectionAllowed(false);
    // The monitor hears every selection change, including the reselection that sortBy makes after
    // a sort.
    this.getSelectionModel().
        addListSelectionListener(monitor);

    addMouseListenerToHeaderInTable();
    setTableColumnWidths();

    JTableHeader header = this.getTableHeader();
    DefaultTableCellRenderer renderer =
        (DefaultTableCellRenderer)
        header.getDefaultRenderer();
    // Wraps the header's own renderer so headers keep their look and only gain the bold font and
    // sort icon.
    header.setDefaultRenderer(new
            HeaderCellRenderer(renderer));
    //set handler for key and mouse events
    addMouseListenerToTable();
    }

   /**
    * Cell(s) may not be edited
    */
   public boolean isCellEditable(int rowIndex,
       int vColIndex) {
       return false;
   }


    /**
     * Holds no rows of its own: the row count and every cell come from the monitor's maps, so they
     * must be rebuilt (see sort) before the table repaints.
     */
    class MyTableModel extends AbstractTableModel
    {
    final String[] columnNames = {
        ToolkitResources.getString
          ("MEMORY_EXT.TABLE.CLASS_NAME"),
        ToolkitResources.getString
          ("MEMORY_EXT.TABLE.LIVE_OBJECTS"),
        ToolkitResources.getString
          ("MEMORY_EXT.TABLE.TOTAL_OBJECTS"),
        ToolkitResources.getString
          ("MEMORY_EXT.TABLE.TOTAL_SIZE"),
        ToolkitResources.getString
          ("MEMORY_EXT.TABLE.AVERAGE_SIZE")
    };

    public int getColumnCount() {
        return columnNames.length;
    }

    public String getColumnName(int column) {
        return columnNames[column];
    }

    /**
     * Integer and Float classes let JTable pick its numeric renderers for columns 1 to 4 instead
     * of treating them as text.
     */
    public Class getColumnClass(int c) {
        switch (c) {
          case 0:
              return String.class;
          case 1:
          case 2:
          case 3:
              return Integer.class;
          case 4:
              return Float.class;
        }
        return null;
    }

    public int getRowCount() {
        return monitor.rowToObject.size();
    }

    /**
     * Looks the row up by its Integer key in rowToObject, so rows 0 to size-1 must all be mapped
     * or node is null and the switch throws.
     */
    public Object getValueAt(int row,
                 int column) {
        ObjectNode node =
        (ObjectNode)monitor.rowToObject
            .get(new Integer(row));

        switch (column) {
          case 0:
              return node.getClassName();
          case 1:
              return new Integer(node.getLive());
          case 2:
              return new Integer(node.getTotal());
          case 3:
              return new Integer(node.
                 getTotalSize());
          case 4:
              return new Float(node.
                getAverageSize());
          default:
              return null;
        }
    }

    }

    void addMouseListenerToHeaderInTable() {
    MouseAdapter listMouseListener = new
        MouseAdapter() {
        public void mouseClicked
            (MouseEvent e) {
            TableColumnModel
            columnModel =
            getColumnModel();
            int viewColumn =
            columnModel.
            getColumnIndexAtX(e.
                      getX());
            // Converts from view to model index so a click still picks the right column after the
            // user drags columns around; a click past the last column gives -1 here.
            int column =
            convertColumnIndexToModel(
                      viewColumn);
            // Double clicks are ignored, so one click toggles the direction once rather than
            // twice.
            if (e.getClickCount()
                   == 1 &&
            column != -1)
            sortBy(column);
        }
        };
    JTableHeader th = getTableHeader();
    th.addMouseListener
            (listMouseListener);
    }

    /**
     * mouse listener that displays a popup window
     */

    void addMouseListenerToTable() {
       MouseListener popupListener = new PopupTrigger();
       addMouseListener(popupListener);
    }

    /**
     * displays a popup window when a popup trigger event occurs
     */
    class PopupTrigger extends MouseAdapter {
        /**
         * Listens on both press and release because Swing platforms differ on which of the two
         * reports isPopupTrigger.
         */
        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                monitor.getTablePopup().show(e.getComponent(),
                       e.getX(), e.getY());
            }
        }
    }

    /**
     * Maps each popup menu command to a model column; choosing the same entry again reverses the
     * direction through setSortColumn, and unknown commands do nothing.
     */
    public void actionPerformed
    (ActionEvent e) {
    String command = e.getActionCommand();

    if (command.equals("sort_by_name")) {
        sortBy(0);
    } else if (command.equals("sort_by_live")) {
        sortBy(1);
    } else if (command.equals("sort_by_total")) {
        sortBy(2);
    } else if (command.equals("sort_by_size")) {
        sortBy(3);
    } else if (command.equals("sort_by_average")){
        sortBy(4);
    }
    }

    /**
     * Looks up the selected node before sorting, because sort renumbers rows and the old row index
     * would then point at a different class.
     */
    public void sortBy
    (int sortColumn) {
        int row = getSelectedRow();
        ObjectNode selectedNode = null;
    if (row >= 0)
        selectedNode = (ObjectNode)monitor.rowToObject
            .get(new Integer(row));
    setSortColumn(sortColumn);
    sort();

        if (selectedNode != null) {
            // now get the proper row
            int selectedClass =
            selectedNode.getClassId();

            // Finds the node's new row through idToRow, which sort has just rebuilt, then selects
            // it and scrolls it into view.
            row= (Integer)monitor.idToRow
            .get(new Integer(selectedClass));
            setRowSelectionInterval(row, row);
            scrollRectToVisible
            (getCellRect(row, 0, true));
        }

    }

    /**
     * A new column always starts descending, and the same column again flips direction: click
     * column 1 for descending, again for ascending, then column 3 starts descending.
     */
    public void setSortColumn
    (int sortColumn) {
    if (this.sortColumn != sortColumn)
        sortAscending = false;
    else
        sortAscending = !sortAscending;
    this.sortColumn = sortColumn;
    }

    /**
     * Negates ObjectNode.compareTo for descending order, so ObjectNode decides the ascending order
     * for each column.
     */
    public int compare
    (Object o1, Object o2) {
    ObjectNode oi1 = (ObjectNode)o1;
    ObjectNode oi2 = (ObjectNode)o2;
    return sortAscending ?
        oi1.compareTo(oi2, sortColumn) :
        -oi1.compareTo(oi2, sortColumn);
    }

    public void sort() {
    // Holds the monitor lock while the maps are cleared and refilled so other code locking the
    // monitor never sees them half built.
    synchronized (monitor) {
        List list = Arrays
        .asList(((ObjectNode[])(monitor.
               idToObject.
               values().
               toArray(new ObjectNode[0]))));
        Collections.sort(list, this);
        // Both maps are cleared and filled in the same loop, so row n and the class id mapped to n
        // always refer to the same node.
        monitor.idToRow.clear();
        monitor.rowToObject.clear();
            //update the mapping tables.

        int row = 0;
        for (Iterator it = list.iterator();
             it.hasNext(); ++row) {
        ObjectNode node =
            (ObjectNode)it.next();
        Integer indexNr =
            new Integer(row);

        monitor.idToRow.put
            (new Integer(node.getClassId()),
             indexNr);
        monitor.rowToObject.put
            (indexNr, node);
        }
    }
    updateUI();
    }

    /**
     * Example with lastUpdateRowCount 10: updateRows(8, 12) fires an update for rows 8 to 9, an
     * insertion for 10 to 12, and raises the count to 13; updateRows(2, 5) only fires an update.
     */
    public void updateRows(int start,
               int end) {
    if (end >= lastUpdateRowCount) {
        // Row table update.
        if (start < lastUpdateRowCount) {
        // Fire table update first.
        model.fireTableRowsUpdated(start,
                       lastUpdateRowCount - 1);
        }
        // Fire rows insertion then.
        model.fireTableRowsInserted(lastUpdateRowCount,
                      end);
        lastUpdateRowCount = end + 1;
    } else {
        // No insertion, just an update.
        model.fireTableRowsUpdated(start, end);
    }
    }

    /**
     * Reports a full data change and resets lastUpdateRowCount to the current map size, so later
     * updateRows calls count inserted rows from there.
     */
    public void updateTable() {
    model.fireTableDataChanged();
    lastUpdateRowCount = monitor.rowToObject.size();
    }

    void setTableColumnWidths() {
    TableColumnModel model = getColumnModel();
    // columns start at 0
    int columnCount =
        this.model.getColumnCount();
    // Column 0 holds class names and gets 350 pixels; the model's other four columns get 70 each.
    for (int i = 0; i < columnCount; i++)
        model.getColumn
        (i).setPreferredWidth(
                     i == 0 ? 350 :
                     i < 5 ? 70 :
                     40
                     );
    }

    class HeaderCellRenderer
    implements TableCellRenderer {
    DefaultTableCellRenderer defaultRenderer;
    ImageIcon upIcon;
    ImageIcon downIcon;

    public HeaderCellRenderer(DefaultTableCellRenderer r) {
        defaultRenderer       = r;
        // Puts header text to the left of the sort icon.
        defaultRenderer.setHorizontalTextPosition(JLabel.LEFT);
        upIcon   = new ImageIcon
            (ToolkitDirs.LIB +
             "images" +
             File.separator +
             "up.gif");
        downIcon = new ImageIcon
            (ToolkitDirs.LIB +
             "images" +
             File.separator +
             "down.gif");

    }
    public Component getTableCellRendererComponent
            (JTable table,
             Object value,
             boolean isSelected,
             boolean hasFocus,
             int row,
             int column
             ) {
        Component rendererComponent = defaultRenderer
                .getTableCellRendererComponent
                (table,
                 value,
                 isSelected,
                 hasFocus,
                 row,
                 column);

        // Check if this column is the one by which the data is sorted.
        if (convertColumnIndexToModel(column) == sortColumn) {
        // It is the sort column,
        // use the renderer with the sort icon.
        // Bold will be the column font.
        rendererComponent.setFont(rendererComponent.
        getFont().
        deriveFont(Font.BOLD));
        // The renderer instance is shared by every header cell, so the icon is set here and
        // cleared in the else branch, or the last icon set would show on every column.
        if (sortAscending)
            defaultRenderer.setIcon(upIcon);
        else
            defaultRenderer.setIcon(downIcon);
        } else
        // Turn off icon.
        defaultRenderer.setIcon(null);
        return rendererComponent;
    }
    }



}
