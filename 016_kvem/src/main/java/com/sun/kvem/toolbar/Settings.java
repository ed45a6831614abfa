/*
 * Builds and runs a modal dialog that edits a MIDlet suite's properties, which are held in a
 * PropertiesFile. The dialog is laid out as a vertical list of named tabs whose pages are swapped
 * in a CardLayout. The table and list models read and write that shared properties object
 * directly, so every edit lands in it at once. The changed flag, the API panel's change check and
 * the plugin tabs found through ModuleSettingsFinder together decide what edit() returns. Buttons
 * carry action commands that match public method names here, such as addMidlet, removePermission,
 * ok and cancel, and they all share one ActionReflector built on this object. MIDlet and push
 * entries are stored under numbered keys "MIDlet-N" and "MIDlet-Push-N", and midletCount and
 * pushRegMidletCount track how many there are.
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
import java.util.Enumeration;
import java.util.HashMap;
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
import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class Settings {

    /**
     * Property keys for the required and optional permission lists, also shown as the
     * titled-border text of the two permission panels; each value is a comma-separated list, read
     * by initPermissionList and written by getPermissionStr.
     */
    private static final String PERMISSIONS_STR = "MIDlet-Permissions";
    private static final String OPT_PERMISSIONS_STR = "MIDlet-Permissions-Opt";

    /**
     * Indexes into tableModels and tables. The constructor builds both arrays in this order, so
     * tables[0] is the required-fields table, tables[2] the user-defined one, and so on.
     */
    private static final int REQUIRED_FIELDS = 0;
    private static final int OPTIONAL_FIELDS = 1;
    private static final int USER_FIELDS     = 2;
    private static final int MUGLET_FIELDS   = 3;

    private static final String CLASS                 = ToolkitResources.getString("CLASS");
    private static final String ADD                   = ToolkitResources.getString("ADD");
    private static final String OPT_ADD	              = ToolkitResources.getString("OPT_ADD");
    private static final String REMOVE                = ToolkitResources.getString("REMOVE");
    private static final String OPT_REMOVE	          = ToolkitResources.getString("OPT_REMOVE");
    private static final String REMOVING              = ToolkitResources.getString("REMOVING");
    private static final String ARE_YOU_SURE          = ToolkitResources.getString("ARE_YOU_SURE");
    private static final String ADD_SHORTCUT          = ToolkitResources.getString("ADD_SHORTCUT");
    private static final String OPT_ADD_SHORTCUT      = ToolkitResources.getString("OPT_ADD_SHORTCUT");
    private static final String REMOVE_SHORTCUT       = ToolkitResources.getString("REMOVE_SHORTCUT");
    private static final String OPT_REMOVE_SHORTCUT   = ToolkitResources.getString("OPT_REMOVE_SHORTCUT");
    private static final String ADD_HELP              = ToolkitResources.getString("ADD_HELP");
    private static final String REMOVE_HELP           = ToolkitResources.getString("REMOVE_HELP");
    /**
     * Labels for the three text fields of the MIDlet entry form, in the same order as the three
     * comma-separated parts stored under a "MIDlet-N" key and shown in columns 1 to 3 of the
     * MIDlet table.
     */
    private static final String []MidletNLabels       = {
        ToolkitResources.getString("NAME"),
        ToolkitResources.getString("ICON"),
        Settings.CLASS
    };

    /**
     * Labels for the push entry form; their order matches the three comma-separated parts stored
     * under "MIDlet-Push-N".
     */
    private static final String []MidletPushLabels
    = {
        ToolkitResources.getString("CONN_URL"),
        Settings.CLASS,
        ToolkitResources.getString("SENDER")
    };

    /**
     * Static, so the selected tab carries over from one dialog instance to the next: edit()
     * records it after the dialog closes, and the constructor selects it again.
     */
    private static int lastOpenSettingsTab = 0;

    private static Debug debug = Debug.create(Settings.class);

    /**
     * Created in createOkCancelPanel. The cell editor and the list models enable and disable it as
     * validation results change, so it has to exist before any table edit or list change runs.
     */
    JButton                    ok;
    /**
     * One more than the number of consecutive "MIDlet-N" keys. initMidletCount replaces the
     * initial -1 by probing MIDlet-1, MIDlet-2 and so on; with MIDlet-1 and MIDlet-2 present it
     * becomes 3. validateRequiredFields treats any value above 1 as "at least one MIDlet".
     */
    private int                midletCount = -1;
    private OrderedMidletListModel      midletModel = new OrderedMidletListModel();
    private JTable             midletList = new JTable(midletModel);

    /**
     * Counted the same way as midletCount, but over "MIDlet-Push-N" keys. MidletListModel reads
     * and updates it, while OrderedMidletListModel uses midletCount instead.
     */
    private int                pushRegMidletCount;
    private MidletListModel            pushRegMidletModel = new MidletListModel();
    private JTable             pushRegMidletList = new JTable(pushRegMidletModel);

    /**
     * Both lists are built on DefaultListModel, and the permission code below casts getModel()
     * back to that type.
     */
    private JList		permissionList = new JList(new DefaultListModel());
    private JList		optPermissionList = new JList(new DefaultListModel());

    /**
     * One listener attached by createButtons to every button; each button's action command names
     * the public method it stands for.
     */
    private ActionListener reflector = new ActionReflector(this);
    private PropertiesPanel mainPanel = new PropertiesPanel();
    private JDialog            dialog;
    private PropertiesFile     properties;
    /**
     * Value returned by edit(). It is cleared when the dialog opens and on cancel, and
     * udpateSettings sets it from the change flags.
     */
    private boolean            rc;
    /**
     * Set by every table, list or permission edit that writes to properties; udpateSettings copies
     * it into rc.
     */
    private boolean            changed;
    private JTable []          tables;
    private ApiPanel           apiPanel;
    private EAPI               eapiTable;
    /**
     * Directory prefix for tab icons; getImageIconFor appends the file name.
     */
    private String             imageRoot = ToolkitDirs.LIB + "images" +
            File.separator;
    /**
     * Replaced by initValidators in the constructor, then handed to the ValueValidatorListener of
     * the required and optional tables.
     */
    public HashMap validatorsHash = new HashMap();

    /**
     * Delegates to whichever API panel is currently in apiPanel, so after updateApiPanel it
     * answers for the new panel.
     */
    public ActionListener  getPlatformListener() {
        return apiPanel.getPlatformListener();
    }

    /**
     * On any platform notification, recomputes both JAD-derived required fields through
     * profileSwitched and configurationSwitched, then marks the settings as changed.
     */
    class PlatformChangeObserver implements Observer {
        public void update(Observable o, Object arg) {
            profileSwitched();
            configurationSwitched();
            changed = true;
        }
    }

    /**
     * Refreshes only the profile-derived required field and the profile-dependent tab states.
     */
    class ProfileChangeListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            profileSwitched();

            changed = true;
        }
    }

    /**
     * Refreshes only the configuration-derived required field.
     */
    class ConfigurationChangeListener implements ActionListener {
        public void actionPerformed(ActionEvent evt) {
            configurationSwitched();
            changed = true;
        }
    }

    /**
     * Text-field editor shared by all four tables. OK is disabled while a cell is being edited, so
     * the dialog cannot close on a half-typed value. Stopping the edit re-enables it, and
     * cancelling restores the result of the required-field check.
     */
    private class CellEditorComponent extends DefaultCellEditor {

        public CellEditorComponent() {
            super(new JTextField());
        }

        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            ok.setEnabled(false);
            return super.getTableCellEditorComponent(table, value, isSelected, row, column);
        }

        public boolean stopCellEditing() {
            // super.stopCellEditing then commits through FieldsTableModel.setValueAt, which sets
            // the button again from validateRequiredFields, so this true is only momentary.
            ok.setEnabled(true);
            return super.stopCellEditing();
        }

        public void cancelCellEditing() {
            ok.setEnabled(tableModels[REQUIRED_FIELDS].validateRequiredFields());
            super.cancelCellEditing();
        }
    }

    /**
     * Keeps a row of action buttons in step with a table's selection. Button 0 (Add) is never
     * touched; every other button starts disabled and is enabled only while a valid row is
     * selected.
     */
    static class DisableManager implements ListSelectionListener {
        private JButton [] buttons;
        private JTable    table;

        public DisableManager(JButton buttons[], JTable table) {
            this.buttons = buttons;
            this.table = table;
            for (int i = 1; i < buttons.length; i++) {
                buttons[i].setEnabled(false);
            }
        }

        public void valueChanged(ListSelectionEvent e) {
            boolean enabled = table.getSelectedRow() >= 0 &&
                              table.getSelectedRow() < table.getRowCount();
            for (int i = 1; i < buttons.length; i++) {
                buttons[i].setEnabled(enabled);
            }
            if (!enabled) {
                return;
            }
            // Only the five-button MIDlet row has more than three buttons, and there indexes 2 and
            // 3 are Move Up and Move Down. With 4 rows and row 3 selected, 3 < 3 is false, so Move
            // Down is disabled; with row 0 selected, Move Up is disabled.
            if (buttons.length > 3) {
                buttons[2].setEnabled(table.getSelectedRow() > 0);
                int rowCount = table.getModel().getRowCount();
                buttons[3].setEnabled(table.getSelectedRow() < rowCount-1);
            }
        }
    }

    /**
     * Two-column name/value model over an array of property keys. Values are read from and written
     * to the shared properties object on demand, so the model itself holds only the key order.
     */
    class FieldsTableModel extends AbstractTableModel {
        private String [] fields;
        private boolean   toSort = false;

        /**
         * Arrays.sort reorders the caller's array in place. toSort stays false here, so later
         * update() calls keep the order of whatever array they are given.
         */
        public FieldsTableModel(String [] fields) {
            Arrays.sort(fields);
            this.fields = fields;
        }

        /**
         * Sorts only when toSort is true. The optional-fields model is built with false, so its
         * rows keep the order returned by BuildSettings.
         */
        public FieldsTableModel(String []fields, boolean toSort) {
            if(toSort) {
                Arrays.sort(fields);
                this.toSort = toSort;
            }
            this.fields = fields;
        }

        public void update(String [] fields) {
            if(toSort) Arrays.sort(fields);
            this.fields = fields;
        }

        /**
         * Swaps in the new keys, finds the row of key and writes through setValueAt twice.
         * setValueAt ignores the column and stores into the property of that row, so the second
         * call leaves value as the stored text; each call also rechecks OK and sets changed.
         */
        public void update(String [] fields, String key, String value) {
            update(fields);
            int i = Arrays.asList(fields).indexOf(key);
            setValueAt(key, i, 0);
            setValueAt(value,i , 1);
            fireTableDataChanged();
        }

        public Class getColumnClass(int columnIndex) {
            return String.class;
        }

        public String getColumnName(int column) {
            return (column == 0 ? ToolkitResources.getString("TABLE_NAME") :
                                  ToolkitResources.getString("TABLE_VALUE"));
        }

        public int getColumnCount() {
            return 2;
        }

        public int getRowCount() {
            return fields.length;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            // Column 1 is read live from properties each time, so it shows null for a key that is
            // not set.
            return (columnIndex == 0 ? fields[rowIndex] :
                    properties.getProperty(fields[rowIndex]));
        }

        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return (columnIndex == 1);
        }

        /**
         * The column index is not used: every write stores aValue's string under the key shown in
         * column 0 of that row. The write then rechecks OK and notifies the table.
         */
        public void setValueAt(Object aValue, 
                               int rowIndex, 
                               int columnIndex) {
            properties.setProperty(fields[rowIndex], aValue.toString());
            ok.setEnabled(validateRequiredFields());
            fireTableCellUpdated(rowIndex, columnIndex);
            changed = true;
        }

        /**
         * Uses BuildSettings' required list rather than this model's keys, so any of the four
         * models gives the same answer. A null or empty required value returns false. Otherwise
         * the result is true only when midletCount > 1; with all fields filled but no MIDlet-1,
         * midletCount is 1 and OK stays disabled.
         */
        boolean validateRequiredFields() {
            String [] req = BuildSettings.getInstance().getRequiredFields();
            for (int i = 0; i < req.length; i++) {
                String value = properties.getProperty(req[i]);
                if (value == null || value.equals("")) {
                    return false;
                }
            }
            return (midletCount > 1);
        }

    }

    /**
     * Filled in the constructor in the order of the field constants, before the JTables that
     * display them are created.
     */
    private FieldsTableModel [] tableModels = new FieldsTableModel[4];

    public Settings(JFrame frame, PropertiesFile properties, String project,
                    String platform) {
        this.dialog = new JDialog(frame, true);
        this.dialog.setTitle(ToolkitResources.format("PROJECT_SETTINGS",
                project));

        AccessibleContext ac = this.dialog.getAccessibleContext();
        ac.setAccessibleName("Settings dialog");
        ac.setAccessibleDescription("A dialog edit the MIDlet suite properties.");

        // The platform name is matched against the localized GENERIC string to choose between the
        // project-level and device-level API panels.
        if (ToolkitResources.getString("GENERIC").equals(platform)) {
            this.apiPanel = new ProjApiPanel();
        } else {
            this.apiPanel = new DeviceApiPanel();
        }
        // Must run before the USER_FIELDS model is built, because it registers with BuildSettings
        // every property key that is neither required nor optional, and getUserFields is read two
        // lines later.
        initUserDefinedProperties(properties);
        initValidators();
        tableModels[REQUIRED_FIELDS] = new FieldsTableModel(BuildSettings.getInstance().getRequiredFields());
        tableModels[OPTIONAL_FIELDS] = new FieldsTableModel(BuildSettings.getInstance().getOptionalFields(),false);
        tableModels[USER_FIELDS] = new FieldsTableModel(BuildSettings.getInstance().getUserFields());
        tableModels[MUGLET_FIELDS] = new FieldsTableModel(BuildSettings.getInstance().getMugletFields());
        // The models read this field only when queried, so setting it after they are built works.
        // loadOptionalTabs below needs it, because it passes properties.getProperties() to each
        // plugin.
        this.properties = properties;
        this.tables = new JTable[4];

        // A single editor serves all four tables, since only one cell can be edited at a time in
        // this modal dialog.
        CellEditorComponent editor = new CellEditorComponent();
        for (int i = 0; i < this.tables.length; i++) {
            this.tables[i] = new JTable(tableModels[i]);
            this.tables[i].setDefaultEditor(Object.class, editor);
            this.tables[i].getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            this.tables[i].setRowHeight(20);
            this.tables[i].setRowMargin(1);
        }
        // Only the required and optional tables get value validators; the user-defined and muglet
        // tables accept any text.
        ValueValidatorListener requiredListener = new ValueValidatorListener(this.tables[0].getModel(), validatorsHash);
        this.tables[0].getModel().addTableModelListener(requiredListener);

        ValueValidatorListener optionalListener = new ValueValidatorListener(this.tables[1].getModel(), validatorsHash);
        this.tables[1].getModel().addTableModelListener(optionalListener);

        // Plugin tabs must be loaded before addOptionalTabs, and after dialog and properties are
        // set, because both are passed to each plugin's initialize.
        loadOptionalTabs();

        // Fixed tabs come first and plugin tabs follow in load order. The restored
        // lastOpenSettingsTab index refers to this order, and setTabsEnabled finds tabs by their
        // names within it.
        addFixedTabs();
        addOptionalTabs();

        mainPanel.setSelectedIndex(getLastOpenTab());

        this.dialog.getContentPane().add("Center", mainPanel);
        // initMidletCount must run before validateRequiredFields, which returns false while
        // midletCount is still -1.
        initMidletCount();
        // OK therefore starts enabled only when every required field has a value and MIDlet-1
        // exists.
        boolean midletListOK = this.tableModels[0].validateRequiredFields();
        this.dialog.getContentPane().add("South",
                createOkCancelPanel(midletListOK));
        this.dialog.pack();

        // Centres the dialog on the frame and then clamps it to the screen. For a frame at
        // (100,100) sized 800x600, the centre is (500,400), and a 600x500 dialog lands at
        // (200,150). The min keeps the right and bottom edges on screen, and the max keeps x and y
        // from going below 0. Before that, the height is cut by 47 pixels from the packed size.
        Rectangle r = frame.getBounds();
        Point p = new Point(r.x + r.width / 2, r.y + r.height / 2);
        Dimension d = this.dialog.getSize();
        d.setSize(d.getWidth(), d.getHeight()-47);
        this.dialog.setSize(d);
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension screenSize = tk.getScreenSize();
        int x = (int)Math.min(p.x - d.width / 2, screenSize.width - d.width);
        int y = (int)Math.min(p.y - d.height / 2, screenSize.height - d.height);
        x = (int)Math.max(0, x);
        y = (int)Math.max(0, y);
        this.dialog.setLocation(x, y);
        }


    /**
     * Replaces only the field; the page built by createApiPage keeps the panel object that was
     * added to it.
     */
    public void updateApiPanel() {
        this.apiPanel =  new DeviceApiPanel();
    }
    /**
     * Replaces the initially empty map; the constructor calls this before creating the
     * ValueValidatorListeners that take the map.
     */
    private void initValidators() {
        validatorsHash = SettingsValidators.assignValidators();
    }

    public HashMap getValidatorsHashMap() {
        return validatorsHash;
    }

    /**
     * Adds the eight fixed pages in a fixed order: API, required, optional, user-defined, MIDlets,
     * push registry, EAPI and permissions. Only the label of the first page depends on the
     * selected platform.
     */
    private void addFixedTabs() {
        debug.println(2, "Loading mandatory tabs");
        if ("GENERIC".equals(MainWindow.getSelectedPlatform())) {
            mainPanel.addTab(ToolkitResources.getString("API"),
                    getImageIconFor("APIs.png"),
                    createApiPage());
        } else {
            mainPanel.addTab(ToolkitResources.getString("DEVICE-APIS"),
                    getImageIconFor("APIs.png"),
                    createApiPage());
        }

        mainPanel.addTab(ToolkitResources.getString("REQUIRED"),
                getImageIconFor("Required.png"),
                createSimpleTablePage(this.tables[0]));
        mainPanel.addTab(ToolkitResources.getString("OPTIONAL"),
                getImageIconFor("Optional.png"),
                createSimpleTablePage(this.tables[1]));
        mainPanel.addTab(ToolkitResources.getString("USER_DEFINED"),
                getImageIconFor("UserDefined.png"),
                createExtendibleTablePage(this.tables[2]));



        mainPanel.addTab(ToolkitResources.getString("MIDLETS"),
                getImageIconFor("Midlets.png"),
                createMidletListPage());

        mainPanel.addTab(ToolkitResources.getString("PUSH_REG"),
                getImageIconFor("PushRegistry.png"),
                createPushRegPage());

        mainPanel.addTab(ToolkitResources.getString("EAPI"),
                getImageIconFor("EAPI.png"),
                createEAPIPage());

        mainPanel.addTab(ToolkitResources.getString("PERMISSIONS"),
                getImageIconFor("Permissions.png"),
                createPermissionPage());
    }

    List optionalTabs = new LinkedList();
    /**
     * Creates each plugin settings class with its no-argument constructor, initializes it with the
     * dialog and the raw properties, and keeps it for addOptionalTabs. Any exception ends the loop
     * with a logged warning, and plugins created before it stay in the list.
     */
    private void loadOptionalTabs() {
        debug.println(2, "Loading optional tabs");
        optionalTabs.clear();
        try {
            Class [] clsList = 
                ModuleSettingsFinder.loadModuleFinder().getModuleSettingsClasses();
            for (int i = 0; i < clsList.length; i++) {
                SettingsTabPanel p = (SettingsTabPanel)clsList[i].newInstance();
                p.initialize(dialog,properties.getProperties());
                optionalTabs.add(p);
            }
        } catch (Exception e) {
            debug.exception(1, e);
            Debug.warning(e.toString());
        }
    }

    /**
     * Saves only the plugins that report changes, so untouched plugin tabs write nothing.
     */
    private  void synchronizeWithOptionalTabs() {        
        for (Iterator iter = optionalTabs.iterator(); iter.hasNext();) {
            SettingsTabPanel elem = (SettingsTabPanel) iter.next();
            if (elem.hasChanged())
                elem.saveChanges();
        }
    }

    /**
     * Returns true as soon as any plugin reports a change; an empty plugin list gives false.
     */
    private boolean haveChangedOptionalTabs() {
        for (Iterator iter = optionalTabs.iterator(); iter.hasNext();) {
            SettingsTabPanel elem = (SettingsTabPanel) iter.next();
            if (elem.hasChanged())
                return true;
        }
        return false;
    }

    /**
     * Appends the plugin pages after the fixed pages, in the order loadOptionalTabs created them.
     */
    private void addOptionalTabs()  {
        for (Iterator iter = optionalTabs.iterator(); iter.hasNext();) {
            SettingsTabPanel elem = (SettingsTabPanel) iter.next(); 
            mainPanel.addTab(elem.getTabName(),
                             getImageIconFor(elem.getTabIconName()),
                             elem.getPanel());
        }

    }

    /**
     * indexOfTab returns -1 for a tab that was never added, and such a tab is skipped.
     */
    private void setTabsEnabled(boolean enabled) {
        String[] tabNames = {"PUSH_REG", "PERMISSIONS", "CHAPI.SETTINGS_TAB"};
        for (int i = 0; i < tabNames.length; i++) {
            int index = mainPanel.indexOfTab(ToolkitResources.getString(tabNames[i]));
            if (index >= 0) {
                mainPanel.setEnabledAt(index, enabled);
            }
        }
    }

    /**
     * Package-static so the index persists across dialog instances; edit() calls it with the tab
     * that was showing when the dialog closed.
     */
    static void setLastOpenTab(int i) {
        lastOpenSettingsTab = i;
    }

    private ImageIcon getImageIconFor(String fileName) {
        ImageIcon i = new ImageIcon(imageRoot + fileName);

        return i;
    }

    private int getLastOpenTab() {
        return lastOpenSettingsTab;
    }

    private JScrollPane createSimpleTablePage(JTable table) {
        return new JScrollPane(table);
    }

    /**
     * Stacks the table above its Add/Remove buttons; createAddRemovePanel hard-wires its
     * Remove-button logic to the USER_FIELDS table, so it only suits that table.
     */
    private JPanel createExtendibleTablePage(JTable table) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JScrollPane(table));
        panel.add(createAddRemovePanel());

        return panel;
    }

    /**
     * Same layout as createExtendibleTablePage, but its buttons are bound to the MUGLET_FIELDS
     * table and the muglet add/remove commands.
     */
    private JPanel createMugletPage(JTable table) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JScrollPane(table));
        panel.add(createMugletsAddRemovePanel());

        return panel;
    }
    /**
     * Builds two stacked lists, required and optional, each with its own Add/Remove pair. The help
     * texts are shared between the pairs, and the command array c is reused with its entries
     * overwritten before the second pair is created.
     */
    private JPanel createPermissionPage() {

	permissionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        optPermissionList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

	JPanel buttonsListPanel = new JPanel(new FlowLayout());

        String [] t = {ADD, REMOVE};
        String [] ot = {OPT_ADD, OPT_REMOVE};
        String [] s = {ADD_SHORTCUT, REMOVE_SHORTCUT};
        String [] os = {OPT_ADD_SHORTCUT, OPT_REMOVE_SHORTCUT};
        String [] h = {ADD_HELP, REMOVE_HELP};
        String [] c = {"addPermission", "removePermission"};
        JButton [] buttons = createButtons(t, s, h, c);
        for (int i = 0; i < buttons.length; i++) {
	    buttonsListPanel.add(buttons[i]);
        }

	// List counterpart of DisableManager: the Add button is left alone, and the remaining buttons
	// are enabled whenever at least one list item is selected.
	class EditRemoveDisableManager implements ListSelectionListener {
            private JButton [] buttons;
            private JList     list;

            public EditRemoveDisableManager(JButton buttons[], JList list) {
                this.buttons = buttons;
                this.list = list;
                for (int i = 1; i < buttons.length; i++) {
                    buttons[i].setEnabled(false);
                }
            }

            public void valueChanged(ListSelectionEvent e) {
                for (int i = 1; i < buttons.length; i++) {
                    buttons[i].setEnabled(list.getSelectedIndex() > -1);
                }
            }
        }

	// This manager keeps the first button array, so reassigning buttons further down does not
	// affect it.
	permissionList.getSelectionModel().addListSelectionListener(
				new EditRemoveDisableManager(buttons, permissionList));


	JPanel panel = new JPanel();
	panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

	JPanel permissionsPanel = new JPanel(new BorderLayout());
        permissionsPanel.setBorder(BorderFactory.createTitledBorder(PERMISSIONS_STR));
        permissionsPanel.add(new JScrollPane(permissionList),BorderLayout.CENTER);
        // Fills the list from the property only after the list's scroll pane is in place; a
        // missing key leaves the list empty.
        initPermissionList(permissionList, PERMISSIONS_STR);

        permissionsPanel.add(buttonsListPanel, BorderLayout.SOUTH);
        panel.add(permissionsPanel);

        // Switches the shared command array to the optional-permission methods before the second
        // createButtons call, so the second pair invokes addOptPermission and removeOptPermission.
        c[0] = "addOptPermission";
        c[1] = "removeOptPermission";

        JPanel optPermissionsPanel = new JPanel(new BorderLayout());
        optPermissionsPanel.setBorder(BorderFactory.createTitledBorder(OPT_PERMISSIONS_STR));
        optPermissionsPanel.add(new JScrollPane(optPermissionList));

        initPermissionList(optPermissionList, OPT_PERMISSIONS_STR);

        JPanel linePanel = new JPanel(new FlowLayout());
        buttons = createButtons(ot, os, h, c);
        for (int i = 0; i < buttons.length; i++) {
            linePanel.add(buttons[i]);
        }

        optPermissionList.getSelectionModel().addListSelectionListener(
				new EditRemoveDisableManager(buttons, optPermissionList));
	 optPermissionsPanel.add(linePanel, BorderLayout.SOUTH);

	panel.add(optPermissionsPanel);

        return panel;
    }

    /**
     * Splits the comma-separated value into list items. The tokens are not trimmed, so "a, b"
     * yields "a" and " b"; getPermissionStr writes the items back joined by commas with no spaces.
     */
    private void initPermissionList(JList list, String key) {
	String permissionsVal = properties.getProperty(key);
	if (permissionsVal != null) {
	    StringTokenizer st = new StringTokenizer(permissionsVal, ",");
	    while (st.hasMoreTokens()) {
		((DefaultListModel)list.getModel()).addElement(st.nextToken());
	    }
	}
    }

    /**
     * Wraps the API panel with vertical glue so it stays at the top of the page; the cast requires
     * the chosen ApiPanel to be a JPanel.
     */
    private JPanel createApiPage() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add((JPanel)this.apiPanel);
        panel.add(Box.createVerticalGlue());

        return  panel;
    }

    /**
     * The "MIDP1.0" profile disables the push-registry, permissions and CHAPI tabs, and any other
     * profile enables them. The JAD name for the profile is then written into row 6 of the sorted
     * required-fields table; setValueAt also marks the settings changed and rechecks OK.
     */
    private void profileSwitched() {
        debug.println(2, 
                           "Profile switched to {0}", 
                           this.apiPanel.profileSelected());

        if (this.apiPanel.profileSelected().equals("MIDP1.0")) {
            setTabsEnabled(false);
        } else {
            setTabsEnabled(true);            
        }        
        String jad = ApiSettings.getInstance().getJadNameFor(this.apiPanel.profileSelected());
        tableModels[REQUIRED_FIELDS].setValueAt(jad, 6, 1);   
    }

    private void configurationSwitched() {
        // Like profileSwitched, but the value comes from the selected configuration and goes into
        // row 5 of the required-fields table, with no tab changes.
        String jad = ApiSettings.getInstance().getJadNameFor(this.apiPanel.configSelected());
        tableModels[REQUIRED_FIELDS].setValueAt(jad, 5, 1);
    }

    /**
     * Add, Edit and Remove for push entries. With three buttons, DisableManager only enables Edit
     * and Remove when a row is selected; the move logic applies to the MIDlet list only.
     */
    private JPanel createPushRegPage() {
        this.pushRegMidletList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel panel = new JPanel(new FlowLayout());
        String []t = { ADD, ToolkitResources.getString("EDIT"), REMOVE };
        String []s = { 
            ADD_SHORTCUT, 
            ToolkitResources.getString("EDIT_SHORTCUT"), 
            REMOVE_SHORTCUT 
        };

        String []h = { ADD_HELP,
                       ToolkitResources.getString("EDIT_HELP"),
                       REMOVE_HELP };
        String []c = { "addPushMidlet",
                       "editPushMidlet",
                       "removePushMidlet" };
        JButton [] buttons  = createButtons(t, s, h, c);
        for (int i = 0; i <buttons.length; i++) {
            panel.add(buttons[i]);
        }
        this.pushRegMidletList.getSelectionModel().addListSelectionListener(
                                                    new DisableManager(buttons,
                                                    this.pushRegMidletList));

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.add(new JScrollPane(this.pushRegMidletList));
        listPanel.add(panel);

        return listPanel;
    }

    /**
     * Counts consecutive keys from 1 upward. With MIDlet-1 to MIDlet-3 present and MIDlet-4
     * absent, midletCount becomes 4. If MIDlet-1 is absent it stays 1 even when MIDlet-2 exists,
     * because counting stops at the first gap.
     */
    private void initMidletCount() {
        this.midletCount = 1;
        while (this.properties.getProperty("MIDlet-" + this.midletCount) != null) {
            this.midletCount++;
        }
        this.pushRegMidletCount = 1;
        while (this.properties.getProperty("MIDlet-Push-" + this.pushRegMidletCount) != null) {
            this.pushRegMidletCount++;
        }

    }

    /**
     * The EAPI defaults come from the "eapi" entry in ProjectSettings, not from the suite
     * properties edited elsewhere in this dialog.
     */
    private Component createEAPIPage() {
        this.eapiTable = new EAPI(ToolkitDirs.API + "ext");
        String value = ProjectSettings.getInstance().getProperty("eapi");
        debug.println(2, "Read project property eapi {0}", value);
        this.eapiTable.setProjectDefaults(EAPI.parseEAPIProjectProperty(value));

        return this.eapiTable.getUI();
    }

    /**
     * Five buttons in the order DisableManager expects: Add, Edit, Move Up, Move Down, Remove.
     * Indexes 2 and 3 must stay the move buttons for its first/last-row checks to apply.
     */
    private JPanel createMidletListPage() {
        this.midletList.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JPanel panel = new JPanel(new FlowLayout());
        String []t = { ADD,
                       ToolkitResources.getString("EDIT"),
                       ToolkitResources.getString("MOVE_UP"),
                       ToolkitResources.getString("MOVE_DOWN"),
                       REMOVE };
        String []s = { ADD_SHORTCUT,
                       ToolkitResources.getString("EDIT_SHORTCUT"),
                       ToolkitResources.getString("MOVE_UP_SHORTCUT"),
                       ToolkitResources.getString("MOVE_DOWN_SHORTCUT"),
                       REMOVE_SHORTCUT };
        String []h = { ADD_HELP,
                       ToolkitResources.getString("EDIT_HELP"),
                       ToolkitResources.getString("MOVE_UP_HELP"),
                       ToolkitResources.getString("MOVE_DOWN_HELP"),
                       REMOVE_HELP };
        String []c = { "addMidlet",
                       "editMidlet",
                       "moveMidletUp",
                       "moveMidletDown",
                       "removeMidlet" };
        JButton [] buttons  = createButtons(t, s, h, c);
        for (int i = 0; i <buttons.length; i++) {
            panel.add(buttons[i]);
        }
        this.midletList.getSelectionModel().addListSelectionListener(
                                            new DisableManager(buttons,
                                            this.midletList));

        JPanel listPanel = new JPanel();
        listPanel.setLayout(new BoxLayout(listPanel, BoxLayout.Y_AXIS));
        listPanel.add(new JScrollPane(this.midletList));
        listPanel.add(panel);

        return listPanel;
    }

    /**
     * Starts from blank fields; when the form is confirmed, the model stores the values under the
     * next free "MIDlet-N" key and increments midletCount.
     */
    public void addMidlet() {
        String [] values = {"", "", ""};

        if (generateMIDletScreen(values, MidletNLabels, false)) {
            this.midletModel.add(values);
        }
    }

    /**
     * Same as addMidlet, but the push form requires all three fields and the entry goes under the
     * next "MIDlet-Push-N" key.
     */
    public void addPushMidlet() {
        String [] values = {"", "", ""};

        if (generateMIDletScreen(values, MidletPushLabels, true)) {
            this.pushRegMidletModel.add(values);
        }
    }

    /**
     * Shows a three-field form prefilled from values and repeats it until the user cancels or
     * every required field is non-blank. For MIDlet entries the middle field may be blank; for
     * push entries all three are required. values is filled in place, and callers use it only when
     * true is returned.
     */
    private boolean generateMIDletScreen(String []values, String []labels, boolean push) {
        // Records the preferred size of an empty 15-column field before setting the text, so a
        // long initial value does not widen the field.
        class I18nTextField extends JTextField {
            I18nTextField(String s) {
                super(15);
                Dimension dim = getPreferredSize();
                setText(s);
                setPreferredSize(dim);
            }
        }
        JTextField []components = new JTextField[3];

        for (int i = 0; i < components.length; i++) {
            components[i] = new I18nTextField(values[i]);
        }
        Box panel = new Box(BoxLayout.Y_AXIS);
        for (int i = 0; i < components.length; i++) {
            addPair(panel, labels[i], components[i]);
        }
        boolean incomplete = false;
        int rc;
        do {
            rc = JOptionPane.showConfirmDialog(this.dialog, panel,
                  ToolkitResources.getString("ENTER_MIDLET_DETAILS"),
                  JOptionPane.OK_CANCEL_OPTION,
                  JOptionPane.PLAIN_MESSAGE);
            if (rc == JOptionPane.OK_OPTION) {
                incomplete = false;
                for (int i = 0; i < components.length; i++) {
                    // Index 1 is exempt only for MIDlet entries. Copying stops at the first blank
                    // required field, so fields before it are already written into values when the
                    // form is shown again.
                    if ((push || (i!=1)) && "".equals(components[i].getText().trim())) {
                        incomplete = true;
                        break;
                    }
                    values[i] = components[i].getText();
                }
                if (incomplete) {
                    JOptionPane.showMessageDialog(this.dialog,
                            ToolkitResources.getString(push ?
                            "PUSH_MISSING_VALUES" :
                            "MIDLET_MISSING_VALUES"),
                            ToolkitResources.getString("MISSING_VALUES_TITLE"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } while (incomplete && rc == JOptionPane.OK_OPTION);

        return (rc == JOptionPane.OK_OPTION);
    }

    /**
     * Puts the label and the component on one row with glue between them. Capping the maximum size
     * at the preferred size stops BoxLayout from stretching the field.
     */
    private void addPair(Container panel, String labelStr, JComponent comp) {
        Box pair = new Box(BoxLayout.X_AXIS);
        JLabel label = new JLabel(labelStr);
        pair.add(label);
        label.setLabelFor(comp);
        pair.add(Box.createGlue());
        comp.setMaximumSize(comp.getPreferredSize());
        pair.add(comp);
        panel.add(pair);
        panel.add(Box.createGlue());
    }

    /**
     * Column 0 holds the key, so the three stored parts are read from columns 1 to 3, in the same
     * order the form and the model's update use.
     */
    public void editMidlet() {
        int index = this.midletList.getSelectedRow();
        if (index < 0) {
            return;
        }
        String []values = new String[3];
        values[0] = (String)this.midletList.getModel().getValueAt(index, 1);
        values[1] = (String)this.midletList.getModel().getValueAt(index, 2);
        values[2] = (String)this.midletList.getModel().getValueAt(index, 3);
        debug.println(3, "MIDlet settings: {0}", values);
        if (generateMIDletScreen(values, MidletNLabels, false)) {
            this.midletModel.update(index, values);
        }
    }

    /**
     * When the swap happens, the selection moves to the row's new position so the moved entry
     * stays selected and DisableManager updates the move buttons.
     */
    public void moveMidletUp() {
        int index = this.midletList.getSelectedRow();
        if (this.midletModel.moveUp(index)) {
            this.midletList.getSelectionModel().clearSelection();
            this.midletList.getSelectionModel().addSelectionInterval(index-1, index-1);
        }
    }

    /**
     * Mirrors moveMidletUp; moveDown refuses the last row, so index+1 is always a valid row when
     * selecting it.
     */
    public void moveMidletDown() {
        int index = this.midletList.getSelectedRow();
        if (this.midletModel.moveDown(index)) {
            this.midletList.getSelectionModel().clearSelection();
            this.midletList.getSelectionModel().addSelectionInterval(index+1, index+1);
        }
    }

    /**
     * MIDlet-1 cannot be removed, so once it exists at least one MIDlet entry remains. The
     * selection is cleared before removal so the listener does not act on a row that is about to
     * disappear.
     */
    public void removeMidlet() {
        int i = this.midletList.getSelectedRow();
        String key = (String)this.midletList.getModel().getValueAt(i, 0);
        if (key.equals("MIDlet-1")) {
            JOptionPane.showMessageDialog(this.dialog,
                ToolkitResources.getString("CANT_REMOVE_MIDLET1"),
                REMOVING,
                JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        int rc = JOptionPane.showConfirmDialog(this.dialog,
                                               ARE_YOU_SURE,
                                               REMOVING,
                                               JOptionPane.YES_NO_OPTION,
                                               JOptionPane.WARNING_MESSAGE);
        if (rc == JOptionPane.YES_OPTION) {
            this.midletList.getSelectionModel().clearSelection();
            this.midletModel.remove(i);
        }
    }

    public void editPushMidlet() {
        int index = this.pushRegMidletList.getSelectedRow();
        if (index < 0) {
            return;
        }
        String []values = new String[3];
        values[0] = (String)this.pushRegMidletList.getModel().getValueAt(index, 1);
        values[1] = (String)this.pushRegMidletList.getModel().getValueAt(index, 2);
        values[2] = (String)this.pushRegMidletList.getModel().getValueAt(index, 3);
        debug.println(3, "Push MIDlet settings: {0}", values);
        if (generateMIDletScreen(values, MidletPushLabels, true)) {
            this.pushRegMidletModel.update(index, values);
        }
    }

    /**
     * Unlike removeMidlet, any push entry may be removed, including MIDlet-Push-1.
     */
    public void removePushMidlet() {
        int i = this.pushRegMidletList.getSelectedRow();
        int rc = JOptionPane.showConfirmDialog(this.dialog,
                                               ARE_YOU_SURE,
                                               REMOVING,
                                               JOptionPane.YES_NO_OPTION,
                                               JOptionPane.WARNING_MESSAGE);
        if (rc == JOptionPane.YES_OPTION) {
            this.pushRegMidletList.getSelectionModel().clearSelection();
            this.pushRegMidletModel.remove(i);
        }
    }

    /**
     * Every property key found in neither the required nor the optional list is registered with
     * BuildSettings as a user field, including numbered keys such as MIDlet-1. Arrays.binarySearch
     * gives meaningful results only on sorted arrays.
     */
    private void initUserDefinedProperties(PropertiesFile properties) {
        Enumeration keys = properties.getKeys();
        LinkedList userKeys = new LinkedList();
        String [] reqKeys = BuildSettings.getInstance().getRequiredFields();
        String [] optKeys = BuildSettings.getInstance().getOptionalFields();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            if (Arrays.binarySearch(reqKeys, key) < 0 &&
                Arrays.binarySearch(optKeys, key) < 0) {
                userKeys.add(key);
            }
        }
        BuildSettings.getInstance().addUserFields(userKeys);
    }

    /**
     * The four arrays are parallel and must have the same length. Each mnemonic is the first
     * character of its shortcut string, so every shortcut string must be non-empty.
     */
    private JButton [] createButtons(String [] text, String [] mnemonic,
        String [] help, String [] name) {
        JButton []buttons = new JButton[text.length];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new JButton(text[i]);
            buttons[i].setToolTipText(help[i]);
            buttons[i].setMnemonic(mnemonic[i].charAt(0));
            buttons[i].setActionCommand(name[i]);
            buttons[i].addActionListener(this.reflector);
        }
        return buttons;
    }

    private JPanel createAddRemovePanel() {
        String []text = {ADD, REMOVE};
        String []mnemonic = {ADD_SHORTCUT, 
                             REMOVE_SHORTCUT};
        String []help = { ADD_HELP, REMOVE_HELP };
        String []name = {"addProperty", "removeProperty"};
        JButton []buttons  = createButtons(text, mnemonic, help, name);
        JPanel panel = new JPanel();
        panel.add(buttons[0]);
        panel.add(buttons[1]);

        // Enables Remove only while a row of the user-defined table is selected; Add is always
        // available.
        class RemoveDisableManager implements ListSelectionListener {
            private JButton removeButton;

            public RemoveDisableManager(JButton removeButton) {
                this.removeButton = removeButton;
                removeButton.setEnabled(false);
            }

            public void valueChanged(ListSelectionEvent e) {
                boolean remove = tables[USER_FIELDS].getSelectedRow() > -1;
                this.removeButton.setEnabled(remove);
            }
        }

        RemoveDisableManager disableManager = new RemoveDisableManager(buttons[1]);
        tables[USER_FIELDS].getSelectionModel().addListSelectionListener(disableManager);

        return panel;
    }


    private JPanel createMugletsAddRemovePanel() {
        String []text = {ADD, REMOVE};
        String []mnemonic = {ADD_SHORTCUT,
                             REMOVE_SHORTCUT};
        String []help = { ADD_HELP, REMOVE_HELP };
        String []name = {"addMugletProperty", "removeMugletProperty"};
        JButton []buttons  = createButtons(text, mnemonic, help, name);
        JPanel panel = new JPanel();
        panel.add(buttons[0]);
        panel.add(buttons[1]);

        // Same as the user-defined version, but it watches the muglet table's selection.
        class RemoveDisableManager implements ListSelectionListener {
            private JButton removeButton;

            public RemoveDisableManager(JButton removeButton) {
                this.removeButton = removeButton;
                removeButton.setEnabled(false);
            }

            public void valueChanged(ListSelectionEvent e) {
                boolean remove = tables[MUGLET_FIELDS].getSelectedRow() > -1;
                this.removeButton.setEnabled(remove);
            }
        }

        RemoveDisableManager disableManager = new RemoveDisableManager(buttons[1]);
        tables[MUGLET_FIELDS].getSelectionModel().addListSelectionListener(disableManager);

        return panel;
    }



    /**
     * The initial enabled state of OK comes from the constructor's validation, made before the
     * dialog is shown.
     */
    private JPanel createOkCancelPanel(boolean midletInfoComplete) {
        String []text = {ToolkitResources.getString("OK"),
                         ToolkitResources.getString("CANCEL")};
        String []mnemonic = {ToolkitResources.getString("OK_SHORTCUT"),
                             ToolkitResources.getString("CANCEL_SHORTCUT")};
        String []help = {ToolkitResources.getString("OK_HELP"),
                         ToolkitResources.getString("CANCEL_HELP")};
        String []name = {"ok", "cancel"};
        JButton []buttons  = createButtons(text, mnemonic, help, name);
        this.ok = buttons[0];
        this.ok.setEnabled(midletInfoComplete);
        JPanel panel = new JPanel();
        panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        panel.add(this.ok);
        panel.add(buttons[1]);

        return panel;
    }

    /**
     * A blank or all-space name is ignored without a message. A name that already exists as a user
     * field is refused with an error. Otherwise BuildSettings adds the field and returns a code
     * that decides the outcome.
     */
    public void addProperty() {
        JTextField nameTf = new JTextField(15);
        JTextField valueTf = new JTextField(15);
        Box panel = new Box(BoxLayout.Y_AXIS);
        addPair(panel, ToolkitResources.getString("PROPERTY_NAME"), nameTf);
        addPair(panel, ToolkitResources.getString("PROPERTY_VALUE"), valueTf);
        int rc = JOptionPane.showConfirmDialog(this.tables[USER_FIELDS],
                                               panel,
                                               ToolkitResources.getString("ADD_PROPERTY"),
                                               JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.PLAIN_MESSAGE);
        if (rc == JOptionPane.OK_OPTION) {
            String name = nameTf.getText();
            if (name.length() > 0 && !name.trim().equals("")) {
                if (BuildSettings.getInstance().hasUserField(name)) {
                    JOptionPane.showMessageDialog(this.tables[USER_FIELDS],
                        ToolkitResources.getString("ATTR_DEFINED"),
                        ToolkitResources.getString("ILLEGAL_ATTR_NAME"),
                        JOptionPane.ERROR_MESSAGE);
                } else {
                    // addUserField writes the value into properties itself; the table is refreshed
                    // afterwards from BuildSettings' updated user-field list.
                    int code = BuildSettings.getInstance().addUserField(name,
                        valueTf.getText(), this.properties);
                    // 1 accepts the attribute, 0 accepts it after a warning, anything else rejects it
                    if (code == 1 ||
                        code == 0) {
                        if (code == 0) {
                            rc = JOptionPane.showConfirmDialog(
                                this.tables[USER_FIELDS],
                                ToolkitResources.getString("WARNING_ATTR_TEXT"),
                                ToolkitResources.getString("WARNING_ATTR_NAME"),
                                JOptionPane.YES_NO_OPTION);
                            // The field has already been added by addUserField before the user is
                            // asked, so answering No removes it again.
                            if (rc == JOptionPane.NO_OPTION) {
                                // The field is found again by name in the current user-field list,
                                // because removeUserField takes an index.
                                BuildSettings.getInstance().removeUserField(
                                    Arrays.asList(BuildSettings.getInstance().getUserFields()).indexOf(name),
                                    this.properties);
                                return;
                            }
                        }

                        this.changed = true;
                        // Loads the new key list and writes the value through the model;
                        // fireTableDataChanged and the repaints make the new row appear at once.
                        this.tableModels[USER_FIELDS].update(
                            BuildSettings.getInstance().getUserFields(), name,
                            valueTf.getText());
                        this.tableModels[USER_FIELDS].fireTableDataChanged();
                        this.tables[USER_FIELDS].repaint();
                        mainPanel.repaint();
                    } else {
                        JOptionPane.showMessageDialog(this.tables[USER_FIELDS],
                            ToolkitResources.getString("ILLEGAL_ATTR_TEXT"),
                            ToolkitResources.getString("ILLEGAL_ATTR_NAME"),
                            JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * The handler combo offers "Content-N-Handler" for N from 1 to midletCount-1, one per MIDlet;
     * with midletCount 3 that is Content-1-Handler and Content-2-Handler. The stored value is the
     * chosen option, a comma and a space, then the typed text. A rejected entry shows an error and
     * reopens the same form; Cancel ends the loop.
     */
    public void addMugletProperty() {
        JPanel panel = new JPanel();
        JTextField valueTf = new JTextField(20);
        JLabel mugletPropertiesLabel = new JLabel (ToolkitResources.getString("MUGLET_PROPERTIES"));
        String [] midletKeys = new String[this.midletCount-1];
        for (int i = 1; i < this.midletCount; i++) {
            midletKeys[i-1] = "Content-" + Integer.toString(i) + "-Handler";
        }
        JComboBox midlets = new JComboBox(midletKeys);

        String[] mediaURIs = {"media-type", "uri-scheme"};
        JComboBox midletUriOptions = new JComboBox(mediaURIs);

        mugletPropertiesLabel.setLabelFor(midlets);
        panel.add(mugletPropertiesLabel);
        panel.add(midlets);
        panel.add(midletUriOptions);
        panel.add(valueTf);
        boolean done = false;

        int rc;
        while (!done) {
        done = true;
        rc = JOptionPane.showConfirmDialog(this.tables[MUGLET_FIELDS],
                                               panel,
                                               ToolkitResources.getString("ADD_MUGLET_PROPERTY"),
                                               JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.PLAIN_MESSAGE);
            if (rc == JOptionPane.OK_OPTION) {
                BuildSettings.getInstance().getMugletFields();
                String midlet = (String) midlets.getSelectedItem();
                String uriOption = (String) midletUriOptions.getSelectedItem();
                String val = valueTf.getText();
                val = uriOption + ", " + val;
                if (BuildSettings.getInstance().addMugletField(midlet, val, this.properties)) {
                    this.changed = true;
                    this.tableModels[MUGLET_FIELDS].update(BuildSettings.getInstance().getMugletFields(), midlet,val);
                    this.tables[MUGLET_FIELDS].repaint();
                    mainPanel.repaint();
                } else {
                    JOptionPane.showMessageDialog(this.tables[MUGLET_FIELDS],
                    ToolkitResources.getString("ILLEGAL_ATTR_TEXT"),
                    ToolkitResources.getString("ILLEGAL_ATTR_NAME"),
                    JOptionPane.ERROR_MESSAGE);
                    done = false;
                }
            }
        }
    }

    /**
     * Row i is used as index i into BuildSettings.getUserFields(). This holds while the model
     * shows that same array, which every update here reloads from BuildSettings.
     */
    public void removeProperty() {
        int i = this.tables[USER_FIELDS].getSelectedRow();
        if (i >= 0) {
            String key = BuildSettings.getInstance().getUserFields()[i];
            int rc = JOptionPane.showConfirmDialog(this.tables[USER_FIELDS],
                                                   ARE_YOU_SURE,
                                                   REMOVING + " " + key,
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.PLAIN_MESSAGE);
            if (rc == JOptionPane.YES_OPTION) {
                BuildSettings.getInstance().removeUserField(i, this.properties);
                this.changed = true;
                this.tableModels[USER_FIELDS].update(BuildSettings.getInstance().getUserFields());
                this.tableModels[USER_FIELDS].fireTableDataChanged();
                this.tables[USER_FIELDS].repaint();
            }
        }
    }

    /**
     * Same flow as removeProperty, applied to the muglet fields and the muglet table.
     */
    public void removeMugletProperty() {
        int i = this.tables[MUGLET_FIELDS].getSelectedRow();
        if (i >= 0) {
            String key = BuildSettings.getInstance().getMugletFields()[i];
            int rc = JOptionPane.showConfirmDialog(this.tables[MUGLET_FIELDS],
                                                   ARE_YOU_SURE,
                                                   REMOVING + " " + key,
                                                   JOptionPane.YES_NO_OPTION,
                                                   JOptionPane.PLAIN_MESSAGE);
            if (rc == JOptionPane.YES_OPTION) {
                BuildSettings.getInstance().removeMugletField(i, this.properties);
                this.changed = true;
                this.tableModels[MUGLET_FIELDS].update(BuildSettings.getInstance().getMugletFields());
                this.tableModels[MUGLET_FIELDS].fireTableDataChanged();
                this.tables[MUGLET_FIELDS].repaint();
            }
        }
    }

    /**
     * Does nothing while any plugin tab holds invalid data. Otherwise rc becomes true if table or
     * list edits, the API panel or any plugin changed. Pending API panel changes are pushed to its
     * model, and EAPI settings are always saved whether or not they changed.
     */
    public void udpateSettings() {
        if (!dataValidOnOptTab()) {
            return;
        }

        this.rc = this.changed;
        this.rc |= this.apiPanel.hasChanged();
        if (this.apiPanel.hasChanged()) {
            this.apiPanel.updateModel();
        }
        this.eapiTable.saveSettings();
        if (haveChangedOptionalTabs()) {
            this.rc = true;
            synchronizeWithOptionalTabs();
        }
    }

    /**
     * Hiding the modal dialog lets edit() return. Invalid plugin data leaves the dialog open, and
     * dataValidOnOptTab has already shown the message.
     */
    public void ok() {
        if (!dataValidOnOptTab()) {
            return;
        }
        udpateSettings();
        this.dialog.setVisible(false);
    }

    /**
     * Edits already written to properties by the tables and lists stay there; only the returned
     * flag reports no change.
     */
    public void cancel() {
        this.rc = false;
        this.dialog.setVisible(false);
    }

    /**
     * setVisible(true) on this modal dialog blocks until ok or cancel hides it. Closing the window
     * any other way leaves rc at false.
     */
    public boolean edit() {
        this.rc = false;
        this.dialog.setVisible(true);
        setLastOpenTab(mainPanel.getSelectedIndex());

        return this.rc;
    }

    /**
     * Shows the default policy's permission tree fully expanded, with its root hidden, and returns
     * the chosen nodes as dotted names built from path element 1 onward. A path root, A, B becomes
     * "A.B". Cancel, or OK with nothing selected, returns an empty array.
     */
    private String [] generatePermissionScreen(boolean single) {
        Box box = new Box(BoxLayout.Y_AXIS);
        DefaultMutableTreeNode root = Policy.defaultPolicy().permissions();
        JTree tree = new JTree(root);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setEditable(false);
        // Narrows every selection to leaves or to inner nodes that the policy recognises as APIs.
        tree.addTreeSelectionListener(new PermissionSelectionListener());
        if (single) {
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        } else {
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        }
        JScrollPane sp = new JScrollPane(tree);
        expandAll(tree, new TreePath(root));
        box.add(sp);

        String []result = null;
        int rc = JOptionPane.showConfirmDialog(
                 this.dialog, box,
                 ToolkitResources.getString("SELECT_PERMISSION"),
                 JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (rc == JOptionPane.OK_OPTION) {
            TreePath []paths = tree.getSelectionPaths();
            if (paths == null) {
                paths = new TreePath[0];
            }
            result = new String[paths.length];
            debug.println(3, "Permission paths: {0}", result);

            for (int i = 0; i < paths.length; i++) {
                Object []pathArray = paths[i].getPath();
                StringBuffer buffer = new StringBuffer();
                for (int j = 1; j < pathArray.length; j++) {
                    buffer.append(pathArray[j]);
                    buffer.append(".");
                }
                buffer.setLength(buffer.length()-1);
                result[i] = buffer.toString();
            }
        } else {
            result = new String[0];
        }

        return result;
    }

    /**
     * Recurses depth-first over every node, so each branch is expanded, not only the top level.
     */
    private void expandAll(JTree tree, TreePath parent) {
        TreeNode node = (TreeNode)parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            for (Enumeration e=node.children(); e.hasMoreElements(); ) {
                TreeNode n = (TreeNode)e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path);
            }
        }
        tree.expandPath(parent);
    }

    public void addPermission() {
	addPermission(permissionList, PERMISSIONS_STR);
    }

    public void addOptPermission() {
	addPermission(optPermissionList, OPT_PERMISSIONS_STR);
    }

    /**
     * Skips permissions already present in either list, so a permission cannot be both required
     * and optional. The property is rewritten after each addition.
     */
    private void addPermission(JList list, String s) {
	String []permissions = generatePermissionScreen(false);
	DefaultListModel model = ((DefaultListModel)list.getModel());
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i] != null && !permissionSelected(permissions[i])) {
		debug.println(3,
			      "Adding permission: {0}", permissions[i]);
                model.addElement(permissions[i]);
                this.properties.setProperty(s, getPermissionStr(list));
                this.changed = true;
            }
        }
    }

    /**
     * Searches both lists, which is what keeps the required and optional sets disjoint.
     */
    private boolean permissionSelected(String permission) {
        return (((DefaultListModel)permissionList.getModel()).contains(permission)) ||
        (((DefaultListModel)optPermissionList.getModel()).contains(permission));
    }

    public void removePermission() {
	removePermission(permissionList, PERMISSIONS_STR);
    }

    public void removeOptPermission() {
	removePermission(optPermissionList, OPT_PERMISSIONS_STR);
    }

    /**
     * Removes all selected items. When the list becomes empty the key is deleted instead of
     * written, because getPermissionStr needs at least one element.
     */
    private void removePermission(JList list, String key) {
	int rc = JOptionPane.showConfirmDialog(this.dialog,
					       ARE_YOU_SURE,
					       REMOVING,
					       JOptionPane.YES_NO_OPTION,
					       JOptionPane.WARNING_MESSAGE);
	if (rc == JOptionPane.YES_OPTION) {
	    Object [] objects = list.getSelectedValues();
	    for (int i = 0; i < objects.length; i++) {
		((DefaultListModel)list.getModel()).removeElement(objects[i]);
	    }

	    if (((DefaultListModel)list.getModel()).size() == 0) {
		this.properties.remove(key);
	    } else {
		this.properties.setProperty(key, getPermissionStr(list));
	    }
	    this.changed = true;
	}
    }

    /**
     * Joins the items with commas and drops the trailing one, so ["a","b"] gives "a,b". The list
     * must not be empty: on an empty model, setLength(-1) throws.
     */
    private String getPermissionStr(JList list) {
	Enumeration elements = ((DefaultListModel)list.getModel()).elements();
	StringBuffer buffer = new StringBuffer();
	while (elements.hasMoreElements()) {
	    buffer.append(elements.nextElement().toString());
	    buffer.append(",");
	}
	buffer.setLength(buffer.length()-1);

	return buffer.toString();
    }
    /**
     * Calls validateData on each plugin in order, and the first DataNotValidException stops the
     * check. The error message is shown from a new thread, so this method returns false without
     * waiting for the user, and the thread then moves focus to the failing component.
     */
    private boolean dataValidOnOptTab() {
        boolean answer = true;
        Iterator iter = optionalTabs.iterator();
        try {
            while (iter.hasNext()) {
                ((SettingsTabPanel) iter.next()).validateData();
            }
        } catch (final DataNotValidException de) {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    JOptionPane.showMessageDialog(null, de.getMessage(), ToolkitResources.getString("ERROR"), JOptionPane.ERROR_MESSAGE);
                    de.getComponent().requestFocus();
                }
            });
            t.start();
            answer = false;
        }
        return answer;
    }

    /**
     * Filters tree selections: a selected leaf is always kept, while an inner node is kept only if
     * its dotted path names an API according to Policy.
     */
    private static class PermissionSelectionListener implements TreeSelectionListener {

        /**
         * Joins the user objects from the root down with dots, skipping null ones such as an
         * unlabelled root. Each user object must be a String.
         */
        private String path2api(DefaultMutableTreeNode node) {
            Object[] pathArray = node.getUserObjectPath();
            debug.println(3, "path2api - pathArray : {0}", pathArray);
            StringBuffer buffer = new StringBuffer();
            for (int j=0; j<pathArray.length; j++) {
                if (pathArray[j] != null) {
                    buffer.append((String)pathArray[j]);
                    buffer.append(".");
                }
            }
            if (buffer.length() > 0) {
                buffer.setLength(buffer.length()-1);
            }
            debug.println(3, "path2api - api : {0}", buffer.toString());
            return buffer.toString();
        }

        public void valueChanged(TreeSelectionEvent e) {
            JTree tree = (JTree)e.getSource();
            TreePath [] paths = tree.getSelectionPaths();
            debug.println(3,"Paths : {0}",paths);
            if (paths == null) {
                return;
            }

            List validPathList = new ArrayList();
            for (int i=0; i < paths.length; i++) {
                DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode)paths[i].getLastPathComponent();
                if (node.isLeaf()) {
                    validPathList.add(paths[i]);
                } else {
                    if (Policy.defaultPolicy().isAPI(path2api(node))) {
                        validPathList.add(paths[i]);
                    }
                }
            }

            // The listener is removed while the selection is replaced, so setSelectionPaths does
            // not call this method again.
            tree.removeTreeSelectionListener(this);
            tree.getSelectionModel().clearSelection();
            tree.setSelectionPaths((TreePath[])validPathList.toArray(
                new TreePath[validPathList.size()]));
            tree.addTreeSelectionListener(this);
        }
    }

    /**
     * Read-only view of numbered keys prefix+1 up to count-1: row r shows key prefix+(r+1), and
     * the next three columns show the three comma-separated parts of its value. Subclasses change
     * the prefix and the counter through the protected members.
     */
    private class MidletListModel extends AbstractTableModel {
        protected String   keyPrefix = "MIDlet-Push-";
        protected String [] columnNames
            = { ToolkitResources.getString("TABLE_KEY"),
                ToolkitResources.getString("CONN_URL"),
                Settings.CLASS,
                ToolkitResources.getString("SENDER")};

        /**
         * Writes to the next free number and then advances the counter; with count 3 the new key
         * is prefix+3, and count becomes 4. OK is rechecked, because adding MIDlet-1 can complete
         * the required data.
         */
        public void add(String []values) {
            properties.setProperty(keyPrefix+getMidletCount(),
                                   values[0] + ", " +
                                   values[1] + ", " +
                                   values[2]);
            incrementMidletCount();
            fireTableDataChanged();
            changed = true;
            ok.setEnabled(tableModels[REQUIRED_FIELDS].validateRequiredFields());
        }

        /**
         * Row i is stored under key number i+1, hence the increment before building the key.
         */
        public void update(int i, String []values) {
            i++;
            properties.setProperty(keyPrefix + i,
                                   values[0] + ", " +
                                   values[1] + ", " +
                                   values[2]);
            fireTableDataChanged();
            changed = true;
        }

        /**
         * Shifts every later entry down by one and deletes the last key. With entries 1 to 4
         * (count 5), removing row 1 (key 2) copies key 3 to key 2 and key 4 to key 3, stops at the
         * missing key 5, drops count to 4 and removes key 4.
         */
        public void remove(int i) {
            int j = i + 2;
            while (properties.getProperty(keyPrefix + j) != null) {
                properties.setProperty(keyPrefix + (j - 1),
                                       properties.getProperty(keyPrefix + j));
                j++;
            }
            decrementMidletCount();
            properties.remove(keyPrefix + getMidletCount());
            fireTableRowsDeleted(i, i);
            changed = true;
            ok.setEnabled(tableModels[REQUIRED_FIELDS].validateRequiredFields());
        }

        /**
         * These three accessors are what OrderedMidletListModel overrides, so add, update and
         * remove work on midletCount for MIDlets and on pushRegMidletCount for push entries.
         */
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
            return this.columnNames.length;
        }

        public String getColumnName(int column) {
            return this.columnNames[column];
        }

        public int getRowCount() {
            return pushRegMidletCount - 1 ;
        }

        public Object getValueAt(int rowIndex, int columnIndex) {
            rowIndex++;
            if (columnIndex == 0) {
                return keyPrefix + rowIndex;
            }
            return findValue(columnIndex - 1,
                             properties.getProperty(keyPrefix + rowIndex));
        }

        /**
         * Returns the i-th comma-separated part, trimmed; for "A, B, C" and i=1 this gives "B".
         * When a line has fewer parts, indexOf returns -1 and the substring restarts at 0, so
         * higher indexes repeat the last part: "A, B" with i=2 gives "B".
         */
        private String findValue(int i, String line) {
            if (i == 0) {
                int index = line.indexOf(',');
                if (index < 0) {
                    return line;
                } else {
                    return line.substring(0, index).trim();
                }
            } else {
                return findValue(
                    i - 1, line.substring(line.indexOf(',') + 1,
                                          line.length())).trim();
            }
        }

        /**
         * Cells are never edited in place; changes go through the entry form and add, update or
         * remove.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return false;
        }

        public void setValueAt(Object aValue, int rowIndex, int columnIndex) { 
        }
    }

    /**
     * Reuses the push model for "MIDlet-N" keys and adds reordering. columnNames is an instance
     * field, so relabelling it here leaves the push model's headers unchanged.
     */
    private class OrderedMidletListModel extends MidletListModel {
        public OrderedMidletListModel() {
            super();
            this.keyPrefix = "MIDlet-";
            this.columnNames[1] = ToolkitResources.getString("NAME");
            this.columnNames[2] = ToolkitResources.getString("ICON");
            this.columnNames[3] = Settings.CLASS;
        }

        /**
         * Row i holds key i+1, and it is swapped with key i. Row 2 (MIDlet-3) swaps with MIDlet-2;
         * row 0 is refused, and false tells the caller not to move the selection.
         */
        public boolean moveUp(int i) {
            if (i > 0) {
                i += 1;
                String val2 = properties.getProperty(keyPrefix + i);
                properties.setProperty(keyPrefix + i,
                                       properties.getProperty(keyPrefix + (i - 1)));
                properties.setProperty(keyPrefix + (i - 1), val2);
                fireTableDataChanged();
                changed = true;
                return true;
            }
            return false;
        }

        /**
         * Row i holds key i+1, and it is swapped with key i+2. Moving is allowed while i <
         * midletCount-2, that is, on every row except the last: with midletCount 4 (three rows),
         * rows 0 and 1 can move down.
         */
        public boolean moveDown(int i) {
            if (i < midletCount - 2) {
                i += 2;
                String val2 = properties.getProperty(keyPrefix + i);
                properties.setProperty(keyPrefix + i,
                                       properties.getProperty(keyPrefix + (i - 1)));
                properties.setProperty(keyPrefix + (i - 1), val2);
                fireTableDataChanged();
                changed = true;
                return true;
            }
            return false;
        }

        public int getRowCount() {
            return midletCount - 1 ;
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
     * Tab container: a list of tab names and icons on the left and a CardLayout on the right. The
     * cards are named by their index as a string. The lists tabs, images and enabledArray grow
     * together in addTab, so one index refers to the same tab in all three.
     */
    class PropertiesPanel extends JPanel implements ListSelectionListener {
        JPanel               detailPanel = new JPanel(new CardLayout());
        DefaultListModel     tabs = new DefaultListModel();
        JList                tabList = new JList(tabs);
        JPanel               titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        JLabel               title = new JLabel();
        ArrayList            images = new ArrayList();
        /**
         * Starts empty and grows by one entry per addTab; setEnabledAt changes entries by index.
         */
        boolean []           enabledArray = new boolean[0];
        /**
         * Index the renderer last drew as selected; valueChanged and the renderer fall back to it
         * when a selection is refused.
         */
        int                  selectedIndex;

        class MyCellRenderer extends JLabel implements ListCellRenderer {
            Border emptyBorder = new EmptyBorder(5, 7, 5, 7);
            Border selectedBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.black),
                new EmptyBorder(3, 6, 3, 6));

            public MyCellRenderer() {
                setOpaque(true);
                setHorizontalAlignment(CENTER);
                setVerticalAlignment(BOTTOM);
                setVerticalTextPosition(BOTTOM);
                setHorizontalTextPosition(CENTER);
            }

            public Component getListCellRendererComponent(JList list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus) {
                // Leaving the current tab is refused while plugin data is invalid, and the list is
                // pushed back to the previous tab. dataValidOnOptTab runs on every paint of a
                // newly selected cell and starts a message thread for each failure.
                if (isSelected && index != selectedIndex && !dataValidOnOptTab()) {
                    isSelected = false;
                    tabList.setSelectedIndex(selectedIndex);
                }
                // A disabled tab is never drawn as selected, even while the list briefly selects
                // it.
                if (!enabledArray[index]) {
                    isSelected = false;
                }
                String tabName = value.toString();
                setIcon(  (ImageIcon)images.get(index));
                setText(tabName);
                if (isSelected) {
                    setBackground(list.getSelectionBackground());
                    setForeground(list.getSelectionForeground());
                    setBorder(selectedBorder);
                    selectedIndex = index;
                } else {
                    setBackground(list.getBackground());
                    setForeground(list.getForeground());
                    setBorder(emptyBorder);
                }
                setEnabled(enabledArray[index]);
                setFont(list.getFont());


                return this;
            }
        }

        PropertiesPanel() {
            Box container = Box.createHorizontalBox();

            tabList.addListSelectionListener(this);
            MyCellRenderer renderer = new MyCellRenderer();
            tabList.setCellRenderer(renderer);

            title.setFont(title.getFont().deriveFont(Font.BOLD, 20.0f));
            titlePanel.add(title);
            titlePanel.setBackground(tabList.getSelectionBackground());
            Border border = BorderFactory.createLoweredBevelBorder();
            titlePanel.setBorder(border);
            title.setForeground(Color.white);

            JPanel pane = new JPanel (new BorderLayout(15,20));
            pane.add(detailPanel, BorderLayout.CENTER);
            pane.add(titlePanel, BorderLayout.NORTH);

            this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

            container.add(Box.createHorizontalStrut(8));
            container.add(new JScrollPane(tabList));

            container.add(Box.createHorizontalStrut(5));
            container.add(pane);
            container.add(Box.createHorizontalStrut(8));

            this.add(Box.createVerticalStrut(10));
            this.add(container);

        }

        /**
         * The card name is the tab count before insertion, so the first tab is card "0", which
         * matches the list index valueChanged uses to show it. Each new tab starts enabled.
         */
        public void addTab(String name, ImageIcon image, Component comp) {
            debug.println(2, "name = {0}; image = {1}", name, image);
            debug.println(2, "component = {0}", comp);
            detailPanel.add(comp, Integer.toString(tabs.getSize()));
            tabs.addElement(name);
            images.add(image);
            boolean[] tmp = new boolean[enabledArray.length +1];
            System.arraycopy(enabledArray, 0, tmp, 0, enabledArray.length);
            tmp[enabledArray.length] = true;
            enabledArray = tmp;

        }

        /**
         * Adds a tab with no icon; images stays aligned with tabs because a null is stored for it.
         */
        public void addTab(String name, Component comp) {
            debug.println(2, "name = {0}; comp = {1}", name, comp);
            addTab(name, null, comp);
        }

        void setSelectedIndex (int i) {
            tabList.setSelectedIndex(i);
        }

        int getSelectedIndex () {
            return tabList.getSelectedIndex();
        }

        int indexOfTab(String tabName) {
            return tabs.indexOf(tabName);
        }

        /**
         * Repaints only that tab's cell so the renderer picks up the new enabled state.
         */
        void setEnabledAt(int index, boolean enabled) {
            enabledArray[index] = enabled;
            tabList.repaint(tabList.getCellBounds(index, index));
        }

        /**
         * Switches the card and the title only after the selection has settled and only for an
         * enabled tab. Choosing a disabled tab moves the selection back to the last tab the
         * renderer drew as selected.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting() && enabledArray[getSelectedIndex()]) {
                ((CardLayout)detailPanel.getLayout()).show
                    (detailPanel, Integer.toString(getSelectedIndex()));
                title.setText((String)tabList.getSelectedValue());
            }
            if (!enabledArray[getSelectedIndex()]) {
                setSelectedIndex(selectedIndex);
            }
        }
    }
}
