/*
 * Shows a modal dialog for managing landmark stores and their categories. A combo box lists every
 * store loaded through LocationBridge, followed by one extra string entry that starts creating a
 * new store. A checkbox tree shows the selected store's categories, and a landmarks panel shows
 * the landmarks for the categories marked as viewed. Button and combo events all go to one
 * actionPerformed dispatcher. That dispatcher writes changes through LocationBridge and then
 * rebuilds the tree model or refreshes the landmarks panel. The static store list is shared by
 * open, initialize and the dispatcher, and the combo's model is built from it.
 */
package com.sun.kvem.location.ui.lmsmanager;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.location.Landmark;
import com.sun.kvem.location.LandmarkDB;
import com.sun.kvem.location.LocationBridge;
import com.sun.kvem.location.ui.lmsmanager.category.CategoryNode;
import com.sun.kvem.location.ui.lmsmanager.category.CheckboxNodeEditor;
import com.sun.kvem.location.ui.lmsmanager.category.CheckboxNodeRenderer;
import com.sun.kvem.location.ui.lmsmanager.category.TreeStoreModel;
import com.sun.kvem.location.ui.lmsmanager.util.GetStringDialog;
import com.sun.kvem.location.ui.lmsmanager.util.LandmarkStore;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The Landmark Store Manager.
 */
public class LMManager extends JDialog {

    /**
     * Class-wide debug channel; loadLandmarkStores logs to it at level 3.
     */
    private static Debug debug = Debug.create(LMManager.class);

    //Landmark stores
    private static Vector lmStores = new Vector();
    /**
     * Holds the most recently opened dialog; open() replaces it each time.
     */
    private static LMManager manager = null;
    /**
     * Store whose categories and landmarks are shown. It is kept in step with the combo selection
     * and is the target of category add and remove calls.
     */
    private LandmarkStore activeStore = null;
    private JPanel CategoriesPanel;

    private JPanel LMStoreManagerControlsPanel;
    private JPanel LMStoresPanel;
    private JPanel MainPanel;
    private JButton btnAddCategory;
    private JButton btnCloseLMStoresManager;
    private JButton btnManageLMStores;
    private JButton btnRemoveCategory;
    private JComboBox cboLandmarkStores;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JSeparator jSeparator1;
    private JPanel landmarksPanel;
    private JLabel lblLandmarkStore;
    private JSeparator sep1;
    private JPanel separatorPanel;
    private JTree treeCategories;

    /**
     * Private so that dialogs are created only through open(). Passing true to super makes the
     * dialog modal.
     */
    private LMManager(Frame owner) {
        super(owner,
                ToolkitResources.getString("LOCATION_EXT.MANAGE_LANDMARK_TITLE"),
                true);
        initialize();
    }

    /**
     * Opens the Landmarks Store Manager.
     */
    public static void open(Frame owner) {

        // The stores must be loaded before the constructor runs, because initialize() appends the
        // new-store entry to this vector and the combo is built from it.
        lmStores = loadLandmarkStores();
        // The dialog is modal, so setVisible(true) blocks until the dialog is disposed.
        manager = new LMManager(owner);
        manager.setVisible(true);
    }

