/*
 * Shows a modal dialog that lists project directories from the apps and demos folders in a table,
 * and returns the chosen project's directory name. getFile drives the flow: initializeDialog
 * rebuilds the ProjectTableModel from getTableData and the saved show-demos setting, builds the
 * Swing components only on the first call, and then blocks while the dialog is visible. Table
 * selection, double-click, keys and the buttons set or clear the shared selection field before
 * hiding the dialog. The sort column and direction live in the outer fields sortedBy and
 * ascending, which the model's sort method and the comparator read. A selection outside the apps
 * folder is imported before its name is returned.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.environment.ToolkitFiles;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * Dialog for opening projects.
 */
public class Open implements KeyListener {

    private static final Debug debug = Debug.create(Open.class);

    /**
     * Fallback text for the description column when a project has no readable non-empty
     * description.
     */
    private static final String NO_DESCRIPTION =
	ToolkitResources.getString("NO_DESCRIPTION_FOUND");

    /** Names of the table columns. */
    private static final String[] columnNames = {
	ToolkitResources.getString("OPEN_PROJECT_PROJECT"),
	ToolkitResources.getString("OPEN_PROJECT_DATE"),
	ToolkitResources.getString("OPEN_PROJECT_DESCRIPTION")
    };

    /** Widths that the table columns would like. */
    private static final int[] columnWidths = { 250, 150, 250};

    /**
     * Column containing a Boolean value flagging whether the file is a
     * demo project.  This column is not visible.
     */
    private static final int IS_DEMO_COL = 3;

    /**
     * Column containing the File object corresponding to the project.
     * This column is not visible.
     */
    private static final int FILE_COL = 4;

    /**
     * Created once on the first initializeDialog call and reused on later calls.
     */
    private JDialog dialog;

    private JButton ok;
    private JButton cancel;
    private JCheckBox showDemos;

    private JFrame frame;
    private JScrollPane scrollPane;
    private JTable table;
    /**
     * Project directory picked by the user; null means cancelled, and getFile throws
     * CancelException in that case.
     */
    private File selection;
    private ProjectTableModel model;

    /** Column currently sorted on, or -1 to indicate we have not started
	sorting on any column yet. */
    private int sortedBy = -1;

    /** Whether the sort is currently ascending. */
    private boolean ascending;

    /**
     * The frame is the owner of the modal dialog and the reference rectangle for centering it.
     */
    public Open(JFrame frame) {
	this.frame = frame;
    }

