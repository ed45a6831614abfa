/*
 * Builds the header tab of an outgoing multimedia message. Two single-line text fields for subject
 * and application ID sit above a two-column table of address rows, and each row pairs a recipient
 * kind (to, cc or bcc) with an address string. The constructor assembles the three sections from
 * top to bottom. The getters read the current field text and sort the table rows into three
 * address arrays. Callers should call stopEditting first, so that a cell still being typed into is
 * committed before getAddresses reads the model. They can also register a TableModelListener to
 * hear about row and cell changes.
 */
package com.sun.kvem.wma.mms;

import com.sun.kvem.util.AutoAcceptCellEditor;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

public
class HeaderPanel extends Box {
    /**
     * These three labels are both the choices in the kind column's combo box and the values stored
     * in the model, so getAddresses classifies rows by comparing against these same strings.
     */
    private final String TO = ToolkitResources.getString("WMA_CONSOLE.TO");
    private final String CC = ToolkitResources.getString("WMA_CONSOLE.CC");
    private final String BCC = ToolkitResources.getString("WMA_CONSOLE.BCC");

    private JTextField subject;
    private JTextField appId;
    private JTable table;

    public HeaderPanel() {
        super(BoxLayout.Y_AXIS);
        add(createSubjectPanel());
        add(createAppIDPanel());
        add(createAddressPanel());
    }

    private Component createSubjectPanel() {
        JPanel p = new JPanel();
        p.add(
            new JLabel(ToolkitResources.getString("WMA_CONSOLE.SUBJECT")+":")
        );

        subject = new JTextField(50);
        p.add(subject);
        return p;
    }

    private Component createAppIDPanel() {
        JPanel p = new JPanel();
        p.add(
            new JLabel(ToolkitResources.getString("WMA_CONSOLE.APP_ID")+":")
        );

        appId = new JTextField(50);
        p.add(appId);
        return p;
    }

    private Component createAddressPanel() {
        JPanel p = new JPanel(new BorderLayout());
        // table() must run before buttonsPanel(), because the remove button attaches its listener
        // to the selection model of the table this call creates.
        p.add(new JScrollPane(table()), BorderLayout.CENTER);
        p.add(buttonsPanel(), BorderLayout.SOUTH);
        return p;
    }

    private JTable table() {
        // Starts with zero rows and two columns: column 0 holds the recipient kind and column 1
        // the address, and there is no header row.
        table = new JTable(0, 2);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        table.setTableHeader(null);
        table.setPreferredScrollableViewportSize(new Dimension(500, 70));

        setupAddressModeColumn(table.getColumnModel().getColumn(0));
        setupAddressColumn(table.getColumnModel().getColumn(1));

        addAddress();
        return table;
    }

    private JPanel buttonsPanel() {
        JPanel p = new JPanel();
        p.add(addButton());
        p.add(removeButton());
        return p;
    }

    private JButton addButton() {
        JButton b = new JButton(ToolkitResources.getString("ADD"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                addAddress();
            }
        });
        return b;
    }

    private JButton removeButton() {
        final JButton b = new JButton(ToolkitResources.getString("REMOVE"));
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                int r = table.getSelectedRow();
                if (r != -1) {
                    // Drops the table's reference to any active editor before the row it may
                    // belong to is removed.
                    table.setCellEditor(null);
                    removeAdress(r);
                }
            }
        });
        // The button stays disabled until a row is selected; the listener below keeps it in step
        // with the selection.
        b.setEnabled(false);

        table.getSelectionModel().addListSelectionListener(
            new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // Acts only on the final event of a selection change, so the button is not
                    // toggled while the user is still dragging.
                    if (e.getValueIsAdjusting()) return;
                    if (((ListSelectionModel)e.getSource()).
                        isSelectionEmpty()) {

                        b.setEnabled(false);
                    } else {
                        b.setEnabled(true);
                    }
                }
            }
        );

        return b;
    }

    private void setupAddressModeColumn(TableColumn c) {
        JComboBox typeCombo = new JComboBox();
        typeCombo.addItem(TO);
        typeCombo.addItem(CC);
        typeCombo.addItem(BCC);
        // The kind cell's editor offers only the three kinds, and the plain renderer shows the
        // stored string.
        c.setCellEditor(new DefaultCellEditor(typeCombo));
        c.setCellRenderer(new DefaultTableCellRenderer());
    }

    private void setupAddressColumn(TableColumn c) {
        c.setCellEditor(new AutoAcceptCellEditor(new JTextField()));
    }

    private void addAddress() {
        ((DefaultTableModel)table.getModel()).addRow(new Object[]{TO, "mms://"});
    }

    private void removeAdress(int r) {
         ((DefaultTableModel)table.getModel()).removeRow(r);
    }


    public String getSubject() {
        return subject.getText();
    }

    public String getApplicationID() {
        return appId.getText();
    }

    public String[][] getAddresses() {
        Vector to = new Vector();
        Vector cc = new Vector();
        Vector bcc = new Vector();

        DefaultTableModel m = (DefaultTableModel)table.getModel();
        int rows = m.getRowCount();
        for (int r = 0; r < rows; r++) {
            Object type = m.getValueAt(r, 0);
            String addr = (String)m.getValueAt(r, 1);
            if (addr == null || addr.equals("")) continue;

            if (type.equals(TO)) {
                to.add(addr);
            } else if (type.equals(CC)) {
                cc.add(addr);
            } else if (type.equals(BCC)) {
                bcc.add(addr);
            }
        }

        String[][] addrs = new String[3][];
        // The empty template makes toArray allocate a String[] of the right length rather than an
        // Object[], which the casts below need.
        String[] zeroSizeArrayTemplate = new String[0];
        addrs[0] = (String[])to.toArray(zeroSizeArrayTemplate);
        addrs[1] = (String[])cc.toArray(zeroSizeArrayTemplate);
        addrs[2] = (String[])bcc.toArray(zeroSizeArrayTemplate);
        return addrs;
    }

    public void addTableModelListener(TableModelListener l) {
        table.getModel().addTableModelListener(l);
    }

    void verifyValid() throws Exception {
    }

    /**
     * Commits the value of a cell still being edited into the model; when no editor is active,
     * JTable ignores the call.
     */
    void stopEditting(ChangeEvent e) {
        table.editingStopped(e);
    }
}
