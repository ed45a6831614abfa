/*
 * Builds a preferences page from extension modules: a navigation tree on one side and, on the
 * other, a header over a card panel that shows either the selected module's configuration GUI or a
 * default panel of device icons. The constructor loads the modules, hands each the shared
 * Properties, collects the non-null configuration GUIs and adds one child tree node per GUI in the
 * same order, so child k of the root stands for guis[k]. Tree selection goes through a listener
 * that validates the pane being left before switching. isDataValid reports the first invalid GUI,
 * and updatePrefs commits every GUI and then passes the Properties to each module.
 */
package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ExtensionModuleConfigurationGUI;
import com.sun.kvem.extension.ModuleFinder;
import com.sun.kvem.util.ArrayUtils;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ExtensionPreferences implements PreferencesUI {
    
    private static final Debug debug = Debug.create(ExtensionPreferences.class);
    
    /**
     * The same object is given to each module in the constructor and to each GUI by
     * getConfigPanel.
     */
    private Properties preferences;
    
    //List of the on-board modules
    private final ExtensionModule[] modules;
    
    //The panel on the right side, that is used to represent currently selected
    //module preferences panel
    private final PrefsPanel prefsPanel;
    
    //The panel on the right side, that is used to represent currently selected
    //module utilities panel
    private final UtilsPanel utilsPanel;
    
    //The main preferences panel; the main layout is BorderLayout with the
    //tab panel (header and prefsPanel) in the center
    private JPanel preferencesPanel = new JPanel();
    /**
     * Row 0 is the visible root and row k+1 is child k, which isDataValid and the selection
     * listener rely on when they call setSelectionRow.
     */
    private JTree tree;
    
    //Header
    private JLabel label = new JLabel();
    
    private Hashtable treeNodes = new Hashtable();
    private String name = ToolkitResources.getString("DEFAULT_EMULATOR"); // NOI18N
    private JPanel treePanel = new JPanel();
    private DefaultMutableTreeNode root;
    
    public ExtensionPreferences(Properties preferences) {
        
        this.preferences = preferences;
        root = new DefaultMutableTreeNode(name);
        //load and create modules
        ModuleFinder finder = ModuleFinder.loadModuleFinder();
        modules = finder.createModules(finder.getDefaultManager());
        for(int i=0; i<modules.length; i++) {
            modules[i].setProperties(this.preferences);;
        }
        //create panels
        prefsPanel = new PrefsPanel();
        utilsPanel = new UtilsPanel();
        //set up the main preferences panel
        preferencesPanel.setLayout(new BorderLayout());
        //create tree
        tree = new JTree(root);
        tree.setVisibleRowCount(18);
        tree.setRootVisible(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setShowsRootHandles(false);
        tree.putClientProperty("JTree.lineStyle", "Angled"); // NOI18N
        tree.addTreeSelectionListener(new PreferenceSelectionListener());
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(null);
        tree.setCellRenderer(renderer);
        // This path selects the root row.
        TreeNode[] path = root.getPath();
        // Selecting the root fires PreferenceSelectionListener: its selectedNode starts at 0, so
        // guis[0] is validated first, then root.getIndex(root) gives -1 and showPane(-1, name)
        // shows the device-icon panel with the root's name in the header.
        tree.setSelectionPath(new TreePath(path));
        
        JLabel hCaption = new JLabel(ToolkitResources.getString("PREFERENCES_CATEGORY")); // NOI18N
        hCaption.setLabelFor(tree);
        
        tree.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        
        treePanel.setLayout(new BorderLayout(6,6));
        treePanel.setBorder(BorderFactory.createEmptyBorder(12,12,12,0));
        treePanel.add(hCaption, BorderLayout.NORTH);
        
        treePanel.add(new JScrollPane(tree), BorderLayout.CENTER);
        
        //setup the headerPanel
        label.setFont(label.getFont().deriveFont(Font.PLAIN, 20f));
        label.setForeground(Color.white);
        label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
        
        JPanel headerPanel = new JPanel();
        // The header background is the look and feel's tree-selection color, behind the white
        // 20-point label set above.
        headerPanel.setBackground(UIManager.getDefaults().getColor("Tree.selectionBackground")); // NOI18N
        headerPanel.setLayout(new BorderLayout());
        headerPanel.add(label, BorderLayout.WEST);
        
        //create tab panel (prefsPanel)
        JPanel tabPanel = new JPanel();
        tabPanel.setLayout(new BorderLayout(12, 12));
        tabPanel.setBorder(BorderFactory.createEmptyBorder(12, 11, 12, 12));
        
        tabPanel.add(headerPanel, BorderLayout.NORTH);
        
        tabPanel.add(prefsPanel, BorderLayout.CENTER);
        
        // add the tab panel to the preferences panel
        preferencesPanel.add(tabPanel, BorderLayout.CENTER);
        
        // Registers each GUI as a card; showPane later removes every card and adds back only the
        // one it shows.
        for(int i=0; i<prefsPanel.guis.length; i++) {
            prefsPanel.add(prefsPanel.guis[i], modules[i].getLabel());
        }
    }
    
    public JPanel getConfigPanel() {
        // Runs on every call, so each GUI is reloaded from the current Properties whenever the
        // panel is fetched.
        for(int i=0; i<prefsPanel.guis.length; i++) {
            prefsPanel.guis[i].setProperties(preferences);
        }
        return preferencesPanel;
    }
    
    public JPanel getNavigationPanel() {
        return treePanel;
    }
    
    public String getName() {
        return name;
    }
    
    public JPanel getUtilPanel() {
        return utilsPanel;
    }
    
    public boolean isDataValid() {
        
        // GUIs are checked in tree order and the first DataNotValidException stops the scan: an
        // error dialog shows its message, the tree moves to that GUI's row (i+1, as row 0 is the
        // root) and the component carried by the exception gets focus.
        for(int i=0; i<prefsPanel.guis.length; i++) {
            try {
                prefsPanel.guis[i].validateData();
            } catch(DataNotValidException e) {
                String message = e.getMessage();
                JOptionPane.showMessageDialog(null, message, ToolkitResources.getString("ERROR"), JOptionPane.ERROR_MESSAGE); // NOI18N
                prefsPanel.guis[i].setVisible(true);
                tree.setSelectionRow(i+1);
                e.getComponent().requestFocus();
                return false;
            }
        }
        
        return true;
    }
    
    public boolean updatePrefs() {
        
        debug.println(1, "Updating preferences"); // NOI18N
        // Every GUI commits its edits before any module's getProperties is called with the shared
        // Properties; the result is true in every case.
        for(int i=0; i<prefsPanel.guis.length; i++) {
            prefsPanel.guis[i].commitProperties();
        }
        
        for(int i=0; i<modules.length; i++) {
            modules[i].getProperties(preferences);
        }
        
        debug.println(3, "Preferences are {0}", preferences); // NOI18N
        //updated ok
        return true;
    }
    
    public ExtensionModule[] getModules() {
        return modules;
    }
    
    public void setVisibleComponents(String[] hiddenFields, boolean asDefault) {
        // Not implemented
    }
    
    /**
     * Card panel that holds one card at a time; guis is first sized to modules.length and then
     * replaced by an array of only the non-null GUIs.
     */
    private class PrefsPanel extends JPanel {
        
        ExtensionModuleConfigurationGUI[] guis;
        
        JPanel defaultPanel = new JPanel();
        
        public PrefsPanel() {
            // Queued on the event thread, so defaultPanel is filled after this constructor
            // returns; DefaultPanelCreator is only run as a Runnable here, not started as its own
            // thread.
            SwingUtilities.invokeLater(new DefaultPanelCreator());
            
            ArrayList al = new ArrayList();
            guis = new ExtensionModuleConfigurationGUI[modules.length];
            for(int i=0; i<modules.length; i++) {
                ExtensionModuleConfigurationGUI gui = modules[i].getConfigurationGUI();
                if(gui != null) {
                    modules[i].getLabel();
                    modules[i].getMnemonic();
                    al.add(gui);
                    treeNodes.put(modules[i].getLabel(), root);
                    // Leaf nodes (allowsChildren false) are appended in the same order as al,
                    // which keeps child k of root aligned with guis[k].
                    root.add(new DefaultMutableTreeNode(modules[i].getLabel(), false));
                }
            }
            setLayout(new CardLayout());
            guis = (ExtensionModuleConfigurationGUI[])ArrayUtils.create(al, ExtensionModuleConfigurationGUI.class);
        }
        
        /**
         * The header text follows name; index -1 (the root) shows defaultPanel, any other index
         * shows guis[index], and the card is shown under the same name it was added with.
         */
        public void showPane(int index, String name) {
            removeAll();
            label.setText(name);
            if(index < 0) {
                add(defaultPanel, name);
            } else {
                add(guis[index], name);
            }
            
            ((CardLayout)getLayout()).show(this, name);
        }
        
        /**
         * Fills defaultPanel on the event thread with one icon label per device directory that holds
         * a "<name>Icon.png". Directories without it, and icons that fail to load, are skipped.
         */
        private class DefaultPanelCreator extends Thread {
            public void run() {
                
                File devicesDir = new File(ToolkitDirs.DEVICES);
                if(devicesDir != null) {
                    String[] devices = devicesDir.list();
                    // With 2 fixed rows, GridLayout adds columns as needed: five device icons give
                    // 2 rows of 3.
                    defaultPanel.setLayout(new GridLayout(2, 2));
                    
                    for(int i=0; devices != null && i < devices.length; i++) {
                        String dev = devices[i];
                        File deviceDir = new File(devicesDir, dev);
                        if(deviceDir.isDirectory()) {
                            File f = new File(deviceDir, dev + "Icon.png"); // NOI18N
                            if(f.exists()) {
                                try {
                                    ImageIcon im = new ImageIcon(f.toURL());
                                    JLabel label = new JLabel(im);
                                    label.setText(dev);
                                    label.setHorizontalTextPosition(SwingConstants.CENTER);
                                    label.setVerticalTextPosition(SwingConstants.BOTTOM);
                                    defaultPanel.add(label);
                                } catch (Exception e) {
                                    //In the case of exception, do nothing
                                }
                            }
                        }
                    }
                }
                defaultPanel.setBorder(BorderFactory.createTitledBorder(ToolkitResources.getString("PREFERENCES_SUPPORTED_DEVICES"))); // NOI18N
            }
        }
    }
    
    private class UtilsPanel extends JPanel {
        public UtilsPanel() {
            //Do nothing for now
        }
    }
    
    private class PreferenceSelectionListener implements TreeSelectionListener {
        
        /**
         * Index of the child whose pane is shown, or -1 while the root is selected.
         */
        private int selectedNode = 0;
        
        public void valueChanged(TreeSelectionEvent e) {
            
            DefaultMutableTreeNode node =
                    (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
            
            if(node == null) {
                return;
            }
            // Leaving a child pane requires its data to validate. On failure the tree is put back
            // on that child's row, which re-enters this method with the same node; that nested
            // call shows no dialog because selectedNode equals the node's index. Example: leaving
            // child 1 (row 2) for child 2 with bad data, setSelectionRow(2) re-enters and returns
            // quietly, then this call sees 1 != 2, shows the error once and focuses the failing
            // component.
            if(selectedNode >= 0) {
                try {
                    prefsPanel.guis[selectedNode].validateData();
                } catch(DataNotValidException exception) {
                    tree.setSelectionRow(selectedNode+1);
                    if(selectedNode != root.getIndex(node)) {
                        String error = ToolkitResources.getString("ERROR"); // NOI18N
                        String message = exception.getMessage();
                        JOptionPane.showMessageDialog(null, message, error, JOptionPane.ERROR_MESSAGE);
                        exception.getComponent().requestFocus();
                    }
                    return;
                }
            }
            // -1 for the root, otherwise the child position, which is also the index into guis.
            selectedNode = root.getIndex(node);
            
            prefsPanel.showPane(selectedNode, (String)node.getUserObject());
            preferencesPanel.repaint();
        }
    }
}
