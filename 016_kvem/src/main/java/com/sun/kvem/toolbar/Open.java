/*
 * Shows a modal dialog that lists the project folders found under a directory and returns the name
 * of the one the user picks. getFile builds a fresh dialog through initializeDialog and shows it
 * modally. When the dialog closes, getFile returns the shared selection field, or throws
 * CancelException if that field is null. getTableData keeps only subdirectories that hold a
 * project.properties file plus bin and src directories, and fills each row with the name, the bin
 * directory's modification date and the jad description. The path field and the Browse button
 * rescan and replace the table model, while header clicks sort rows through ProjectTableModel
 * using the sortedBy and ascending fields.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

public class Open implements KeyListener {

    private static final Debug debug = Debug.create(Open.class);

    /**
     * Shown in the description column when bin holds no jad file, the jad cannot be read, or its
     * MIDlet-Description is missing or empty.
     */
    private static final String NO_DESCRIPTION =
        ToolkitResources.getString("NO_DESCRIPTION_FOUND");
        
    /**
     * Header labels; the index order matches the three entries of each row built by getTableData
     * and the column cases in ProjectTableRenderer.
     */
    private static final String[] columnNames = {
        ToolkitResources.getString("OPEN_PROJECT_PROJECT"),
        ToolkitResources.getString("OPEN_PROJECT_DATE"),
        ToolkitResources.getString("OPEN_PROJECT_DESCRIPTION")
    };
        
    /**
     * Preferred pixel widths applied by view column index in adjustColumnWidths; the array must
     * not be longer than the table's column count.
     */
    private static final int[] columnWidths = { 250, 150, 250 };

    private JDialog dialog;

    private JButton ok;

    private JButton cancel;

    private JFrame frame;

    private JScrollPane scrollPane;

    private JTable table;

    private JLabel pathLabel;

    private JTextField pathTextField;

    private JButton browseButton;

    /**
     * Project name chosen by the user; set by row selection and mouse presses, cleared by cancel,
     * window closing and path changes, and read by getFile after the modal dialog returns.
     */
    private String selection;

    private ProjectTableModel model;

    /**
     * Model column last sorted; -1 before any sort, so the first header click always takes the
     * new-column branch in sort.
     */
    private int sortedBy = -1;

    private boolean ascending;

    private static final String SRC = "src";
    private static final String BIN = "bin";
    
    /**
     * Appended directly after the path prefix in initializePathPanel, so it carries its own
     * trailing separator.
     */
    private static final String APPS_DIR = "apps\\";

    /**
     * The raw path passed to getFile, later replaced by whatever the path field or Browse button
     * scans; getProjectPath returns it, not the adjusted text shown in the field.
     */
    private String projectPath;

    /**
     * Creates a new Open object.
     */
    public Open(JFrame frame) {
        // Only stores the owner frame, used as the dialog's parent and as the reference for
        // centering; no components are built until getFile runs.
        this.frame = frame;
    }

    /**
     * Initialize the dialog
     */
    private void initializeDialog(String projectPath) {
        // Builds a new dialog on every call, so components from an earlier getFile call are never
        // reused.
        this.projectPath=projectPath;
        dialog = new JDialog(frame, true);

        dialog.setTitle(ToolkitResources.getString("OPEN_PROJECT_TITLE"));

        AccessibleContext ctx = dialog.getAccessibleContext();
        ctx.setAccessibleName("Open project Dialog");
        ctx.setAccessibleDescription("Dialog that lists available projects");
        // The buttons must exist before the button panel adds them and before the listeners below
        // are attached.
        initializeCommands();

        // Initialize the path
        initializePathPanel(projectPath);
        
        // Create the button panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(ok);
        buttonPanel.add(cancel);
        
        // Create the path panel
        JPanel pathPanel = new JPanel();
        pathPanel.add(pathLabel);
        pathPanel.add(pathTextField);
        pathPanel.add(browseButton);

        // The first scan reads the field text, which may be the adjusted apps path rather than the
        // raw projectPath argument.
        model = new ProjectTableModel(getTableData(pathTextField.getText()), 
            columnNames);
        table = new JTable(model);
        scrollPane = new JScrollPane(table);

        // Must call this immediately after creating a JTable
        initializeTable();

        dialog.getContentPane().add(BorderLayout.NORTH, pathPanel);
        dialog.getContentPane().add(scrollPane);
        dialog.getContentPane().add(BorderLayout.SOUTH, buttonPanel);

        ActionReflector reflector = new ActionReflector(this);
        ok.addActionListener(reflector);
        cancel.addActionListener(reflector);
        // Closing through the window frame clears the selection, so getFile throws CancelException
        // instead of returning a highlighted row.
        dialog.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    selection = null;
                }
            });
        
        // Packing must come before centerDialog, because centerDialog reads the packed size from
        // dialog.getSize.
        dialog.pack();

        centerDialog();

    }

    /**
     * Builds the table rows (name, last modification, description) for the
     * project directories found in the given path.
     */
    private Object[][] getTableData(String path) {

        // File.list returns null when the path is not a readable directory; that case is handled
        // after the filter. A name is kept only if it is a directory whose direct children include
        // a file named project.properties and directories named bin and src, matched in any case.
        String[] projects = new File(path).list(new FilenameFilter() {
                    String propsFile = "project" + ".properties";
                    boolean bin = false;
                    boolean src = false;
                    boolean projectPropsExists = false;

                    public boolean accept(File dir, String name) {
                        File[] children;

                        // Only directories contain projects
                        File file = new File(dir, name);

                        if (file.isDirectory()) {
                            try {
                                children = file.listFiles();
                            } catch (SecurityException ex) {
                                // If there's a security problem no project
                                // exists
                                return false;
                            }

                            File child = null;

                            // These flags are fields of the one filter object and persist between
                            // accept calls, so they are reset for each candidate directory.
                            bin = false;
                            src = false;
                            projectPropsExists = false;

                            // No files/directories -> no projects
                            if (children == null) {
                                return false;
                            }

                            int len = children.length;

                            for (int i = 0; i < len; i++) {
                                String childName = "";
                                child = children[i];
                                childName = children[i].getName();

                                // Check to see if this population has a
                                // projects properties file
                                if (childName.equals(propsFile)) {
                                    projectPropsExists = true;
                                }

                                // Check to see if this population has a
                                // bin directory
                                if (child.isDirectory()
                                        && childName.equalsIgnoreCase(BIN)) {
                                    bin = true;
                                }

                                if (child.isDirectory()
                                        && childName.equalsIgnoreCase(SRC)) {
                                    src = true;
                                }
                            }

                            // Example: a folder holding src, BIN and project.properties is
                            // accepted, while a folder with src and bin but no project.properties
                            // is rejected.
                            if (projectPropsExists && src && bin) {
                                return true;
                            }

                            return false;
                        } else {
                            return false;
                        }
                    }
                });

        if (projects == null) {
            // An unreadable or missing path yields an empty table rather than a null model.
            return new Object[0][];
        }

        Object[][] projectData = new Object[projects.length][3];

        for (int i = 0; i < projectData.length; i++) {
            projectData[i][0] = projects[i];
            // Both helpers rebuild the project path from the field text, so the field must still
            // hold the directory that was just scanned.
            projectData[i][1] = getLastModification(projects[i]);
            projectData[i][2] = getProjectDescription(projects[i]);
        }

        return projectData;
    }

    private void adjustColumnWidths() {

        // Entry i is applied to view column i.
        for (int i = 0; i < columnWidths.length; i++) {
            table.getColumnModel().getColumn(i).setPreferredWidth(
                    columnWidths[i]);
        }
    }

    private void initializeTable() {

        adjustColumnWidths();

        // Dragging a column border takes or gives width only from the column to its right.
        table.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

        // A little room for the cursor
        table.setRowHeight(20);

        // Grid lines
        table.setShowHorizontalLines(true);
        table.setShowVerticalLines(false);

        // No reordering
        table.getTableHeader().setReorderingAllowed(false);

        // Resizable columns
        table.getTableHeader().setResizingAllowed(true);

        // Single selection mode
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Selections are based on rows not cells
        table.setCellSelectionEnabled(false);
        table.setRowSelectionAllowed(true);

        // Set the renderer
        table.setDefaultRenderer(Object.class, new ProjectTableRenderer());

        // Handle selection events
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    // An empty selection, such as after a model swap, returns -1 and is ignored
                    // here; the path handlers disable OK themselves.
                    int selectedRow = table.getSelectedRow();

                    if (selectedRow != -1) {
                        selection = (String)table.getValueAt(selectedRow, 0);
                        ok.setEnabled(true);
                    }
                }
            });

        // Handle double clicks
        table.addMouseListener(new MouseAdapter() {
                // Only the left button counts. The second press of a double-click calls open(),
                // which hides the dialog with selection still set, so getFile returns that
                // project.
                public void mousePressed(MouseEvent e) {

                    if (e.getButton() != MouseEvent.BUTTON1) {
                        return;
                    }

                    int selectedRow = table.getSelectedRow();

                    if (selectedRow == -1) {
                        return;
                    }

                    Object value = table.getValueAt(selectedRow, 0);

                    if (value != null) {
                        selection = value.toString();

                        if (e.getClickCount() == 2) {
                            open();
                        }
                    }
                }
            });

        // Open itself handles keys: Space and a released Enter press OK, and Escape presses
        // Cancel.
        table.addKeyListener(this);

        table.getTableHeader().addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    TableColumnModel columnModel = table.getColumnModel();
                    // The click's x position maps to a view column and then to a model column, so
                    // sort always receives a model index.
                    int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                    int column = table.convertColumnIndexToModel(viewColumn);
                    model.sort(column);
                }
            });
    }

    private void initializeCommands() {
        ok = new JButton(ToolkitResources.getString("OPEN_PROJECT"));
        // The action commands "open" and "cancel" match the names of the public open() and
        // cancel() methods handed to the ActionReflector in initializeDialog.
        ok.setActionCommand("open");
        ok.setToolTipText(ToolkitResources.getString("OPEN_PROJECT_HELP"));
        // The mnemonic is the first character of the resource string, so that string must not be
        // empty.
        ok.setMnemonic(ToolkitResources.getString("OPEN_PROJECT_SHORTCUT")
                                       .charAt(0));
        // OK stays disabled until a row selection sets selection.
        ok.setEnabled(false);

        cancel = new JButton(ToolkitResources.getString("CANCEL"));
        cancel.setActionCommand("cancel");
        cancel.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
        cancel.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT")
                                           .charAt(0));
    }

    private void initializePathPanel(String path) {

        pathLabel= new JLabel(ToolkitResources.getString("PATH"));
        
        // Point the path field at the apps folder when started from the bin directory
        String fixedPath = ""+path;
        // Example: with "\" as separator, "C:\tk\bin\..\x" becomes "C:\tk\" + "apps\" =
        // "C:\tk\apps\". A path without that marker is used unchanged.
        if (path.indexOf("bin"+File.separator+"..") > -1) {
            fixedPath = path.substring(0, path.indexOf("bin"+File.separator+"..")) + APPS_DIR;
        }
        pathTextField=new JTextField(fixedPath);
        pathTextField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Pressing Enter in the field rescans the typed path and replaces the model. The
                // old selection no longer matches a row, so it is cleared and OK is disabled.
                model = new ProjectTableModel(getTableData(pathTextField.getText()), columnNames);
                projectPath = pathTextField.getText();
                table.setModel(model);
                selection = null;
                ok.setEnabled(false);
            }
        });
        
        browseButton= new JButton(ToolkitResources.getString("BROWSE"));
        browseButton.setToolTipText(ToolkitResources.getString("BROWSE_PROJECT_HELP"));
        browseButton.setMnemonic(ToolkitResources.getString("BROWSE_SHORTCUT").charAt(0));
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The chooser starts at the field text and accepts only directories.
                JFileChooser dialog = new JFileChooser(pathTextField.getText());
                dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                dialog.setDialogTitle(ToolkitResources.getString("BROWSE_FOR_PROJECT_TITLE"));
                int result = dialog.showOpenDialog(Open.this.dialog);
                if (result == JFileChooser.APPROVE_OPTION){
                    dialog.getSelectedFile().getName();
                    // The chosen directory is written to the field before getTableData runs,
                    // because the date and description helpers read the field rather than their
                    // argument.
                    projectPath=dialog.getSelectedFile().getPath();
                    pathTextField.setText(projectPath);
                    model = new ProjectTableModel(getTableData(projectPath), columnNames);
                    table.setModel(model);
                    selection = null;
                    ok.setEnabled(false);
                }
            }
        });
        
    }

    /**
     * Example: a frame at (100,100) sized 800x600 has its center at (500,400), so a 650x400 dialog
     * lands at (175,200). A result past the screen's right or bottom edge is pulled back to the
     * screen size minus the dialog size, then clamped to at least 0.
     */
    private void centerDialog() {
        Rectangle bounds = frame.getBounds();
        Point center = new Point(bounds.x + bounds.width / 2,
                bounds.y + bounds.height / 2);
        Dimension prefSize = dialog.getSize();
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        int x = Math.min(center.x - (prefSize.width / 2),
                        (int)screenSize.width - prefSize.width);
        int y = Math.min(center.y - (prefSize.height / 2),
                        (int)screenSize.height - prefSize.height);

        x = Math.max(0, x);
        y = Math.max(0, y);
        dialog.setLocation(x, y);
    }

    private File getDirBin(String project) {
        
        // Builds <field text>/<project>/bin and always returns a new File object, whether or not
        // that directory exists.
        String pathBin = this.pathTextField.getText() + File.separator + project + File.separator + BIN;
        return new File(pathBin);
    }

    private final Date getLastModification(String project) {
        File dirBin = getDirBin(project);
        if (dirBin==null)
            return null;
        
        // File.lastModified gives 0 for a missing or unreadable directory, which turns into the
        // epoch date.
        Date ret = new Date(dirBin.lastModified());
        return ret;
    }

    /**
     * Reads the MIDlet-Description from the first JAD file in the project's
     * bin directory.
     */
    private String getProjectDescription(String project) {
        String description = NO_DESCRIPTION;
        
        File dirBin = getDirBin(project);
        if (dirBin==null) 
            return description;
        
        // listFiles returns null when bin is not a directory or cannot be read.
        File[] files = dirBin.listFiles();
        
        if (files == null || files.length == 0) {
            return description;
        }
        
        File jadFile = null;
        // Takes the first name ending in "jad" (case-sensitive, no dot required) in listFiles
        // order. That order is not specified, so with several jad files the choice depends on the
        // file system.
        for (int i = 0; i < files.length; i++ ) {
            if (files[i].getName().endsWith("jad")) {
                jadFile = files[i];
                break;
            }
        }
        
        if (jadFile == null) {
            return description;
        }
        
        try {
            // Missing keys are handled by the null-or-empty check below, which falls back to
            // NO_DESCRIPTION.
            description = (new PropertiesFile(jadFile)).getProperty("MIDlet-Description");
        } catch ( IOException ex ) {
            return description;
        }
        
        if (description == null || description.length() == 0) {
            description = NO_DESCRIPTION;
        }
        
        return description;
    }
        
    private static String formatDate(Date date) {
        // DateFormat.getInstance formats in the default locale's short date and time style.
        return DateFormat.getInstance().format(date);
    }
    
    /**
     * Each call lets the superclass configure the component, then adjusts font and alignment per
     * column. The settings are applied on every call because one renderer instance paints all
     * cells.
     */
    private class ProjectTableRenderer extends DefaultTableCellRenderer {
        
        /**
         * This method is overridden so we can center the dates and make the
         * column 0 bold.
         */
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row,
                int column) {
            DefaultTableCellRenderer renderer = (DefaultTableCellRenderer)super.getTableCellRendererComponent(table,
                    value, isSelected, hasFocus, row, column);
            String fontName = renderer.getFont().getName();

            switch (column) {
                case 0: {
                    // Make this entry bold
                    renderer.setFont(new Font(fontName, Font.BOLD, 12));
                    renderer.setHorizontalAlignment(SwingConstants.LEFT);

                    break;
                }

                // Format the date column
                case 1: {
                    // Column 1 holds the Date objects produced by getLastModification; the cast
                    // relies on that.
                    String date = formatDate((Date)value);
                    renderer.setText(date);
                    renderer.setHorizontalAlignment(SwingConstants.CENTER);

                    break;
                }
                case 2: {
                    renderer.setHorizontalAlignment(SwingConstants.LEFT);
                    break;
                }
            }

            return this;
        }
    }

    /**
     * When ascending is true, the operands are swapped, giving the reverse of natural order; when
     * false, natural order is used. Example: names "a" and "b" with ascending false give
     * "a".compareTo("b") < 0, so "a" sorts first.
     */
    private class ObjectComparator implements Comparator {
        int col;
        boolean ascending;

        /**
         * Creates a new ObjectComparator object.
         */
        ObjectComparator(int col, boolean ascending) {
            this.col = col;
            this.ascending = ascending;
        }

        public int compare(Object o1, Object o2) {
            // If either row is null, returns -1 without reading any column.
            if ((o1 == null) || (o2 == null)) {
                return -1;
            }

            Vector v1 = (Vector)o1;
            Vector v2 = (Vector)o2;
            Object object1 = ascending ? v2.get(col) : v1.get(col);
            Object object2 = ascending ? v1.get(col) : v2.get(col);

            // Dates compare chronologically; all other values compare by their toString text,
            // which is case-sensitive.
            if (object1 instanceof java.util.Date) {
                return ((java.util.Date)object1).compareTo(
                            (java.util.Date)object2);
            } else {
                return object1.toString().compareTo(object2.toString());
            }
        }
    }

    private class ProjectTableModel extends DefaultTableModel {
        /**
         * Creates a new ProjectTableModel object.
         */
        public ProjectTableModel(Object[][] data, Object[] columnNames) {
            super(data, columnNames);
        }

        /**
         * Sorts the rows by the given column, toggling the direction when the
         * same column is sorted again.
         */
        public void sort(int column) {
            // Update the model to have appropriate sort indicators
            if (column == sortedBy) {
                // A repeat click on the same column flips the direction; a new column starts with
                // ascending false, which is natural order through ObjectComparator.
                ascending = !ascending;
            } else {
                ascending = false;
                sortedBy = column;
            }

            int selectedRow;
            // The project name in the lead row is saved so the same project can be reselected
            // after the rows move.
            selectedRow = table.getSelectionModel().getLeadSelectionIndex();

            Object selected = null;

            if (selectedRow != -1) {
                selected = getValueAt(selectedRow, 0);
            }

            // Sorts the model's own row vector in place, then fires a data change so the table
            // repaints with the new order.
            Collections.sort(getDataVector(),
                new ObjectComparator(column, ascending));
            fireTableDataChanged();

            if (selected != null) {
                // Now reselect and give the item focus

                int row = findRowWith(selected);

                // Select the row
                table.getSelectionModel().setLeadSelectionIndex(row);

                // Ensure the selection is visible
                scrollPane.getViewport().setViewPosition(table.getCellRect(row,
                        0, true).getLocation());
            }
        }

        /**
         * Checks every cell of each row against the value and returns the index of the first row
         * that contains it, or -1 if no row does.
         */
        private int findRowWith(Object value) {
            Iterator rowIter = model.getDataVector().iterator();
            int row = 0;

            while (rowIter.hasNext()) {
                Vector rowVec = (Vector)rowIter.next();
                Iterator colIter = rowVec.iterator();

                while (colIter.hasNext()) {
                    if (value.equals(colIter.next())) {
                        return row;
                    }
                }

                row++;
            }

            return -1;
        }

        /**
         * Every cell is read-only, so clicks never start an editor.
         */
        public boolean isCellEditable(int x, int y) {
            return false;
        }
    }

    /**
     * Handles the cancel action from the dialog
     */
    public void cancel() {
        // Clearing the selection is what makes getFile throw CancelException once the modal dialog
        // closes.
        selection = null;

        if (dialog != null) {
            dialog.setVisible(false);
        }
    }

    /**
     * Handle double-click on selection
     */
    public void open() {
        // Hiding the modal dialog lets setVisible(true) in getFile return with the current
        // selection.
        dialog.setVisible(false);
    }

    /**
     * Retrieves the selection if the user presses OK.
     *
     * @return The name of the selected project.
     *
     * @throws CancelException if the user presses cancel
     */
    public String getFile(String projectPath) throws CancelException {
        // The dialog is modal, so setVisible(true) below blocks until open, cancel or a window
        // close hides it. The selection is reset after building the dialog so nothing from an
        // earlier call is returned.
        initializeDialog(projectPath);
        selection = null;

        WindowUtils.center(dialog, frame);
        dialog.setVisible(true);

        if (selection == null) {
            throw new CancelException();
        }

        return selection;
    }

    /**
     * Invoked when a key has been pressed.
     */
    public void keyPressed(KeyEvent e) {
        // A press of Enter is only consumed so nothing else handles it; the OK click for Enter
        // happens on release.
        if (e.getKeyCode() == KeyEvent.VK_SPACE) {
            ok.doClick();
            e.consume();
        } else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
            e.consume();
        }
    }

    /**
     * Invoked when a key has been released.
     */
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
     * Invoked when a key has been typed.
     */
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Returns the directory last scanned: the raw path given to getFile, or the latest path set
     * from the field or Browse.
     */
    public String getProjectPath() {
        return projectPath;
    }
}