    /** Initialize the dialog window. */
    private void initializeDialog() {
	// The model is rebuilt on every call, so the listing and the demo filter reflect the disk and
	// the properties file each time the dialog opens.
	model = new ProjectTableModel(getTableData(),
				      columnNames,
				      getShowDemosConfig());
	// Table is null only on the first call; later calls keep the existing components and swap in
	// the new model.
	if (table == null) {
	    dialog = new JDialog(frame, true);
	    dialog.setTitle(ToolkitResources.getString("OPEN_PROJECT_TITLE"));

	    /*
	     * Add accessibility information.
	     */
	    AccessibleContext ac = dialog.getAccessibleContext();
	    ac.setAccessibleName("Open project Dialog");
	    ac.setAccessibleDescription("Dialog that lists available projects");

	    // Must run before the panel is filled, because it creates the buttons and checkbox added
	    // just below.
	    initializeCommands();
	    JPanel bottom = new JPanel();
	    bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
	    bottom.add(showDemos);
	    bottom.add(ok);
	    bottom.add(cancel);

	    table = new JTable(model);
	    scrollPane = new JScrollPane(table);

	    /*
	     * Make sure the initial sorting order is in place
	     */
	    model.sort(table.convertColumnIndexToModel(0));

	    initializeTable();

	    dialog.getContentPane().add(scrollPane);
	    dialog.getContentPane().add("South", bottom);

	    // The action commands set in initializeCommands are "open", "cancel" and
	    // "toggleShowDemos", matching the public methods of the same names.
	    ActionReflector reflector = new ActionReflector(this);
	    ok.addActionListener(reflector);
	    cancel.addActionListener(reflector);
	    showDemos.addActionListener(reflector);
	    dialog.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
			// Closing through the window frame counts as a cancel, so getFile throws
			// CancelException.
			selection = null;
		    }
		});

	    dialog.pack();
	    centerDialog();
	} else {
	    // sort toggles the direction when given the current column, so flipping it here first
	    // keeps the previous order. For example, ascending true becomes false here, and
	    // sort(sortedBy) turns it back to true.
	    ascending = !ascending;
	    // The header and renderer code read the model field, which was reassigned above, so they
	    // use this new model.
	    table.setModel(model);
	    model.sort(sortedBy);
	}
    }

    /**
     * Get the table data.
     *
     * @return list of project information, each project represented by
     *         an Object[] containing five elements: the name of the
     *         project (String), last modification date (Date),
     *         project description (String), whether or not the
     *         project is a demo project (Boolean), and the project
     *         directory (File).
     */
    private Vector getTableData() {

	// Accepts only directories, skipping any named lib or tmplib in any letter case.
	FileFilter filter = new FileFilter() {
	    public boolean accept(File maybeProject) {
		return
		    maybeProject.isDirectory() &&
		    !maybeProject.getName().equalsIgnoreCase("lib") &&
		    !maybeProject.getName().equalsIgnoreCase("tmplib");
	    }
	};

	File appsListing[] = new File(ToolkitDirs.APPS).listFiles(filter);
	File demosListing[] = new File(ToolkitDirs.DEMOS).listFiles(filter);

	// Without an apps listing the table is empty, even if demos exist.
	if (appsListing == null) {
	    return new Vector();
	}

	if (demosListing == null) {
	    demosListing = new File[0];
	}

	// Get set of apps and demos, with apps taking precedence
	Set projects = new HashSet();
	Vector data = new Vector();
	for (int i = 0; i < appsListing.length; i++) {
	    Object[] row = new Object[5];
	    row[0] = appsListing[i].getName();
	    row[1] = getLastModification(appsListing[i]);
	    row[2] = getProjectDescription(appsListing[i]);
	    row[IS_DEMO_COL] = Boolean.FALSE;
	    row[FILE_COL] = appsListing[i];
	    projects.add(appsListing[i].getName());
	    data.add(row);
	}

	for (int i = 0; i < demosListing.length; i++) {
	    if (!projects.contains(demosListing[i].getName())) {
		Object[] row = new Object[5];
		row[0] = demosListing[i].getName();
		row[1] = getLastModification(demosListing[i]);
		row[2] = getProjectDescription(demosListing[i]);
		row[IS_DEMO_COL] = Boolean.TRUE;
		row[FILE_COL] = demosListing[i];
		data.add(row);
	    }
	}

	return data;
    }

    /**
     * Adjust the columns to the desired sizes.
     */
    private void adjustColumnWidths() {
	// Only the three visible columns get widths; this array's length matches getColumnCount.
	for (int i = 0; i < columnWidths.length; i++) {
	    TableColumn column = table.getColumnModel().getColumn(i);
	    column.setPreferredWidth(columnWidths[i]);
	}
    }

    /** Initialize the various properties of the table. */
    private void initializeTable() {
	adjustColumnWidths();
	table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
	table.setRowHeight(20);
	table.setShowHorizontalLines(true);
	table.setShowVerticalLines(false);
	table.getTableHeader().setReorderingAllowed(false);
	table.getTableHeader().setResizingAllowed(true);
	table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	table.setCellSelectionEnabled(false);
	table.setRowSelectionAllowed(true);

	// The model does not override getColumnClass, so every column resolves to Object and uses this
	// renderer.
	table.setDefaultRenderer(Object.class, new ProjectTableRenderer());

	table.getSelectionModel().addListSelectionListener
	    (new ListSelectionListener() {
		    public void valueChanged(ListSelectionEvent e) {
			int row = table.getSelectedRow();
			// A row of -1 means nothing is selected; the Open button stays enabled once any row
			// has been chosen.
			if (row != -1) {
			    selection =
				(File)model.getValueAt(row,
						       FILE_COL);
			    ok.setEnabled(true);
			}
		    }
		});

	table.addMouseListener(new MouseAdapter() {
		public void mousePressed(MouseEvent e) {
		    // Only the primary mouse button selects; a double click with it also closes the dialog
		    // through open.
		    if (e.getButton() != MouseEvent.BUTTON1) {
			return;
		    }

		    int row = table.getSelectedRow();
		    if (row == -1) {
			return;
		    }

		    File newFile =
			(File)model.getValueAt(row,
					       FILE_COL);
		    if (newFile != null) {
			selection = newFile;
			if (e.getClickCount() == 2) {
			    open();
			}
		    }
		}
	    });

	// Space and Enter trigger Open and Escape triggers Cancel through the key methods below.
	table.addKeyListener(this);

	/*
	 * Add handler for clicking on column headers
	 */
	final JTable ftable = table;
	table.getTableHeader().addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
			    TableColumnModel t = ftable.getColumnModel();
			    // The view index under the pointer is mapped to the model column, and sort toggles
			    // the direction when the same header is clicked again.
			    model.sort(ftable
				       .convertColumnIndexToModel(
				       t.getColumnIndexAtX(e.getX())));
			}
		    });
    }

    /** Initialize the commands associated with the dialog. */
    private void initializeCommands() {
	ok = new JButton(ToolkitResources.getString("OPEN_PROJECT"));
	ok.setActionCommand("open");
	ok.setToolTipText(ToolkitResources.getString("OPEN_PROJECT_HELP"));
	// The mnemonic is the first character of the localized shortcut string.
	ok.setMnemonic(ToolkitResources.getString("OPEN_PROJECT_SHORTCUT")
		       .charAt(0));
	// Stays disabled until the table selection listener records a row.
	ok.setEnabled(false);

	cancel = new JButton(ToolkitResources.getString("CANCEL"));
	cancel.setActionCommand("cancel");
	cancel.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
	cancel.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT")
			   .charAt(0));

	showDemos =
	    new JCheckBox(ToolkitResources.getString("SHOW_DEMOS"));
	showDemos.setActionCommand("toggleShowDemos");
	showDemos.setToolTipText(ToolkitResources.getString("SHOW_DEMOS_HELP"));
	showDemos.setMnemonic(ToolkitResources.getString("SHOW_DEMOS_SHORTCUT")
			      .charAt(0));
	// The checkbox starts in the same state as the filter passed to the model in initializeDialog.
	showDemos.setSelected(getShowDemosConfig());
	
    }

    /** Centers the dialog over the main frame. */
    private void centerDialog() {
	Rectangle myBounds = frame.getBounds();
	Point center = new Point(myBounds.x + myBounds.width / 2,
				 myBounds.y + myBounds.height / 2);
	Dimension size = dialog.getSize();
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	// The frame's center gives the top-left corner, which is then clamped so the dialog stays on
	// screen. For example, a frame at (100,100) sized 800x600 has center (500,400); a 650x400
	// dialog lands at (175,200).
	int x = Math.min(center.x - size.width / 2, screen.width - size.width);
	int y = Math.min(center.y - size.height / 2, screen.height - size.height);
	x = Math.max(0, x);
	y = Math.max(0, y);
	dialog.setLocation(x, y);
    }

    /**
     * Returns the canonical form of the project's bin subdirectory, or null when canonicalization
     * fails; the directory may not exist.
     */
    private File getDirBin(File project) {
	String binDirPath;
	try {
	    binDirPath = new File(project, "bin").getCanonicalPath();
	} catch (IOException e) {
	    return null;
	}
	return new File(binDirPath);
    }
    
    /** Get the last modification date for the project. */
    private final Date getLastModification(File project) {
	File dirBin = getDirBin(project);
	if (dirBin == null) {
	    return null;
	}
	// File.lastModified gives 0 for a missing directory, which shows as the epoch date.
	return new Date(dirBin.lastModified());
    }

    /** Get the project's description from the JAD file. */
    private String getProjectDescription(File project) {
	String description = NO_DESCRIPTION;
	File dirBin = getDirBin(project);

	if (dirBin == null) {
	    return description;
	}

	File[] binDirContents = dirBin.listFiles();

	if (binDirContents == null || binDirContents.length == 0) {
	    return description;
	}

	File jad = null;
	for (int i = 0; i < binDirContents.length; i++) {
	    // Takes the first entry, in listing order, whose name ends in "jad", with or without a dot
	    // before it.
	    if (binDirContents[i].getName().endsWith("jad")) {
		jad = binDirContents[i];
		break;
	    }
	}

	if (jad == null) {
	    return description;
	}

	try {
	    PropertiesFile properties = new PropertiesFile(jad);
	    // A missing key gives null here, which the check below turns into the fallback text.
	    description = properties.getProperty("MIDlet-Description");
	} catch (IOException e) {
	    return description;
	}

	if (description == null || description.length() == 0) {
	    return NO_DESCRIPTION;
	}
	return description;
    }

    private static String formatDate(Date date) {

	// getInstance uses the short date and time style of the default locale.
	DateFormat format = DateFormat.getInstance();

	return format.format(date);
    }

    /**
     * Renderer to provide fancy formatting for table cells.
     */
    private class ProjectTableRenderer extends DefaultTableCellRenderer {
	public Component getTableCellRendererComponent(JTable table,
						       Object value,
						       boolean isSelected,
						       boolean hasFocus,
						       int row,
						       int column) {
	    DefaultTableCellRenderer c =
		(DefaultTableCellRenderer)
		super.getTableCellRendererComponent(table,
						    value,
						    isSelected,
						    hasFocus,
						    row,
						    column);
	    String font = c.getFont().getName();
	    // The table has no row sorter, so the view row indexes the model's current vector
	    // directly.
	    boolean isDemo =
		(Boolean)
		((Object[])model.getDataVector().get(row))[IS_DEMO_COL];

	    switch (column) {
	      case 0:			// project name
		  // Demo names are italic and app names bold, both at 12 points.
		  if (isDemo) {
		      c.setFont(new Font(font, Font.ITALIC, 12));
		  } else {
		      c.setFont(new Font(font, Font.BOLD, 12));
		  }
                  c.setHorizontalAlignment(SwingConstants.LEFT);
		  break;

	      case 1:			// last modification date
		  c.setText(formatDate((Date)value));
                  c.setHorizontalAlignment(SwingConstants.CENTER);
		  break;

 	      case 2:			// description
                  c.setHorizontalAlignment(SwingConstants.LEFT);
		  break;
	    }

	    // The superclass returns this same renderer, already set up with value, colors and
	    // borders.
	    return this;
	}
    }

    private class ProjectListComparator implements Comparator {
        int col;
        boolean ascending;
        ProjectListComparator(int col, boolean ascending) {
            this.col = col;
            this.ascending = ascending;
        }
        public int compare(Object o1, Object o2) {
            // Demo rows always sort after app rows, in either direction.
            if (o1 == null || o2 == null) {
                return -1;
            }

            // Check to see if either is a demo
            Object[] row1 = (Object[]) o1;
            Object[] row2 = (Object[]) o2;
            boolean row1IsDemo = ((Boolean) row1[IS_DEMO_COL]).booleanValue();
            boolean row2IsDemo = ((Boolean) row2[IS_DEMO_COL]).booleanValue();

            // Row1 is a demo and row2 isn't
            if (row1IsDemo && !row2IsDemo) {
                return 1;
            }

            if (!row1IsDemo && row2IsDemo) {
                return -1;
            }
            
            // Neither are demos or are both demos
            Object toCompare1 = ascending ? row2[col] : row1[col];
            Object toCompare2 = ascending ? row1[col] : row2[col];

            // Dates compare chronologically; other cells compare by their string form.
            if (toCompare1 instanceof Date) {
                return ((Date) toCompare1).compareTo((Date) toCompare2);
            }
            return toCompare1.toString().compareTo(toCompare2.toString());
        }
    }

    private class ProjectTableModel extends AbstractTableModel
        implements TableModel {

        private boolean showDemos = true;
        protected Object[] colNames;


        /** List including just projects */
        private Vector onlyProjectsData;
        /** List currently shown in the table */
        private Vector filteredData;
        /** list including all projects */
        private Vector allData;

        public ProjectTableModel(Vector data,
                                 Object[] colNames,
                                 boolean showDemos) {
            this.colNames = colNames;

            // Holds only the non-demo rows; the same row arrays are shared with allData.
            this.onlyProjectsData = new Vector();
            this.allData = data;

            Object[] dataArray;
            for (Iterator i = allData.iterator(); i.hasNext();) {
                dataArray = (Object[]) i.next();
                if (((Boolean) dataArray[IS_DEMO_COL]).booleanValue() != true) {
                    onlyProjectsData.add(dataArray);
                }
            }
            // The flag is set to the opposite value first so that setShowDemos does not return
            // early and does assign filteredData.
            this.showDemos = !showDemos;
            setShowDemos(showDemos);
        }

        public void setShowDemos(boolean showDemos) {
            if (this.showDemos == showDemos) {
                return;
            }

            this.showDemos = showDemos;
            if (this.showDemos) {
                // filteredData is one of the two vectors, not a copy, so sort reorders only the
                // list currently shown.
                filteredData = allData;
            } else {
                filteredData = onlyProjectsData;
            }
            fireTableDataChanged();
        }

        public boolean isShowingDemos() {

            return showDemos;
        }
            
        
        public String getColumnName(int column) {
            return colNames[column].toString();
        }
        
        public boolean isCellEditable(int row, int column) { return false; }
        /**
         * Only name, date and description are visible; getValueAt still returns the hidden demo
         * flag and File columns for indexes 3 and 4.
         */
        public int getColumnCount() { return 3; }
        public int getRowCount() { return filteredData.size(); }
        public Object getValueAt(int row, int column) {
            Object[] dataArray = (Object[]) filteredData.get(row);
            return dataArray[column];
        }

        public Vector getDataVector() {
            return filteredData;
        }

        public void sort(int col) {
            boolean fireSelectionChanged = false;

            // Clicking the same column again flips the direction; a new column starts with
            // ascending false.
            if (col == sortedBy) {
                ascending = !ascending;
            } else {
                ascending = false;
                sortedBy = col;
            }

            // get the lead selection, if any
            ListSelectionModel model = table.getSelectionModel();
            int leadIndex = model.getLeadSelectionIndex();
            Object leadSelectionValue = null;
            if(leadIndex != -1) {
                // The project name in column 0 of the lead row is remembered so the same project
                // can be reselected after the rows move.
                leadSelectionValue = getValueAt(leadIndex, 0); 
                // the selection will have changed by the end of
                // the sort process, so remember to update it.
                fireSelectionChanged = leadSelectionValue != null;
            }

            Collections.sort(getDataVector(), new ProjectListComparator(col,
                                                                        ascending));
            fireTableDataChanged();

            if(fireSelectionChanged) {
                int row = findRowWith(leadSelectionValue); // update the selection
                // If the name is no longer found, row is -1.
                table.changeSelection(row, 0, false, false);
                // Scrolls so the reselected row is at the top of the viewport.
                scrollPane.getViewport().setViewPosition(table.getCellRect(row, 0, true).getLocation());

            }
        }

        /**
         * Returns the index of the first row in which any cell equals the value, or -1. It scans
         * the enclosing model field's vector, which is this model when sort is called from this
         * class.
         */
        private int findRowWith(Object value) {
            int row = 0;
            for (Iterator i = model.getDataVector().iterator(); i.hasNext();) {
                Object[] dataArray = (Object[]) i.next();
                for (int j = 0; j < dataArray.length; j++) {
                    if (value.equals(dataArray[j])) {
                        return row;
                    }
                }
                row++;
            }
            return -1;
        }
    }


    /** Handle Cancel button. */
    public void cancel() {
	// Clearing the selection makes getFile throw CancelException once the modal dialog returns.
	selection = null;
	// The dialog is null if this runs before the first getFile call.
	if (dialog != null) {
	    dialog.setVisible(false);
	}
    }

    /** Handle Open button. */
    public void open() {
	// Hiding the modal dialog lets the setVisible call in getFile return with the current
	// selection.
	dialog.setVisible(false);
    }

    /** Handle Show All Demos checkbox. */
    public void toggleShowDemos() {
	// The view changes first, so it updates even if saving the setting fails below.
	model.setShowDemos(showDemos.isSelected());
	try {
	    PropertiesFile prop =
		new PropertiesFile(new File
		    (ToolkitFiles.EMULATOR_PROPERTIES_PATH));
	    // Saves the choice so the next opening of the dialog, and the checkbox, start with it.
	    prop.setProperty("open.show.demos",
			     Boolean.valueOf(showDemos.isSelected()).toString());
	    prop.saveAs(new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH));
	} catch (IOException e) {
	    debug.exception(1, e);
	}
    }

    /**
     * Get the config value from emulator.properties to determine if
     * demos should be shown or not. If an error occurs reading the
     * file, it will return a value of true.
     */
    private boolean getShowDemosConfig() {

	try {
	    PropertiesFile prop =
		new PropertiesFile(new File
		    (ToolkitFiles.EMULATOR_PROPERTIES_PATH));
	    String value = prop.getProperty("open.show.demos");
	    // A missing or empty value means show demos. Any other value except "true", in any letter
	    // case, parses as false.
	    if (value == null || value.equals("")) {
		return true;
	    }
	    return Boolean.parseBoolean(value);
	} catch (IOException e) {
	    debug.exception(1, e);
	    return true;
	}
    }

    /** Get a file from the user. This is a modal dialog. */
    public String getFile() throws CancelException {
	initializeDialog();
	// Cleared after initialization so only a choice made during this showing counts.
	selection = null;
	WindowUtils.center(dialog, frame);
	// Blocks here because the dialog was created modal.
	dialog.setVisible(true);

	if (selection == null) {
	    throw new CancelException();
	}

	importDemoIfNeeded(selection);

	// Returns only the directory name, not its path.
	return selection.getName();
    }

    private void importDemoIfNeeded(File selection) {
	String path = selection.getAbsolutePath();
	// Anything whose absolute path does not begin with the apps directory, such as a demo, is
	// imported first.
	if (path.startsWith(ToolkitDirs.APPS)) {
	    return;
	}

	ImportProject.importProject(frame, selection);
    }

    public void keyPressed(KeyEvent e) {
	// Space opens the selected project directly; the click does nothing while the Open button is
	// still disabled.
	if (e.getKeyCode() == KeyEvent.VK_SPACE) {
	    ok.doClick();
	    e.consume();
	} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
	    // Consuming Enter on key press stops the table's own key binding from moving the selection
	    // to the next row; the open happens on key release.
	    e.consume();
	}
    }

    public void keyReleased(KeyEvent e) {
	if (e.getKeyCode() == KeyEvent.VK_ENTER) {
	    ok.doClick();
	    e.consume();
	} else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
	    cancel.doClick();
	    e.consume();
	}
    }

    /**
     * Required by KeyListener; typed characters need no handling.
     */
    public void keyTyped(KeyEvent e) {
    }
}
