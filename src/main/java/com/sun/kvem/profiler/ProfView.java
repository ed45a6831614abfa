/*
 * Shows a profiling session file as a call-graph tree on the left and a table of calls for the
 * selected tree node on the right, inside one frame. start builds the frame, loadFile parses the
 * file into a Profile and rebuilds both panes, and menu, toolbar and popup commands all go through
 * actionPerformed. Selecting a tree node drives valueChanged, which points the shared table model
 * at that node's call-graph data. Save copies the loaded file to currentFile, and Save Selected
 * exports table rows as tab-separated text. The viewer registers with ModulesRegistry when its
 * window opens and deregisters when it closes.
 */
package com.sun.kvem.profiler;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ModulesRegistry;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.FindDialog;
import com.sun.kvem.util.FinderListener;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * ProfView displays the monitor's result accumulated
 * in a file produced by the Profiling MIDlet
 *
 */
public class ProfView implements TreeSelectionListener, ActionListener {
    /**
     * Command literal used for locate operation.
     */
    public static final String CMD_FIND = "find";
    /**
     * Command literal used for save operation.
     */
    public static final String CMD_SAVE = "save";
    /**
     * Command literal used for saveAs operation.
     */
    public static final String CMD_SAVE_AS = "saveAs";
    /**
     * Command literal used for saveSelected operation.
     */
    public static final String CMD_SAVE_SELECTED = "saveSelected";
    /**
     * Command literal used for open operation.
     */
    public static final String CMD_OPEN = "open";
    /**
     * Command literal used for close operation.
     */
    public static final String CMD_CLOSE = "close";

    /**
     * Private action commands for the View > Sort By items; actionPerformed maps each one to a
     * table column index from 0 (name) to 5 (children's percentage). Only their distinctness
     * matters, because each string is compared only with itself.
     */
    private static final String CMD_SORT_BY_NAME = "sort_by_name";
    private static final String CMD_SORT_BY_COUNT = "sort_by_count";
    private static final String CMD_SORT_BY_CYCLES = "sort_by_cycles";
    private static final String CMD_SORT_BY_PERC = "sort_by_perc";
    private static final String CMD_SORT_BY_KIDS_CYCLES = "sort_by_kids_cycles";
    private static final String CMD_SORT_BY_KIDS_PERC = "sort_by_kids_prec";
    
    /**
     * Extension and description for the chooser filter used by Save Selected, which writes plain
     * text rather than a session file.
     */
    private static final String TEXT_FILE_EXT = "txt";
    private static final String TEXT_FILTER_DESC = "Text file";

    private static final Debug debug = Debug.create(ProfView.class);

    /**
     * Format for message shown when user tries to overwrite existing file.
     */
    public static final MessageFormat fileExistsMsgFormat =
        new MessageFormat(ToolkitResources
                          .getString("FILE_EXISTS_MSG"));

    /**
     * Optional device name that updateTitle places after the title prefix; null leaves it out.
     */
    String deviceTitle = null;

    /**
     * These fields are replaced each time loadFile runs, so listeners tied to the old table or
     * tree do not carry over to a newly opened file.
     */
    JTree tree;
    JTable table;
    MainTableModel tableModel;
    Profile profile;
    JLabel tableLabel;
    MyTreeNode topTreeNode;
    /**
     * Path of the profile file currently loaded; Save and Save As copy from this file.
     */
    String filename;
    JFrame frame;
    JSplitPane splitPane;
    JButton saveButton;
    JMenuItem saveItem;
    JMenuItem saveAsItem;
    JMenuItem saveSelectedItem;
    JMenuItem popupSelectedItem;
    JPopupMenu tablePopup;

    /**
     * Created lazily on the first Find command and disposed when the frame closes.
     */
    private FindDialog findDialog;
    /**
     * True when opened through startFromExtension; a failed first load then shows the
     * corrupted-file dialog, and the save controls start disabled.
     */
    private boolean startFromExtension = false;
    /**
     * Destination for Save; while null, Save falls back to Save As.
     */
    private File currentFile = null;
    /**
     * Starting directory for every file chooser this viewer opens.
     */
    private File defaultDir  = new File(ToolkitDirs.SESSION);

