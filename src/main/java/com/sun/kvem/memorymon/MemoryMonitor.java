/*
 * Shows a running emulator's heap usage in a Swing window and can save that data to a session file
 * and load it back. The VM-facing callbacks (init, allocateObject, freeObject, enterMethod,
 * exitMethod) update shared counters under updateLock. They also pass per-class and per-method
 * data to an ObjectsMonitor, while a Graph plots usage over time. Label refreshes are merged into
 * one pending Swing task, and beginBulkUpdate/endBulkUpdate hold them back during large batches. A
 * session file holds six label values and a blank line, then the graph's data, then the objects
 * monitor's data, and readInputFile must read them in that same order.
 */
package com.sun.kvem.memorymon;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ModulesRegistry;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.midp.EventBridge;
import com.sun.kvem.util.SmartFileChooser;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.accessibility.AccessibleContext;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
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
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Handles its own File menu and toolbar commands in actionPerformed; the sort items go to the
 * ObjectsTable and the Find item goes to the allocation tree.
 */
public class MemoryMonitor extends JFrame implements ActionListener {
    private static Debug debug = Debug.create(MemoryMonitor.class);

    /**
     * These format strings are static, so every constructor reloads them from resources and all
     * windows share the latest values.
     */
    private static String currentFormat;	// Messages for the memory monitor panel.
    private static String maxFormat;
    private static String usedFormat;
    private static String freeFormat;
    private static String totalFormat;
    private static String objectsFormat;
    /**
     * One-element argument arrays for MessageFormat; element 0 is overwritten with the current
     * number before each label refresh.
     */
    private Object[] freeFormatObjs;
    private Object[] totalFormatObjs;
    private Object[] objectsFormatObjs;
    /**
     * Zero until init reports the heap size, so the free label built in createControlPanel first
     * shows 0 - used.
     */
    private long heapSize;
    /**
     * The objects, used and maxUsed counters are written by the VM callbacks while holding
     * updateLock, and they are read under the same lock by the Swing refresh task.
     */
    private long objects = 0;
    private long used = 0;
    private long maxUsed = 0;
    private JLabel objsLabel;
    private JLabel usedLabel;
    private JLabel usedLabel2;
    private Object[] usedFormatObjs;
    private JLabel freeLabel;
    private JLabel totalLabel;
    private JLabel maxLabel;
    private JPanel controlPanel;
    private Object[] maxFormatObjs;
    private JButton gcButton;
    private JButton saveButton;
    private JMenuItem saveAsItem;
    private JMenuItem saveItem;

    /**
     * Last non-zero thread id reported by the VM.
     */
    private int currentThread;

    /**
     * Session file currently shown or saved to.
     */
    private File currentFile = null;
    /**
     * Start directory for the file choosers when no session file has been chosen yet.
     */
    private File defaultDir = new File(ToolkitDirs.SESSION);
    public static final String MEMORY_SESSION_FILE_EXT =
                                    ToolkitResources.getString(
                                        "MEMORY_EXT.SESSION_FILE_EXT");
    private static final String TEXT_FILE_EXT  = "txt";
    private static final String TEXT_FILTER_DESC  = "Text file";

    private Graph graph;
    private ObjectsMonitor objsMonitor;
    private JMenuItem sortByName;
    private JMenuItem sortByLive;
    private JMenuItem sortByTotal;
    private JMenuItem sortByTotalSize;
    private JMenuItem sortByTotalAverageSize;
    private JMenu viewMenu;

    public static final String CMD_OPEN = "open";
    public static final String CMD_SAVE = "save";
    public static final String CMD_SAVE_AS = "saveAs";
    public static final String CMD_SAVE_SELECTED = "saveSelected";
    public static final String CMD_CLOSE = "close";
    public static final String CMD_SORT_BY_NAME = "sort_by_name";
    public static final String CMD_SORT_BY_LIVE = "sort_by_live";
    public static final String CMD_SORT_BY_TOTAL = "sort_by_total";
    public static final String CMD_SORT_BY_SIZE = "sort_by_size";
    public static final String CMD_SORT_BY_AVERAGE = "sort_by_average";

    /**
     * A single Action instance is shared by the Utilities menu item and the toolbar button, so
     * setEnabled(false) in stop or readInputFile disables both.
     */
    private Action runGCAction = new RunGCAction();
    private JButton openButton;
    private JMenuItem openItem;
    private JMenuItem saveSelectedItem;
    JPopupMenu tablePopup;

    /**
     * Used in the save-selected-objects table-context menu.
     */
    private JMenuItem popupSelectedItem;

