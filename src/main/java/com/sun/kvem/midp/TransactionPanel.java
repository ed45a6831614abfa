/*
 * Shows the current device's payment transaction log as two read-only tables, passed and missed,
 * both backed by one TransactionStore that is created when the panel is built. Each table model
 * reverses the store's oldest-first order, so the newest record sits in row 0. The selection
 * listeners keep at most one row selected across both tables, and updateButtons enables the
 * details button only while a row is selected. Opening the panel or pressing refresh re-reads the
 * store file and redraws both tables. Details opens a modal dialog that rebuilds the selected
 * record's fields as label and value pairs.
 */
package com.sun.kvem.midp;

import com.sun.kvem.environment.EventGenUI;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The UI for interacting with the transaction store of the currently active
 * device. 
 *
 */
public class TransactionPanel extends JPanel implements EventGenUI {
    /**
     * Owner of the details dialog and the window it is centred on; it stays null until setParent
     * is called.
     */
    private JFrame parent;
    /**
     * These labels serve as the dialog's field captions, and S_DATE through S_STATE also serve as
     * the table column headers.
     */
    private static final String S_TRANSACTION_ID =
            ToolkitResources.getString("PAPI.TRANSACTION_ID");
    private static final String S_DATE =
            ToolkitResources.getString("PAPI.DATE");
    private static final String S_APPLICATION =
            ToolkitResources.getString("PAPI.APPLICATION");
    private static final String S_FEATURE =
            ToolkitResources.getString("PAPI.FEATURE");
    private static final String S_STATE = ToolkitResources.getString("PAPI.STATE");
    private static final String S_PRICE = ToolkitResources.getString("PAPI.PRICE");
    private static final String S_MISSED = ToolkitResources.getString("PAPI.MISSED");
    private static final String S_YES = ToolkitResources.getString("YES");
    private static final String S_NO = ToolkitResources.getString("NO");

    //
    // Static data
    //
    private static final String[] TRANSACTIONS_TABLE_COLUMNS = {
        S_DATE, S_APPLICATION, S_FEATURE, S_STATE
    };
    /**
     * Indexed directly by TransactionRecord.getState(), so the order must match the state
     * constants 0 (successful), 1 (failed) and 2 (rejected).
     */
    private static final String[] STATE_STRINGS = {
        ToolkitResources.getString("PAPI.SUCCESSFUL"), 
        ToolkitResources.getString("PAPI.FAILED"), 
        ToolkitResources.getString("PAPI.REJECTED")
    };

