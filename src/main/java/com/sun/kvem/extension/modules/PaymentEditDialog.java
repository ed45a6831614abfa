/*
 * Edits a set of payment settings held in a java.util.Properties object through a Swing panel with
 * three areas: general text fields, a two-column feature table and a single-column provider table.
 * initialize must be called after construction; it loads the general values, the contiguous
 * Pay-Feature-N keys and the comma-separated provider list. It also binds the tables to
 * DataTableModel instances that share the panel's featureProps and providerList lists. Button
 * handlers and table edits write straight into the shared properties and keep the Pay-Providers
 * and Pay-Adapters keys in step, while the modified flag records changes. validateUserData then
 * checks the general fields, copies each valid value into the properties, and throws
 * DataNotValidException naming the first invalid field; DateParser supplies the ISO date-time
 * check.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/*
 * Main properties editor panel
 */
public
class PaymentEditDialog extends JPanel {
  
    /**
     * Every key this panel reads or writes starts with this prefix: features use Pay-Feature-<n>
     * numbered from 0, and provider entries use Pay-<name>-Info and Pay-<name>-Tag-<n>.
     */
    protected static final String PAY_PREFIX = "Pay-";
    private static final String PAY_VERSION_KEY  = PAY_PREFIX+"Version";
    private static final String PAY_UPDATE_STAMP_KEY  = PAY_PREFIX+"Update-Stamp";
    private static final String PAY_UPDATE_URL_KEY  = PAY_PREFIX+"Update-URL";
    private static final String PAY_FEATURE_PREFIX  = PAY_PREFIX+"Feature-";
    private static final String PAY_PROVIDERS_KEY  = PAY_PREFIX+"Providers";
    private static final String PAY_ADAPTERS_KEY  = PAY_PREFIX+"Adapters";
    private static final String PAY_CACHE_KEY     = PAY_PREFIX+"Cache";
    /**
     * Joined to Pay-<provider> to form the provider's info key; setPayAdaptersProperty treats any
     * key containing this text as an info key.
     */
    private static final String PAY_INFO_POSTFIX = "-Info"; 
    /**
     * Joined to Pay-<provider> and followed by 0, 1, 2 and so on to form tag keys, which
     * removeProviderfromProps deletes in order until the first missing index.
     */
    private static final String PAY_TAG_POSTFIX  = "-Tag-"; 
       