    private void initialize() {

        //Adds the "Add store" entry to the combo of landmark stores.
        lmStores.add(
                ToolkitResources.getString("LOCATION_EXT.LMS_ADD_NEW_LMSTORE"));

        //Components initialization in the initComponents method
        initComponents();

        // Bind the enter key to toggling the viewed state of the selected
        // categories in the tree.

        InputMap imap = treeCategories.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // Maps Enter to the "SELECT" action name, which is registered in the action map below.
        imap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "SELECT");
        treeCategories.setInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, imap);
        ActionMap amap = treeCategories.getActionMap();
        amap.put("SELECT", new AbstractAction() {

            public void actionPerformed(ActionEvent e) {
                // Flips the viewed flag of every selected category node.
                invertSelectedCategoriesState();
            }
        });
        treeCategories.setActionMap(amap);
        // This runs after initComponents has called pack(), so getWidth and getHeight already hold
        // the packed size used for centering.
        centerOnScreen();

        //remaining initialization
        activeStore = (LandmarkStore) lmStores.elementAt(0);
    }

    /**
     * Utlility method to center the window within the screen.
     */
    private void centerOnScreen() {

        // Screen size, despite the variable name. For example, a 1280x1024 screen and a 600x400
        // dialog give an origin of (340, 312).
        Dimension pref = Toolkit.getDefaultToolkit().getScreenSize();
        setBounds((pref.width - getWidth()) / 2, (pref.height - getHeight()) / 2,
                getWidth(), getHeight());
    }

    /**
     * Builds a category tree model for the store currently selected in the combo, so the combo
     * must exist before this is called. The listener reads landmarksPanel and btnRemoveCategory,
     * which initComponents assigns after the first model is built, so it depends on no node change
     * being reported before initComponents finishes.
     */
    private DefaultTreeModel createTreeModel() {

        TreeStoreModel model = TreeStoreModel.createModel((LandmarkStore) cboLandmarkStores.getSelectedItem());
        model.addTreeModelListener(
                new TreeModelListener() {

                    public void treeNodesChanged(TreeModelEvent e) {
                        // Re-reads the selected store, then pushes only its viewed categories to
                        // the landmarks panel. Toggling a checkbox therefore filters the landmark
                        // list immediately.
                        activeStore = (LandmarkStore) cboLandmarkStores.getSelectedItem();
                        ((LMLandmarksPanel) landmarksPanel).setCategories(
                                LandmarkStore.toArray(activeStore.getViewedCategories()));
                        btnRemoveCategory.setEnabled(isValidCategoryNodeSelected());
                    }

                    // Insert, remove and structure events are ignored; callers that add or remove
                    // categories refresh the panel themselves.
                    public void treeNodesInserted(TreeModelEvent e) {
                    }

                    public void treeNodesRemoved(TreeModelEvent e) {
                    }

                    public void treeStructureChanged(TreeModelEvent e) {
                    }
                });
        return model;
    }

    /**
     * Verifies that a user created category is selected.
     */
    private boolean isValidCategoryNodeSelected() {
        // Returns null or an empty array when nothing is selected; both cases return false below.
        int rows[] = treeCategories.getSelectionRows();
        
        if (rows == null) {
            return false;
        } else if (rows.length == 0) {
            return false;
        }

        // Rows 0 and 1 may not be removed, so one such row anywhere in the selection blocks it
        // all. For example, rows {2, 4} return true, while rows {1, 3} return false.
        boolean hasRawNodes = false;
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] == 0 || rows[i] == 1) {
                hasRawNodes = true;
            }
        }
        return !hasRawNodes;
    }

    /**
     * Toggles the viewed state of the selected nodes in the tree.
     */
    private void invertSelectedCategoriesState() {

        // Works on every selected path, not only the lead selection. With no selection this does
        // nothing.
        TreePath paths[] = treeCategories.getSelectionPaths();
        if (paths == null || paths.length == 0) {
            return;
        }

        TreeStoreModel model = (TreeStoreModel) treeCategories.getModel();
        for (TreePath path : paths) {
            // Assumes every tree node is a CategoryNode; a node of any other type would cause a
            // ClassCastException.
            CategoryNode node = (CategoryNode) path.getLastPathComponent();
            node.setViewed(!node.isViewed());
        }

    }

    /**
     * Loads all landmark stores.
     *
     * @return a Vector of LandmarkStore.
     */
    static Vector loadLandmarkStores() {

        // The default store is added first, so index 0 is always the default and the named stores
        // follow in listStoreNames order.
        Vector lmStores = new Vector(10);

        //Restores the LandmarkStoreManager
        LocationBridge.refresh();

        //Gets all Landmark stores
        debug.println(3, "Loading all Landmark stores");

        // Both bridge results are ';'-separated lists. Passing null to getCategoriesForStore asks
        // for the default store's categories.
        String storeNames[] = parse(LocationBridge.listStoreNames(), ";");
        String categories[] = parse(LocationBridge.getCategoriesForStore(null), ";");
        // The default store gets a null name; activeStore picks it up as element 0 in
        // initialize().
        lmStores.add(new LandmarkStore(null, categories));

        if (storeNames.length > 0) {
            for (int i = 0; i < storeNames.length; i++) {
                // One bridge call per named store. For example, "a;b" gives the vector [default,
                // a, b].
                String categories2[] = parse(LocationBridge.getCategoriesForStore(storeNames[i]), ";");
                lmStores.add(new LandmarkStore(storeNames[i], categories2));
            }
        }

        return lmStores;
    }

    /**
     * Returns the name of all landmark stores
     *
     * @return an array of String containing Landmark store names.
     */
    String[] getLandmarkStoreNames() {

        // Produces the list of existing names passed to the new-store prompt. "_default" comes
        // first, then the name of each LandmarkStore element; the new-store String entry is
        // skipped by the instanceof test.
        String[] names = new String[lmStores.size() + 1];
        int i = 0;
        names[i++] = "_default";
        LandmarkStore lmStore = null;
        for (Object e : lmStores) {
            if (e instanceof LandmarkStore) {
                lmStore = (LandmarkStore) e;
                names[i++] = lmStore.getName();
            }
        }

        return names;
    }

    /**
     * Parses a String into an array.
     *
     * @param s original String
     * @param delim delimiter
     * @return returns an array of String.
     */
    static String[] parse(String s, String delim) {

        // StringTokenizer drops empty tokens. For example, "a;;b;" with delimiter ";" gives ["a",
        // "b"], and "" gives an empty array.
        List lst = new ArrayList();
        StringTokenizer st = new StringTokenizer(s, delim);

        while (st.hasMoreTokens()) {
            lst.add(st.nextToken());
        }

        // The typed toArray call is needed because the raw List would otherwise return Object[],
        // which cannot be cast to String[].
        return (String[]) lst.toArray(new String[0]);
    }

    /**
     * Deletes a category from a particular store.
     *
     * @param category category to delete.
     * @param store store name
     */
    void deleteCategoryFromStore(String category, String store) {

        //Removes the category from every landmark of the store
        LandmarkDB lmdb = LocationBridge.getLandmarks(store);

        // Each landmark is cleaned and written back under its record id before the category is
        // deleted from the store, so no landmark is left pointing at a removed category.
        Landmark landmark = null;
        for (int i = 0; i < lmdb.getLandmarkCount(); i++) {
            landmark = lmdb.getLandmark(i);
            landmark.removeCategory(category);
            // The loop re-reads getLandmarkCount each time round but never adds or removes
            // landmarks, so the count stays the same.
            lmdb.updateLandmark(landmark.getRecordId(), landmark.serialize());
        }

        LocationBridge.deleteCategoryFromStore(category, store);
    }

    /**
     * Builds the widget tree into the content pane's BorderLayout: a store row in NORTH,
     * categories, a separator and landmarks in CENTER, and the Close button in SOUTH. The combo is
     * created before the tree because createTreeModel reads its selection.
     */
    private void initComponents() {

        LMStoresPanel = new javax.swing.JPanel();
        lblLandmarkStore = new javax.swing.JLabel();
        // The combo is built directly on the shared lmStores vector, with the new-store entry
        // already appended.
        cboLandmarkStores = new javax.swing.JComboBox(lmStores);
        btnManageLMStores = new javax.swing.JButton();
        sep1 = new javax.swing.JSeparator();
        MainPanel = new javax.swing.JPanel();
        CategoriesPanel = new javax.swing.JPanel();
        jScrollPane1 = new javax.swing.JScrollPane();
        treeCategories = new javax.swing.JTree(createTreeModel());
        // A checkbox renderer and editor together let the viewed flag of each category be toggled
        // in place; setEditable(true) below is also required.
        treeCategories.setCellRenderer(new CheckboxNodeRenderer());
        treeCategories.setCellEditor(new CheckboxNodeEditor());
        jPanel1 = new javax.swing.JPanel();
        btnAddCategory = new javax.swing.JButton();
        btnRemoveCategory = new javax.swing.JButton();
        separatorPanel = new javax.swing.JPanel();
        jSeparator1 = new javax.swing.JSeparator();
        landmarksPanel = new LMLandmarksPanel();
        LMStoreManagerControlsPanel = new javax.swing.JPanel();
        btnCloseLMStoresManager = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        LMStoresPanel.setLayout(new java.awt.GridBagLayout());

        LMStoresPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        lblLandmarkStore.setText(ToolkitResources.getString("LOCATION_EXT.LMS_LANDMARK_STORES"));
        java.awt.GridBagConstraints gridBagConstraints1 = new java.awt.GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 0;
        gridBagConstraints1.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints1.insets = new java.awt.Insets(8, 4, 8, 4);
        LMStoresPanel.add(lblLandmarkStore, gridBagConstraints1);

        // Each control sets an action command and forwards to the private actionPerformed, which
        // dispatches on that command string.
        cboLandmarkStores.setActionCommand("cboLandmarkStoresChanged");
        cboLandmarkStores.setPreferredSize(new java.awt.Dimension(290, 22));
        cboLandmarkStores.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_CBO_STORES_TOOLTIP"));
        cboLandmarkStores.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                LMManager.this.actionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints2 = new java.awt.GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 0;
        gridBagConstraints2.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new java.awt.Insets(8, 4, 8, 4);
        LMStoresPanel.add(cboLandmarkStores, gridBagConstraints2);

        btnManageLMStores.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_MANAGE_STORES"));
            btnManageLMStores.setActionCommand("OpenLMSEditor");
            // The mnemonic is the first character of a localized resource string, so an empty
            // resource would throw an exception here.
            btnManageLMStores.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_MANAGE_STORES_SHORTCUT").charAt(0));
            btnManageLMStores.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_MANAGE_STORES_TOOLTIP"));
            btnManageLMStores.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                LMManager.this.actionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints6 = new java.awt.GridBagConstraints();
        gridBagConstraints6.gridx = 2;
        gridBagConstraints6.gridy = 0;
        gridBagConstraints6.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints6.insets = new java.awt.Insets(8, 4, 8, 4);
        LMStoresPanel.add(btnManageLMStores, gridBagConstraints6);

        java.awt.GridBagConstraints gridBagConstraints5 = new java.awt.GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 1;
        gridBagConstraints5.gridwidth = 3;
        gridBagConstraints5.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.insets = new java.awt.Insets(4, 4, 4, 4);
        LMStoresPanel.add(sep1, gridBagConstraints5);

        getContentPane().add(LMStoresPanel, java.awt.BorderLayout.NORTH);

        MainPanel.setLayout(new javax.swing.BoxLayout(MainPanel, javax.swing.BoxLayout.X_AXIS));

        CategoriesPanel.setLayout(new java.awt.BorderLayout(0, 8));

        CategoriesPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // The categories column is fixed at 160 pixels wide in the horizontal BoxLayout, so the
        // landmarks panel takes any extra width.
        CategoriesPanel.setMaximumSize(new java.awt.Dimension(160, 32767));
        CategoriesPanel.setMinimumSize(new java.awt.Dimension(160, 14));
        CategoriesPanel.setPreferredSize(new java.awt.Dimension(160, 14));
        treeCategories.setEditable(true);
        treeCategories.setExpandsSelectedPaths(false);
        treeCategories.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_TREE_CATEGORIES_TOOLTIP"));
        treeCategories.addTreeSelectionListener(new javax.swing.event.TreeSelectionListener() {
            public void valueChanged(javax.swing.event.TreeSelectionEvent evt) {
                treeCategoriesValueChanged(evt);
            }
        });

        jScrollPane1.setViewportView(treeCategories);

        CategoriesPanel.add(jScrollPane1, java.awt.BorderLayout.CENTER);

        jPanel1.setLayout(new java.awt.BorderLayout(0, 4));

        btnAddCategory.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_ADD_CATEGORY"));
            btnAddCategory.setActionCommand("AddCategory");
            btnAddCategory.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_ADD_CATEGORY_SHORTCUT").charAt(0));
            btnAddCategory.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_ADD_CATEGORY_TOOLTIP"));
            btnAddCategory.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                LMManager.this.actionPerformed(evt);
            }
        });

        jPanel1.add(btnAddCategory, java.awt.BorderLayout.NORTH);

        btnRemoveCategory.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_REMOVE_CATEGORY"));
            btnRemoveCategory.setActionCommand("RemoveCategory");
            // Remove starts disabled; selection and node-change events enable it only when
            // isValidCategoryNodeSelected allows it.
            btnRemoveCategory.setEnabled(false);
            btnRemoveCategory.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_REMOVE_CATEGORY_SHORTCUT").charAt(0));
            btnRemoveCategory.setToolTipText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_REMOVE_CATEGORY_TOOLTIP"));
            btnRemoveCategory.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                LMManager.this.actionPerformed(evt);
            }
        });

        jPanel1.add(btnRemoveCategory, java.awt.BorderLayout.SOUTH);

        CategoriesPanel.add(jPanel1, java.awt.BorderLayout.SOUTH);

        MainPanel.add(CategoriesPanel);

        separatorPanel.setLayout(new java.awt.BorderLayout());

        separatorPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 1, 4, 1));
        separatorPanel.setMaximumSize(new java.awt.Dimension(4, Integer.MAX_VALUE));
        separatorPanel.setMinimumSize(new java.awt.Dimension(4, 8));
        // A 4-pixel-wide holder for the vertical separator between the category and landmark
        // columns.
        separatorPanel.setPreferredSize(new java.awt.Dimension(4, 0));
        jSeparator1.setOrientation(javax.swing.SwingConstants.VERTICAL);

        separatorPanel.add(jSeparator1, java.awt.BorderLayout.CENTER);

        MainPanel.add(separatorPanel);

        landmarksPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        MainPanel.add(landmarksPanel);

        getContentPane().add(MainPanel, java.awt.BorderLayout.CENTER);

        LMStoreManagerControlsPanel.setLayout(new java.awt.GridBagLayout());

        LMStoreManagerControlsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 4, 4, 4));
        // Caps the bottom bar's height at 40 pixels. The SOUTHEAST anchor with full weights below
        // keeps Close in the bottom-right corner.
        LMStoreManagerControlsPanel.setMaximumSize(new java.awt.Dimension(32767, 40));
        LMStoreManagerControlsPanel.setPreferredSize(new java.awt.Dimension(10, 40));
        btnCloseLMStoresManager.setText(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_CLOSE"));
            btnCloseLMStoresManager.setActionCommand("CloseLMSManager");
            btnCloseLMStoresManager.setMnemonic(ToolkitResources.getString("LOCATION_EXT.LMS_BTN_CLOSE_SHORTCUT").charAt(0));
            btnCloseLMStoresManager.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                LMManager.this.actionPerformed(evt);
            }
        });

        java.awt.GridBagConstraints gridBagConstraints7 = new java.awt.GridBagConstraints();
        gridBagConstraints7.gridx = 2;
        gridBagConstraints7.gridy = 0;
        gridBagConstraints7.anchor = java.awt.GridBagConstraints.SOUTHEAST;
        gridBagConstraints7.weightx = 1.0;
        gridBagConstraints7.weighty = 1.0;
        gridBagConstraints7.insets = new java.awt.Insets(4, 4, 4, 4);
        LMStoreManagerControlsPanel.add(btnCloseLMStoresManager, gridBagConstraints7);

        getContentPane().add(LMStoreManagerControlsPanel, java.awt.BorderLayout.SOUTH);

        // Sizes the dialog from its preferred sizes; centerOnScreen depends on this having
        // happened.
        pack();
    }

    /**
     * Dispatches on the action command. Every branch is a separate if, but each command matches
     * only one branch.
     */
    private void actionPerformed(java.awt.event.ActionEvent evt) {

        String strAction = evt.getActionCommand();

        if (strAction.equals("AddCategory")) {
            // The current categories of the active store are passed to the prompt. A null result
            // skips the whole branch.
            String category = GetStringDialog.open(
                    ToolkitResources.getString("LOCATION_EXT.LMS_CATEGORY_NAME"),
                    ToolkitResources.getString("LOCATION_EXT.LMS_ADD_CATEGORY_TITLE"),
                    ToolkitResources.getString("LOCATION_EXT.LMS_CATEGORY"),
                    null,
                    LandmarkStore.toArray(activeStore.getCategories()),
                    this);
            if (!(category == null)) {
                TreeStoreModel tree = (TreeStoreModel) treeCategories.getModel();
                // The model adds the node first, so the tree shows the new category before it is
                // persisted through the bridge.
                CategoryNode treeNode = tree.addCategory(category);

                treeCategories.scrollPathToVisible(new TreePath(treeNode.getPath()));

                // Categories are keyed by the store's filename, not by its display entry.
                LocationBridge.addCategoryToStore(category, activeStore.getFilename());
                ((LMLandmarksPanel) landmarksPanel).updateButtons();
            }
        }

        if (strAction.equals("RemoveCategory")) {
            // Tree editing is turned off while the confirmation dialog is open and turned back on
            // afterwards, whatever the answer.
            treeCategories.setEditable(false);
            int res = JOptionPane.showConfirmDialog(
                    null, ToolkitResources.getString("LOCATION_EXT.LMS_REMOVE_CATEGORY"),
                    ToolkitResources.getString("LOCATION_EXT.LMS_REMOVE_CATEGORY_TITLE"),
                    JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null);

            // 0 is JOptionPane.YES_OPTION.
            if (0 == res) {
                // Only the lead selected path is removed, even if several rows are selected.
                TreePath path = treeCategories.getSelectionPath();
                TreeStoreModel tsm = (TreeStoreModel) treeCategories.getModel();
                // The model removes the node and returns the category name, which is then removed
                // from every landmark and from the store.
                String category = tsm.removeCategory(path);
                deleteCategoryFromStore(category, activeStore.getFilename());

                ((LMLandmarksPanel) landmarksPanel).setCategories(LandmarkStore.toArray(activeStore.getViewedCategories()));
                ((LMLandmarksPanel) landmarksPanel).updateButtons();
            }
            treeCategories.setEditable(true);
        }

        if (strAction.equals("OpenLMSEditor")) {
            // The editor returns the new store list, without the new-store entry. That entry is
            // appended again so that it stays the last combo item.
            lmStores = LMStoreEditorDialog.openLMStoreEditorDialog(lmStores, null, this);
            lmStores.addElement(ToolkitResources.getString(
                    "LOCATION_EXT.LMS_ADD_NEW_LMSTORE"));
            cboLandmarkStores.setModel(
                    new DefaultComboBoxModel(lmStores));
            // Selecting index 0 makes the combo fire its action event, which runs the store-change
            // branch below and rebuilds the tree for the default store.
            cboLandmarkStores.setSelectedIndex(0);
        }

        if (strAction.equals("cboLandmarkStoresChanged")) {

            // The last index is the new-store entry. For example, with [default, a, b, entry] the
            // size is 4, so choosing index 3 opens the prompt.
            if (cboLandmarkStores.getSelectedIndex() == lmStores.size() - 1) {
                String store = GetStringDialog.open(
                        ToolkitResources.getString("LOCATION_EXT.LMS_NEW_STORE_NAME"),
                        ToolkitResources.getString("LOCATION_EXT.LMS_NEW_STORE_TITLE"),
                        ToolkitResources.getString("LOCATION_EXT.LMS_SUGGESTED_STORE_NAME"),
                        null,
                        getLandmarkStoreNames(), this);
                if (store != null) {
                    DefaultComboBoxModel model = (DefaultComboBoxModel) cboLandmarkStores.getModel();
                    LandmarkStore newStore = new LandmarkStore(store, new String[0]);
                    // The model wraps lmStores, so this insert, placed just before the entry, also
                    // grows lmStores and keeps the entry last.
                    model.insertElementAt(newStore, model.getSize() - 1);
                    cboLandmarkStores.setSelectedItem(newStore);
                    LocationBridge.addStoreName(store);
                } else {
                    // On cancel the selection goes back to the previously active store, so the
                    // new-store entry never stays selected.
                    cboLandmarkStores.setSelectedItem(activeStore);
                }

            }
            // The model is rebuilt before activeStore is updated; createTreeModel reads the combo
            // directly, so this order does not change which store is shown.
            treeCategories.setModel(createTreeModel());
            activeStore = (LandmarkStore) cboLandmarkStores.getSelectedItem();
            ((LMLandmarksPanel) landmarksPanel).setLandmarkStore(
                    activeStore.getFilename(),
                    LandmarkStore.toArray(activeStore.getViewedCategories()));
        }
        if (strAction.equals("CloseLMSManager")) {
            // DISPOSE_ON_CLOSE is also set, so Close and the window's close box end the same way,
            // which lets the modal open() call return.
            dispose();
        }
    }

    /**
     * Enables Remove only when the selection avoids rows 0 and 1.
     */
    private void treeCategoriesValueChanged(javax.swing.event.TreeSelectionEvent evt) {
        btnRemoveCategory.setEnabled(isValidCategoryNodeSelected());
    }
}
