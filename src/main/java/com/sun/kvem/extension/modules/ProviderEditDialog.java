/*
 * Implements a modal dialog that edits one payment provider: its name, adapter, currency,
 * payment-specific info and a table of per-feature tag values. Tag keys take the form TAG_PREFIX +
 * name + TAG_POSTFIX + index, so every keystroke in the name field goes through TextFieldListener
 * to TagsDataModel.changeKeyName, which moves each value to its renamed key. Table edits go into a
 * separate Properties object that falls back to the provider's tag properties. On OK, the input is
 * validated and storeEnteredInfo writes the fields to the provider and copies the table values
 * into its tag properties. edit() blocks while the dialog is showing and reports whether an
 * accepted OK changed anything.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

public class ProviderEditDialog extends JDialog {
    
    /**
     * For a provider named "P1", the tag keys are "Pay-P1-Tag-0", "Pay-P1-Tag-1" and so on, and
     * the summary key is "Pay-P1-Info".
     */
    private static final String TAG_PREFIX = "Pay-";
    private static final String TAG_POSTFIX = "-Tag-";
    private static final String INFO_POSTFIX = "-Info";
    
    private static final String[] tagTableColumns = {
        ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.TAG_LABEL"),
        ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.VALUE_LABEL")
    };
    
    private JTextField txfProviderName;
    private JTextField txfAdapter;
    private JTextField txfCurrency;
    private JTextField txfPaySpecInfo;
    private JTable tagTable;
    private TagsDataModel dataModel;
    private TextFieldListener txfListener = new TextFieldListener();
    private JButton okButton = createButton(ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.OK"),
        ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.OK_SHORTCUT"),
        ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.OK_TOOLTIP"));
    private JButton cancelButton = createButton(ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.CANCEL"),
        ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.CANCEL_SHORTCUT"),
        ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.CANCEL_TOOLTIP"));
    
    private Dialog parent;
    private ProviderInfo provider;
    private boolean cancel;
    private boolean modified;
    /**
     * The table has featureCount + 1 rows (indices 0 through featureCount); for example, 2 gives
     * three rows.
     */
    private int featureCount;
    
    public ProviderEditDialog(Dialog parent, ProviderInfo provider, int featureCount) {
        super(parent, ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.TITLE"),
            true);
        this.provider = provider;
        this.featureCount = featureCount;
        
        this.parent = parent;
        
        // Only the name field filters its characters; the initial name also passes through that
        // filter, so a name containing a rejected character shows up empty.
        txfProviderName = new JTextField(new PropertyDocument(), provider.getName(), 20);
        txfCurrency = new JTextField(provider.getCurrency(), 4);
        txfAdapter = new JTextField(provider.getAdapterName(), 20);
        txfPaySpecInfo = new JTextField(provider.getPaymentSpecificInfo(), 50);
        // The listener needs dataModel, which is created further down; no text changes before
        // then, so the early registration causes no call.
        txfProviderName.getDocument().addDocumentListener(txfListener);
        
        TableLayout layout = new TableLayout(2);
        layout.setColumnWidth(0, TableLayout.STATIC_WIDTH); 
        layout.setColumnAlignment(0, TableLayout.WEST); 
        layout.setColumnWidth(1, TableLayout.VARIABLE_WIDTH);        
        layout.setInsets(new Insets(0, 2, 5, 2));
        JPanel infoPanel = new JPanel(layout);
        infoPanel.setBorder(BorderFactory.createTitledBorder(
            ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.INFO")));
        JLabel label = new JLabel(
            ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.NAME"));
        label.setLabelFor(txfProviderName);
        infoPanel.add(label);
        infoPanel.add(txfProviderName);
        label = new JLabel(
            ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.ADAPTER"));
        label.setLabelFor(txfAdapter);
        infoPanel.add(label);
        infoPanel.add(txfAdapter);
        label = new JLabel(
            ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.CURRENCY"));
        label.setLabelFor(txfCurrency);
        infoPanel.add(label);
        infoPanel.add(txfCurrency);
        label = new JLabel(
            ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.SPEC_INFO"));
        label.setLabelFor(txfPaySpecInfo);
        infoPanel.add(label);
        infoPanel.add(txfPaySpecInfo);

        // layout for the table
        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.setBorder(BorderFactory.createTitledBorder(
            ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.PRICE_INFO")));
        tagTable = new JTable();
        tablePanel.add(new JScrollPane(tagTable), BorderLayout.CENTER); 
        // Table rows are built from the provider's current name, so this must come after the
        // provider is stored.
        dataModel = new TagsDataModel(provider.getTagProperties());
        tagTable.setModel(dataModel);
        tagTable.setCellSelectionEnabled(false);
        
        JPanel mainPropPanel = new JPanel(new BorderLayout());
        mainPropPanel.add(infoPanel, BorderLayout.NORTH);
        mainPropPanel.add(tablePanel, BorderLayout.CENTER);

        // add listeners
        ActionListener listener = new ActionListener() {
            // OK and Cancel share this listener, told apart by event source.
            public void actionPerformed(ActionEvent evt) {
                // OK with invalid input leaves the dialog open, and cancel stays true until OK is
                // accepted.
                cancel = true;
                if (evt.getSource() == cancelButton) {
                    setVisible(false);
                }
                // check if the entered provider info is correct
                if (evt.getSource() == okButton && isEnteredInfoValid()) {
                    // store info in the provider object
                    storeEnteredInfo();
                    cancel = false;
                    setVisible(false);
                }
            }
        };
                
        okButton.addActionListener(listener);
        cancelButton.addActionListener(listener);

        // layout buttons in the row
        JPanel buttonRow = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonRow.add(okButton);
        buttonRow.add(cancelButton);
        okButton.setEnabled(true);
        
        // use border layout for the dialog
        Container pane = getContentPane();
        pane.setLayout(new BorderLayout());
        pane.add(mainPropPanel, BorderLayout.CENTER);
        pane.add(buttonRow, BorderLayout.SOUTH);
        // Pressing Enter in the dialog triggers OK and its validation.
        getRootPane().setDefaultButton(okButton);
        pack();
        // Closing the window leaves cancel true, so edit() returns false.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        WindowUtils.center(this, getOwner());
        
    }
    
    /**
     * The dialog is modal, so setVisible(true) returns only after it is hidden. A table edit
     * followed by Cancel leaves modified true, but cancel still makes the result false.
     */
    public boolean edit() {
        modified = false;
        cancel = true;
        setVisible(true);
        if (!cancel && modified) {
            return true;
        } else { 
            return false;
        }
    }
    
    /**
     * Checks if all the fields contain a valid information
     * If not then shows an error message and returns false
     */
    private boolean isEnteredInfoValid() {
        // Gathers every problem into one message, so a single error box lists them all.
        StringBuffer message = new StringBuffer();
        
        if (txfProviderName.getText().equals("")) {
            message.append(ToolkitResources.getString(
                "PAYMENT_SETTINGS.PROVIDER.EMPTY_NAME")).append("\n");
        }
        if (txfAdapter.getText().equals("")) {
            message.append(ToolkitResources.getString(
                "PAYMENT_SETTINGS.PROVIDER.EMPTY_ADAPTER")).append("\n");
        }
        if (txfCurrency.getText().equals("")) {
            message.append(ToolkitResources.getString(
                "PAYMENT_SETTINGS.PROVIDER.EMPTY_CURRENCY")).append("\n");
        }
        
        // Stop editing if it was in progress
        if(tagTable.isEditing()) {
            // Commits a cell that is still being edited into the model, so the empty-value check
            // sees what was typed.
            tagTable.getCellEditor().stopCellEditing();
        }
        
        for (int i = 0; i < dataModel.getRowCount(); i++) {
            String val = (String)dataModel.getValueAt(i, 1);
            if (val == null || val.length() < 1) {
                // Rows are numbered from 1 in the message, so an empty first row is reported as 1.
                message.append(ToolkitResources.format(
                    "PAYMENT_SETTINGS.PROVIDER.EMPTY_VAL", (i + 1))).append("\n");         
            }
        }
        
        if (message.length() != 0) {
            JOptionPane.showMessageDialog(parent,  message.toString(),
                ToolkitResources.getString("PAYMENT_SETTINGS.WRONG_TITLE"),
                JOptionPane.ERROR_MESSAGE);
            return false;
        }
        return true;
    }
    
    /**
     * Store entered information into the provider object
     */
    private void storeEnteredInfo() {
        // Each field is written back only when it differs from the provider's value; a null
        // provider value never equals the text, so it is always replaced.
        if (!txfProviderName.getText().equals(provider.getName())) { 
            provider.setName(txfProviderName.getText());
            modified = true;
        }
        if (!txfAdapter.getText().equals(provider.getAdapterName())) { 
            provider.setAdapterName(txfAdapter.getText());
            modified = true;
        }
        if (!txfCurrency.getText().equals(provider.getCurrency())) { 
            provider.setCurrency(txfCurrency.getText());
            modified = true;
        }
        if (!txfPaySpecInfo.getText().equals(provider.getPaymentSpecificInfo())) { 
            provider.setPaymentSpecificInfo(txfPaySpecInfo.getText());
            modified = true;
        }
        // modified may already be true from table edits, so the summary line is rewritten in that
        // case too. Example: adapter "A", currency "USD" and info "x" give "A, USD, x" under
        // "Pay-<name>-Info".
        if (modified) {
            String key = TAG_PREFIX + provider.getName() + INFO_POSTFIX;
            String value = provider.getAdapterName() + ", "
                + provider.getCurrency() + ", " + provider.getPaymentSpecificInfo();
            provider.getTagProperties().setProperty(key, value);
            // update keys
            dataModel.updateProperties();
        }        
    }
    
    /**
     * Creates a button with the specified label and a tool tip
     */
    private static JButton createButton(String label, String mnemonic, String toolTip) {
        // A null or empty mnemonic string leaves the button without a mnemonic.
        JButton button = new JButton(label);
        if (mnemonic != null && mnemonic.length() > 0) {
            button.setMnemonic(mnemonic.charAt(0));
        }
        button.setToolTipText(toolTip);
        return button;
    }

    /**
     * Simple validator for JTextField
     */
    private class PropertyDocument extends PlainDocument {

        /** Characters constants */
        protected static final int HT = 9;
        protected static final int SP = 32;
         
        /**
         * If any character is rejected, the whole inserted string is dropped; typing or pasting
         * "ab c" inserts nothing.
         */
        public void insertString(int offs, String str, AttributeSet a)
            throws BadLocationException {

            if (!checkKeyChars(str)) {
                return;      
            }
            super.insertString(offs, str, a);
        }

        private boolean checkKeyChars(String realcode) {
            char[] code = realcode.toCharArray();
            for (int i = 0; i < code.length; i++) {
                // Rejects control characters 0 to 31 and DEL (127) before checking the separator
                // list below.
                if (code[i] <= 31 || code[i] == 127) {
                    return false;
                }
                switch (code[i]) {
                    case HT:
                    case SP:
                    case '(':
                    case ')':
                    case '<':
                    case '>':
                    case '@':
                    case ',':
                    case ';':
                    case ':':
                    case '\'':
                    case '"':
                    case '/':
                    case '[':
                    case ']':
                    case '?':
                    case '=':
                    case '{':
                    case '}':
                        return false;
                }
            }
            return true;
            
        }
    }
    
    private class TextFieldListener implements DocumentListener {

        /**
         * Insertions, removals and attribute changes all rename the table keys.
         */
        public void removeUpdate(DocumentEvent e) {
            processEvent();
        }

        public void insertUpdate(DocumentEvent e) {
            processEvent();
        }

        public void changedUpdate(DocumentEvent e) {
            processEvent();
        }

        // in case provider name was changed, we must change the keys in the
        // properties object 
        private void processEvent() {
            dataModel.changeKeyName(txfProviderName.getText());
        }

    } 
    
    /** TableModel for the table with pricing info */
    private class TagsDataModel extends AbstractTableModel {
        /**
         * The provider's tag properties, written only by updateProperties.
         */
        private Properties properties; 
        /**
         * Created with properties as its defaults, so lookups fall back to the provider's values
         * while writes stay here until OK.
         */
        private Properties edits;
        private List keys;
        
        public TagsDataModel(Properties props) {
            keys = new ArrayList();
            // fill in the list with tags
            for (int i = 0; i <= featureCount; i++) {
                keys.add(TAG_PREFIX + provider.getName() + TAG_POSTFIX +
                    String.valueOf(i));      
            }
            this.properties = props;
            this.edits = new Properties(props);
        }
        
        public int getRowCount() {
            return keys.size();
        }

        public int getColumnCount() {
            return tagTableColumns.length;
        }

        public String getColumnName(int column) {
            return tagTableColumns[column];
        }

        // Cell is editable only in the value column
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Tag names in column 0 stay read-only because they are derived from the provider
            // name.
            if (columnIndex == 1) {
                return true;
            }
            return false;     
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return (String)keys.get(rowIndex);
                case 1:
                    // Values are read by key; a rename moves them to the new keys.
                    return edits.getProperty((String)keys.get(rowIndex));
                default:
                    break;    
            }
            return null;
        }

        // Set the value for the tag
        public void setValueAt(Object aValue, int row, int column) {
            // Marking modified here lets a table-only change make edit() return true.
            edits.setProperty((String)keys.get(row), (String)aValue);
            modified = true;
        }
        
        /* textfield with provider name was modified and we must rename all the keys */
        public void changeKeyName(String newName) {
            // recompute keys; each row's value moves to its new key
            List oldKeys = new ArrayList(keys);
            // Keys are cleared, so the copy keeps the old names available for the value lookup
            // below. Example: renaming P1 to P2 copies the value of "Pay-P1-Tag-0" to
            // "Pay-P2-Tag-0" in edits, and the old entry stays in place.
            keys.clear();      
            for (int i = 0; i <= featureCount; i++) {
                keys.add(TAG_PREFIX + newName + TAG_POSTFIX + String.valueOf(i));
                String value = edits.getProperty((String)oldKeys.get(i));
                // A row with no value under its old key gets nothing copied, so the new key falls
                // back to whatever the provider's properties already hold for it.
                if (value != null) {
                    edits.setProperty((String)keys.get(i), value);
                }
                fireTableDataChanged();
            }
        }
        
        /**
         * Writes each current row value into the provider's properties under its current key;
         * storeEnteredInfo calls it only after validation has rejected null and empty values.
         */
        public void updateProperties() {
            for (int i = 0; i < keys.size(); i++) {
                properties.setProperty((String)keys.get(i), (String)getValueAt(i, 1));
            }
        }
        
    }

}