    //
    // Non-static data.
    //
    final JButton detailsButton = createButton(
            ToolkitResources.getString("PAPI.DETAILS"),
            ToolkitResources.getString("PAPI.DETAILS_SHORTCUT"),
            ToolkitResources.getString("PAPI.DETAILS_HELP"));
    /**
     * Lets the user re-read the store file on demand, which picks up records written since the
     * panel was last shown.
     */
    final JButton refreshButton = createButton(
            ToolkitResources.getString("PAPI.REFRESH"),
            ToolkitResources.getString("PAPI.REFRESH_SHORTCUT"),
            ToolkitResources.getString("PAPI.REFRESH_HELP"));
    /**
     * Stays null if the constructor could not open the store, and every method that reads from it
     * must allow for that.
     */
    private TransactionStore transactionStore;
    private final JTable passedTransactionsTable;
    private final JTable missedTransactionsTable;
    /**
     * Shared by the date column and the details dialog, so a record shows the same date text in
     * both places.
     */
    private final DateFormat dateFormatter =
            DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                           DateFormat.SHORT);
    // Per-table table models.
    private final TransactionsTableModel passedTransactionsModel;
    private final TransactionsTableModel missedTransactionsModel;
    
    /**
     * Handles the passed and the missed transaction table models.
     * 
     */
    private abstract class TransactionsTableModel extends AbstractTableModel {        
        /**
         * Holds the same object as the panel's field, because both models are built after the
         * store and it is never reassigned; refresh() updates that object in place, so the models
         * see the new records.
         */
        protected final TransactionStore transactionStore;
        
        /**
         * Create
         * 
         * @param store transaction store
         */
        public TransactionsTableModel(final TransactionStore store) {
            this.transactionStore = store;
        }
        
        /**
         * Get the column count
         * 
         * @see javax.swing.table.TableModel#getColumnCount()
         * @return column count
         */
        public final int getColumnCount() {
            // Four columns, one for each entry in TRANSACTIONS_TABLE_COLUMNS: date, application,
            // feature and state.
            return TRANSACTIONS_TABLE_COLUMNS.length;
        }
        
        /**
         * Get the column title
         * 
         * @see javax.swing.table.TableModel#getColumnName(int)
         * @param column column index
         * @return column title
         */
        public final String getColumnName(final int column) {
            return TRANSACTIONS_TABLE_COLUMNS[column];
        }
        
        /**
         * Get value at (row, column)
         * 
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         * @param row row index
         * @param column column index
         * @return value
         */
        public final Object getValueAt(final int row, final int column) {
            // The time-ordered list is in reverse order, with the most recent
            // first.
            final TransactionRecord t = getTransaction(row);
            // The column index picks the field, and column 0 turns the finished timestamp into a
            // Date and formats it as a short date and time.
            switch (column) {
                case 0:
                    return dateFormatter.format(new Date(
                            t.getFinishedTimestamp()));
                case 1: return t.getApplicationName();
                case 2: return t.getFeatureTitle();
                case 3: return STATE_STRINGS[t.getState()];
                default:
                    return null;
            }
        }
        
        /**
         * @param row row index
         * @return transaction record
         */
        protected abstract TransactionRecord getTransaction(int row);
    }
    
    /**
     * Builds the store, the two models and tables, the layout and the listeners, and adds the
     * ancestor listener last so the first display triggers a refresh.
     */
    public TransactionPanel() {
        super(new BorderLayout());
        
        try {
            // If the store can't be read, transactionStore stays null; the tables then show no
            // rows and refresh() does nothing.
            transactionStore = new TransactionStore();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        
        // The row count is 0 when the store is null, so the table never asks getTransaction for a
        // row and the missing null check there is never reached.
        passedTransactionsModel = new TransactionsTableModel(transactionStore) {
            public final int getRowCount() {
                return transactionStore == null ? 0
                        : transactionStore.getPassedTransactionsCount();
            }

            // Reverses the index so the newest record comes first: with 5 passed records, row 0
            // reads index 4 and row 4 reads index 0.
            public final TransactionRecord getTransaction(final int row) {
                return transactionStore.getPassedTransaction(
                        transactionStore.getPassedTransactionsCount()
                        - row - 1);
            }
        };
        // Same as the passed model, but reads the missed list, again with the newest record first.
        missedTransactionsModel = new TransactionsTableModel(transactionStore) {
            public final int getRowCount() {
                return transactionStore == null ? 0
                        : transactionStore.getMissedTransactionsCount();
            }

            public final TransactionRecord getTransaction(final int row) {
                return transactionStore.getMissedTransaction(
                        transactionStore.getMissedTransactionsCount() - row - 1);
            }
        };
        
        // The models are created before the tables, so each table reads its row count from the
        // store when it is built.
        passedTransactionsTable = new JTable(passedTransactionsModel);
        missedTransactionsTable = new JTable(missedTransactionsModel);
        
        // Only one row from either table may be selected at any given time.
        passedTransactionsTable.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        // When this table gains a row it clears the other table; that clear fires the other
        // listener with no row selected, so it clears nothing back and the listeners do not loop.
        passedTransactionsTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                if (passedTransactionsTable.getSelectedRow() != -1) {
                    missedTransactionsTable.clearSelection();
                }
                updateButtons();
            }
        });
        
        // Mirror of the passed table's listener, which keeps the single-selection rule across both
        // tables.
        missedTransactionsTable.setSelectionMode(
                ListSelectionModel.SINGLE_SELECTION);
        missedTransactionsTable.getSelectionModel().addListSelectionListener(
                new ListSelectionListener() {
            public void valueChanged(final ListSelectionEvent e) {
                if (missedTransactionsTable.getSelectedRow() != -1) {
                    passedTransactionsTable.clearSelection();
                }
                updateButtons();
            }
        });
        
        // Stacks the passed panel above the missed panel, each in a scroll pane with its own
        // titled border.
        final Box gridPanel = new Box(BoxLayout.Y_AXIS);
        final JPanel passedTransactionsPanel = new JPanel(new BorderLayout());
        final JPanel missedTransactionsPanel = new JPanel(new BorderLayout());
        final JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        
        // Asks for a 320 by 200 viewport, so both tables get the same initial visible area however
        // many rows they hold.
        passedTransactionsTable.setPreferredScrollableViewportSize(
                new Dimension(320, 200));
        passedTransactionsPanel.add(new JScrollPane(
                passedTransactionsTable,
                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
                                   BorderLayout.CENTER);
        passedTransactionsPanel.setBorder(BorderFactory.createTitledBorder(
                ToolkitResources.getString("PAPI.PAST_TRANSACTIONS")));

        missedTransactionsTable.setPreferredScrollableViewportSize(
                new Dimension(320, 200));
        missedTransactionsPanel.add(new JScrollPane(
             missedTransactionsTable,
             JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
             JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED),
             BorderLayout.CENTER);
        missedTransactionsPanel.setBorder(BorderFactory.createTitledBorder(
                ToolkitResources.getString("PAPI.MISSED_TRANSACTIONS")));
        
        gridPanel.add(passedTransactionsPanel);
        gridPanel.add(missedTransactionsPanel);
        
        // Both buttons are right-aligned, with refresh placed before details.
        buttonPanel.add(refreshButton);
        buttonPanel.add(detailsButton);
        
        add(gridPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        
        // Nothing is selected yet, so this disables details until the user picks a row.
        updateButtons();
        
        detailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                showDetails();
            }
        });
        
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                refresh();
            }
        });
        
        // The panel gains an ancestor when it is added to a visible hierarchy, so the tables are
        // reloaded each time the panel is shown.
        addAncestorListener(new AncestorListener() {
            /**
             * Refresh the tables' contents whenever the panel is displayed.
             */
            public void ancestorAdded(final AncestorEvent e) {
                refresh();
            }

            public void ancestorMoved(final AncestorEvent e) {
            }
            public void ancestorRemoved(final AncestorEvent e) {
            }
        });
    }
    
    /**
     * @param f parent jframe
     */
    public void setParent(final JFrame f) {
        this.parent = f;
    }

    /**
     * @return Returns this.
     */
    public JPanel getGUI() {
        return this;
    }
    
    /**
     * @see com.sun.kvem.environment.EventGenUI#getTitle()
     * @return The External Events panel's title.
     */
    public String getTitle() {
        return ToolkitResources.getString("PAPI.EXTERNAL_EVENTS");
    }
    
    /**
     * Ignores the parameter and returns <code>null</code>.
     * 
     * @param key Ignored.
     * @return Always <code>null</code>.
     * 
     * @see com.sun.kvem.environment.EventGenUI#getEventData(String)
     */
    public String getEventData(final String key) {
        return null;
    }
    
    /**
     * Enables the details button only while a row is selected.
     */
    private void updateButtons() {
        // Takes the passed table's row and falls back to the missed table's; since only one table
        // can hold a selection, i is either that row or -1.
        int i = passedTransactionsTable.getSelectedRow();
        
        if (-1 == i)
            i = missedTransactionsTable.getSelectedRow();
        
        detailsButton.setEnabled(0 <= i);
    }
    
    /**
     * Refresh the contents of the tables.
     */
    private void refresh() {
        // Without a store there is nothing to reload, and both tables already report zero rows.
        if (transactionStore == null)
            return;
        // Re-reads the file before notifying the models, so the tables ask for row counts and
        // values only after the new lists are in place.
        transactionStore.refresh();
        passedTransactionsModel.fireTableDataChanged();
        missedTransactionsModel.fireTableDataChanged();
    }
    
    /**
     * Shows a dialog with the details of the selected transaction.
     */
    private void showDetails() {
        // If the row is "-1", then nothing is selected.
        TransactionRecord t = null;
        // Uses the same reversed mapping as the table models, so the dialog shows the record that
        // was clicked; a selected row means the store is not null.
        int i = passedTransactionsTable.getSelectedRow();
        
        if (i != -1) {
            t = transactionStore.getPassedTransaction(
                    // Note that the table maps in reverse order
                    // (newest first).
                    transactionStore.getPassedTransactionsCount() - i - 1);
        } else {
            i = missedTransactionsTable.getSelectedRow();
            
            if (i != -1) {
                t = transactionStore.getMissedTransaction(
                        transactionStore.getMissedTransactionsCount() - i - 1);
            }
        }
        
        if (null == t)
            return;
        
        // Modal, so setVisible(true) at the end blocks until the OK button hides the dialog.
        final JDialog d =
                new JDialog(parent,
                            ToolkitResources.getString("PAPI.TRANSACTION_DETAILS"), true);
        final Border emptyBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
        final Insets cellInsets = new Insets(0, 2, 5, 2);
        String priceKey = null;
        // A price row is added only when the currency string is not empty.
        final String currency = t.getCurrency();
        
        if (currency.length() > 0) {
            // The locale's number format, capped at two fraction digits: a price of 3.14159 in
            // "EUR" becomes "3.14 EUR" with a point separator.
            final NumberFormat nf = NumberFormat.getNumberInstance();
            
            if (nf instanceof DecimalFormat) {
                ((DecimalFormat)nf).setMaximumFractionDigits(2);
            }
            
            priceKey = nf.format(t.getPrice()) + " " + currency;
        }
        
        // Column 0 holds left-aligned labels of fixed width, and column 1 holds the value fields,
        // which take the remaining width; each addLabeledText call fills one label and value pair.
        final TableLayout tableLayout = new TableLayout(2);
        tableLayout.setColumnWidth(0, TableLayout.STATIC_WIDTH);
        tableLayout.setColumnAlignment(0, TableLayout.WEST);
        tableLayout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);
        tableLayout.setInsets(cellInsets);
        
        final JPanel dialogPanel = new JPanel(tableLayout);
        
        addLabeledText(dialogPanel, S_TRANSACTION_ID, Integer.toString(
                t.getTransactionID()));
        
        addLabeledText(dialogPanel, S_DATE,
                       dateFormatter.format(new Date(t.getFinishedTimestamp())));
        addLabeledText(dialogPanel, S_APPLICATION, t.getApplicationName());
        addLabeledText(dialogPanel, S_FEATURE, t.getFeatureTitle());
        // Uses the same STATE_STRINGS lookup as the table's state column, so both views show the
        // same state text.
        addLabeledText(dialogPanel, S_STATE, STATE_STRINGS[t.getState()]);
        
        if (priceKey != null) // only transactions with a currency have a price
            addLabeledText(dialogPanel, S_PRICE, priceKey);
        
        // Shows whether the record came from the missed list, using the localized yes and no
        // strings.
        addLabeledText(dialogPanel, S_MISSED, t.wasMissed() ? S_YES : S_NO);
        
        final JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(dialogPanel, BorderLayout.NORTH);
        topPanel.setBorder(emptyBorder);
        
        // Built with the same helper as the panel buttons, so it gets its mnemonic and tooltip
        // from the resources.
        final JButton okButton = createButton(ToolkitResources.getString("OK"),
                                              ToolkitResources.getString("OK_SHORTCUT"),
                                              ToolkitResources.getString("OK_HELP"));
        
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                d.setVisible(false);
            }
        });
        
        final JPanel bottomPanel =
                new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottomPanel.add(okButton);
        
        final Container contentPane = d.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(topPanel, BorderLayout.CENTER);
        contentPane.add(bottomPanel, BorderLayout.SOUTH);
        
        // Packs the dialog to its preferred size before centring it, so the centring uses its
        // final bounds.
        d.pack();
        WindowUtils.center(d, parent);
        d.setVisible(true);
    }
    
    /**
     * @param parent parent panel
     * @param labelKey label text
     * @param valueKey value text
     */
    private static void addLabeledText(
            final JPanel parent,
            final String labelKey,
            final String valueKey) {
        // A non-editable field 20 columns wide lets the user select and copy the value but not
        // change it.
        final JTextField tf = new JTextField(valueKey, 20);
        final JLabel l = new JLabel(labelKey + ":");
        // Ties the label to the field for accessibility and mnemonic focus; the label is added
        // first so it fills the left column.
        l.setLabelFor(tf);
        tf.setEditable(false);
        parent.add(l);
        parent.add(tf);
    }

    /**
     * @param labelKey button text
     * @param shortcutKey mnemonic, first character is used
     * @param helpKey tooltip text
     * @return the new button
     */
    private static JButton createButton(
            final String labelKey,
            final String shortcutKey,
            final String helpKey) {
        // Only the first character of shortcutKey is used as the mnemonic, and a null or empty
        // shortcut leaves the button without one.
        final JButton b = new JButton(labelKey);
        
        if (shortcutKey != null && shortcutKey.length() > 0)
            b.setMnemonic(shortcutKey.charAt(0));
        
        b.setToolTipText(helpKey);
        
        return b;
    }
}