    /**
     * File extension for saved session with profiling information
     */
    public static final String PROFILER_SESSION_FILE_EXT = "prf";
    
    /**
     * Guards register and deregister so that each one reaches ModulesRegistry at most once per
     * state change, even if window events repeat.
     */
    private boolean registered = false;
    private boolean showSystem;


    /**
     * Profiler view initialization.
     * 
     * @param showSystem set to <code>true</code> if system methods should be
     *                   included in detalisation on Profiler.
     * @param deviceTitle specifies device name for the purposes of the title 
     *                   display for the profiler window.
     */
    public ProfView(boolean showSystem, final String deviceTitle) {
        // Only stores settings; no window exists until start is called.
        this.showSystem = showSystem;
        this.deviceTitle = deviceTitle;
    }
    
    /**
     * Profiler view to be used from KVEM.
     * 
     * @param showSystem set to <code>true</code> if system methods should be
     *                   included in detalisation on Profiler
     */
    public ProfView(boolean showSystem) {
        // Passing null as the device title leaves the device part out of the window title.
        this(showSystem, null);
    }
    
    /**
     * Returns the Profiler's view frame.
     */
    public JFrame getFrame() {
        // Returns null until start has run.
        return frame;
    }    

    /**
     * Starts the Profiler's view from Profiling extension point.
     *
     * @param fileName is a name of a session information file.
     */
    public void startFromExtension(String fileName) {
        // currentFile must be set before start, because loadFile and updateTitle read it to put
        // the file name in the title.
        currentFile = new File(fileName);
        startFromExtension = true;
        start(fileName);
    }

    /**
     * Registers viewer in ModulesRegistry. 
     *
     */
    public synchronized void register() {
        // Synchronized with deregister so the flag check and the registry call stay atomic when
        // both run from different threads.
        if (!registered) {
            registered = true;
            ModulesRegistry.registerModule(this);
        }
    }

    /** Deregisters viewer from ModulesRegistry. */
    public synchronized void deregister() {
        // Only a viewer that is still registered is removed, so a close after a failed start does
        // not call the registry twice.
        if (registered) {
            registered = false;
            ModulesRegistry.deregisterModule(this);
        }
    }

    /**
     * Opens a frame to display results accumulated
     * in a file produced by the Profiling MIDlet.
     */
    public void start(String fileName) {
        // The look and feel is set before any component is created so that the new frame picks it
        // up.
        WindowUtils.setLookAndFeel();
        frame = new JFrame();
        
        // The title is set before loadFile; when currentFile is set, loadFile then overwrites it
        // with a version that has no device name.
        updateTitle();

	AccessibleContext ac = frame.getAccessibleContext();
	ac.setAccessibleName("Methods' Profiler");
	ac.setAccessibleDescription("Wireless Toolkit's methods' profiler");

        // Closing disposes the frame, which fires windowClosed below; that handler disposes the
        // find dialog and deregisters.
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                register();

            }

