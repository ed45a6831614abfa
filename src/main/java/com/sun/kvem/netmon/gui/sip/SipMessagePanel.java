/*
 * Shows one SIP message as a header/value table above a body text area, with a checkbox that
 * decides whether headers with empty values are listed. Rows live in a DefaultTableModel wrapped
 * by the inner FilterTableModel, which is the model the JTable actually sees. When the checkbox is
 * clear, the wrapper hides every row that its RowFilter flags, here those whose value is an empty
 * string. Toggling the checkbox only calls refresh, which fires a change on the inner model; the
 * wrapper forwards that event so the table recounts and redraws.
 */
package com.sun.kvem.netmon.gui.sip;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

public class SipMessagePanel extends JPanel {

    private static final Debug debug = Debug.create(SipMessagePanel.class);
    private JScrollPane top, bottom;
    private JTable table;
    private JTextArea area;
    private JCheckBox cbxHeaders = new JCheckBox(ToolkitResources.getString("SIP.NETMON_CBX_HEADERS"));

    public SipMessagePanel() {
        setLayout(new BorderLayout(0, 6));
        createTop();
        createBottom();
        // The wrapper reads cbxHeaders on every query, so the table only needs a change event to
        // pick up the new filtering.
        cbxHeaders.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                FilterTableModel model = (FilterTableModel)table.getModel();
                model.refresh();
            }
        });
        add(cbxHeaders, BorderLayout.NORTH);
        add(top, BorderLayout.CENTER);
        add(bottom, BorderLayout.SOUTH);
    }

    private void createTop() {
        FilterTableModel model = new FilterTableModel();
        model.setModel(new DefaultTableModel
            (new String[] { ToolkitResources.getString("NETMON_HEADER"), ToolkitResources.getString("NETMON_VALUES")}, 0));
        // Column 1 holds the header value, so a row whose value is "" is hidden while the checkbox
        // is clear.
        model.setRowFilter(new RowFilter() {
            public boolean isFiltered(Vector data) {
                String val = (String)data.get(1);
                return val.length() == 0;
            }
        });
        table = new JTable(model);
        top = new JScrollPane(table);
    }

    private void createBottom() {
        area = new JTextArea();
        area.setRows(10);
        bottom = new JScrollPane(area);
    }

    /**
     * Replaces all rows with the map's entries in the map's iteration order; a null map leaves the
     * table empty.
     */
    public void setHeaders(Map<String, String> headers) {
        FilterTableModel model = (FilterTableModel)table.getModel();
        clearTable();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                String key = e.getKey();
                String val = e.getValue();
                model.addRow(new Object[] {key, val});
            }
        }
    }

    private void clearTable() {
        FilterTableModel model = (FilterTableModel)table.getModel();
        model.removeAll();
    }

    public void setBody(String body) {
        area.setText(body);
    }

    /**
     * Holds no rows of its own: storage and column metadata come from aModel, and only row
     * counting and lookup depend on the checkbox. setModel and setRowFilter must both be called
     * before the table queries it, because the filtered paths use filter and aModel without null
     * checks.
     */
    class FilterTableModel extends AbstractTableModel implements TableModelListener {
        DefaultTableModel aModel;
        RowFilter filter;

        public void setModel(DefaultTableModel model) {
            this.aModel = model;
            aModel.addTableModelListener(this);
        }

        public void setRowFilter(RowFilter f) {
            this.filter = f;
        }

        public void refresh() {
            if (aModel != null) {
                aModel.fireTableDataChanged();
            }
        }

        /**
         * Visible row n is the (n+1)-th unfiltered inner row, found by scanning from the start.
         * For example, with values "a", "", "b" and the box clear, row 1 skips index 1 and returns
         * index 2's "b". Each lookup is linear in the row count.
         */
        public Object getValueAt(int row, int column) {
            if (cbxHeaders.isSelected()) {
                return aModel.getValueAt(row, column);
            } else {
                int counter = -1;
                for (int i=0; i<aModel.getRowCount(); i++) {
                    boolean ok = !filter.isFiltered(aModel.getDataVector().get(i));
                    if (ok) {
                        counter++;
                    }
                    if (counter == row) {
                        return aModel.getDataVector().get(i).get(column);
                    }
                }
                return null;
            }
        }

        public void setValueAt(Object value, int row, int column) {
            if (aModel != null) {
                aModel.setValueAt(value, row, column);
            }
        }

        public void removeAll() {
            if (aModel == null) {
                return;
            }
            // Removing from the last index down keeps the remaining indices valid after each
            // removal.
            for (int i=aModel.getRowCount()-1; i>=0; i--) {
                aModel.removeRow(i);
            }
        }

        /**
         * With the box selected this returns every inner row; otherwise it returns the number of
         * rows the filter keeps, e.g. 2 for values "a", "", "b".
         */
        public int getRowCount() {
            if (cbxHeaders.isSelected()) {
                return aModel == null ? 0 : aModel.getRowCount();
            } else {
                int counter = 0;
                for (int i=0; i<aModel.getRowCount(); i++) {
                    boolean ok = !filter.isFiltered(aModel.getDataVector().get(i));
                    if (ok) {
                        counter++;
                    }
                }
                return counter;
            }
        }

        public void addRow(Object[] obj) {
            if (aModel != null) {
                aModel.addRow(obj);
            }
        }

        public boolean isCellEditable(int row, int column) {
            return false;
        }

        public String getColumnName(int i) {
            return aModel.getColumnName(i);
        }

        public Class getColumnClass(int i) {
            return aModel.getColumnClass(i);
        }

        public int getColumnCount() {
            return aModel.getColumnCount();
        }

        /**
         * The JTable listens only to this wrapper, so each inner-model event is re-fired here to
         * make it repaint and recount.
         */
        public void tableChanged(TableModelEvent evt) {
            fireTableChanged(evt);
        }
    }

    /**
     * Returning true hides the row; the argument is the inner model's row vector, in column order.
     */
    abstract class RowFilter {
        public abstract boolean isFiltered(Vector data);
    }
}
