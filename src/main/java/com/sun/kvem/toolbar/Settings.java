/*
 * Builds and runs a modal dialog that edits a project's PropertiesFile in place. A list of named
 * tabs on the left (PropertiesPanel) switches a CardLayout among pages: API selection, three
 * name/value attribute tables, MIDlet and push-registry tables backed by numbered "MIDlet-N" and
 * "MIDlet-Push-N" keys, extension APIs, two permission lists, and tab panels found at run time
 * through ModuleSettingsFinder. Buttons carry action command strings that match the names of the
 * public handler methods, and all of them are routed to the ActionReflector built on this object.
 * Every edit is written straight into the properties and sets the shared changed flag, while the
 * OK button stays enabled only while required fields are filled and a first MIDlet exists. edit()
 * shows the dialog, blocks until ok() or cancel() hides it, and reports whether anything changed.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.extension.ModuleSettingsFinder;
import com.sun.kvem.extension.modules.SettingsTabPanel;
import com.sun.kvem.security.Policy;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * This class displays the settings screen and allows
 * the user to edit the properties file.
 *
 */

public class Settings {
    /**
     * JAD attribute that holds the required permissions as one comma-separated list; the same text
     * is used as the title of its bordered panel.
     */
    private static final String PERMISSIONS_STR = "MIDlet-Permissions";
    /**
     * Attribute that holds the optional permissions, kept in the same comma-separated form as the
     * required list.
     */
    private static final String OPT_PERMISSIONS_STR = "MIDlet-Permissions-Opt";

    private static final String CLASS =
        ToolkitResources.getString("CLASS");

    private static final String ADD =
        ToolkitResources.getString("ADD");

    private static final String OPT_ADD =
        ToolkitResources.getString("OPT_ADD");

    private static final String REMOVE =
        ToolkitResources.getString("REMOVE");

    private static final String OPT_REMOVE =
        ToolkitResources.getString("OPT_REMOVE");

    private static final String REMOVING =
        ToolkitResources.getString("REMOVING");

    private static final String ARE_YOU_SURE =
        ToolkitResources.getString("ARE_YOU_SURE");

    private static final String ADD_SHORTCUT =
	ToolkitResources.getString("ADD_SHORTCUT");
    private static final String OPT_ADD_SHORTCUT =
	ToolkitResources.getString("OPT_ADD_SHORTCUT");
    private static final String REMOVE_SHORTCUT =
	ToolkitResources.getString("REMOVE_SHORTCUT");
    private static final String OPT_REMOVE_SHORTCUT =
	ToolkitResources.getString("OPT_REMOVE_SHORTCUT");
    private static final String ADD_HELP =
	ToolkitResources.getString("ADD_HELP");
    private static final String REMOVE_HELP =
	ToolkitResources.getString("REMOVE_HELP");

    /**
     * Labels for the three fields of the MIDlet editor, in the same order as the String[3] passed
     * around: name, icon, class.
     */
    private static final String[] MidletNLabels = {
	ToolkitResources.getString("NAME"),
	ToolkitResources.getString("ICON"),
	CLASS,
    };

    /**
     * Labels for the push-registry editor, in the order of its String[3]: connection URL, class,
     * sender.
     */
    private static final String[] MidletPushLabels = {
	ToolkitResources.getString("CONN_URL"),
	CLASS,
	ToolkitResources.getString("SENDER"),
    };

    /**
     * Static, so the chosen tab carries over to the next Settings dialog in the same JVM; edit()
     * writes it when the dialog closes and the constructor reads it back.
     */
    private static int lastOpenSettingsTab = 0;

    /**
     * Debugging support
     */
    private static Debug debug = Debug.create(Settings.class);

    private JDialog dialog;
    private PropertiesFile properties;
    /**
     * Result returned by edit(); ok() sets it from the change flags and cancel() clears it.
     */
    private boolean rc;
    /**
     * Set by every path that writes to the properties; ok() folds it into the result.
     */
    private boolean changed;
    /**
     * Assigned in createOkCancelPanel near the end of the constructor; table models re-enable or
     * disable it after edits.
     */
    JButton ok;

    /**
     * Indexed by the three constants below; the last entry is the user-defined table, which
     * createAddRemovePanel reaches as tables[tables.length-1].
     */
    private JTable  tables[];
    private static final int REQUIRED_FIELDS = 0;
    private static final int OPTIONAL_FIELDS = 1;
    private static final int USER_FIELDS     = 2;

    private ProjApiPanel    apiPanel = new ProjApiPanel();
    private EAPI eapiTable;

    /**
     * One more than the number of consecutive MIDlet-N keys: -1 until initMidletCount runs, then 1
     * when there are none and 4 when MIDlet-1 to MIDlet-3 exist. The MIDlet table shows
     * midletCount-1 rows.
     */
    private int   midletCount      = -1;
    private OrderedMidletListModel midletModel =
	new OrderedMidletListModel();
    private JTable midletList        = new JTable(midletModel);

    /**
     * Same counting rule as midletCount, applied to the MIDlet-Push-N keys.
     */
    private int           pushRegMidletCount;
    private MidletListModel pushRegMidletModel = new MidletListModel();
    private JTable          pushRegMidletList  = new JTable(pushRegMidletModel);

    /**
     * Each element is one permission name; the list contents are mirrored into the properties as a
     * comma-separated value whenever they change.
     */
    private JList permissionList = new JList(new DefaultListModel());
    private JList optPermissionList = new JList(new DefaultListModel());

    /**
     * Receives every button created by createButtons; the button's action command names the
     * handler to run.
     */
    private ActionListener reflector = new ActionReflector(this);

    private PropertiesPanel mainPanel = new PropertiesPanel();

    /**
     * Directory from which all tab icons are loaded by file name.
     */
    private String imageRoot = ToolkitDirs.LIB + "images" + File.separator;

    /**
     * If the platform/device is changed, update the relevant UI
     */
    class PlatformChangeObserver implements Observer {
        /**
         * A platform change can alter both the profile and the configuration, so both
         * required-table entries are refreshed.
         */
        public void update(Observable obs, Object obj) {
            profileSwitched();
            configurationSwitched();
            changed = true;
        }
    }