    private JTabbedPane tabbedPane;
    private String deviceTitle = null;
    /**
     * bulkUpdate suppresses refreshes during batches; pendingUpdate is true while a refresh task
     * is queued but has not yet run.
     */
    private boolean bulkUpdate;
    private boolean pendingUpdate;
    private final Object updateLock = new Object();

    public MemoryMonitor() throws Exception {
        this(null);
    }

    /**
     * The order matters: the control panel labels, the menu bar (which sets viewMenu) and the
     * graph tab must all exist before readInputFile runs, because it fills those labels, rebuilds
     * the View menu and adds the objects tab at index 1.
     */
    public MemoryMonitor(File inputFile) throws Exception {
        updateTitle();

	objectsFormat = com.sun.kvem.util.ToolkitResources
	    .getString("MEMORY_EXT.OBJECTS");
	usedFormat = com.sun.kvem.util.ToolkitResources
	    .getString("MEMORY_EXT.USED");
	freeFormat = com.sun.kvem.util.ToolkitResources
	    .getString("MEMORY_EXT.FREE");
	totalFormat = com.sun.kvem.util.ToolkitResources
	    .getString("MEMORY_EXT.TOTAL");
 
        WindowUtils.setLookAndFeel();

	AccessibleContext context=getAccessibleContext();
	context.setAccessibleName("Memory Monitor");
	context.setAccessibleDescription("Wireless Toolkit's memory monitor");
	runGCAction.putValue(Action.MNEMONIC_KEY, new Integer (KeyEvent.VK_G));

	tabbedPane = new JTabbedPane();
	graph = new Graph(this);

	/*** TABBED PANE ITEM 1: GRAPH PANEL ***/
	JPanel infoPanel = new JPanel();
	infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));

	currentFormat = com.sun.kvem.util.ToolkitResources
	    .getString("MEMORY_EXT.CURRENT");
	maxFormat = com.sun.kvem.util.ToolkitResources
	    .getString("MEMORY_EXT.MAXIMUM");

	// usedFormatObjs is created here because createControlPanel, called below, writes into its
	// element 0 instead of allocating it.
	usedFormatObjs = new Object [] { Long.toString(used)};
	usedLabel2 = new JLabel( MessageFormat.format(currentFormat, usedFormatObjs) );

	maxFormatObjs  = new Object [] { Long.toString(maxUsed)};
	maxLabel = new JLabel(MessageFormat.format(maxFormat,maxFormatObjs) );

	infoPanel.add(usedLabel2);
	infoPanel.add(maxLabel);

	infoPanel.setPreferredSize(new Dimension(150,50));

	JPanel graphPanel = new JPanel(new BorderLayout());
	JPanel panel = new JPanel(new GridBagLayout());
	panel.add(infoPanel);

	graphPanel.add(panel, BorderLayout.WEST);
	graphPanel.add(graph, BorderLayout.CENTER);

	// Creates the control panel labels (objects, used, free, total) that readInputFile and
	// updateComponents later set.
	JPanel controlPanel = createControlPanel();
	JToolBar toolbar = createToolBar();

        setJMenuBar(createMenuBar());
	tabbedPane.addTab(ToolkitResources.getString("MEMORY_EXT.GRAPH_TAB"),
			  graphPanel);

	/*** TABBED PANE ITEM 2: OBJECT PROFILE PANEL ***/
        if (inputFile != null) {
            // Any failure while reading the given file reaches the caller, so the window is never
            // shown half-loaded.
            try {
                readInputFile(inputFile);
            } catch(Exception e) {
                throw e;
            }
        } else {

	    // Live mode: an empty ObjectsMonitor that the allocation and method callbacks fill as the
	    // VM reports events.
	    objsMonitor = new ObjectsMonitor(this, false);

	    addItemsToViewMenu();
	    tabbedPane.addTab(ToolkitResources.getString("MEMORY_EXT.OBJECTS_TAB"),
			      objsMonitor);
	}

        // The View menu only acts on the objects tab, so it starts disabled while the graph tab
        // (index 0) is selected.
        viewMenu.setEnabled(false);   // Initial Objects Profile Disabled

	/**
	 * ENABLE/DISABLE OBJECTS PROFILE MENU
         * Disable the Objects Profile menu when the tab is not selected.
	 */
	tabbedPane.addChangeListener(new ChangeListener() {
	    public void stateChanged(ChangeEvent e) {
		JTabbedPane source = (JTabbedPane) e.getSource();
		// Index 1 is the objects tab in both the live and the loaded case, because readInputFile
		// removes any old tab at 1 before adding its own.
		viewMenu.setEnabled(source.getSelectedIndex() == 1);
	    }
	});

	Container container = getContentPane();
	container.add(toolbar, BorderLayout.NORTH);
	container.add(tabbedPane, BorderLayout.CENTER);
	container.add(controlPanel, BorderLayout.SOUTH);

	// Disposing fires windowClosed below, which also happens when the Close command calls
	// dispose().
	setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
	addWindowListener(new WindowAdapter() {
		public void windowOpened(WindowEvent e) {
		    // Inside the anonymous adapter, this is the WindowAdapter rather than the frame, so
		    // the adapter is the object registered here and deregistered in windowClosed.
		    ModulesRegistry.registerModule(this);
		}
		public void windowClosed(WindowEvent e) {
		    // Releases the current objects monitor first, then sends the VM the close event
		    // through EventBridge, then deregisters.
		    objsMonitor.dispose();
		    EventBridge.injectEvent(-1001, 0, 0, 0);
		    ModulesRegistry.deregisterModule(this);
		}
	    });

	WindowUtils.setFrameIcon(this, ToolkitDirs.LIB + "images" +
	    File.separator + "memorymonitor_16.png");
	// Sizes the frame to its contents; showing it is left to the caller, except that readInputFile
	// calls setVisible(true) itself.
	pack();
    }

    /**
     * Called twice, for the File menu and for the table popup, so there are two separate items;
     * both start disabled until setSelectedItemsEnabled turns them on.
     */
    private JMenuItem createSelectedMenuItem() {
        JMenuItem saveSelected =
            new JMenuItem(
                ToolkitResources.getString("PROFILER_EXT.SAVE_SELECTED"),
                ToolkitResources.getString(
                    "PROFILER_EXT.SAVE_SELECTED_SHORTCUT").charAt(0));
        saveSelected.setToolTipText(
            ToolkitResources.getString("PROFILER_EXT.SAVE_SELECTED_HELP"));
        saveSelected.setActionCommand(CMD_SAVE_SELECTED);
        saveSelected.addActionListener(this);
        saveSelected.setEnabled(false);

        return saveSelected;
    }


    private void addItemsToViewMenu() {

	ObjectsTable objectsTable = objsMonitor.getObjectsTable();

	// Clears the menu first, because each loaded session builds a new ObjectsMonitor and would
	// otherwise add a second set of items.
	viewMenu.removeAll();

	JMenuItem item;
	item = new JMenuItem(ToolkitResources.getString("FIND"), KeyEvent.VK_F3);
	item.setActionCommand("find");
	// The allocation tree receives the "find" command as an ActionListener.
	item.addActionListener(objsMonitor.getAllocationTree());
	item.setMnemonic(ToolkitResources.getString("FIND_SHORTCUT").charAt(0));
	viewMenu.add(item);

	JMenu menu = new JMenu(ToolkitResources.getString("MEMORY_EXT.SORT_BY"));
	menu.setMnemonic('S');
	viewMenu.add(menu);

	sortByName = new JMenuItem(ToolkitResources.getString("MEMORY_EXT.CLASS_NAME"), 'N');
	sortByName.setActionCommand(CMD_SORT_BY_NAME);
	// Every sort item sends its CMD_SORT_* string to the ObjectsTable, which acts as the listener
	// and chooses the sort from the command.
	sortByName.addActionListener(objectsTable);
	menu.add(sortByName);
	sortByLive = new JMenuItem(ToolkitResources.getString("MEMORY_EXT.LIVE_OBJECTS"), 'L');
	sortByLive.setActionCommand(CMD_SORT_BY_LIVE);
	sortByLive.addActionListener(objectsTable);
        menu.add(sortByLive);

	sortByTotal = new JMenuItem(ToolkitResources.getString("MEMORY_EXT.TOTAL_OBJECTS"), 'T');
	sortByTotal.setActionCommand(CMD_SORT_BY_TOTAL);
	sortByTotal.addActionListener(objectsTable);
	menu.add(sortByTotal);
	sortByTotalSize = new JMenuItem(ToolkitResources.getString("MEMORY_EXT.TOTAL_SIZE"), 'S');
	sortByTotalSize.setActionCommand(CMD_SORT_BY_SIZE);
        sortByTotalSize.addActionListener(objectsTable);
        menu.add(sortByTotalSize);
	sortByTotalAverageSize = new JMenuItem(ToolkitResources.getString("MEMORY_EXT.AVERAGE_SIZE"), 'A');
	sortByTotalAverageSize.setActionCommand(CMD_SORT_BY_AVERAGE);
        sortByTotalAverageSize.addActionListener(objectsTable);
        menu.add(sortByTotalAverageSize);
    }

    private JMenuBar createMenuBar(){
        JMenuBar menuBar = new JMenuBar();
        JMenu menu;
        JMenuItem menuItem;

        /*** FILE MENU */
        menu = new JMenu(ToolkitResources.getString("FILE"));
        menu.setMnemonic(KeyEvent.VK_F);
        menuBar.add(menu);

        /** OPEN MENU ITEM */
        openItem = new JMenuItem(ToolkitResources.getString("MONITORS.OPEN"),KeyEvent.VK_O);
        openItem.setActionCommand(CMD_OPEN);
        openItem.addActionListener(this);
        // Opening a session stays disabled while a VM is live; stop() and readInputFile enable it.
        openItem.setEnabled(false);
        menu.add(openItem);

	/** SAVE MENU ITEM */
        saveItem = new JMenuItem(ToolkitResources.getString("SAVE"),KeyEvent.VK_S);
        saveItem.setActionCommand(CMD_SAVE);
        saveItem.addActionListener(this);
        menu.add(saveItem);

        /** SAVE AS MENU ITEM */
        saveAsItem =
            new JMenuItem(ToolkitResources.getString("SAVE_AS"),KeyEvent.VK_A);
        saveAsItem.setActionCommand(CMD_SAVE_AS);
        saveAsItem.addActionListener(this);
        menu.add(saveAsItem);

        /** SAVE SELECTED MENU ITEM */
        saveSelectedItem = createSelectedMenuItem();
        menu.add(saveSelectedItem);

        menu.addSeparator();

        /** CLOSE MENU ITEM */
	menuItem = new JMenuItem(ToolkitResources.getString("CLOSE"),KeyEvent.VK_C);
        menuItem.setActionCommand(CMD_CLOSE);
        menuItem.addActionListener(this);
        menu.add(menuItem);

        /*** UTILITIES MENU */
        menu = new JMenu(ToolkitResources.getString("UTILITIES"));
        menu.setMnemonic(KeyEvent.VK_U);
        menuBar.add(menu);

	/** RUN GC MENU ITEM */
        menuItem = new JMenuItem(runGCAction);
        menuItem.setMnemonic(KeyEvent.VK_G);
        menu.add(menuItem);

        /*** VIEW MENU */
        viewMenu = new JMenu(ToolkitResources.getString("VIEW"));
        viewMenu.setMnemonic(KeyEvent.VK_V);
        menuBar.add(viewMenu);

        /** Profile table context menu. */
	tablePopup = new JPopupMenu();

	// Popup shown on the objects table, reached through getTablePopup; its single item mirrors the
	// File menu's save-selected item.
	popupSelectedItem = createSelectedMenuItem();
	tablePopup.add(popupSelectedItem);

	return menuBar;
    }

    private JToolBar createToolBar(){
         JToolBar toolBar = new JToolBar();

                 /*** OPEN SESSION TOOLBUTTON */
                 openButton = new JButton(ToolkitResources.getString("MEMORY_EXT.OPEN_SESSION"));
                 // Starts disabled, like the Open menu item, and is enabled by the same calls.
                 openButton.setEnabled(false);
                 openButton.setMnemonic(ToolkitResources.getString(("MEMORY_EXT.OPEN_SESSION_SHORTCUT")).charAt(0));
                 openButton.setActionCommand(CMD_OPEN);
                 openButton.addActionListener(this);
                 toolBar.add(openButton);

                 /*** SAVE TOOLBUTTON */
                 saveButton = new JButton(ToolkitResources.getString("SAVE"));
                 saveButton.setMnemonic(ToolkitResources.getString(("SAVE_SHORTCUT")).charAt(0));
                 saveButton.setToolTipText(ToolkitResources.getString("MEMORY_EXT.SAVE_HELP"));
                 saveButton.setActionCommand(CMD_SAVE);
                 saveButton.addActionListener(this);
                 toolBar.add(saveButton);
                 toolBar.addSeparator();

                 /*** RUNGC TOOLBUTTON */
 		 String imageDir = ToolkitDirs.LIB+"images" + File.separator;

                 ImageIcon gcIcon = new ImageIcon(imageDir + "gc.gif");
                 // Built from the shared runGCAction, so this button is disabled together with the
                 // menu item.
                 gcButton = new JButton(runGCAction);
				gcButton.setMnemonic(KeyEvent.VK_G);
				gcButton.setIcon(gcIcon);

                 toolBar.add(gcButton);

                 return toolBar;
    }

    /**
     * The exception argument is not shown; the dialog uses a fixed resource message. Width is
     * twice the wider of the title and the message in pixels, for example a title of 80 and a
     * message of 200 pixels give 400, with a fixed height of 140.
     */
    public void corruptedFile( Exception excep) {
        JOptionPane pane = new JOptionPane(ToolkitResources.getString("CORRUPTED_FILE"),
        JOptionPane.ERROR_MESSAGE);
        JDialog dialog = pane.createDialog(this,ToolkitResources.getString("MEMORY_EXT.TITLE_ERROR"));
        FontMetrics fontMetrics = dialog.getFontMetrics(dialog.getFont());
	int titleWidth = fontMetrics.stringWidth(ToolkitResources.getString("MEMORY_EXT.TITLE_ERROR"));
	int corruptedFileWidth = fontMetrics.stringWidth(ToolkitResources.getString("CORRUPTED_FILE"));
	int dialogWidth = titleWidth > corruptedFileWidth ? 2 * titleWidth : 2 * corruptedFileWidth;
        dialog.setSize(new Dimension(dialogWidth ,140));
        dialog.setVisible(true);
    }

    private JPanel createControlPanel() {
        // objsLabel is created only once; the other labels and argument arrays are built here from
        // the current counter values.
        objectsFormatObjs = new Object [] { Long.toString(objects)};
        if(objsLabel == null) {
            objsLabel = new JLabel(MessageFormat.format(objectsFormat, objectsFormatObjs));
        }

        usedFormatObjs[0] = Long.toString(used);
        usedLabel = new JLabel( MessageFormat.format(usedFormat, usedFormatObjs) );

	// Free space is derived as heapSize - used, the same rule updateComponents applies later.
	freeFormatObjs = new Object [] { Long.toString(heapSize - used)};
        freeLabel = new JLabel( MessageFormat.format(freeFormat, freeFormatObjs) );

        totalFormatObjs = new Object [] { Long.toString(heapSize)};
        // The total label stays blank until init() sets it on the Swing thread.
        totalLabel = new JLabel();

        controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.X_AXIS));
        controlPanel.add(objsLabel);
        controlPanel.add(Box.createHorizontalGlue());
        controlPanel.add(usedLabel);
        controlPanel.add(Box.createHorizontalGlue());
        controlPanel.add(freeLabel);
        controlPanel.add(Box.createHorizontalGlue());
        controlPanel.add(totalLabel);

	return controlPanel;
    }

    /**
     * Open or save a profiler session.
     */
    public void actionPerformed(ActionEvent event) {
        // A save with no current file turns into save-as by calling this method again with a
        // synthetic event whose source is the command string.
        String command = event.getActionCommand();
        if (command.equals(CMD_SAVE)) {
            if (currentFile==null) { // go to the save as action
                actionPerformed(new ActionEvent(CMD_SAVE_AS,
                                                0,
                                                CMD_SAVE_AS));
                return;
            } else {
                try {
                    writeOutputFile(currentFile);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(this,
                            ToolkitResources.getString("SAVING_ERROR_MESSAGE")
                            + currentFile,
                            ToolkitResources.getString("NETMON_ERROR_TITLE"),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        } else if (command.equals(CMD_SAVE_SELECTED)) {

            // Exports only the selected table rows as tab-separated text; a failed write is only
            // logged by saveSelected.
            SmartFileChooser fc = new SmartFileChooser(defaultDir);
            fc.setAcceptAllFileFilterUsed(false);
            fc.addExtFilter(TEXT_FILE_EXT, TEXT_FILTER_DESC);

            int result = fc.showSaveDialog(this);

            if (result == JFileChooser.APPROVE_OPTION) {
                saveSelected(fc.getSelectedFile());
            }

        }  else if (command.equals(CMD_OPEN)) {
            try {
                SmartFileChooser fc =
                    new SmartFileChooser(currentFile,defaultDir);
                fc.setAcceptAllFileFilterUsed(false);
                fc.addExtFilter(MEMORY_SESSION_FILE_EXT,
                                ToolkitResources.getString(
                                    "MEMORY_FILE_FILTER_DESC"));
                // Any failure while loading, including parse errors and I/O errors, ends in the
                // corrupted-file dialog.
                int result = fc.showOpenDialog(this);
                if (result == JFileChooser.APPROVE_OPTION) {
                    readInputFile(fc.getSelectedFile());
                    updateTitle();
                }
            } catch (Exception e) {
                corruptedFile(e);
            }

        } else if (command.equals(CMD_SAVE_AS)) {
            try {
                SmartFileChooser fc =
                    new SmartFileChooser(currentFile,defaultDir);
                fc.setAcceptAllFileFilterUsed(false);
                fc.addExtFilter(MEMORY_SESSION_FILE_EXT,
                                ToolkitResources.getString(
                                    "MEMORY_FILE_FILTER_DESC"));
                // currentFile is changed only after writeOutputFile returns, so a failed save
                // keeps the previous file name in the title and for later plain saves.
                int result = fc.showSaveDialog(this);
                if (result == JFileChooser.APPROVE_OPTION) {
                    writeOutputFile(fc.getSelectedFile());
                    currentFile = fc.getSelectedFile();
                    updateTitle();
                }
            } catch (IOException ex) {
                JOptionPane.showMessageDialog(this,
                        ToolkitResources.getString("SAVING_ERROR_MESSAGE")
                        + currentFile,
                        ToolkitResources.getString("NETMON_ERROR_TITLE"),
                        JOptionPane.ERROR_MESSAGE);
            }
        } else if (command.equals(CMD_CLOSE)) {
            // dispose() triggers windowClosed, which releases the objects monitor and deregisters
            // the module.
            dispose();
        }
    }

    /**
     * Keeps the menu and popup versions of save-selected in the same state.
     */
    void setSelectedItemsEnabled(boolean state) {
        saveSelectedItem.setEnabled(state);
        popupSelectedItem.setEnabled(state);
    }

    JPopupMenu getTablePopup() {
        return tablePopup;
    }

    /**
     * Writes a header of column names, then the table rows, each value separated by tabs with no
     * trailing tab and each line ended by a newline, using the platform default charset.
     */
    private void saveSelected(File f) {
        FileOutputStream out = null;
        JTable table = objsMonitor.getObjectsTable();

        try {
            out = new FileOutputStream(f);

            // getSelectedRows returns indices in ascending order; the loop below writes every row
            // from the first of them to the last.
            int selectedRows[] = table.getSelectedRows();

            // Print columns
	    String columnName = "";
	    for (int j = 0; j < table.getColumnCount(); j++) {
		columnName = table.getColumnName(j);
		if (j<table.getColumnCount()-1){
		    columnName = columnName.concat("\t");
		}
		out.write(columnName.getBytes());
	    }
            out.write("\n".getBytes());

            // Print selected rows
	    for (int j = selectedRows[0]; j <= selectedRows[selectedRows.length - 1]; j++) {

		int columns = table.getColumnCount();
                String row = "";

		for (int i = 0; i < columns; i++) {
		    // Each cell is written through toString(), so the table must not hold null values.
		    row = table.getValueAt(j, i).toString();
		    if (i<table.getColumnCount()-1){
			row=row.concat("\t");
		    }
		    out.write(row.getBytes());
		}

                out.write("\n".getBytes());
            }
	} catch (IOException ex) {
	    // Write errors are logged, not shown to the user, and the finally block still closes the
	    // stream.
	    debug.exception(1, ex);
	    debug.warning(ex.toString());
	} finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    debug.exception(1, ex);
                    debug.warning(ex.toString());
                }
            }
        }
    }

    /**
     * Set the emulator title and update the memory monitor title.
     * @param title used to construct the memory monitor title.  If null,
     *        just use the defaults
     */
    public void setEmuTitle(String title) {
        // Stores the device name and rebuilds the title, which keeps any loaded file name.
        this.deviceTitle = title;

        updateTitle();
    }

    /**
     * Update the memory monitor title using the standard prefix and
     * the passed emulator title.
     */
    private void updateTitle() {
        // For example, with name N, device D and file s.mem the title becomes "N-D [s.mem] - "
        // followed by the suffix resource.
        StringBuffer buf = new StringBuffer(ToolkitResources.
                                            getString("MEMORY_EXT.NAME"));

        if (deviceTitle != null) {
            buf.append("-").append(deviceTitle);
        }

        if (currentFile != null) {
            buf.append(" [").append(currentFile.getName()).append("]");
        }

        buf.append(" - ").append(ToolkitResources.
                                 getString("MONITOR_TITLE_SUFF"));
        this.setTitle(buf.toString());
    }

    /**
     * Stores the heap size for the free-space calculation and for the graph scale; the total label
     * is the only label this method updates.
     */
    public void init(final int heapSize) {
        debug.println(1, "Heap Allocated: {0} bytes", heapSize);
        this.heapSize = heapSize;
        graph.setHeapSize(heapSize);

        // Label text is changed on the Swing event thread; heapSize is final so the task can
        // capture it.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    totalFormatObjs[0] = Long.toString(heapSize);
                    MemoryMonitor.this.totalLabel.setText( MessageFormat.format(totalFormat, totalFormatObjs) );
                }
            });
    }

    /**
     * Forwards the allocation to the objects monitor outside the lock, then updates the counters
     * and asks for a refresh while holding updateLock.
     */
    public void allocateObject(int objectId, int classId, String className,
			       int size, int threadId) {
        debug.println(1, "Object Allocated: class: {0}(id=0x{1})",
                      className, Integer.toHexString(classId));
        debug.println(1, "                  thread: {0}",
                      Integer.toHexString(threadId));

	objsMonitor.allocateObject(classId, className, size, threadId);

        synchronized(updateLock) {
            used += size;
            // maxUsed is a high-water mark: used 100 plus a 50-byte object gives 150 and maxUsed
            // 150; freeing 30 later leaves used 120 and maxUsed still 150.
            if ( used > maxUsed ) {
                maxUsed = used;
            }
            objects++;
            updateComponents();
        }
    }

    /**
     * Reverses allocateObject's changes to used and objects but never lowers maxUsed.
     */
    public void freeObject(int objectId, int classId, int size) {
        debug.println(1, "Object Freed: class id = 0x{0}",
                      Integer.toHexString(classId));

	objsMonitor.freeObject(objectId, classId, size);

        synchronized(updateLock) {
            used -= size;
            objects--;
            updateComponents();
        }
    }

    public void enterMethod(int methodId, String methodName, int threadId) {
        debug.println(1, "Entering Method: {0} (id=0x{1})", methodName,
                      Integer.toHexString(methodId));
        debug.println(1, "\t\tThread 0x{0}", Integer.toHexString(threadId));
	// A thread id of 0 means the same thread as the last event, so the last non-zero id is reused;
	// any other id becomes the new current thread.
	if (threadId == 0) { // use the current thread
	    threadId = currentThread;
	} else { // set the current thread
	    currentThread = threadId;
	}
	objsMonitor.getAllocationTree().enter(threadId, methodId,
		ObjectsMonitor.getReadableMethodName(methodName));
    }

    /**
     * Applies the same thread-id rule as enterMethod, so enter and exit events land on the same
     * thread branch of the allocation tree.
     */
    public void exitMethod(int methodId, int threadId) {
        debug.println(1, "Exiting Method: id=0x{0}",
                      Integer.toHexString(methodId));
        debug.println(1, "\t\tThread 0x{0}", Integer.toHexString(threadId));
	if (threadId == 0) { // use the current thread
	    threadId = currentThread;
	} else { // set the current thread
	    currentThread = threadId;
	}
	objsMonitor.getAllocationTree().exit(threadId, methodId);
    }

    public long getUsed() {
        return used;
    }

    /**
     * Called when the VM ends: freezes the graph, disables GC and the tree refresh, and allows
     * opening a saved session.
     */
    public void stop() {
	graph.stop();
        runGCAction.setEnabled(false);
        objsMonitor.getAllocationTree().setRefreshButtonDisable();
        openButton.setEnabled(true);
        openItem.setEnabled(true);

    }

    /**
     *  Used to write the profile session.
     */
    void writeOutputFile(File output) throws IOException {
        // Takes the values back out of the label texts instead of the counters, so the file
        // matches what is on screen. The objects line keeps everything after the label's first
        // space.
        PrintWriter fileWriter = new PrintWriter(new BufferedWriter(new FileWriter(output)));
        String text = objsLabel.getText();
        fileWriter.println(text.substring(text.indexOf(" ")+1));
        text = usedLabel.getText();
        int index = text.indexOf(" ")+1;
        // Keeps the word between the first and second space; a label such as "Used 1234 bytes"
        // gives "1234". Each label must hold at least two spaces for this substring call.
        String aux = text.substring(index, text.indexOf(" ",index));
        fileWriter.println(aux);
        text = usedLabel2.getText();
        index = text.indexOf(" ")+1;
	aux = text.substring(index, text.indexOf(" ",index));
	fileWriter.println(aux);
        text = freeLabel.getText();
        index = text.indexOf(" ")+1;
        aux = text.substring(index, text.indexOf(" ",index));
        fileWriter.println(aux);
        // The total label is blank until init runs, which gives it text.
        text = totalLabel.getText();
        index = text.indexOf(" ")+1;
	aux = text.substring(index, text.indexOf(" ",index));
        fileWriter.println(aux);
        text = maxLabel.getText();
        index = text.indexOf(" ")+1;
	aux = text.substring(index, text.indexOf(" ",index));
        fileWriter.println(aux);
	fileWriter.println();

        // Graph data must come before objects data, because readInputFile reads the sections in
        // this same order.
        graph.writeAllTo(fileWriter);
        objsMonitor.writeAllTo(fileWriter);

        fileWriter.close();
    }


    /**
     * Used to read a session file.
     */
    public void readInputFile(File profileFile) throws IOException {

        // currentFile is set first so the window title and later dialogs show the chosen file.
        currentFile = profileFile;
        BufferedReader fileReader = new BufferedReader(new FileReader(profileFile));
        // Each of the first six lines is a raw value that is formatted back into its label, in the
        // same order writeOutputFile wrote them.
        Object[] args = new Object [] {fileReader.readLine()}; // objects label
        objsLabel.setText( MessageFormat.format(objectsFormat, args )) ;

        args[0] = fileReader.readLine(); // used label
        usedLabel.setText( MessageFormat.format(usedFormat, args )) ;

	args[0] = fileReader.readLine();  // current used label
        usedLabel2.setText( MessageFormat.format(currentFormat, args )) ;

        args[0] = fileReader.readLine(); // free label
        freeLabel.setText( MessageFormat.format(freeFormat, args )) ;

        args[0] = fileReader.readLine(); // total label
        totalLabel.setText( MessageFormat.format(totalFormat, args )) ;

	args[0] = fileReader.readLine(); // maximum label
	maxLabel.setText( MessageFormat.format(maxFormat, args )) ;

        // Skips the blank separator line so that graph.readAllFrom starts at the graph section.
        fileReader.readLine(); // empty line -- read and discard

        graph.readAllFrom(fileReader);

	// A fresh ObjectsMonitor is built for each loaded file and replaces the one in the objects
	// tab.
	objsMonitor = new ObjectsMonitor(this, true);
	addItemsToViewMenu();
	// A second tab can only be an earlier objects tab, because the graph tab is always at index 0.
	if (tabbedPane.getTabCount() == 2) {
		// Remove the old object monitor tab.
		tabbedPane.removeTabAt(1);
	}
	tabbedPane.addTab(ToolkitResources.getString("MEMORY_EXT.OBJECTS_TAB"), objsMonitor);

	objsMonitor.readAllFrom(fileReader);

        runGCAction.setEnabled(false);     // A loaded session can't be collected or saved again.
        openButton.setEnabled(true);
        openItem.setEnabled(true);
        saveButton.setEnabled(false);
        saveItem.setEnabled(false);
        saveAsItem.setEnabled(false);


        fileReader.close();
        // This title omits the device name; the Open command calls updateTitle right after, which
        // sets the full title.
        setTitle( ToolkitResources.getString("MEMORY_EXT.NAME") + " [" + currentFile.getName() + "] - "
                + ToolkitResources.getString("MONITOR_TITLE_SUFF"));
	// Shows the frame here, so a constructor given a file returns an already visible window.
	this.setVisible(true);
    }

    /**
     * Turns bulk update mode on. Every updateComponents() call won't produce
     * any updating.
     */
    public void beginBulkUpdate() {
	// Passes the bulk mode on to the objects monitor as well, so neither view refreshes during the
	// batch.
	objsMonitor.beginBulkUpdate();
        bulkUpdate = true;
    }

    /**
     * Turns update mode on and update components.
     */
    public void endBulkUpdate() {
        // Clears the flag before the flush so that updateComponents does not return early, and
        // holds updateLock as that method requires.
        bulkUpdate = false;
        synchronized(updateLock) {
            updateComponents();
        }
	objsMonitor.endBulkUpdate();
    }

    /**
     * Callers must hold updateLock. At most one refresh task is queued at a time: for example, 100
     * allocations before the event thread runs produce a single task that shows the final counter
     * values.
     */
    private void updateComponents() {
        if(bulkUpdate || pendingUpdate) {
            return;
        }

        // Set under the caller's lock and cleared inside the task under the same lock, so an
        // update after the clear queues a new task.
        pendingUpdate = true;
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // Reads the counters under the lock so that used, objects and maxUsed come
                    // from the same moment.
                    synchronized(updateLock) {

                        maxFormatObjs[0] = Long.toString(maxUsed);
                        maxLabel.setText( MessageFormat.format(maxFormat, maxFormatObjs));

                        objectsFormatObjs[0] = Long.toString(objects);
                        objsLabel.setText( MessageFormat.format(objectsFormat, objectsFormatObjs));

                        usedFormatObjs[0] = Long.toString(used);
                        usedLabel.setText( MessageFormat.format(usedFormat, usedFormatObjs));

                        usedLabel2.setText( MessageFormat.format(currentFormat, usedFormatObjs));

                        freeFormatObjs[0] = Long.toString(heapSize - used);
                        freeLabel.setText( MessageFormat.format(freeFormat, freeFormatObjs));
                        pendingUpdate = false;
                    }
                }
            });

    }

    /**
     * RUN GC ACTION
     */
    private static class RunGCAction extends AbstractAction {
	/**
	 * Name and tooltip come from resources; the mnemonic is set by the constructor of
	 * MemoryMonitor.
	 */
	public RunGCAction() {
            putValue(Action.NAME,
                     ToolkitResources.getString("MEMORY_EXT.RUN_GC"));
	    putValue(Action.SHORT_DESCRIPTION,
		     ToolkitResources.getString("MEMORY_EXT.RUN_GC_DESCRIPTION"));
	}
	public void actionPerformed(ActionEvent event) {
	    // Asks the VM for a garbage collection by sending an event through EventBridge; the
	    // monitor learns the results through later freeObject calls.
	    EventBridge.injectEvent(-1000, 0, 0, 0);
	}
    }

}