            public void windowClosed(WindowEvent e) {
                if (findDialog != null) {
                    findDialog.dispose();
                }
                deregister();
            }
        });

        // create split pane
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        // loadFile needs the split pane and frame already created, since it fills both sides of
        // the pane and may set the frame title.
        try {
            loadFile(fileName);

            frame.setJMenuBar(createMenuBar());
            Container cont = frame.getContentPane();
            cont.add(createToolBar(), BorderLayout.NORTH);
            cont.add(splitPane, BorderLayout.CENTER);
            String iconName = ToolkitDirs.LIB + "images" 
                    + File.separator + "profiler_16.png";
            WindowUtils.setFrameIcon(frame, iconName);
            frame.pack();
            frame.setVisible(true);
        } catch (IOException e) {
            // On failure the menus and toolbar are never built and the frame is never shown, so
            // this early return must skip the control setup below, which uses saveButton.
            if (startFromExtension) {
                corruptedFile();
            }
            deregister();
            debug.exception(1, e);
            debug.println(1, "Can not open file: {0}.", fileName);
            return;
        }

        // A file opened from the extension already exists on disk, so the save controls are
        // disabled; Save Selected stays available.
        if (startFromExtension) {
            // allow saving only if viewer was opened from menu
            saveButton.setEnabled(false);
            saveItem.setEnabled(false);
            saveAsItem.setEnabled(false);
        }
        // Called only after loadFile has created the table and createMenuBar has created both Save
        // Selected items, which the listener uses.
        addTableListeners();
    }

    /**
     * Adds the selection and popup listeners to the current table.
     */
    private void addTableListeners() {
        // Save Selected is enabled in both the menu and the popup only while the table has at
        // least one selected row. Events still marked as adjusting are ignored, so a drag updates
        // the items once.
        table.getSelectionModel().addListSelectionListener(
		new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				//Ignore extra messages.
				if (e.getValueIsAdjusting()) return;
				
				ListSelectionModel lsm =
					(ListSelectionModel)e.getSource();
				if (lsm.isSelectionEmpty()) {
					saveSelectedItem.setEnabled(false);
					popupSelectedItem.setEnabled(false);
				} else {
					saveSelectedItem.setEnabled(true);
					popupSelectedItem.setEnabled(true);
				}
			}
		});

        //Add listener to components that can bring up popup menus.
        MouseListener popupListener = new MouseAdapter() {
            // Both press and release are checked because platforms differ on which of the two
            // counts as the popup trigger.
            public void mousePressed(MouseEvent e) {
                maybeShowPopup(e);
            }
            public void mouseReleased(MouseEvent e) {
                maybeShowPopup(e);
            }
            private void maybeShowPopup(MouseEvent e) {
                if (e.isPopupTrigger()) {
                    tablePopup.show(e.getComponent(),
                               e.getX(), e.getY());
                }
            }
        };
        // Attached to the current table only; a newly loaded table needs this method to run again.
        table.addMouseListener(popupListener);
    }

    /**
     * Builds File (Open, Save, Save As, Save Selected, Close) and View > Sort By, all routed to
     * actionPerformed by command string. It also creates the table popup, and it stores saveItem,
     * saveAsItem and both Save Selected items in fields that other methods enable and disable.
     */
    private JMenuBar createMenuBar() {
        JMenuItem item;
        JMenuBar menuBar = new JMenuBar();
        JMenu menu;
        menu = new JMenu(ToolkitResources.getString("FILE"));
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);
        item = new JMenuItem(ToolkitResources.getString(
                                "MONITORS.OPEN"), KeyEvent.VK_O);
        item.setActionCommand(CMD_OPEN);
        item.addActionListener(this);
        menu.add(item);
        saveItem = new JMenuItem(ToolkitResources.getString(
                                "SAVE"), KeyEvent.VK_S);
        saveItem.setActionCommand(CMD_SAVE);
        saveItem.addActionListener(this);
        menu.add(saveItem);
        saveAsItem = new JMenuItem(ToolkitResources.getString(
                                "SAVE_AS"), KeyEvent.VK_A);
        saveAsItem.setActionCommand(CMD_SAVE_AS);
        saveAsItem.addActionListener(this);
        menu.add(saveAsItem);
        saveSelectedItem = createSelectedMenuItem();
        menu.add(saveSelectedItem);
        menu.addSeparator();
        item = new JMenuItem(ToolkitResources.getString(
                                "CLOSE"), KeyEvent.VK_C);
        item.setActionCommand(CMD_CLOSE);
        item.addActionListener(this);
        menu.add(item);
        menu = new JMenu(ToolkitResources.getString("VIEW"));
        menu.setMnemonic(KeyEvent.VK_V);
        menuBar.add(menu);
        JMenu mi;
        mi = new JMenu(ToolkitResources.getString("PROFILER_EXT.SORT_BY"));
        mi.setMnemonic(KeyEvent.VK_S);
        menu.add(mi);
        JMenuItem subitem;
        subitem = new JMenuItem(ToolkitResources.getString(
                                "PROFILER_EXT.METHOD_NAME"),
                                KeyEvent.VK_N);
        subitem.setActionCommand(CMD_SORT_BY_NAME);
        subitem.addActionListener(this);
        mi.add(subitem);
        subitem = new JMenuItem(ToolkitResources.getString(
                                "PROFILER_EXT.METHOD_COUNT"),
                                KeyEvent.VK_C);
        subitem.setActionCommand(CMD_SORT_BY_COUNT);
        subitem.addActionListener(this);
        mi.add(subitem);
        subitem = new JMenuItem(ToolkitResources.getString(
                                "PROFILER_EXT.METHOD_CYCLES"),
                                KeyEvent.VK_Y);
        subitem.setActionCommand(CMD_SORT_BY_CYCLES);
        subitem.addActionListener(this);
        mi.add(subitem);
        subitem = new JMenuItem(ToolkitResources.getString(
                                "PROFILER_EXT.METHOD_PERCENTAGE"),
                                KeyEvent.VK_L);
        subitem.setActionCommand(CMD_SORT_BY_PERC);
        subitem.addActionListener(this);
        mi.add(subitem);
        subitem = new JMenuItem(ToolkitResources.getString(
                                "PROFILER_EXT.KIDS_CYCLES"),
                                KeyEvent.VK_N);
        subitem.setActionCommand(CMD_SORT_BY_KIDS_CYCLES);
        subitem.addActionListener(this);
        mi.add(subitem);
        subitem = new JMenuItem(ToolkitResources.getString(
                                "PROFILER_EXT.KIDS_PERCENTAGE"),
                                KeyEvent.VK_W);
        subitem.setActionCommand(CMD_SORT_BY_KIDS_PERC);
        subitem.addActionListener(this);
        mi.add(subitem);

        // create popup menu
        tablePopup = new JPopupMenu();
        // A second item is created because a Swing menu item can sit in only one parent menu; the
        // two are kept in step by the selection listener.
        popupSelectedItem = createSelectedMenuItem();
        tablePopup.add(popupSelectedItem);

        return menuBar;
    }

    /**
     * Save and Open toolbar buttons reuse the same commands as the menu items, so both paths
     * behave the same.
     */
    private JToolBar createToolBar() {
        JToolBar toolbar = new JToolBar();
        saveButton = new JButton(ToolkitResources.getString("SAVE"));
        saveButton.setMnemonic(KeyEvent.VK_S);
        saveButton.setToolTipText(ToolkitResources.getString(
                                "PROFILER_EXT.SAVE_HELP"));
        saveButton.setActionCommand(CMD_SAVE);
        saveButton.addActionListener(this);
        JButton openButton = new JButton(ToolkitResources.getString("OPEN"));
        openButton.setMnemonic(KeyEvent.VK_O);
        openButton.setToolTipText(ToolkitResources.getString(
                                "PROFILER_EXT.OPEN_HELP"));
        openButton.setActionCommand(CMD_OPEN);
        openButton.addActionListener(this);
        toolbar.add(saveButton);
        toolbar.add(openButton);
        return toolbar;
    }

    /**
     * Each call creates a new model and table bound to the profile's root call-graph node. The
     * model gets this view and the table, which it needs for updates.
     */
    private JScrollPane tableView(Profile p) {

        tableModel = new MainTableModel(this);
        table = new JTable(tableModel);
        tableModel.setCurrentDataSet(p.root);
        tableModel.setOwner(table);
        
        JScrollPane spane = new JScrollPane(table);
        spane.setMinimumSize(new Dimension(180, 400));
        spane.setPreferredSize(new Dimension(680, 400));
        return spane;
    }

    /**
     * The label starts at the root; valueChanged rewrites it with the selected node's name.
     */
    private JPanel tablePanel(Profile p) {
        JScrollPane spane = tableView(p);
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        tableLabel = new JLabel(ToolkitResources.getString(
                                    "PROFILER_EXT.ALL_CALLS") + 
                                " <root>");
        tableLabel.setLabelFor(spane);
        panel.add(tableLabel, BorderLayout.NORTH);
        panel.add(spane, BorderLayout.CENTER);
        return panel;
    }

    /**
     * Builds a tree that mirrors the profile's call graph. The tree allows only one selected node,
     * which valueChanged and findNextNode rely on when they read the last selected path component.
     */
    private JPanel createTreePanel(Profile p) {
        // Build a JTree
        topTreeNode = nodes(p.root, null);
        tree = new JTree(topTreeNode);
        tree.addTreeSelectionListener(this);
        tree.getSelectionModel().setSelectionMode
	    (TreeSelectionModel.SINGLE_TREE_SELECTION);

        JScrollPane tpane = new JScrollPane(tree);
        tpane.setMinimumSize(new Dimension(180, 400));
        tpane.setPreferredSize(new Dimension(400, 400));

        // find button
        JPanel bpanel = new JPanel();
        bpanel.add(Box.createHorizontalGlue()); // to center horizontally
        JButton findButton = new JButton(ToolkitResources.getString("FIND"));
        findButton.setMnemonic(KeyEvent.VK_I);
        findButton.setToolTipText(ToolkitResources.getString(
                                  "PROFILER_EXT.FIND_HELP"));
        findButton.setActionCommand(CMD_FIND);
        findButton.addActionListener(this);
        bpanel.add(findButton);
        bpanel.add(Box.createHorizontalGlue());

        // tree panel
        JLabel tlabel = new JLabel(ToolkitResources.getString(
                            "PROFILER_EXT.CALL_GRAPH"));
        tlabel.setLabelFor(tpane);
        JPanel tpanel = new JPanel();
        tpanel.setLayout(new BorderLayout());
        tpanel.add(tlabel, BorderLayout.NORTH);
        tpanel.add(tpane, BorderLayout.CENTER);
        tpanel.add(bpanel, BorderLayout.SOUTH);
	return tpanel;
    }

    /**
     * Starts disabled, because no table row is selected yet. The mnemonic is the first character
     * of the shortcut resource string, so that string must not be empty.
     */
    private JMenuItem createSelectedMenuItem() {
        final JMenuItem item = new JMenuItem(ToolkitResources.getString(
                                  "PROFILER_EXT.SAVE_SELECTED"),
                                  ToolkitResources.getString(
                                  "PROFILER_EXT.SAVE_SELECTED_SHORTCUT")
                                  .charAt(0));
        item.setToolTipText(ToolkitResources.getString(
                                "PROFILER_EXT.SAVE_SELECTED_HELP"));
        item.setActionCommand(CMD_SAVE_SELECTED);
        item.addActionListener(this);
        item.setEnabled(false);
        return item;
    }

    /**
     * Recursively copies the call graph into tree nodes, keeping a link to each call-graph node. A
     * null children Vector marks a leaf, and the recursion depth equals the depth of the call
     * graph.
     */
    private MyTreeNode nodes(CallGraphNode rootCGNode, MyTreeNode parent) {
        MyTreeNode mteRoot = new MyTreeNode(rootCGNode, parent);
        if (rootCGNode.children != null) {
            final Vector children = rootCGNode.children;
            for (int i = 0; i < children.size(); i++) {
                MyTreeNode child = nodes((CallGraphNode)children.elementAt(i),
                                         mteRoot);
                mteRoot.add(child);
            }
        }
        return mteRoot;
    }

    /**
     * Parses the file with the current showSystem setting and then replaces both split-pane sides,
     * so a parse failure throws before the visible tree and table change. filename is updated
     * last, so it changes only after a successful load.
     */
    private void loadFile(String fileName) throws IOException {
        profile = new Profile(fileName, showSystem);
        if (currentFile != null) {
            File file = new File(fileName);
            String title = ToolkitResources.getString("PROFILER_EXT.TITLE_PRE") + 
                           " [" + file.getName() + "]" + " - " + 
                           ToolkitResources.getString("MONITOR_TITLE_SUFF");
            frame.setTitle(title);
        }
        splitPane.setLeftComponent(createTreePanel(profile));
        splitPane.setRightComponent(tablePanel(profile));
        filename = fileName;
    }

    /**
     * Redirects the shared table model to the selected node's calls and clears any row selection,
     * which in turn disables Save Selected. A null node, for example after gotoGraph clears the
     * selection, is ignored.
     */
    public void valueChanged(TreeSelectionEvent e) {
        //Returns the last path element of the selection.
        //This method is useful only when the selection model allows a single selection.
        MyTreeNode node = (MyTreeNode)tree.getLastSelectedPathComponent();
        if (node == null) return;

        tableLabel.setText(ToolkitResources.getString(
                            "PROFILER_EXT.ALL_CALLS") + " " + node.cgNode.name);
        tableModel.setCurrentDataSet(node.cgNode);
        tableModel.updateTable();
        // clear selection
        table.getSelectionModel().clearSelection();
    }

    /**
     * Returns first node matching the string (by name) 
     * searching from the specified node. 
     *
     * @param node node being processed.
     * @param searchFor name to look for.
     * @param matchCase if set to <code>true</code> then matching will be case
     *                  sensitive
     * @return matching node or <code>null</code> if no matches found. 
     */
    private MyTreeNode getNextMatchingNode(MyTreeNode node, String searchFor, 
                                           boolean matchCase) {
        // A null start means search from the top; the root itself is never tested, because the
        // loop advances before it compares.
        if (node == null) {
            node = topTreeNode;
        }
        // Walks forward with getNextNode and returns the first node whose name contains searchFor.
        // Without matchCase both sides are lowercased, so searching "run" matches a name such as
        // "Thread.Run".
        while(true) {
            node = (MyTreeNode)node.getNextNode();
            if (node == null) {
                break;
            }
            if (matchCase) {
                if (node.cgNode.name.indexOf(searchFor) != -1) {
                    return node;
                }
            } else {
                if (node.cgNode.name.toLowerCase().indexOf(
                                      searchFor.toLowerCase()) != -1) {
                    return node;
                }
            }
        }
        return null;
    }

    /**
     * The search begins after the selected node. When wrapAround is set and nothing lies further
     * on, it restarts after the root. A match is selected and scrolled into view, which also
     * updates the table through valueChanged.
     */
    private void findNextNode(String searchFor, boolean matchCase,
                              boolean wrapAround) {
        MyTreeNode node = (MyTreeNode)tree.getLastSelectedPathComponent();

        node = getNextMatchingNode(node, searchFor, matchCase);
        if (node == null && wrapAround) {
            node = getNextMatchingNode(topTreeNode, searchFor, matchCase);
        }
        if (node == null) {
            findDialog.showNotFoundMessageDialog();
        } else {
            TreePath tp = new TreePath(node.getPath());
            tree.setSelectionPath(tp);
            tree.scrollPathToVisible(tp);
        }
    }

    /**
     * The dialog width is twice the wider of the title and the message in the dialog's font. For
     * example, a 40-pixel title and a 150-pixel message give 300 pixels, and the height is always
     * 140.
     */
    private void corruptedFile() {
        JOptionPane pane = new JOptionPane(
                ToolkitResources.getString("CORRUPTED_FILE"),
                JOptionPane.ERROR_MESSAGE);
        JDialog dialog = pane.createDialog(frame,
                ToolkitResources.getString("ERROR"));
        FontMetrics fm = dialog.getFontMetrics(dialog.getFont());
        int titleWidth = fm.stringWidth(
                ToolkitResources.getString("ERROR"));
        int textWidth = fm.stringWidth(
                ToolkitResources.getString("CORRUPTED_FILE"));
        int dialogWidth = titleWidth > textWidth ? 2*titleWidth : 2*textWidth;
        dialog.setSize(new Dimension(dialogWidth, 140));
        dialog.setVisible(true);
    }

    /*
     * Process actions.
     */
    public void actionPerformed(ActionEvent e) {
        String command = e.getActionCommand();

        // With no target file, Save re-enters this method as Save As. Otherwise it copies the
        // loaded file over currentFile and refreshes the title.
        if (command.equals(CMD_SAVE)) {
            if (currentFile == null) {
                actionPerformed(new ActionEvent(CMD_SAVE_AS, 0, CMD_SAVE_AS));
            } else {
                try {
                    FileUtils.copyFile(new File(filename), currentFile);
                    updateTitle();
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(frame, 
                        ToolkitResources.getString("SAVING_ERROR_MESSAGE") + 
                        currentFile, 
                        ToolkitResources.getString("ERROR_TITLE"),
                        JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (command.equals(CMD_SAVE_AS)) {
            // Only session-extension files are offered. The chosen file becomes currentFile before
            // the copy, so a failed copy still leaves it as the Save target.
            try {
                SmartFileChooser fc = new SmartFileChooser(currentFile, 
                                                            defaultDir);
                fc.setAcceptAllFileFilterUsed(false);
                fc.addExtFilter(PROFILER_SESSION_FILE_EXT,
                                ToolkitResources.getString(
                                "PROFILER_FILE_FILTER_DESC"));
                int retVal = fc.showSaveDialog(frame);
                if (retVal == JFileChooser.APPROVE_OPTION) {
                    currentFile = fc.getSelectedFile();
                    FileUtils.copyFile(new File(filename), currentFile);
                    updateTitle();
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(frame, 
                    ToolkitResources.getString("SAVING_ERROR_MESSAGE") + 
                    currentFile, 
                    ToolkitResources.getString("ERROR_TITLE"),
                    JOptionPane.ERROR_MESSAGE);
            }
        } else if (command.equals(CMD_SAVE_SELECTED)) {
            // The chooser starts in defaultDir with no preselected file, and only text files are
            // offered.
            SmartFileChooser fc = new SmartFileChooser(defaultDir);
            fc.setAcceptAllFileFilterUsed(false);
	    fc.addExtFilter(TEXT_FILE_EXT, TEXT_FILTER_DESC);
            int retVal = fc.showSaveDialog(frame);
            if (retVal == JFileChooser.APPROVE_OPTION) {
		saveSelected(fc.getSelectedFile());
            }
        } else if (command.equals(CMD_OPEN)) {
            // currentFile is set before the load, and the save controls are disabled because the
            // opened file already exists. After a successful load, listeners are attached to the
            // new table and both Save Selected items are reset to disabled.
            SmartFileChooser fc = new SmartFileChooser(currentFile, defaultDir);
            fc.setAcceptAllFileFilterUsed(false);
            fc.addExtFilter(PROFILER_SESSION_FILE_EXT,
                            ToolkitResources.getString(
                            "PROFILER_FILE_FILTER_DESC"));
            int retVal = fc.showOpenDialog(frame);
            if (retVal == JFileChooser.APPROVE_OPTION) {
                File openFile = fc.getSelectedFile();
                currentFile = openFile;
                saveButton.setEnabled(false);
                saveItem.setEnabled(false);
                saveAsItem.setEnabled(false);
                try {
                    loadFile(currentFile.getAbsolutePath());
                    addTableListeners();
                    saveSelectedItem.setEnabled(false);
                    popupSelectedItem.setEnabled(false);
                } catch (IOException ex) {
                    corruptedFile();
                }
            }
        } else if (command.equals(CMD_FIND)) {
            // The listener forwards each search from the dialog to findNextNode.
            if (findDialog == null) {
                findDialog = new FindDialog(frame);
                findDialog.setFinderListener(new FinderListener() {
                    public void find(String matchString, boolean matchCase,
                                     boolean wrapAround) {
                        findNextNode(matchString, matchCase, wrapAround);
                    }
                });
            }
            findDialog.showDialog();
        } else if (command.equals(CMD_SORT_BY_NAME)) {
            // Each sort command sets a column index, re-sorts the model and refreshes the table,
            // so the sort order stays until another sort command is chosen.
            tableModel.setSortColumn(0);
            tableModel.sort();
            tableModel.updateTable();
        } else if (command.equals(CMD_SORT_BY_COUNT)) {
            tableModel.setSortColumn(1);
            tableModel.sort();
            tableModel.updateTable();
        } else if (command.equals(CMD_SORT_BY_CYCLES)) {
            tableModel.setSortColumn(2);
            tableModel.sort();
            tableModel.updateTable();
        } else if (command.equals(CMD_SORT_BY_PERC)) {
            tableModel.setSortColumn(3);
            tableModel.sort();
            tableModel.updateTable();
        } else if (command.equals(CMD_SORT_BY_KIDS_CYCLES)) {
            tableModel.setSortColumn(4);
            tableModel.sort();
            tableModel.updateTable();
        } else if (command.equals(CMD_SORT_BY_KIDS_PERC)) {
            tableModel.setSortColumn(5);
            tableModel.sort();
            tableModel.updateTable();
        } else if (command.equals(CMD_CLOSE)) {
            // Disposing fires windowClosed, which runs the cleanup registered in start.
            frame.dispose();
        }
    }

    /**
     * Gets column names and corresponding selected rows (presently) and
     * writes them into a specified file.
     */
    private void saveSelected(File file) {
	// Only reached through Save Selected, which is enabled only while rows are selected. It writes
	// the column titles, then every row from the first selected row to the last one inclusive, so
	// a selection of rows 2 and 5 writes rows 2, 3, 4 and 5. Cells are separated by tabs, and
	// lines end in a newline.
	FileOutputStream fos = null;
	try {
	    fos = new FileOutputStream(file);
	    int[] selectedRows = table.getSelectedRows();

	    //Write column titles followed by rows
	    for (int i = 0; i < table.getColumnCount(); i++) {
	        String out = table.getColumnName(i);
	        if (i < table.getColumnCount() - 1) {
		    out += "\t";
	        }
	        // getBytes uses the platform default charset.
	        fos.write(out.getBytes());
	    }
	    fos.write("\n".getBytes());
	    for (int j = selectedRows[0];
                 j <= selectedRows[selectedRows.length - 1]; j++) {
	        int colCount = table.getColumnCount();

	        for (int i = 0; i < colCount; i++) {
                    String out = table.getValueAt(j, i).toString();
		    if (i < table.getColumnCount() - 1) {
			out += "\t";
		    }
		    fos.write(out.getBytes());
	        }
	        fos.write("\n".getBytes());
	    }
	} catch (IOException e) {
	    debug.exception(1, e);
            Debug.warning(e.toString());
	} finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    debug.exception(1, e);
                    Debug.warning(e.toString());
                }
            }
	}
    }

    // update window title
    private void updateTitle() {
        // Builds prefix, then "-device" if set, then " [file name]" if a file is set, then " - "
        // and the suffix, for example "prefix-device [run.prf] - suffix".
        StringBuffer sb = new StringBuffer(
            ToolkitResources.getString("PROFILER_EXT.TITLE_PRE"));
            
        if (deviceTitle != null) {
            sb.append("-").append(deviceTitle);
        }
            
        if (currentFile != null) {
            sb.append(" [").append(currentFile.getName()).append("]");
        }
        
        sb.append(" - ").append(ToolkitResources.getString("MONITOR_TITLE_SUFF"));
            
        frame.setTitle(sb.toString());
    }

    /**
     * Recurses up to the root of the call graph, then walks back down, at each level picking the
     * tree child that wraps the very same node object. It throws a RuntimeException if the node is
     * not in the tree currently shown.
     */
    private TreePath getTreePath(CallGraphNode callGraphNode) {
	if (callGraphNode.parent==null) 
	    return new TreePath(topTreeNode);
	TreePath treePath = getTreePath(callGraphNode.parent);
	MyTreeNode local = (MyTreeNode)
	    treePath.getLastPathComponent();
	Enumeration children = local.children();
	MyTreeNode child;
	while(children.hasMoreElements()) {
	    child = (MyTreeNode)children.nextElement();
	    if (child.cgNode == callGraphNode) {
		return treePath.pathByAddingChild(child);
	    }
	}
	// WE SHOULDN'T EVER COME TO HERE !!!
	throw new RuntimeException("Shouldn't come to here!"); 
    }

    /**
     * Expands the tree to the node and selects it. Clearing first makes the new selection fire
     * valueChanged, which moves the table to that node.
     */
    void gotoGraph(CallGraphNode callGraphNode) {
	TreePath treePath = getTreePath(callGraphNode);
	tree.makeVisible(treePath);
	TreeSelectionModel treeSelectionModel = tree.getSelectionModel();
	treeSelectionModel.clearSelection();
	treeSelectionModel.addSelectionPath(treePath);
    }

}