    /**
     * If the profile is changed, update the profile field in the
     * attribute table
     */
    class ProfileChangeListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
	    profileSwitched();
            changed = true;
        }
    }

    /**
     * If the configuration is changed, update the config field in the
     * attribute table
     */
    class ConfigurationChangeListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            configurationSwitched();
            changed = true;
        }
    }

    /**
     * Text field used to edit the value cells of the attribute tables.
     * Every change of the text is written straight into the table model.
     */
    private static class CellEditorComponent extends JTextField
      implements TableCellEditor, DocumentListener {

        /**
         * Starts as an empty unmodifiable list; the fireEditing methods iterate whatever list this
         * field holds.
         */
        private Collection listeners =
            Collections.unmodifiableList(new LinkedList());
        /**
         * Model, row and column of the cell being edited; set in getTableCellEditorComponent and
         * used by every document callback.
         */
        private TableModel model;
        private int cellRow;
        private int cellColumn;

        public CellEditorComponent() {
            setOpaque(true);
        }

        /**
         * Each document change copies the whole text into the model cell, so the table model and
         * the properties follow every keystroke rather than waiting for editing to stop.
         */
        public void changedUpdate(DocumentEvent e) {
            if (model != null) {
                model.setValueAt(getText(), cellRow, cellColumn);
            }
        }

        public void insertUpdate(DocumentEvent e) {
            if (model != null) {
                model.setValueAt(getText(), cellRow, cellColumn);
            }
        }

        public void removeUpdate(DocumentEvent e) {
            if (model != null) {
                model.setValueAt(getText(), cellRow, cellColumn);
            }
        }

        public void addCellEditorListener(CellEditorListener l) {
            listeners = new LinkedList(listeners);
            listeners.add(l);
            listeners = Collections.unmodifiableList(new LinkedList());
        }

        public void cancelCellEditing() {
            // Detaching first keeps later text changes, such as setText when the editor is reused,
            // from writing into this cell.
            getDocument().removeDocumentListener(this);
            fireEditingCanceled(new ChangeEvent(this));
        }

        public Object getCellEditorValue() {
            return getText();
        }

        public boolean isCellEditable(EventObject e) {
            return true;
        }

        public void removeCellEditorListener(CellEditorListener l) {
            listeners = new LinkedList(listeners);
            listeners.remove(l);
            listeners = Collections.unmodifiableList(new LinkedList());
        }

        public boolean shouldSelectCell(EventObject e) {
            return true;
        }

        public boolean stopCellEditing() {
            // Detaching before firing keeps the cell value from being rewritten while listeners
            // react to the stop event.
            getDocument().removeDocumentListener(this);
            fireEditingStopped(new ChangeEvent(this));

            // Take the editor out of the table ourselves
            Container parent = getParent();
            if (parent != null && parent instanceof JTable) {
                parent.requestFocus();
                parent.remove(this);
                ((JTable) parent).removeEditor();
                parent.repaint();
            }
            return true;
        }

        private void fireEditingStopped(ChangeEvent e) {
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                ((CellEditorListener) i.next()).editingStopped(e);
            }
        }

        private void fireEditingCanceled(ChangeEvent e) {
            for (Iterator i = listeners.iterator(); i.hasNext();) {
                ((CellEditorListener) i.next()).editingCanceled(e);
            }
        }

        /**
         * One instance is shared by all three attribute tables, so model, row and column are
         * switched to whichever table asks for the editor.
         */
        public Component getTableCellEditorComponent(JTable table,
          Object value, boolean isSelected, int cellRow, int cellColumn) {
            // Must come before setText: otherwise the text replacement would fire document events
            // that write the new cell's value into the previously edited cell.
            getDocument().removeDocumentListener(this);
            setText((String) value);
            model = table.getModel();
            this.cellRow = cellRow;
            this.cellColumn = cellColumn;

            if (isSelected) {
                setBackground(table.getSelectionBackground());
                setForeground(table.getSelectionForeground());
            } else {
                setBackground(table.getBackground());
                setForeground(table.getForeground());
            }
            // Registers this component as the table's active editor, which stopCellEditing and
            // removeEditor rely on.
            table.setCellEditor(this);
            // Added only after model, row and column point at the new cell, so subsequent typing
            // lands there.
            getDocument().addDocumentListener(this);
            return this;
        }
    }

    /**
     * Enable the buttons after the add button only while a row is
     * selected; the move buttons also depend on the row position.
     */
    static class DisableManager
      implements ListSelectionListener {

        private JButton buttons[];
        private JTable  table;

        /**
         * Button 0 is the Add button and stays enabled; all others start disabled because nothing
         * is selected yet.
         */
        public DisableManager(JButton b[], JTable lb) {
            buttons = b;
            table = lb;

            // Disable all buttons except the add button
            for (int i = 1; i < buttons.length; i++) {
                buttons[i].setEnabled(false);
            }

        }

        /**
         * Example for the five MIDlet buttons (add, edit, up, down, remove) with three rows:
         * selecting row 0 enables edit and remove, leaves up disabled (0 > 0 is false) and enables
         * down (0 < 2); selecting row 2 enables up and disables down. With three buttons, as on
         * the push page, only the selection matters.
         */
        public void valueChanged(ListSelectionEvent e) {
           int sel = table.getSelectedRow();
           boolean enable = (sel >= 0 && sel < table.getRowCount());
           int i = 1;
           while (i < buttons.length) {
               buttons[i++].setEnabled(enable);
           }
	    if (!enable)
		return;
           // Buttons 2 and 3 are assumed to be Move Up and Move Down whenever there are more than
           // three buttons, matching the order used in createMidletListPage.
           if (buttons.length > 3) {
            buttons[2].setEnabled(table.getSelectedRow() > 0);
            int count = table.getModel().getRowCount();
            buttons[3].setEnabled(table.getSelectedRow() < count-1);
           }
        }
    }

    /**
     * Table model listing property names and their values.
     */
    class FieldsTableModel extends AbstractTableModel {

        private String fields[];

        /**
         * Arrays.sort sorts the given array in place, so rows appear in name order and the
         * caller's array is reordered as well.
         */
        public FieldsTableModel(String f[]) {
            Arrays.sort(f);
            fields = f;
        }

        /**
         * Update the model based on a new array of fields.
         */
        public void update(String f[]) {
            // Same in-place sort as the constructor, followed by a full refresh because the row
            // count may have changed.
            Arrays.sort(f);
            fields = f;
            fireTableDataChanged();
        }

	@Override
	public Class getColumnClass(int columnIndex) {
	    return String.class;
	}

	@Override
        public String getColumnName(int column) {
	    return (column == 0 ? ToolkitResources.getString("TABLE_NAME") : ToolkitResources.getString("TABLE_VALUE"));
	}

        public int getColumnCount() {
	    return 2;
	}

        public int getRowCount() {
            return fields.length;
	}

        /**
         * x is the row and y the column; column 0 shows the key and column 1 reads the current
         * value from the properties, which is null for an unset key.
         */
        public Object getValueAt(int x, int y) {
            if (y == 0) {
                return fields[x];
            }
            return properties.getProperty(fields[x]);
        }

	@Override
        public boolean isCellEditable(int x, int y) {
            return y == 1;
        }

	@Override
        public void setValueAt(Object v, int x, int y) {
            // Writes through to the shared properties immediately; there is no separate buffer, so
            // a later cancel does not undo this.
            properties.setProperty(fields[x], v.toString());

            // Disable OK button if required field list is not complete
            ok.setEnabled(validateRequiredFields());
	    fireTableCellUpdated(x,y);
            changed = true;
        }

        /**
         * Check if all the required fields have a non-null values
         */
        boolean validateRequiredFields() {
            
            // Check if a required property is empty
            String required[] = BuildSettings.getInstance().getRequiredFields();
	    for (int i=0; i<required.length; i++) {
                String v = properties.getProperty(required[i]);
                // A missing, or an empty value
                if (v == null || v.equals("")) {
                    return false;
                }
            }

            // An application needs at least one MIDlet to run
	    if (midletCount <= 1) {
                return false;
            }

            return true;
        }

    }

    /**
     * One model per attribute table, indexed by REQUIRED_FIELDS, OPTIONAL_FIELDS and USER_FIELDS.
     */
    private FieldsTableModel[] tableModels = new FieldsTableModel[3];

    /**
     * Construct a properties dialog based on a properties object.
     */
    public Settings(JFrame parent, PropertiesFile p, String projectName) {
        dialog = new JDialog(parent, true);
        dialog.setTitle(ToolkitResources.format("PROJECT_SETTINGS", projectName));

        AccessibleContext c = dialog.getAccessibleContext();
        c.setAccessibleName("Settings dialog");
        c.setAccessibleDescription("A dialog edit the MIDlet " +
            "suite properties.");

        // Add user defined properties to the "list"
        initUserDefinedProperties(p);

        // Create models for these lists
        tableModels[0] =
            new FieldsTableModel(BuildSettings.getInstance().getRequiredFields());
        tableModels[1] =
            new FieldsTableModel(BuildSettings.getInstance().getOptionalFields());
        tableModels[2] =
            new FieldsTableModel(BuildSettings.getInstance().getUserFields());

        // Must be set before loadOptionalTabs, which hands properties.getProperties() to each
        // module tab, and before any table cell is rendered.
        properties = p;

        tables = new JTable[tableModels.length];
        // A single editor serves all three tables; it switches its target model on each call to
        // getTableCellEditorComponent.
        CellEditorComponent editComp = new CellEditorComponent();
        for (int i = 0; i < tables.length; i++) {
           tables[i] = new JTable(tableModels[i]);
           tables[i].setDefaultEditor(Object.class, editComp);
           tables[i].getSelectionModel().setSelectionMode(
               ListSelectionModel.SINGLE_SELECTION);
           tables[i].setRowHeight(20);
           tables[i].setRowMargin(1);
        }

        // Module tabs are created before any tab is added, but they are appended only after the
        // eight fixed tabs, so fixed tabs keep indices 0 to 7.
        loadOptionalTabs();

        // Add tabs to the settings
        addFixedTabs();
        addOptionalTabs();
        // Restores the tab that was open when the previous dialog closed.
        mainPanel.setSelectedIndex(getLastOpenTab());
        dialog.getContentPane().add("Center", mainPanel);

        // Initialize the MIDlet count
        initMidletCount();

        // Initialize the OK button
        boolean disabled = tableModels[0].validateRequiredFields();
        JPanel okPanel = createOkCancelPanel(disabled);

        dialog.getContentPane().add("South", okPanel);
        dialog.pack();

        // Center the dialog
        Rectangle r = parent.getBounds();
        Point center = new Point(r.x + r.width/2, r.y + r.height/2);
        Dimension dsize = dialog.getSize();
        Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
        int x = Math.min(center.x - dsize.width/2,size.width - dsize.width);
        int y = Math.min(center.y - dsize.height/2,size.height - dsize.height);
        x = Math.max(0,x);
        y = Math.max(0,y);
        dialog.setLocation(x, y);

    } // Settings constructor

    /**
     * The order of these calls fixes the tab indices that lastOpenSettingsTab refers to;
     * setTabsEnabled finds tabs by their localized titles instead.
     */
    private void addFixedTabs() {
        debug.println(2, "Loading mandatory tabs");

        mainPanel.addTab(ToolkitResources.getString("API"),
            getImageIconFor("APIs.png"), createApiPage());

        mainPanel.addTab(ToolkitResources.getString("REQUIRED"),
            getImageIconFor("Required.png"), createSimpleTablePage(tables[REQUIRED_FIELDS]));

        mainPanel.addTab(ToolkitResources.getString("OPTIONAL"),
            getImageIconFor("Optional.png"), createSimpleTablePage(tables[OPTIONAL_FIELDS]));

        mainPanel.addTab(ToolkitResources.getString("USER_DEFINED"),
            getImageIconFor("UserDefined.png"), createExtendibleTablePage(tables[USER_FIELDS]));

	mainPanel.addTab(ToolkitResources.getString("MIDLETS"),
            getImageIconFor("Midlets.png"), createMidletListPage());

	mainPanel.addTab(ToolkitResources.getString("PUSH_REG"),
            getImageIconFor("PushRegistry.png"), createPushRegPage());

	mainPanel.addTab(ToolkitResources.getString("EAPI"),
            getImageIconFor("EAPI.png"), createEAPIPage());
            
	mainPanel.addTab(ToolkitResources.getString("PERMISSIONS"),
            getImageIconFor("Permissions.png"),
	    createPermissionPage());
    }

    List optionalTabs = new LinkedList();

    /**
     * Each class reported by the finder is created with its no-argument constructor and
     * initialized with this dialog and the raw properties. Any exception ends the loop, so classes
     * after a failing one are not loaded, while tabs already created stay in optionalTabs; the
     * failure is logged and the dialog still opens.
     */
    private void loadOptionalTabs()   {
        debug.println(2, "Loading optional tabs");

        optionalTabs.clear();
        try {
            ModuleSettingsFinder finder = ModuleSettingsFinder.loadModuleFinder();
            Class[] classes = finder.getModuleSettingsClasses();
            for(int i=0; i<classes.length; i++) {
                // create new instance of tab panel
                SettingsTabPanel tab = (SettingsTabPanel)classes[i].newInstance();
                tab.initialize(dialog, properties.getProperties());
                optionalTabs.add(tab);
            }
        } catch (Exception e) {
            debug.exception(1, e);
            Debug.warning(e.toString());
        }
    }

    /**
     * Called from ok() only after every module tab has validated; tabs that report no change are
     * left untouched.
     */
    private void synchronizeWithOptionalTabs()   {
        for(Iterator i = optionalTabs.iterator(); i.hasNext();) {
            SettingsTabPanel tab = (SettingsTabPanel)i.next();
            if(tab.hasChanged()) {
                tab.saveChanges();
            }
        }
    }

    /**
     * Lets ok() report a change even when only a module tab was edited.
     */
    private boolean haveChangedOptionalTabs()   {
        for(Iterator i = optionalTabs.iterator(); i.hasNext();) {
            SettingsTabPanel tab = (SettingsTabPanel)i.next();

            if(tab.hasChanged()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Module tabs are appended in the order the finder returned their classes.
     */
    private void addOptionalTabs()   {
        for(Iterator i = optionalTabs.iterator(); i.hasNext();) {
            SettingsTabPanel tab = (SettingsTabPanel)i.next();

            mainPanel.addTab(tab.getTabName(),
                getImageIconFor(tab.getTabIconName()),
                tab.getPanel());
        }
    }

    /**
     * Enable or disable the push registry, permissions, content handler
     * and payment tabs, where present.
     */
    private void setTabsEnabled(boolean isEnabled) {
        // Tabs that depend on the selected profile
        String names[] = {
            "PUSH_REG",
            "PERMISSIONS",
            "CHAPI.SETTINGS_TAB",
            "PAYMENT.NAME",
        };

        for (int i = 0; i < names.length; i++) {
            int index = mainPanel.indexOfTab(ToolkitResources.getString(names[i]));
            if (index >= 0) {
                mainPanel.setEnabledAt(index, isEnabled);
            }
        }

    }

    /**
     * Static because the value is shared by all dialogs; called from edit() after the dialog
     * closes.
     */
    static void setLastOpenTab(int i) {
	lastOpenSettingsTab = i;
    }

    /**
     * Get an image from a file
     */
    private ImageIcon getImageIconFor(String filename) {
        return new ImageIcon(imageRoot + filename);
    }

    /**
     * Return the default setting for this session
     */
    private int getLastOpenTab() {
	return lastOpenSettingsTab;
    }

    /**
     * Conveinince method returning a Simple table page
     */
    private JScrollPane createSimpleTablePage(JTable l) {
        return new JScrollPane(l);
    }

    /**
     * Conveinince method returning an Extendible table page
     */
    private JPanel createExtendibleTablePage(JTable l) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JScrollPane(l));
        panel.add(createAddRemovePanel());
        return panel;
    }

    /**
     * Builds two stacked panels, one for the required list and one for the optional list, each
     * with its own Add and Remove buttons; both panels share the same help texts.
     */
    private JPanel createPermissionPage() {
        permissionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        optPermissionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        JPanel addRemovePanel = new JPanel(new FlowLayout());
        String[] labels = { ADD, REMOVE, };
        String[] optLabels = { OPT_ADD, OPT_REMOVE, };
        String[] shortcuts = { ADD_SHORTCUT, REMOVE_SHORTCUT, };
        String[] optShortcuts = { OPT_ADD_SHORTCUT, OPT_REMOVE_SHORTCUT, };
        String[] help = { ADD_HELP, REMOVE_HELP, };

        String[] commands = {
            "addPermission",
            "removePermission",
        };
        // These buttons carry the addPermission and removePermission commands and act on the
        // required list.
        JButton[] buttons = createButtons(labels, shortcuts, help, commands);
        for (int i=0; i<buttons.length; i++) {
            addRemovePanel.add(buttons[i]);
        }

        class EditRemoveDisableManager
          implements ListSelectionListener {

            private JButton buttons[];
            private JList  list;

            public EditRemoveDisableManager(JButton b[], JList lb) {
                buttons = b;
                list = lb;

                // Disable all buttons except the add button
                for (int i = 1; i < buttons.length; i++) {
                    buttons[i].setEnabled(false);
                }
            }

            /**
             * Remove is enabled only while at least one entry of the list is selected; index 0
             * (Add) is never touched.
             */
            public void valueChanged(ListSelectionEvent e) {
                // Enable/disable the buttons
                int i = 1;
                while (i < buttons.length) {
                    buttons[i++].setEnabled(list.getSelectedIndex() > -1);
                }
            }
        } // EditRemoveDisableManager

        permissionList.getSelectionModel().addListSelectionListener(new EditRemoveDisableManager(buttons, permissionList));


        // This local panel shadows the field of the same name; inside this method mainPanel is the
        // permission page, not the tab container.
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

        {
            JPanel permissionPanel = new JPanel(new BorderLayout());
            permissionPanel.setBorder(BorderFactory.createTitledBorder(PERMISSIONS_STR));

            permissionPanel.add(new JScrollPane(permissionList), BorderLayout.CENTER);
            // Fills the list from the current property value before the page is shown.
            initPermissionList(permissionList, PERMISSIONS_STR);
            permissionPanel.add(addRemovePanel, BorderLayout.SOUTH);
            mainPanel.add(permissionPanel);
        }


        {
            final String[] optCommands = {
                "addOptPermission",
                "removeOptPermission",
            };

            JPanel permissionPanel = new JPanel(new BorderLayout());
            permissionPanel.setBorder(BorderFactory.createTitledBorder(OPT_PERMISSIONS_STR));
            permissionPanel.add(new JScrollPane(optPermissionList));
            initPermissionList(optPermissionList, OPT_PERMISSIONS_STR);

            JPanel optAddRemovePanel = new JPanel(new FlowLayout());

            // Same help texts as the required list, but commands that target the optional list and
            // its property.
            JButton[] optButtons = createButtons(optLabels, optShortcuts, help, optCommands);
            for (int i=0; i<optButtons.length; i++) {
                optAddRemovePanel.add(optButtons[i]);
            }

            optPermissionList.getSelectionModel().addListSelectionListener(new EditRemoveDisableManager(optButtons, optPermissionList));

            permissionPanel.add(optAddRemovePanel, BorderLayout.SOUTH);
            mainPanel.add(permissionPanel);
        }

        return mainPanel;
    }

    /**
     * Splits the property on commas and adds each token as one list element, without trimming;
     * getPermissionStr writes them back joined by bare commas, so "a,b" reads and writes
     * unchanged. An unset property leaves the list empty.
     */
    private void initPermissionList(JList lst, String property) {
        String permission = properties.getProperty(property);
        if (permission != null) {
            StringTokenizer st = new StringTokenizer(permission, ",");
            while (st.hasMoreTokens()) {
                ((DefaultListModel)lst.getModel()).addElement(st.nextToken());
            }
        }
    }

    /**
     * Construct the API panel.
     */
    private JPanel createApiPage() {
	JPanel panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

	panel.add(apiPanel);
	panel.add(Box.createVerticalGlue());

        apiPanel.addProfileListener(new ProfileChangeListener());
        apiPanel.addConfigListener(new ConfigurationChangeListener());
        apiPanel.addPlatformObserver(new PlatformChangeObserver());

	return panel;
    }

    /**
     * Do all the actions needed to enable cleanly the changes to take
     * effect when a profile is changed
     */
    private void profileSwitched() {
	debug.println(2, "Profile switched to {0}",
	    apiPanel.profileSelected());

	// Disable the profile dependent tabs for MIDP 1.0
	setTabsEnabled(!"MIDP1.0".equals(
            apiPanel.profileSelected()));

	// Grab the real jad field name and update it
	String jad = ApiSettings.getInstance().getJadNameFor(
            apiPanel.profileSelected());

	// Row 6 of the alphabetically sorted required-field table is the entry this code treats as the
	// profile attribute, so adding or renaming a required field can shift it. Going through
	// setValueAt also sets changed and re-checks the OK button.
	tableModels[REQUIRED_FIELDS].setValueAt(jad, 6, 1);
    }

    /**
     * Do all the actions needed to enable cleanly the changes to take
     * effect when a configuration is changed
     */
    private void configurationSwitched() {
	// Grab the real jad field name and update it
	String jad = ApiSettings.getInstance().getJadNameFor(
            apiPanel.configSelected());

	// Row 5 of the sorted required-field table is taken as the configuration attribute; the same
	// ordering dependency as in profileSwitched applies.
	tableModels[REQUIRED_FIELDS].setValueAt(jad, 5, 1);
    }

    /**
     * Convenience method returning a panel that contains the push registry
     * entries.
     */
     private JPanel createPushRegPage() {
	 pushRegMidletList.setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);

         JPanel addRemovePanel = new JPanel(new FlowLayout());
         String[] labels = { ADD, ToolkitResources.getString("EDIT"), REMOVE, };
	 String[] shortcuts = { ADD_SHORTCUT, ToolkitResources.getString("EDIT_SHORTCUT"), REMOVE_SHORTCUT, };
	 String[] help = { ADD_HELP, ToolkitResources.getString("EDIT_HELP"), REMOVE_HELP, };

	 String[] commands = {
            "addPushMidlet",
            "editPushMidlet",
            "removePushMidlet",
         };
         JButton[] buttons = createButtons(labels, shortcuts, help, commands);
         for (int i=0; i<buttons.length; i++) {
             addRemovePanel.add(buttons[i]);
         }

	 pushRegMidletList.getSelectionModel().addListSelectionListener(new DisableManager(buttons, pushRegMidletList));

	 JPanel panel = new JPanel();
         panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

	 panel.add(new JScrollPane(pushRegMidletList));
         panel.add(addRemovePanel);

	 return panel;
     }

    /**
     * Counts up from 1 and stops at the first missing number, so keys after a gap are not counted:
     * with MIDlet-1 and MIDlet-3, midletCount ends at 2 and MIDlet-3 is not shown.
     */
    private void initMidletCount() {
        // Count the number of defined MIDlets
        midletCount = 1;
        while (properties.getProperty("MIDlet-" + midletCount) != null) {
            midletCount++;
        }

        pushRegMidletCount = 1;
        while (properties.getProperty("MIDlet-Push-" + pushRegMidletCount) != null) {
            pushRegMidletCount++;
        }
    }

    /**
     * The project defaults come from the "eapi" entry of ProjectSettings, not from the edited
     * properties; the table's changes are written by ok() through saveSettings.
     */
    private Component createEAPIPage() {
        eapiTable = new EAPI(EAPI.DEFAULT_EAPI_DIRECTORY);
        String s = ProjectSettings.getInstance().getProperty("eapi");
        debug.println(2, "Read project property eapi {0}", s);
        eapiTable.setProjectDefaults(EAPI.parseEAPIProjectProperty(s));
        return eapiTable.getUI();
    }

    /**
     * Convenience method returning the MIDlet panel
     */
    private JPanel createMidletListPage() {
	 midletList.setSelectionMode(
            ListSelectionModel.SINGLE_SELECTION);

         JPanel addRemovePanel = new JPanel(new FlowLayout());
         // The button order matters: DisableManager treats index 2 as Move Up and index 3 as Move
         // Down.
         String[] l = { ADD, ToolkitResources.getString("EDIT"), ToolkitResources.getString("MOVE_UP"), ToolkitResources.getString("MOVE_DOWN"), REMOVE, };
	 String[] shortcuts = { ADD_SHORTCUT, ToolkitResources.getString("EDIT_SHORTCUT"),ToolkitResources.getString("MOVE_UP_SHORTCUT"),ToolkitResources.getString("MOVE_DOWN_SHORTCUT"), REMOVE_SHORTCUT, };
	 String[] help = { ADD_HELP, ToolkitResources.getString("EDIT_HELP"), ToolkitResources.getString("MOVE_UP_HELP"), ToolkitResources.getString("MOVE_DOWN_HELP"), REMOVE_HELP, };

	 String[] commands = {
            "addMidlet",
            "editMidlet",
            "moveMidletUp",
            "moveMidletDown",
            "removeMidlet",
        };
        JButton[] buttons = createButtons(l, shortcuts, help, commands);
        for (int i=0; i<buttons.length; i++) {
            addRemovePanel.add(buttons[i]);
        }

	 midletList.getSelectionModel().addListSelectionListener(new DisableManager(buttons, midletList));

	 JPanel panel = new JPanel();
         panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

	 panel.add(new JScrollPane(midletList));
         panel.add(addRemovePanel);

	 return panel;
     }

    /**
     * Add a new MIDlet.
     */
    public void addMidlet() {
	String[] ms = new String[3];

        ms[0] = "";         // Name
        ms[1] = "";         // Icon
        ms[2] = "";         // Class

	if (generateMIDletScreen(ms, MidletNLabels, false)) {
	    midletModel.add(ms);
	}
    }

    /**
     * Add a new push registry MIDlet.
     */
    public void addPushMidlet() {
	String[] ms = new String[3];

        ms[0] = "";         // Connection string
        ms[1] = "";         // Class
        ms[2] = "";         // Sender

	if (generateMIDletScreen(ms, MidletPushLabels, true)) {
	    pushRegMidletModel.add(ms);
	}
    }

    /**
     * Generate a dialog panel for MIDlet settings
     */
    private boolean generateMIDletScreen(String[] ms, String[] labels,
					 boolean isPush) {

	// The preferred size is measured from 15 columns before the text is set and then frozen, so a
	// long existing value does not widen the field.
	class I18nTextField extends JTextField {
	    I18nTextField(String value) {
		super(15);

		Dimension d = getPreferredSize();
		setText(value);
		setPreferredSize(d);
	    }
	}

	JTextField fld[] = new JTextField[3];	// field
        fld[0] = new I18nTextField(ms[0]);
        fld[1] = new I18nTextField(ms[1]);
        fld[2] = new I18nTextField(ms[2]);

	// Create the dialog
	Box box = new Box(BoxLayout.Y_AXIS);
        for (int i=0; i<fld.length; i++) {
            addPair(box, labels[i], fld[i]);
        }

	int ret;
        boolean valuesMissing = false, duplicateNames = false;

	// The original name tells add (empty) from edit (non-empty) in the duplicate check below.
	String name = ms[0];

	do {
	    ret =
	      JOptionPane.showConfirmDialog(dialog, box,
		    ToolkitResources.getString("ENTER_MIDLET_DETAILS"),
		    JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

	    if (ret == JOptionPane.OK_OPTION) {

		// Get names
                valuesMissing = false;
		for (int i=0; i<fld.length; i++) {
                    // Only a MIDlet's icon (index 1) may be left blank; all three push fields are
                    // required.
                    boolean ignoreIcon = isPush ? false : i == 1;
                    if (!ignoreIcon &&
                            "".equals(fld[i].getText().trim())) {
                        // All fields except a MIDlet's icon are mandatory
                        valuesMissing = true;
                        break;
                    }
                    // ms is filled only up to the first blank field; the remaining entries keep
                    // their previous values until a valid OK.
                    ms[i] = fld[i].getText();
		}

                String title = ToolkitResources.getString("MISSING_VALUES_TITLE");

                // Tell the user that values are missing
                if (valuesMissing) {

                    String missingText = ToolkitResources.getString(isPush ?
                        "PUSH_MISSING_VALUES" : "MIDLET_MISSING_VALUES");

                    JOptionPane.showMessageDialog(dialog, missingText, title,
                        JOptionPane.ERROR_MESSAGE);
                }

                // Locate duplicate names
                title = ToolkitResources.getString("DUPLICATE_VALUES_TITLE");
                duplicateNames = false;

                // Only MIDlet names are checked for duplicates
                if (!valuesMissing && !isPush) {
                    String text = fld[0].getText();
                    int rows = midletList.getModel().getRowCount();
                    for (int row = 0; row < rows; row++) {
                        if (text.trim().equals(
                                midletList.getModel().getValueAt(row, 1)) &&
                           (name == null ||
                            name.equals("") ||
                            row != midletList.getSelectedRow())) {
                            duplicateNames = true;
                            break;
                        }
                    }
                }

                // Display dialog if duplicate field found
                if (duplicateNames) {
                    JOptionPane.showMessageDialog(dialog,
                        ToolkitResources.getString("MIDLET_DUPLICATE_NAMES"),
                        title, JOptionPane.ERROR_MESSAGE);
                }
	    }

        } while ((valuesMissing || duplicateNames) &&
                  ret == JOptionPane.OK_OPTION);

	return ret == JOptionPane.OK_OPTION;
    }

    /**
     * Places label and field on one row with glue between them; the field is capped at its
     * preferred size so BoxLayout does not stretch it, and setLabelFor links the label to the
     * field for accessibility.
     */
    private void addPair(Container panel, String l, JComponent c) {
	Box p = new Box(BoxLayout.X_AXIS);
	JLabel label = new JLabel(l);
	p.add(label);
	label.setLabelFor(c);
	p.add(Box.createGlue());
	c.setMaximumSize(c.getPreferredSize());
	p.add(c);
	panel.add(p);
	panel.add(Box.createGlue());
    }

    /**
     * Edit the currently selected MIDlet.
     */
    public void editMidlet() {
	int i = midletList.getSelectedRow();
	if (i < 0) return;

	String name = (String) midletList.getModel().getValueAt(i, 1);
	String icon = (String) midletList.getModel().getValueAt(i, 2);
	String cls = (String) midletList.getModel().getValueAt(i, 3);

	String[] ms = new String[3];
	ms[0] = name;
	ms[1] = icon;
	ms[2] = cls;

	debug.println(3, "MIDlet settings: {0}", ms);

	if (generateMIDletScreen(ms, MidletNLabels, false)) {
	    // update addresses the key by row, so the entry keeps its MIDlet number and position.
	    midletModel.update(i, ms);
	}
    }

    /**
     * Edit the currently selected push MIDlet.
     */
    public void editPushMidlet() {
	int i = pushRegMidletList.getSelectedRow();
	if (i < 0) return;

	String name = (String) pushRegMidletList.getModel().getValueAt(i, 1);
	String icon = (String) pushRegMidletList.getModel().getValueAt(i, 2);
	String cls = (String) pushRegMidletList.getModel().getValueAt(i, 3);

	String[] ms = new String[3];
	ms[0] = name;
	ms[1] = icon;
	ms[2] = cls;

	debug.println(3, "Push MIDlet settings: {0}", ms);

	if (generateMIDletScreen(ms, MidletPushLabels, true)) {
	    pushRegMidletModel.update(i, ms);
	}
    }

    /**
     * Move a MIDlet up within the list.
     */
    public void moveMidletUp() {
        int i = midletList.getSelectedRow();

        if (midletModel.moveUp(i)) {
	    midletList.getSelectionModel().clearSelection();
	    midletList.getSelectionModel().addSelectionInterval(i-1, i-1);
	}
    }

    /**
     * Move a MIDlet down within the list.
     */
    public void moveMidletDown() {
        int i = midletList.getSelectedRow();
	if (midletModel.moveDown(i)) {
	    midletList.getSelectionModel().clearSelection();
	    midletList.getSelectionModel().addSelectionInterval(i+1, i+1);
	}
    }

    /**
     * Remove a MIDlet.
     */
    public void removeMidlet() {
        int i = midletList.getSelectedRow();
        Object o = midletList.getModel().getValueAt(i, 0);

	// MIDlet-1 is the first row and is kept so the suite always has at least one MIDlet, which
	// validateRequiredFields also requires.
	if (((String)o).equals("MIDlet-1")) {
	    JOptionPane.showMessageDialog(dialog,
		    ToolkitResources.getString("CANT_REMOVE_MIDLET1"),
		    REMOVING,
		    JOptionPane.INFORMATION_MESSAGE);
	    return;
	}

	if (JOptionPane.showConfirmDialog(dialog,
		ARE_YOU_SURE, REMOVING, JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE)
		== JOptionPane.YES_OPTION) {

	    // Clearing the selection first makes DisableManager disable the row buttons and avoids a
	    // selection index pointing past the shortened table.
	    midletList.getSelectionModel().clearSelection();
	    midletModel.remove(i);
	}
    }

    /**
     * Remove a push registry MIDlet.
     */
    public void removePushMidlet() {
        int i = pushRegMidletList.getSelectedRow();

	if (JOptionPane.showConfirmDialog(dialog,
		ARE_YOU_SURE, REMOVING, JOptionPane.YES_NO_OPTION,
			JOptionPane.WARNING_MESSAGE)
		    == JOptionPane.YES_OPTION) {

	    // Cleared before removal for the same reason as in removeMidlet; there is no protected
	    // first entry for push registrations.
	    pushRegMidletList.getSelectionModel().clearSelection();
	    pushRegMidletModel.remove(i);
	}
    }

    /**
     * Every key that is in neither the required nor the optional field list is treated as
     * user-defined. Arrays.binarySearch gives correct answers only on arrays sorted in ascending
     * order.
     */
    private void initUserDefinedProperties(PropertiesFile properties) {
        Enumeration e = properties.getKeys();
        LinkedList list = new LinkedList();
        String[] requiredFields =
            BuildSettings.getInstance().getRequiredFields();
        String[] optionalFields =
            BuildSettings.getInstance().getOptionalFields();

        while (e.hasMoreElements()) {
            String name = (String) e.nextElement();

            // Required field
            if (Arrays.binarySearch(requiredFields, name) >= 0) {
                continue;
            }
            // Optional field
            if (Arrays.binarySearch(optionalFields, name) >= 0) {
                continue;
            }

            list.add(name);
        }

        // Redefine the user defined fields
        BuildSettings.getInstance().addUserFields(list);
    }

    /**
     * The four arrays are parallel and read by the same index; the mnemonic is the first character
     * of each shortcut string, so each must be non-empty.
     */
    private JButton[] createButtons(String[] names, String[] shortcuts,
				    String[] tips, String[] actions) {
	JButton b[] = new JButton[names.length];
	for (int i=0; i<b.length; i++) {
	    b[i] = new JButton(names[i]);
	    b[i].setToolTipText(tips[i]);
	    b[i].setMnemonic(shortcuts[i].charAt(0));
            b[i].setActionCommand(actions[i]);
            b[i].addActionListener(reflector);
	}
	return b;
    }

    /**
     * Used only for the user-defined table; Remove starts disabled and is enabled while a row of
     * that table is selected.
     */
    private JPanel createAddRemovePanel() {

	String[] labels = { ADD, REMOVE, };
	String[] shortcuts = { ADD_SHORTCUT, REMOVE_SHORTCUT, };
	String[] help = { ADD_HELP, REMOVE_HELP, };

        String[] commands = {
            "addProperty",
            "removeProperty",
        };
	JButton[] b = createButtons(labels, shortcuts, help, commands);

        JPanel panel = new JPanel();
        panel.add(b[0]);
        panel.add(b[1]);

        class RemoveDisableManager
	  implements ListSelectionListener {

	    private JButton removeButton;

	    public RemoveDisableManager(JButton remove) {
		removeButton = remove;

		// Nothing is selected yet
		removeButton.setEnabled(false);
	    }

	    public void valueChanged(ListSelectionEvent e) {
		// Enable/disable the remove button
		boolean enable =
		    tables[tables.length-1].getSelectedRow() > -1;
		removeButton.setEnabled(enable);
	    }
	}
	RemoveDisableManager rm = new RemoveDisableManager(b[1]);
	tables[tables.length-1].getSelectionModel().addListSelectionListener(rm);

	return panel;
    }

    /**
     * The parameter becomes the OK button's initial enabled state, and the button is kept in the
     * ok field for later re-checks.
     */
    private JPanel createOkCancelPanel(boolean required) {

	String[] labels = { ToolkitResources.getString("OK"), ToolkitResources.getString("CANCEL"), };
	String[] shortcuts = { ToolkitResources.getString("OK_SHORTCUT"),
	    ToolkitResources.getString("CANCEL_SHORTCUT"),
	};
	String[] help = { ToolkitResources.getString("OK_HELP"), ToolkitResources.getString("CANCEL_HELP"), };

        String[] commands = {
            "ok",
            "cancel",
        };
	JButton[] b = createButtons(labels, shortcuts, help, commands);
        ok = b[0];
	ok.setEnabled(required);
        JPanel bottom = new JPanel();
        bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
        bottom.add(ok);
        bottom.add(b[1]);

	return bottom;

    }

    /**
     * Add a new user defined property to the set.
     */
    public void addProperty() {
        JTextField fld1 = new JTextField(15);
        JTextField fld2 = new JTextField(15);

        Box box = new Box(BoxLayout.Y_AXIS);
        addPair(box, ToolkitResources.getString("PROPERTY_NAME"), fld1);
        addPair(box, ToolkitResources.getString("PROPERTY_VALUE"), fld2);

        int ret = JOptionPane.showConfirmDialog(tables[2], box,
            ToolkitResources.getString("ADD_PROPERTY"),
            JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

        if (ret == JOptionPane.OK_OPTION) {
            String name = fld1.getText();
            if (name.length() > 0) {
                if (name.trim().equals("")) {
                    // blank names are ignored
                } else {
                    if (BuildSettings.getInstance().hasUserField(name)) {
                        JOptionPane.showMessageDialog(tables[2],
                            ToolkitResources.getString("ATTR_DEFINED"),
                            ToolkitResources.getString("ILLEGAL_ATTR_NAME"),
                            JOptionPane.ERROR_MESSAGE);

                    } else if (!BuildSettings.getInstance().addUserField(name, fld2.getText(),
                            properties)) {
                        JOptionPane.showMessageDialog(tables[2],
                            ToolkitResources.getString("ILLEGAL_ATTR_TEXT"),
                            ToolkitResources.getString("ILLEGAL_ATTR_NAME"),
                            JOptionPane.ERROR_MESSAGE);
                    } else {
                        changed = true;
                        tableModels[USER_FIELDS].update(BuildSettings.getInstance().getUserFields());
                    }
                }
            }
        }
    }

    /**
     * Remove a property
     */
    public void removeProperty() {
        int index = tables[USER_FIELDS].getSelectedRow();

        if (index >= 0) {
            String attrName = BuildSettings.getInstance().getUserFields()[index];

            int reply = JOptionPane.showConfirmDialog(tables[USER_FIELDS],
                    ARE_YOU_SURE, REMOVING + " " + attrName,
                    JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (reply == JOptionPane.YES_OPTION) {
                BuildSettings.getInstance().removeUserField(index, properties);
                changed = true;
                tableModels[USER_FIELDS].update(BuildSettings.getInstance().getUserFields());
            }
        }
    }

    /**
     * Save the changes.
     */
    public void ok() {
        if(!dataValidOnOptTab()) {
            // Could not validate data. dont't close dialog
            return;
        }
        // The non-short-circuit | evaluates apiPanel.hasChanged() even when changed is already
        // true.
        rc = changed | apiPanel.hasChanged();
        if (apiPanel.hasChanged()) {
            apiPanel.updateModel();
        }
        eapiTable.saveSettings();
        if(haveChangedOptionalTabs()) {
            rc = true;
            synchronizeWithOptionalTabs();
        }
        dialog.setVisible(false);
    }

    /**
     * Dismiss any changes.
     */
    public void cancel() {
        rc = false;
        dialog.setVisible(false);
    }

    /**
     * Show the settings dialog.
     *
     * @return true if any settings were changed.
     */
    public boolean edit() {
	rc = false;
        dialog.setVisible(true);
	setLastOpenTab(mainPanel.getSelectedIndex());
        return rc;
    }

    /**
     * Generate a dialog panel for permission settings
     */
    private String[] generatePermissionScreen(boolean singleSelection) {

	// Create the dialog
	Box box = new Box(BoxLayout.Y_AXIS);

	// Create the tree
	DefaultMutableTreeNode root = Policy.defaultPolicy().permissions();
	JTree tree = new JTree(root);
	tree.setRootVisible(false);
	tree.setShowsRootHandles(true);
	tree.setEditable(false);
	// The listener trims any selection down to leaves and API nodes before the user confirms.
	tree.addTreeSelectionListener(new PermissionSelectionListener());
        if (singleSelection) {
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        } else {
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        }

	JScrollPane treeView = new JScrollPane(tree);
	expandAll(tree, new TreePath(root));

	box.add(treeView);

	int ret = JOptionPane.showConfirmDialog(dialog, box,
		ToolkitResources.getString("SELECT_PERMISSION"),
		JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);

	if (ret == JOptionPane.OK_OPTION) {
	    TreePath[] paths = tree.getSelectionPaths();

	    // Nothing selected
	    if (paths == null) {
		return new String[0];
	    }

	    String[] tmp = new String[paths.length];

	    debug.println(3, "Permission paths: {0}", tmp);

	    // Joins the names below the invisible root with dots and then drops the trailing dot: a
	    // path root, a, b, c yields "a.b.c".
	    for (int i=0; i<paths.length; i++) {
		// Join the node names below the root with dots
		Object[] comp = paths[i].getPath();
		StringBuffer permission = new StringBuffer();
		for (int j = 1; j < comp.length; j++) {
		    permission.append(comp[j]).append(".");
		}
		permission.setLength(permission.length()-1);
		tmp[i] = permission.toString();
	    }
	    return tmp;
	}

	return new String[0];
    }

    /**
     * Expand the tree to reveal all child permission nodes
     */
    private void expandAll(JTree tree, TreePath parent) {
	TreeNode node = (TreeNode) parent.getLastPathComponent();
	if (node.getChildCount() >= 0) {
	    for (Enumeration e = node.children(); e.hasMoreElements(); ) {
		TreeNode n = (TreeNode) e.nextElement();
		TreePath path = parent.pathByAddingChild(n);
		expandAll(tree, path);
	    }
	}
	tree.expandPath(parent);
    }

    /**
     * Add a new permission.
     */
    public void addPermission() {
	addPermission(permissionList, PERMISSIONS_STR);
    }

    /**
     * Add a permission to the optional list.
     */
    public void addOptPermission() {
	addPermission(optPermissionList, OPT_PERMISSIONS_STR);
    }

    /**
     * Add a new permission to the specified list.
     */
    private void addPermission(JList l, String property) {
	String permissions[] = generatePermissionScreen(false);
	DefaultListModel model = (DefaultListModel) l.getModel();
	for (int i=0; i<permissions.length; i++) {
	    if (permissions[i] != null &&
		!permissionSelected(permissions[i])) {

		debug.println(3, "Adding permission: {0}",
		    permissions[i]);

		model.addElement(permissions[i]);
		properties.setProperty(property, getPermissionStr(l));
		changed = true;
	    }
	}
    }

    /**
     * Check if a permission is already selected
     */
    private boolean permissionSelected(String permission) {
	return ((DefaultListModel) permissionList.getModel()).contains(permission) ||
	    ((DefaultListModel) optPermissionList.getModel()).contains(permission);
    }

    /**
     * Remove the selected permission.
     */
    public void removePermission() {
	removePermission(permissionList, PERMISSIONS_STR);
    }

    /**
     * Remove the selected permission.
     */
    public void removeOptPermission() {
	removePermission(optPermissionList, OPT_PERMISSIONS_STR);
    }

    /**
     * Remove the selected permissions from the specified list.
     */
    private void removePermission(JList l, String property) {
	int i = JOptionPane.showConfirmDialog(dialog, ARE_YOU_SURE,
	    REMOVING, JOptionPane.YES_NO_OPTION,
	    JOptionPane.WARNING_MESSAGE);

	if (i == JOptionPane.YES_OPTION) {
	    Object[] paths = l.getSelectedValues();
	    for (int j=0; j < paths.length; j++) {
		((DefaultListModel)l.getModel()).removeElement(paths[j]);
	    }

	    // Remove property if all permissions is removed
	    if (((DefaultListModel)l.getModel()).size() == 0) {
		properties.remove(property);
	    } else {
	    	properties.setProperty(property, getPermissionStr(l));
	    }
	    changed = true;
	}
    }

    /**
     * Joins the elements with commas and cuts the last one: elements "a" and "b" give "a,b," and
     * then "a,b". An empty list would make setLength negative.
     */
    private String getPermissionStr(JList l) {
      Enumeration e = ((DefaultListModel)l.getModel()).elements();
      StringBuffer buffer = new StringBuffer();
      while (e.hasMoreElements()) {
        buffer.append(e.nextElement().toString()).append(",");
      }
      buffer.setLength(buffer.length() - 1);
      return buffer.toString();
    }

    /**
     * This method checks if the data on all optional tabs is valid.
     */
    private boolean dataValidOnOptTab() {

        Iterator itOptTabs = optionalTabs.iterator();
        try {
            while(itOptTabs.hasNext()) {
                ((SettingsTabPanel)itOptTabs.next()).validateData();
            }
            return true;
        } catch (final DataNotValidException de) {
            // show the error from a separate thread
            (new Thread(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(null,
                        de.getMessage(),
                        ToolkitResources.getString("ERROR"),
                        JOptionPane.ERROR_MESSAGE);

                    // change focus to component with invalid model value
                    de.getComponent().requestFocus();
                }
            })
            ).start();
            return false;
        }
    }


    /**
     * Row r maps to key keyPrefix+(r+1), and each value stores three parts joined by ", ". The
     * count hooks let the MIDlet subclass keep its number in midletCount while this class uses
     * pushRegMidletCount.
     */
    private class MidletListModel extends AbstractTableModel {
	protected String keyPrefix = "MIDlet-Push-";
	protected String columnNames[] = {
	    ToolkitResources.getString("TABLE_KEY"),
	    ToolkitResources.getString("CONN_URL"),
	    CLASS,
	    ToolkitResources.getString("SENDER"),
	};

	/**
	 * Writes at the next free number and then increments: with two push entries the count is 3, so
	 * MIDlet-Push-3 is written and the count becomes 4. OK is re-checked because adding an entry
	 * can satisfy the MIDlet requirement.
	 */
	public void add(String[] ms) {
	    properties.setProperty(keyPrefix + getMidletCount(),
				   ms[0] + ", " + ms[1] + ", " + ms[2]);
	    incrementMidletCount();
	    fireTableDataChanged();
	    changed = true;
            ok.setEnabled(tableModels[REQUIRED_FIELDS].validateRequiredFields());
	}

	/**
	 * Converts the zero-based row into the one-based key number.
	 */
	public void update(int i, String[] ms) {
            i = i+1;
	    properties.setProperty(keyPrefix + i,
					ms[0] + ", " + ms[1] + ", " + ms[2]);
	    fireTableDataChanged();
	    changed = true;
	}

	/**
	 * Shifts every later entry down by one, then deletes the last key. Example with three entries,
	 * removing row 0: key 1 gets key 2's value, key 2 gets key 3's, key 4 is missing so the loop
	 * stops, the count drops from 4 to 3 and key 3 is removed.
	 */
	public void remove(int i) {
	    int j = i + 2;
	    while (properties.getProperty(keyPrefix + j)!= null) {
		properties.setProperty(keyPrefix + (j-1),
		    properties.getProperty(keyPrefix + j));
		j++;
	    }
	    decrementMidletCount();
	    properties.remove(keyPrefix + getMidletCount());
	    fireTableRowsDeleted(i, i);
	    changed = true;
            ok.setEnabled(tableModels[REQUIRED_FIELDS].validateRequiredFields());
	}

	protected int getMidletCount() {
	    return pushRegMidletCount;
	}

	protected void incrementMidletCount() {
	    pushRegMidletCount++;
	}

	protected void decrementMidletCount() {
	    pushRegMidletCount--;
	}

	public Class getColumnClass(int columnIndex) {
	    return String.class;
	}

	public int getColumnCount() {
	    return columnNames.length;
	}

	public String getColumnName(int column) {
	    return columnNames[column];
	}

	public int getRowCount() {
	    // The count is one past the last number, so the row count is one less.
	    return pushRegMidletCount -1;
	}

	public boolean isCellEditable(int rowIndex, int columnIndex) {
	    return false;
	}

	/**
	 * Column 0 is the key itself; columns 1 to 3 are the comma-separated parts 0 to 2 of its
	 * value.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
	    rowIndex++;
	    if (columnIndex == 0) {
		return keyPrefix + rowIndex;
	    }

	    return findValue(columnIndex-1, properties.getProperty(keyPrefix + rowIndex));
	}

	/**
	 * Recursively drops text through the first comma until the wanted part is first, then returns
	 * the text before the next comma, trimmed. For "Game, /i.png, a.Main" part 1 is "/i.png". With
	 * too few commas, indexOf returns -1 and substring starts at 0, so the last part comes back
	 * again: part 2 of "A, B" is "B".
	 */
	private String findValue(int column, String data) {
	    if (column == 0) {
		int i = data.indexOf(',');
		if (i < 0) {
		    return data;
		} else {
		    return data.substring(0, i).trim();
		}
	    } else {
		return findValue(column-1, data.substring(data.indexOf(',') + 1, data.length())).trim();
	    }
	}

        /**
         * Intentionally empty; isCellEditable already returns false for every cell.
         */
        public void setValueAt(Object val, int row, int col) {
        }
    }

    /**
     * Reuses the push model's storage logic for MIDlet-N keys and adds reordering; the count hooks
     * redirect to midletCount.
     */
    private class OrderedMidletListModel extends MidletListModel {
	public OrderedMidletListModel() {
	    super();
	    keyPrefix = "MIDlet-";
	    // columnNames is an instance field, so relabelling it here does not affect the push model.
	    columnNames[1] = ToolkitResources.getString("NAME");
	    columnNames[2] = ToolkitResources.getString("ICON");
	    columnNames[3] = CLASS;
	}

	/**
	 * Row i is key i+1, which is swapped with key i: row 2 swaps MIDlet-3 and MIDlet-2. Row 0 and
	 * negative rows are refused.
	 */
	public boolean moveUp(int i) {
            if (i > 0) {
                i += 1;
                String tmp = properties.getProperty(keyPrefix + (i));
                properties.setProperty(keyPrefix + (i),
                                            properties.getProperty(keyPrefix
					      + (i-1)));
                properties.setProperty(keyPrefix + (i-1), tmp);
		fireTableDataChanged();
                changed = true;
		return true;
            }
	    return false;
        }

	/**
	 * Row i is key i+1, which is swapped with key i+2. With three MIDlets midletCount is 4, so
	 * rows 0 and 1 can move down and row 2, the last one, cannot.
	 */
	public boolean moveDown(int i) {
            if (i < midletCount -2) {
                i += 2;
                String tmp = properties.getProperty(keyPrefix + (i));
                properties.setProperty(keyPrefix + (i),
					    properties.getProperty(keyPrefix
					      + (i-1)));
                properties.setProperty(keyPrefix + (i-1), tmp);
		fireTableDataChanged();
                changed = true;
		return true;
            }
	    return false;
	}

	public int getRowCount() {
	    return midletCount-1;
	}

	protected void incrementMidletCount() {
	    midletCount++;
	}

	protected void decrementMidletCount() {
	    midletCount--;
	}

	protected int getMidletCount() {
	    return midletCount;
	}
    }

    /**
     * Restricts the selection in the permission tree to leaves and to
     * nodes that the policy knows as an API.
     */
    private static class PermissionSelectionListener
        implements TreeSelectionListener {

        /**
         * Convert a path (DefaultMutableTreeNode &rarr; api) to an API name.
         *
         * @param node the path to convert
         */
        private String path2api(DefaultMutableTreeNode node) {
	    // Joins the user objects along the node's path with dots, skipping null ones such as an
	    // empty root, and trims the trailing dot only when something was appended.
	    Object[] pathArray = node.getUserObjectPath();
            debug.println(3, "path2api - pathArray : {0}", pathArray);
            StringBuffer buffer = new StringBuffer();

            for (int i=0; i<pathArray.length; i++) {
		if (pathArray[i] != null) {
                    buffer.append((String)pathArray[i]).append(".");
                }
            }
            buffer.setLength((buffer.length() > 0) ? buffer.length() - 1 : buffer.length());
            debug.println(3, "path2api - api : {0}", buffer.toString());
            return buffer.toString();
        }

        /**
         * Keeps only selected paths that end in a leaf or in a node the policy recognizes as an
         * API. The listener is detached while the selection is replaced, because setSelectionPaths
         * would otherwise call this method again.
         */
        public void valueChanged(TreeSelectionEvent evt) {
            JTree tree = (JTree)evt.getSource();
            TreePath[] paths = tree.getSelectionPaths();
            debug.println(3, "Paths : {0}", paths);
            if (paths != null) {
                List tmp = new ArrayList();
                for (int i=0; i<paths.length; i++) {
                    // Keep only leaves and API nodes
                    DefaultMutableTreeNode node =
                      (DefaultMutableTreeNode) paths[i].getLastPathComponent();

                    if (node.isLeaf() ||
                      Policy.defaultPolicy().isAPI(path2api(node))) {
                        tmp.add(paths[i]);
                    }
                }

                // Reset the selection to a complete set of leaves and API's.
                tree.removeTreeSelectionListener(this);
                tree.getSelectionModel().clearSelection();
                tree.setSelectionPaths((TreePath[])tmp.toArray(new TreePath[tmp.size()]));
                tree.addTreeSelectionListener(this);
             }
        }
    }

    /**
     * Replaces a tabbed pane with a list of named entries on the left and a CardLayout on the
     * right. The tabs, images and enabledArray fields are parallel, indexed by tab position, and
     * each card is named by its index as a string.
     */
    class PropertiesPanel extends JPanel implements ListSelectionListener {
        JPanel detailPanel;
        DefaultListModel tabs;
        JList tabList;
        JPanel titlePanel;
        JLabel title;
	ArrayList images;
	boolean enabledArray[];
        /**
         * The last tab drawn as selected; the renderer updates it, and valueChanged uses it to
         * jump back when a disabled tab is chosen.
         */
        int selectedIndex;

	class MyCellRenderer
	  extends JLabel
	  implements ListCellRenderer {
	    Border emptyBorder, selectedBorder;

	    public MyCellRenderer() {
		super();

		emptyBorder = new EmptyBorder(5, 7, 5, 7);
		selectedBorder =
		  BorderFactory.createCompoundBorder(
		    BorderFactory.createLineBorder(Color.black),
		    new EmptyBorder(3, 6, 3, 6));

		setOpaque(true);
		setHorizontalAlignment(SwingConstants.CENTER);
		setVerticalAlignment(SwingConstants.BOTTOM);
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
	    }

	    /**
	     * Tab switching is checked here during painting: when a different tab is drawn as
	     * selected, the module tabs are validated first, and on failure the cell is drawn
	     * unselected and the list is reset to the previous tab.
	     */
	    public Component getListCellRendererComponent(
	      JList list,
	      Object value,
	      int index,
	      boolean isSelected,
	      boolean cellHasFocus) {

		/*
		 * Any change of selection should trigger the verification of the optional tabs
		 */
                if(isSelected && index != selectedIndex) {
		    if(!dataValidOnOptTab()) {
			isSelected = false;
			tabList.setSelectedIndex(selectedIndex);
		    }
                }

		// enable/disable cell_render
		if(!enabledArray[index]) {
		    isSelected = false;
		}

		String s = value.toString();
		setIcon((ImageIcon)images.get(index));
		setText(s);

		if (isSelected) {
		    setBackground(
		      list.getSelectionBackground());
		    setForeground(
		      list.getSelectionForeground());
		    setBorder(selectedBorder);
		    // Records the tab actually shown as selected, which later validation and disabled-tab
		    // checks compare against.
		    selectedIndex = index;
		} else {
		    setBackground(list.getBackground());
		    setForeground(list.getForeground());
		    setBorder(emptyBorder);
		}

		setEnabled(enabledArray[index] ? true : false);

		setFont(list.getFont());

		return this;
	    }
	}

        PropertiesPanel() {
            super();

            detailPanel = new JPanel(new CardLayout());
            tabs = new DefaultListModel();
            tabList = new JList(tabs);

            titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            title = new JLabel();

	    images = new ArrayList();
	    enabledArray = new boolean[0];

	    Box box = Box.createHorizontalBox();
	    tabList.addListSelectionListener(this);

	    // The renderer draws each entry with its icon above the label, and it performs the
	    // optional-tab validation on selection changes.
	    tabList.setCellRenderer(new MyCellRenderer());

	    title.setFont(title.getFont().deriveFont(Font.BOLD, 20.0F));
	    titlePanel.add(title);
	    titlePanel.setBackground(tabList.getSelectionBackground());
	    titlePanel.setBorder(BorderFactory.createLoweredBevelBorder());
	    title.setForeground(Color.white);

            JPanel panel = new JPanel(new BorderLayout(15, 20));
            panel.add(detailPanel, BorderLayout.CENTER);
            panel.add(titlePanel, BorderLayout.NORTH);

	    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
	    box.add(Box.createHorizontalStrut(8));
	    box.add(new JScrollPane(tabList));
	    box.add(Box.createHorizontalStrut(5));
	    box.add(panel);
	    box.add(Box.createHorizontalStrut(8));

	    add(Box.createVerticalStrut(10));
	    add(box);
        }

	/**
	 * Add a new tab to the display.  The tab has both a label and
	 * may also display an icon.
	 *
	 * @param name the name of the tab
	 * @param image  the image to display on the tab
	 * @param component  the component to display on the tab
	 */
	public void addTab(String name, ImageIcon image, Component component) {
	    debug.println(2, "name = {0}; image = {1}", name, image);
	    debug.println(2, "component = {0}", component);

            detailPanel.add(component, Integer.toString(tabs.getSize()));
            tabs.addElement(name);
	    images.add(image);

	    // resize enabledArray
	    boolean[] newEnabledArray = new boolean[enabledArray.length + 1];
	    System.arraycopy(enabledArray, 0, newEnabledArray, 0, enabledArray.length);
	    newEnabledArray[enabledArray.length] = true;
	    enabledArray = newEnabledArray;
	}

	/**
	 * Add a new tab to the display.  The tab only has a label.
	 *
	 * @param name the name of the tab
	 * @param component  the component to display on the tab
	 */
	public void addTab(String name, Component component) {
	    debug.println(2, "name = {0}; comp = {1}", name, component);

	    // Delegates with a null icon; images keeps a null entry so indices stay aligned with the
	    // list.
	    addTab(name, null, component);
	}

	/**
	 * Set the selected index.
	 *
	 * @param i the tab index to select
	 */
        void setSelectedIndex(int i) {
            tabList.setSelectedIndex(i);
        }

	/**
	 * Get the selected tab index.
	 *
	 * @return the currently selected tab index.
	 */
        int getSelectedIndex() {
            return tabList.getSelectedIndex();
        }

	/**
	 * Return the tab index of the named tab.  If it doesn't exist,
	 * -1 is returned.
	 *
	 * @param name the name of the tab to locate
	 * @return the index of the tab named, or -1 if it doesn't exist
	 */
        int indexOfTab(String name) {
            return tabs.indexOf(name);
        }

	/**
	 * Enable/disable the tab at the specified location.
	 *
	 * @param i the tab index
	 * @param enabled the state of the tab
	 */
        void setEnabledAt(int i, boolean enabled) {
	    // Only the changed cell is repainted, so its greyed or normal look updates at once.
	    enabledArray[i] = enabled;
	    tabList.repaint(tabList.getCellBounds(i, i));
        }

        /**
         * A card is shown only once the selection has settled and only for an enabled tab;
         * selecting a disabled tab snaps back to the last tab drawn as selected.
         */
        public void valueChanged(ListSelectionEvent evt) {
            if (!evt.getValueIsAdjusting() &&
	      enabledArray[getSelectedIndex()]) {

                ((CardLayout)detailPanel.getLayout()).show(detailPanel,
                    Integer.toString(getSelectedIndex()));

                title.setText((String)tabList.getSelectedValue());
            }

	    // Don't allow disabled tabs to be selected
	    if (!enabledArray[getSelectedIndex()]) {
		setSelectedIndex(selectedIndex);
	    }
        }

    }
}