    private static final String ARE_YOU_SURE    = ToolkitResources.getString("PAYMENT_SETTINGS.ARE_YOU_SURE");
    private static final String REMOVING        = ToolkitResources.getString("PAYMENT_SETTINGS.REMOVE_TITLE");
    /**
     * The feature table gets two columns and the provider table one, and DataTableModel takes its
     * column count and editable column from these arrays.
     */
    private static final String featureColumns[]  = { ToolkitResources.getString("PAYMENT_SETTINGS.FEATURE_TITLE"),          
                                                              ToolkitResources.getString("PAYMENT_SETTINGS.VALUE_TITLE")};
    private static final String providerColumns[] = { ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER_TITLE")};
    /**
     * Indexes into both payConfTable and payInfoModel.
     */
    private static final int FEATURES = 0;
    private static final int PROVIDERS = 1;
    
    private JTextField version;
    private JTextField updateStamp;
    private JTextField updateUrl;
    private JTextField cache;
 
    /**
     * The tables are created in the constructor but only get their models in initialize, so table
     * contents and button states are meaningful only after initialize.
     */
    private JTable   payConfTable[] = new JTable[2];
    private DataTableModel payInfoModel[] = new DataTableModel[2];
    
    /**
     * Shared by reference with the provider DataTableModel: entries are trimmed provider names,
     * and the model's add and remove change this list directly.
     */
    private List providerList = new ArrayList();
    /**
     * Holds the keys Pay-Feature-0 up to Pay-Feature-(n-1) in order and is shared with the feature
     * model; each key's value in properties is shown in the table's second column.
     */
    private List featureProps = new ArrayList();
        
    /**
     * Must be initialized before the button fields below, because field initializers run in order
     * and createButton registers this listener; if it were declared later it would still be null,
     * and the buttons would get no action listener.
     */
    private ButtonsActionListener btnListener = new ButtonsActionListener();
    
    private JButton addFtrBtn = createButton(ToolkitResources.getString("PAYMENT_SETTINGS.FEATURE.ADD"), 
                                             ToolkitResources.getString("PAYMENT_SETTINGS.FEATURE.ADD_SHORTCUT"),
                                             ToolkitResources.getString("PAYMENT_SETTINGS.FEATURE.ADD_TOOLTIP"));
    
    private JButton removeFtrBtn = createButton(ToolkitResources.getString("PAYMENT_SETTINGS.FEATURE.REMOVE"), 
                                                ToolkitResources.getString("PAYMENT_SETTINGS.FEATURE.REMOVE_SHORTCUT"),
                                                ToolkitResources.getString("PAYMENT_SETTINGS.FEATURE.REMOVE_TOOLTIP"));
    
    private JButton addPrvBtn = createButton(ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.ADD"), 
                                             ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.ADD_SHORTCUT"),
                                             ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.ADD_TOOLTIP"));
    
    private JButton editPrvBtn = createButton(ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.EDIT"), 
                                              ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.EDIT_SHORTCUT"),
                                              ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.EDIT_TOOLTIP"));
    
    private JButton removePrvBtn = createButton(ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.REMOVE"), 
                                                ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.REMOVE_SHORTCUT"),
                                                ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDER.REMOVE_TOOLTIP"));
    
    /**
     * Builds the layout only; no data appears until initialize. pGeneral is used here although it
     * is declared further down, which works because field initializers run before the constructor
     * body.
     */
    public PaymentEditDialog() {
        super(new BorderLayout());

        TableLayout layout = new TableLayout(2);
        layout.setColumnWidth(0,TableLayout.STATIC_WIDTH);
        layout.setColumnAlignment(0,TableLayout.WEST);
        layout.setColumnWidth(1,TableLayout.VARIABLE_WIDTH);
        layout.setInsets(new Insets(0,2,5,2));
        
        pGeneral.setLayout(new BoxLayout(pGeneral, BoxLayout.Y_AXIS));
        pGeneral.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("PAYMENT_SETTINGS.GENERAL_TITLE")));
        
       
        // The version, update stamp, update URL and cache labels and fields all go into this one
        // two-column container as label-field pairs, so the cache row still lands in c after c has
        // joined pGeneral.
        Container c = new Container();
        c.setLayout(layout);
        
        TextFieldListener lsnrFields = new TextFieldListener();
        
        version = new JTextField(10);
        version.getDocument().addDocumentListener(lsnrFields);
        JLabel lblVersion = new JLabel(ToolkitResources.getString("PAYMENT_SETTINGS.VERSION"));
        lblVersion.setLabelFor(version);
        c.add(lblVersion);
        c.add(version);
        
        updateStamp = new JTextField(30);
        updateStamp.getDocument().addDocumentListener(lsnrFields);
        JLabel lblUpdate = new JLabel(ToolkitResources.getString("PAYMENT_SETTINGS.UPDATE_STAMP"));
        lblUpdate.setLabelFor(updateStamp);
        c.add(lblUpdate);
        c.add(updateStamp);
        
        updateUrl = new JTextField(50);
        updateUrl.getDocument().addDocumentListener(lsnrFields);
        JLabel lblUpdateUrl = new JLabel(ToolkitResources.getString("PAYMENT_SETTINGS.UPDATE_URL"));
        lblUpdateUrl.setLabelFor(updateUrl);
        c.add(lblUpdateUrl);
        c.add(updateUrl);

        pGeneral.add(c);
        
        cache = new JTextField(30);
        cache.getDocument().addDocumentListener(lsnrFields);
        JLabel lblCache    = new JLabel(ToolkitResources.getString("PAYMENT_SETTINGS.CACHE"));
        lblCache.setLabelFor(cache);
        c.add(lblCache);
        c.add(cache);

        pGeneral.add(c);

        add(pGeneral, BorderLayout.NORTH);
         
         // Features of the device 
         JPanel pFeatures = new JPanel();
         pFeatures.setLayout(new BorderLayout());
         pFeatures.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("PAYMENT_SETTINGS.FEATURES_TITLE")));
        
         payConfTable[FEATURES] = new JTable();
         JScrollPane spFeatures = new JScrollPane(payConfTable[FEATURES]);
         spFeatures.setPreferredSize(new Dimension(-1, 100));          
         
         JPanel buttonsFtrs = new JPanel(new FlowLayout()); 
         buttonsFtrs.add(addFtrBtn);
         buttonsFtrs.add(removeFtrBtn);
         
         pFeatures.add(spFeatures, BorderLayout.CENTER);
         pFeatures.add(buttonsFtrs, BorderLayout.SOUTH);
         
         // Providers
         JPanel pProviders = new JPanel();
         pProviders.setLayout(new BorderLayout());
         pProviders.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("PAYMENT_SETTINGS.PROVIDERS_TITLE")));
        
         payConfTable[PROVIDERS] = new JTable();
         JScrollPane spProviders = new JScrollPane(payConfTable[PROVIDERS]);
         spProviders.setPreferredSize(new Dimension(-1, 100));          
         JPanel buttonsProviders = new JPanel(new FlowLayout()); 
         buttonsProviders.add(addPrvBtn);
         buttonsProviders.add(editPrvBtn);
         buttonsProviders.add(removePrvBtn);
         pProviders.add(spProviders, BorderLayout.CENTER);
         pProviders.add(buttonsProviders, BorderLayout.SOUTH);
         
         Box box = new Box(BoxLayout.Y_AXIS);
         box.add(pFeatures, BorderLayout.NORTH);
         box.add(pProviders, BorderLayout.CENTER);
         add(box, BorderLayout.CENTER);
    }
    
     private Dialog parent;
     protected static final String YES = "yes";
     protected static final String NO  = "no";

    /**
     * Loads the given properties into the panel and keeps a reference to them, so every later edit
     * changes that same Properties object. A missing general key leaves its field empty.
     */
    public void initialize(Dialog parent, Properties properties) {            
        this.parent = parent;
        
        this.properties = properties;

        modified = false;

        //fill General section
        String _version    = properties.getProperty(PAY_VERSION_KEY); 
        version.setText(_version);

        String _updateStamp  = properties.getProperty(PAY_UPDATE_STAMP_KEY); 
        updateStamp.setText(_updateStamp);

        String _updateUrl   = properties.getProperty(PAY_UPDATE_URL_KEY); 
        updateUrl.setText(_updateUrl);
        
        String _cache        = properties.getProperty(PAY_CACHE_KEY); 
        cache.setText(_cache);
               
        
        // Feature keys are read as a contiguous run. With Pay-Feature-0, -1 and -3 present, the
        // loop stops at the missing -2, so only the first two become rows.
        String featureProp = properties.getProperty(PAY_FEATURE_PREFIX + 0);  
        int i = 0;
        while (featureProp != null) {
            featureProps.add(PAY_FEATURE_PREFIX + String.valueOf(i));
            featureProp = properties.getProperty(PAY_FEATURE_PREFIX + String.valueOf(++i));
        }
        
        payInfoModel[FEATURES] = new DataTableModel(featureProps, featureColumns);
        payConfTable[FEATURES].setModel(payInfoModel[FEATURES]);
            
        String providerString = properties.getProperty(PAY_PROVIDERS_KEY);            
        String[] providers = new String[0];
        if (providerString != null) {
            // The list is split on commas and each name is trimmed, which matches the ", "
            // separator that setPayProvidersProperty writes back.
            providers = providerString.split(",");
        }
        
                  
        for (int j = 0; j < providers.length; j ++) {
            String _provider = providers[j].trim();
            providerList.add(_provider);
        }
        
        payInfoModel[PROVIDERS] = new DataTableModel(providerList, providerColumns);
        payConfTable[PROVIDERS].setModel(payInfoModel[PROVIDERS]);
        
        payConfTable[FEATURES].setCellSelectionEnabled(false);
        // Single selection makes getSelectedRow the one row that the edit and remove buttons act
        // on.
        payConfTable[PROVIDERS].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        for (i = 0; i <= 1; i ++) {
            payConfTable[i].getColumnModel().getColumn(0).setPreferredWidth(5);

            // Selection changes in either table refresh the button states.
            payConfTable[i].getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateButtons();
                }
            });
        }

        updateButtons();        
    }
    
    /**
     * Uses only the first character of the mnemonic string, and a null or empty mnemonic leaves
     * the button without one. Every button shares btnListener, which dispatches on the event
     * source.
     */
    private JButton createButton(String text, String mnemonic, String tooltip) {
        JButton btn = new JButton(text);
        if (mnemonic != null && mnemonic.length() > 0) {
            btn.setMnemonic(mnemonic.charAt(0));
        }
        btn.setToolTipText(tooltip);
        btn.addActionListener(btnListener);
        return btn;
    }

    /**
     * Removing a feature needs at least one row, because it always drops the last row. Editing or
     * removing a provider needs a selected row, because those actions work on it.
     */
    private void updateButtons() {
        int providerRow = payConfTable[PROVIDERS].getSelectedRow();
        int rowCount = payConfTable[FEATURES].getRowCount();
        
        removeFtrBtn.setEnabled(rowCount > 0);
        editPrvBtn.setEnabled(providerRow >= 0);
        removePrvBtn.setEnabled(providerRow >= 0);
    }

    /**
     * Returns the largest integer value among the current feature keys and skips values that are
     * not integers. It returns 0 when there are no features or none parse; values 0, 2 and "x"
     * give 2. The result is passed to ProviderEditDialog.
     */
    private int getMaxFeatureNumber(){
        int max = 0;
        for (int i = 0; i < featureProps.size(); i++) {
            try {
                int value = Integer.parseInt(properties.getProperty((String)featureProps.get(i)));
                if (value > max) {
                    max = value;
                }
            } catch (NumberFormatException e) {      
            }
        }
        
        return max;
    }
    
    /**
     * For provider P this removes Pay-P-Info, then Pay-P-Tag-0, Pay-P-Tag-1 and so on, stopping at
     * the first absent index, so any tags after a gap stay in place.
     */
    private void removeProviderfromProps(String provider){    
        String providerKey = PAY_PREFIX + provider;
        properties.remove(providerKey + PAY_INFO_POSTFIX);
        providerKey += PAY_TAG_POSTFIX;
        
        int i = 0;
        while(properties.remove(providerKey + String.valueOf(i)) != null) i++;
    }
    
    /**
     * Writes providerList back as one value joined with ", ", so A, B and C become "A, B, C". An
     * empty list removes the key instead of leaving an empty value.
     */
    private void setPayProvidersProperty() {
        if (providerList.size() > 0){
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < providerList.size() - 1; i ++) {
                sb.append(providerList.get(i));
                sb.append(", ");
            }
            sb.append(providerList.get(providerList.size() - 1));
            properties.setProperty(PAY_PROVIDERS_KEY, sb.toString());
        }else {
            properties.remove(PAY_PROVIDERS_KEY);
        }
    }
    
    /**
     * Rebuilds Pay-Adapters from scratch. For each key containing -Info it takes the value's text
     * before the first comma, trimmed, and appends it once; info values "a1, x", "a2" and "a1,y"
     * yield a1 and a2 joined by a comma. Order follows the Properties key enumeration, which has
     * no defined order. When no names are found, the key stays removed.
     */
    private void setPayAdaptersProperty() { 
        
        properties.remove(PAY_ADAPTERS_KEY);

        Enumeration keys = properties.keys();

        StringBuffer sb = new StringBuffer();

        while (keys.hasMoreElements()) {

            String key = (String) keys.nextElement();

            if (key.indexOf(PAY_INFO_POSTFIX) != -1) {

                String value = properties.getProperty(key);

                int cIndex = value.indexOf(',');

                if (cIndex != -1) {

                    value = value.substring(0, cIndex).trim();

                }

                // Every appended name is followed by a comma, so prefixing one more comma makes
                // each name comma-delimited. With sb "a1,a2," the search text is ",a1,a2,", where
                // ",a1," matches but ",a," does not. Blank names are skipped.
                if (value.trim().length() > 0 && ("," + sb).indexOf("," + value.trim() + ",") == -1) {
                    sb.append(value.trim());
                    sb.append(',');
                }

            }
        }

        if (sb.length() > 0) {
            // Drops the trailing comma left by the last append.
            properties.setProperty(PAY_ADAPTERS_KEY, sb.toString().substring(0,sb.length() - 1));
        }
    }
    
    /**
     * Handles every button on the panel. Each action changes the table model, its shared list and
     * the properties together, then rebuilds the dependent keys or button states.
     */
    private class ButtonsActionListener implements ActionListener {
        
        /**
         * Selects the row and scrolls it into view.
         */
        private void selectProviderTableRow(int row){
            payConfTable[PROVIDERS].getSelectionModel().setSelectionInterval(row, row);                
            Rectangle rect = payConfTable[PROVIDERS].getCellRect(row, 0, true);
            payConfTable[PROVIDERS].scrollRectToVisible(rect);
        }
        
        private void addPrvBtnAction(){
            // A feature value still being typed reaches properties only when its editor stops, so
            // it is committed first and getMaxFeatureNumber sees it.
            if (payConfTable[FEATURES].isEditing()) {
                payConfTable[FEATURES].getCellEditor().stopCellEditing();
            }                        
            
            ProviderInfo pInfo = new ProviderInfo();
            pInfo.setTagProperties(properties);
                
            ProviderEditDialog dlg = new ProviderEditDialog(parent, pInfo, getMaxFeatureNumber());     
                                                       
            // Only a confirmed dialog changes anything: the new name is appended as the last row
            // and selected, then the provider and adapter keys are rebuilt.
            if (dlg.edit()) {                          
                payInfoModel[PROVIDERS].add(pInfo.getName()); 
                selectProviderTableRow(providerList.size() - 1);                       
                setPayProvidersProperty();
                setPayAdaptersProperty();
            }                        
        }
        
        private void addFtrBtnAction(){
            // The next feature index equals the row count because keys run contiguously from 0; a
            // new feature starts with value 0.
            int idx = payConfTable[FEATURES].getRowCount();
            String prop = PAY_FEATURE_PREFIX + String.valueOf(idx);
            properties.setProperty(prop, "0");
            payInfoModel[FEATURES].add(prop);                           
            updateButtons();
        }
                   
        private void editPrvBtnAction(){   
            if (payConfTable[FEATURES].isEditing()) {
                payConfTable[FEATURES].getCellEditor().stopCellEditing();
            }                        
            // The edit button is enabled only while a provider row is selected, so idx is a valid
            // row here.
            int idx = payConfTable[PROVIDERS].getSelectedRow();                        
            
            ProviderInfo pInfo = new ProviderInfo();
            String providerName = (String) payInfoModel[PROVIDERS].getValueAt(idx, 0);
            pInfo.setName(providerName);
            pInfo.setTagProperties(properties);
                            
            ProviderEditDialog dlg = new ProviderEditDialog(parent, pInfo, getMaxFeatureNumber());
            
            if (dlg.edit()) {    
                String newProviderName = pInfo.getName();
                // When the provider was renamed, the old name's info and tag keys are deleted so
                // that setPayAdaptersProperty no longer picks up the old -Info value.
                if (!providerName.equals(newProviderName)){
                    
                   removeProviderfromProps(providerName);
                }
                // Removing and reinserting at the same index keeps the provider's position in
                // Pay-Providers. DataTableModel.remove also deletes the property whose key is the
                // old name.
                payInfoModel[PROVIDERS].remove(idx);                                            
                payInfoModel[PROVIDERS].add(pInfo.getName(), idx);    
                setPayProvidersProperty();
                setPayAdaptersProperty();
            } 
            // Reselects the row whether or not the dialog was confirmed.
            selectProviderTableRow(idx);                        
        }
        
        private void removeFtrBtnAction(){
            // Always removes the last feature rather than a selected one, so the remaining keys
            // stay contiguous and initialize can still find all of them.
            int idx = payConfTable[FEATURES].getRowCount() - 1;
            properties.remove(PAY_FEATURE_PREFIX + String.valueOf(idx));                 
            payInfoModel[FEATURES].remove(idx);            
            updateButtons();
        }
        
        private void removePrvBtnAction(){
            int idx = payConfTable[PROVIDERS].getSelectedRow();
            
            int res = JOptionPane.showConfirmDialog(parent, ARE_YOU_SURE, REMOVING 
                                                        , JOptionPane.YES_NO_OPTION , JOptionPane.WARNING_MESSAGE);
            
            if (res == JOptionPane.YES_OPTION) {
                String providerName = (String) payInfoModel[PROVIDERS].getValueAt(idx, 0);                
                removeProviderfromProps(providerName);
                payInfoModel[PROVIDERS].remove(idx);                
                setPayProvidersProperty();
                setPayAdaptersProperty();
                int rowCount = payInfoModel[PROVIDERS].getRowCount();
                // Keeps a selection near the removed row: the same index if a later row moved up
                // into it, otherwise the new last row. With 3 rows and the last one removed, idx 2
                // becomes 1; when the list is empty, newIdx is -1 and nothing is selected.
                int newIdx = idx < rowCount? idx : rowCount - 1;                
                if (newIdx >= 0){
                    selectProviderTableRow(newIdx);                                                            
                }
            }
        }
        
        /**
         * Chooses the action by comparing the event source with each button field.
         */
        public void actionPerformed(ActionEvent ae) {
            if (ae.getSource() == addFtrBtn) {
                 addFtrBtnAction();                 
            }else if (ae.getSource() == removeFtrBtn) {
                 removeFtrBtnAction();
            }else if (ae.getSource() == addPrvBtn) {
                 addPrvBtnAction();
            }else if (ae.getSource() == editPrvBtn) {
                 editPrvBtnAction();
            }else if (ae.getSource() == removePrvBtn) {
                 removePrvBtnAction();
            }
        }
    }

    /**
     * Set by text edits, accepted table values and row adds or removes; validateUserData skips all
     * checks while it is false.
     */
    protected boolean modified;
    /**
     * The Properties object passed to initialize; every edit is written into it directly.
     */
    protected Properties properties;

    /**
     * Initialized at its declaration so the constructor can fill it.
     */
    protected JPanel pGeneral = new JPanel();

    /**
     * Checks the general fields in the order version, update stamp, update URL, cache, and writes
     * each valid value to properties as it goes, so valid fields are kept even when another field
     * fails. All failure messages are collected, and the exception carries the first failing
     * field.
     */
    protected void validateUserData() throws DataNotValidException {

        if (modified) {

            StringBuffer messages = new StringBuffer();
            JTextField field = null;
            String s;

            if (version.getText().length()>0) {

                properties.setProperty(PAY_VERSION_KEY,version.getText());
            
            } else {

                messages.append(ToolkitResources.getString("PAYMENT_SETTINGS.EMPTY_VERSION")).append("\n");
                field=version;

            }
            
            s = updateStamp.getText();

            if (s.length()>0) {
                try {
                    
                    DateParser.parseISO(s);
                    properties.setProperty(PAY_UPDATE_STAMP_KEY,s);
                    
                } catch (IllegalArgumentException e) {
                    
                    messages.append(ToolkitResources.getString("PAYMENT_SETTINGS.WRONG_UPDATE_STAMP")).append(" ").append(e.getMessage()).append("\n");
                    if (field==null) field=updateStamp;
                    
                }
            } else {
                
                messages.append(ToolkitResources.getString("PAYMENT_SETTINGS.EMPTY_UPDATE_STAMP")).append("\n");
                if (field==null) field=updateStamp;
                
            }  
            
            s = updateUrl.getText();

            if (s.length()>0) {
                try {
                    
                    // The URL is built only to check that the text parses; any exception counts as
                    // invalid.
                    new URL(s);                
                    properties.setProperty(PAY_UPDATE_URL_KEY,s);
                    
                } catch (Exception e) {
                    
                    messages.append(ToolkitResources.getString("PAYMENT_SETTINGS.WRONG_URL")).append(" ").append(e.getMessage()).append("\n");
                    if (field==null) field=updateUrl;
                    
                }
            } else {             
                messages.append(ToolkitResources.getString("PAYMENT_SETTINGS.EMPTY_UPDATE_URL")).append("\n");
                if (field==null) field=updateUrl;     
            }            
            
            
            s = cache.getText();

            // An empty cache is allowed and leaves Pay-Cache unchanged. Otherwise yes or no in any
            // letter case, or an ISO date-time, is accepted.
            if (s.length()>0) {
                
                try {
                    if (!s.equalsIgnoreCase(NO) && !s.equalsIgnoreCase(YES))
                    {
                        DateParser.parseISO(s);
                    }                  
                    properties.setProperty(PAY_CACHE_KEY,s);                    
                    
                } catch (IllegalArgumentException e) {
                   
                    messages.append(ToolkitResources.getString("PAYMENT_SETTINGS.WRONG_CACHE"));
                    if (field==null) field=cache;
                    
                }
            }

            // if validation fails -> throw an exception...
            if (field!=null) {
                
                throw new DataNotValidException(field,messages.toString());
            
            }

        }
    }   
    
    /**
     * Adapts a list of strings to a table: column 0 is the list entry, and column 1 is the
     * properties value stored under that entry as key. Only column 1 is editable, so the
     * one-column provider table has no editable cells. add and remove change the shared list, fire
     * a table event and set modified.
     */
    private class DataTableModel extends AbstractTableModel {
        
        private List list;
        private String [] cols = null;
        
        public DataTableModel(List list, String [] cols ) {
            this.list = list;
            this.cols = cols;
        }
        
        public int getRowCount() {
            return list.size();
        }
        
        public int getColumnCount() {
            return cols.length;
        }
        
        public String getColumnName(int col) {
            return cols[col];
        }
        
        public boolean isCellEditable(int row, int col) {            
            return col == 1;
        }
        
        public Object getValueAt(int row, int col) { 
            switch (col){
                case 0:             
                    return list.get(row);
                case 1:
                    return properties.getProperty((String)list.get(row));    
            }
            
            return null;            
        }
        
        /**
         * Accepts only an integer no greater than the row count minus one, so with three features
         * the largest allowed value is 2. Failures, including text that is not a number, show an
         * error dialog and leave the property unchanged.
         */
        public void setValueAt(Object aValue, int row, int col) {
            
            try {

                int v = Integer.parseInt((String)aValue);
                int max = list.size() - 1;

                if (v > max) {
                    throw new Exception(ToolkitResources.getString("PAYMENT_SETTINGS.MAX_VALUE") + " " + max);
                }

                String property = (String)list.get(row);             
                properties.setProperty(property, (String)aValue);                
                modified = true;                                   
                
            } catch (Exception e) {
                JOptionPane.showMessageDialog(parent,
                ToolkitResources.getString("PAYMENT_SETTINGS.WRONG_INTEGER_IN_TABLE") + " " + e.getMessage(), 
                ToolkitResources.getString("PAYMENT_SETTINGS.WRONG_TITLE"),
                JOptionPane.ERROR_MESSAGE);
            }
        }
        
        public void add(String value, int idx) {
            list.add(idx, value);
            fireTableRowsInserted(list.size() -1, list.size() -1);
            modified = true;                                               
        }
        
        public void add(String value) {
            add(value, list.size());
        }

        /**
         * Removes the entry and also the property whose key equals it: for features that is the
         * feature key, and for providers it is the key named by the bare provider name.
         */
        public void remove(int idx) {
            properties.remove(list.remove(idx));
            fireTableRowsDeleted(idx, idx);            
            modified = true;
        }        
        
    }
    
    /**
     * Any insert, removal or attribute change in a general field marks the data as modified.
     */
    private
    class TextFieldListener implements DocumentListener {
        
        public void insertUpdate(DocumentEvent e) {
            modified = true;
        }
        
        public void removeUpdate(DocumentEvent e) {
            modified = true;
        }
        
        public void changedUpdate(DocumentEvent e) {
            modified = true;
        }
   
    }
        
    /**
     * Only validates: parseISO either returns normally or throws IllegalArgumentException with a
     * message and the position of the first problem. It peeks at the next character to decide what
     * is allowed, then consumes it.
     */
    private
    static class DateParser {

        /**
         * Returned by StringIterator once it is past the end of the input, and used in the
         * allowed-character tables to mean end of string.
         */
        private static final char END=(char)0xffff;
        /**
         * Allowed-character tables for validateNextCharacter, where '0' stands for any digit and
         * END for end of input.
         */
        private static final char CHAR_DIGIT_HYPHEN[] = new char[] {'0','-'};
        private static final char CHAR_DIGIT_COLON[]  = new char[] {'0',':'};
        private static final char CHAR_SPACE_T[]      = new char[] {' ','T'};
        /**
         * Options after the minutes: starting at index 0 allows seconds with or without a colon,
         * while starting at index 2 leaves only a zone sign, Z or the end.
         */
        private static final char CHAR_SUFFIXES[]     = new char[] {':','0','+','-','Z',END};
        private static final char CHAR_COLON_END[]    = new char[] {':',END};

        /**
         * Peeks at the next character without consuming it and returns if it matches any entry of
         * chars from index onward. Otherwise it throws with a list of those options;
         * CHAR_DIGIT_HYPHEN from index 0 gives "expecting a number or '-' at position" followed by
         * the position.
         */
        private static
        void validateNextCharacter(StringIterator iter,char[] chars,int index) {
            char c=iter.peekNextCharacter();
            for (int i=index;i<chars.length;i++) {
                if (chars[i]==c) {
                    return;
                }
                if (chars[i]=='0') {
                    if ((c>='0') && (c<='9')) {
                        return;
                    }
                }
            }
            // c is not ok, throw exception
            StringBuffer message=new StringBuffer();
            message.append("expecting ");
            for (int i=index;i<chars.length;i++) {
                if (i>index) {
                    message.append((i==chars.length-1)?" or ":", ");
                }
                switch (chars[i]) {
                    case '0':
                        message.append("a number");
                        break;
                    case END:
                        message.append("end of string");
                        break;
                    default:
                        message.append('\'');
                        message.append(chars[i]);
                        message.append('\'');
                        break;
                }
            }
            message.append(" at position ");
            message.append(iter.getPosition());
            throw new IllegalArgumentException(message.toString());
        }

        /**
         * Days per month for a common year, indexed from 0; getNumDays adds the leap day to
         * February.
         */
        private static
        int days_in_month[] = new int[] {
            31,
            28,
            31,
            30,
            31,
            30,
            31,
            31,
            30,
            31,
            30,
            31
        };

        /**
         * Takes a month from 1 to 12 and shifts it to the 0-based index. February gets 29 days in
         * years divisible by 4, except years divisible by 100 but not by 400.
         */
        private static
        int getNumDays(int year,int month) {
            month--;
            if (month==1) {
                if ((year%4==0) && ((year%100>0) || (year%400==0))) {
                    return( days_in_month[month]+1 );
                }
                return( days_in_month[month] );
            } else {
                return( days_in_month[month] );
            }
        }

        /**
         * Reads up to max digits and returns their value, throwing if a non-digit comes before min
         * digits are read. Every caller passes min equal to max, so an exact count is required,
         * and a digit beyond max stays unread for the next check.
         */
        private static
        int parseInteger(StringIterator iter,int min,int max) {
            int number = 0;

            char c;

            validateNumber:
                {
                    int count=0;

                    while (count<max) {
                        c=iter.peekNextCharacter();
                        if ((c>='0') && (c<='9')) {
                            number=number*10+iter.getNextCharacter()-'0';
                            count++;
                        } else {
                            if (count<min) {
                                throw new IllegalArgumentException("expecting a digit at position "
                                    +iter.getPosition());
                            }
                            break validateNumber;
                        }
                    }
                }

            return(number);
        }

        /*
         * Validates an ISO 8601 style date and time (YYYY-MM-DDTHH:MM[:SS][Z|+HH[:MM]]),
         * throwing IllegalArgumentException at the first invalid position.
         */

        public static
        void parseISO(String s) throws IllegalArgumentException {
            // Trims the input, so positions in messages count from 1 within the trimmed text.
            StringIterator iter=new StringIterator(s.trim());
            char c;
            int resetDays=0;
            int resetMonth=0;

            int pos=iter.getPosition();
            int year=parseInteger(iter,4,4);
            if (year<1970) throw new IllegalArgumentException("expecting a year greater or equal to 1970"+" at position "+pos);

            // A digit is accepted in place of the hyphen, so both the hyphenated form and the
            // compact all-digit date are valid.
            validateNextCharacter(iter,CHAR_DIGIT_HYPHEN,0);
            if (iter.peekNextCharacter()=='-') iter.getNextCharacter();

            pos=iter.getPosition();
            int month=parseInteger(iter,2,2);
            if ((month<1) || (month>12)) {
                throw new IllegalArgumentException("expecting a month between 1 and 12 at position "+pos);
            }

            validateNextCharacter(iter,CHAR_DIGIT_HYPHEN,0);
            if (iter.peekNextCharacter()=='-') iter.getNextCharacter();

            pos=iter.getPosition();
            int day=parseInteger(iter,2,2);
            // The day limit depends on month and year, so a 31st is refused in a 30-day month.
            int maxdays=getNumDays(year,month);
            if ((day<1) || (day>maxdays)) {
                throw new IllegalArgumentException("expecting a day between 1 and "+maxdays+" at position "+pos);
            }

            // The separator between date and time must be a space or T, and it is consumed either
            // way.
            validateNextCharacter(iter,CHAR_SPACE_T,0);
            iter.getNextCharacter();

            pos=iter.getPosition();
            int hour=parseInteger(iter,2,2);
            // Hour 24 passes this check, but the limits below then drop to 0 for both minutes and
            // seconds; otherwise minutes go up to 59 and seconds up to 60.
            if ((hour<0) || (hour>24)) {
                throw new IllegalArgumentException("expecting a hour between 0 and 24 at position "+pos);
            }

            // The colon between hour and minute is optional.
            validateNextCharacter(iter,CHAR_DIGIT_COLON,0);
            if (iter.peekNextCharacter()==':') iter.getNextCharacter();

            pos=iter.getPosition();
            int minute=parseInteger(iter,2,2);
            int maxminutes=(hour==24)?0:59;
            if ((minute<0) || (minute>maxminutes)) {
                throw new IllegalArgumentException("expecting a minute between 0 and "+maxminutes+" at position "+pos);
            }

            // make sure c is still a # or equals to ':' but not part of the ISO format
            validateNextCharacter(iter,CHAR_SUFFIXES,0);
            c=iter.peekNextCharacter();
            if ((c==':') || ((c>='0') && (c<='9'))) {
                if (c==':') iter.getNextCharacter();
                pos=iter.getPosition();
                int second=parseInteger(iter,2,2);
                int maxseconds=(hour==24)?0:60;
                if ((second<0) || (second>maxseconds)) {
                    throw new IllegalArgumentException("expecting a second between 0 and "+maxseconds+" at position "+pos);
                }
                // After the seconds, only a zone sign, Z or end of input may follow.
                validateNextCharacter(iter,CHAR_SUFFIXES,2);
            }

            if (hour==24) {
                hour=0;
                day++;
                if (day>maxdays) {
                    day=1;
                    month++;
                    if (month>12) {
                        month=1;
                        year++;
                    }
                }
            }

            // By the earlier checks, c is now '+', '-', 'Z' or END, and END means no zone, so the
            // string is valid.
            c=iter.peekNextCharacter();
            if ((c=='+') || (c=='-')) {
                iter.getNextCharacter();
                parseInteger(iter,2,2);
                int offsetMinutes=0;
                // make sure offset is still a # but not part of the ISO format
                validateNextCharacter(iter,CHAR_COLON_END,0);
                if (iter.peekNextCharacter()==':') {
                    iter.getNextCharacter();
                    pos=iter.getPosition();
                    offsetMinutes=parseInteger(iter,2,2);
                    if ((offsetMinutes<0) || (offsetMinutes>59)) {
                        throw new IllegalArgumentException("expecting a minute between 0 and 59"+" at position "+pos);
                    }
                    // Starting at index 1 allows only end of input after the offset minutes.
                    validateNextCharacter(iter,CHAR_COLON_END,1);
                }

            } else if (c=='Z') {

                iter.getNextCharacter();
                // Nothing may follow Z.
                validateNextCharacter(iter,CHAR_COLON_END,1);

            }



        } // parse

        /**
         * A cursor over the characters of a string: getNextCharacter consumes, peekNextCharacter
         * does not, and both return END past the end instead of throwing.
         */
        private
        static class StringIterator {

            private char data[];
            private int index;

            StringIterator(String s) {
                data=s.toCharArray();
            }

            public
            int getPosition() {
                // Gives the 1-based position of the next unread character for error messages.
                return(index+1);
            }

            public
            char getNextCharacter() {
                return (index<data.length)?data[index++]:END;
            }

            public
            char peekNextCharacter() {
                return (index<data.length)?data[index]:END;
            }

        } // StringIterator

    }
      
}
