/*
 * Lists the extension API libraries available to a project in an editable three-column Swing table
 * (use, description, bundle) and converts the user's choice to and from one project property
 * string. The constructor fills the table model from the jar files in the extension directory and
 * from pluggable APIs carrying level flag 8. setProjectDefaults then marks the rows named by the
 * project's parsed property, and getEAPIProjectPropertyValue writes the used rows back in the same
 * comma-separated format that parseEAPIProjectProperty reads. The static helpers filter or convert
 * vectors of EAPILibrary objects and skip elements of any other type.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.FileManager;
import com.sun.kvem.environment.PluggableAPI;
import com.sun.kvem.environment.PluggableAPIManager;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.EAPILibrary;
import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

public class EAPI {
    /**
     * Subdirectory name appended to ToolkitDirs.API to form DEFAULT_EAPI_DIRECTORY.
     */
    private static final String DEFAULT_EAPI_DIRECTORY_NAME = "ext";
    /**
     * Computed once when the class loads; the constructor falls back to it when given a null
     * directory.
     */
    public static final String DEFAULT_EAPI_DIRECTORY =
        FileManager.prepareWritableDirecotry(
            ToolkitDirs.API + DEFAULT_EAPI_DIRECTORY_NAME, true);

    /**
     * Key under which saveSettings stores the value built by getEAPIProjectPropertyValue.
     */
    public static final String EAPI_PROJECT_PROPERTY_NAME__EAPI = "eapi";

    // Column definitions
    private static final int COLUMN_USE         = 0;
    /**
     * These indexes select entries in the model's types and columnNames arrays and in
     * columnWidths, so all of them must keep the same order from 0 to 2.
     */
    private static final int COLUMN_API         = 1;
    private static final int COLUMN_BUNDLE      = 2;

    // The extension file names' suffix
    private static final String JAR_FILE_EXTENSION = ".jar";

    //  Initial column widths
    private int[] columnWidths = { 50, -1, 100 };

    /**
     * Its model is always an EAPITableModel, and several methods rely on that when they cast
     * getModel().
     */
    private JTable eapiTable;

    /**
     * Built on the first getUI call and returned unchanged after that.
     */
    private Component eapiUI;

    private String eapiDirectory = DEFAULT_EAPI_DIRECTORY;

    private static Debug debug = Debug.create(EAPI.class);

    /**
     * The table must exist before readEAPIDirectory runs, because that method fills the table's
     * model; a null dir keeps DEFAULT_EAPI_DIRECTORY.
     */
    public EAPI(String dir) {
        if (dir != null) {
            eapiDirectory = dir;
        }

        debug.println(2, "EAPI directory set to {0}", eapiDirectory);

        eapiTable = new JTable(new EAPITableModel(eapiDirectory));

        readEAPIDirectory();
    }


    /**
     * Gets a visual component that represents this object.
     */
    public Component getUI() {
        if (eapiUI == null) {
            eapiUI = setupUI();
        }

        return eapiUI;
    }


    /**
     * Save current settings into the ProjectSettings instance.
     */
    public void saveSettings() {
        ProjectSettings ps = ProjectSettings.getInstance();
        String value = getEAPIProjectPropertyValue();

        // A null value means no library is used; setting null removes the stored property.
        ps.setProperty(EAPI_PROJECT_PROPERTY_NAME__EAPI, value);
    }

    /**
     * Set the default values for the cel renderers according to the current
     * project configuration.
     * @param eapiLibraries   EAPI libraries from the current project
     */
    public void setProjectDefaults(Vector eapiLibraries) {
        // Rows must already be loaded by readEAPIDirectory; a project library with no matching row
        // is ignored.
        EAPITableModel model = (EAPITableModel) eapiTable.getModel();
        model.setDefaultsFromProject(eapiLibraries);
    }


    // Utility methods

    /**
     * This method returns a list of EAPI libraries as specified in the given
     * property value.
     * The property value contains comma separated pairs of file name and
     * bundle flag; a leading '*' marks a pluggable library. For example:
     * api1.jar,false,api2.jar,true
     * In this example we have two EAPIs setup:
     *  - api1.jar, not bundle.
     *  - api2.jar, should be bundled.
     *
     */
    public static Vector parseEAPIProjectProperty(String propertyValue) {
        Vector libs = new Vector();

        // A null value yields an empty vector, not null, so callers can iterate the result
        // directly.
        if (propertyValue == null) {
            return libs;
        }

        debug.println(2,
            "Parsing project eapi property value: {0}", propertyValue);
        // Tokens are read in pairs, a file name and then its bundle flag; an odd number of tokens
        // makes the second nextToken throw NoSuchElementException, and any flag text other than
        // "true" in any letter case parses as false.
        StringTokenizer st = new StringTokenizer(propertyValue, ",");

        while (st.hasMoreTokens()) {
            String name = st.nextToken().trim();
            boolean pluggable = false;

            // The '*' is stripped so the stored name is the plain file name, e.g. "*p.jar,false"
            // gives name p.jar, pluggable true and bundled false.
            if (name.startsWith("*")) {
                pluggable = true;
                name = name.substring(1);
            }

            // Parsed libraries get no API name or version and true as the fourth argument, where
            // the rows built by readEAPIDirectory pass false.
            EAPILibrary lib = new EAPILibrary(null, null,
                name, true, Boolean.valueOf(st.nextToken().trim()).booleanValue(), pluggable);

            libs.add(lib);
            debug.println(3, "Added {0}. Will be bundled {1}",
                lib, Boolean.toString(lib.isBundled()));
        }

        return libs;
    }

    /**
     * Converts a vector of EAPILibrary objects to a String[] of file names
     */
    public static String[] toStringArray(Vector vector) {
        // A null vector gives an empty array; non-EAPILibrary entries are skipped, so the array
        // can be shorter than the vector.
        if (vector == null) {
            return new String[0];
        }

        List stringList = new ArrayList(10);
        Iterator i = vector.iterator();

        while (i.hasNext()) {
            Object o = i.next();

            if (o instanceof EAPILibrary) {
                stringList.add(((EAPILibrary) o).getFilename());
            }
        }

        return (String[]) stringList.toArray(new String[0]);
    }

    /**
     * Resolves each library's file name against base, e.g. base ext and a.jar give ext/a.jar;
     * other element types are skipped and a null vector gives an empty array.
     */
    public static File[] toFileArray(File base, Vector vector) {
        if (vector == null) {
            return new File[0];
        }

        List files = new ArrayList(10);
        Iterator i = vector.iterator();

        while (i.hasNext()) {
            Object o = i.next();

            if (o instanceof EAPILibrary) {
                files.add(new File(base, ((EAPILibrary) o).getFilename()));
            }
        }

        return (File[]) files.toArray(new File[0]);

    }

    /**
     * Returns a new vector that holds the same EAPILibrary objects whose bundled flag is set; the
     * input is left as it is and null gives an empty vector.
     */
    public static Vector getBundledOnly(Vector eapiList) {
        Vector bundled = new Vector(10);

        if (eapiList == null) {
            return bundled;
        }

        Iterator i = eapiList.iterator();

        while (i.hasNext()) {
            Object o = i.next();

            if (
                (o instanceof EAPILibrary)
                && ((EAPILibrary) o).isBundled()
            ) {
                bundled.add(o);
            }
        }

        return bundled;
    }


    /**
     * Serializes each used row as name,flag with '*' in front of pluggable names. For example, a
     * used bundled a.jar and a used pluggable p.jar give "a.jar,true,*p.jar,false". When no row is
     * used the buffer stays empty and null is returned.
     */
    public String getEAPIProjectPropertyValue() {
        EAPITableModel model = (EAPITableModel) eapiTable.getModel();

        StringBuffer sb = new StringBuffer();
        Iterator i = model.dataVector.iterator();

        while (i.hasNext()) {
            EAPILibrary lib = (EAPILibrary) i.next();

            if (lib.isUsed()) {
                if (lib.isPluggable()) {
                    // pluggable indicator
                    sb.append('*');
                }

                sb.append(lib.getFilename());
                sb.append(",");
                sb.append(lib.isBundled());
                sb.append(",");
            }
        }

        String value = null;

        if (sb.length() > 0) {
            // Drops the trailing comma left by the last pair.
            value = sb.substring(0, sb.length() - 1);
        }

        debug.println(2, "EAPI project property value is {0}",
            value);

        return value;
    }


    /**
     * Table model backed by its own vector of EAPILibrary rows; every cell reads from and writes
     * to the row's library object, so the EAPI methods that walk dataVector see the user's edits
     * directly.
     */
    private class EAPITableModel extends DefaultTableModel {
        private String eapiDirectory = null;
        /**
         * Boolean column classes make JTable use its check-box renderer and editor for the use and
         * bundle columns.
         */
        private Class[] types =
            new Class[] { Boolean.class, Object.class, Boolean.class };

        protected String[] columnNames = new String[] {
                ToolkitResources.getString("EAPI_USE"),
                ToolkitResources.getString("EAPI_DESCRIPTION"),
                ToolkitResources.getString("EAPI_BUNDLE")
            };

        /**
         * Rows in display order, filled through addAPI and emptied by readEAPIDirectory.
         */
        protected Vector dataVector = new Vector();

        /**
         * Creates a EAPITableModel
         *
         */
        EAPITableModel(String dir) {
            eapiDirectory = dir;
        }


        void addAPI(EAPILibrary api) {
            dataVector.add(api);
        }

        /**
         * Marks libraries specified in the given EAPI libraries
         * vector as used.
         */
        void setDefaultsFromProject(Vector eapiLibraries) {
            // For each project library only the first row equal to it by EAPILibrary.equals is
            // updated; this only turns rows on, so rows not named by the project keep whatever
            // state they already had.
            debug.println(2, "Setting defaults from project.");
            // Adjust the values according to the values from eapiLibraries.
            // We assume this data vector already contains the library
            // mentioned in the passed array.

            Iterator second = eapiLibraries.iterator();

            while (second.hasNext()) {
                EAPILibrary projectLib = (EAPILibrary) second.next();
                Iterator first = dataVector.iterator();

                while (first.hasNext()) {
                    EAPILibrary lib = (EAPILibrary) first.next();

                    if (lib.equals(projectLib)) {
                        debug.println(3, "Found setting for {0}", projectLib);
                        lib.setUsed(true);
                        lib.setBundled(projectLib.isBundled());

                        break;
                    }
                }
            }
        }


        public Class getColumnClass(int columnIndex) {
            // A column index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
            return types[columnIndex];
        }

        public boolean isCellEditable(int row, int column) {
            if (column == COLUMN_API) {
                return false;
            }

            if (column == COLUMN_USE) {
                return true;
            }

            // In this case, the column is COLUMN_BUNDLE. The bundle column is
            // enabled only if the use column is true and the library is
            // not pluggable.
            boolean enabled = false;
            EAPILibrary lib = (EAPILibrary) dataVector.get(row);
            // Uses the same rule as the renderer's enabled state for this column, so a bundle cell
            // that looks disabled also cannot be edited.
            enabled = lib.isUsed() && !lib.isPluggable();

            return enabled;
        }

        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            // Reports zero rows while dataVector is null.
            return dataVector == null ? 0 : dataVector.size();
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        public Object getValueAt(int row, int column) {
            switch (column) {
            case COLUMN_USE:
                return Boolean.valueOf(((EAPILibrary) dataVector.get(row)).isUsed());

            case COLUMN_API:
                // Returns the library object itself; the default Object renderer shows its
                // toString, and EAPICellRenderer reads the row's library back through this column.
                return dataVector.get(row);

            case COLUMN_BUNDLE:
                return Boolean.valueOf(((EAPILibrary) dataVector.get(row)).isBundled());
            }

            // Any column index other than the three above yields null.
            return null;
        }

        public void setValueAt(Object value, int row, int column) {
            // The Boolean's own value is not read: an edit in the use or bundle column flips the
            // library's current flag, and non-Boolean values change nothing.
            EAPILibrary lib = (EAPILibrary) dataVector.get(row);

            if (value instanceof Boolean) {
                if (column == COLUMN_USE) {
                    lib.setUsed(!lib.isUsed());

                    if (!lib.isUsed()) {
                        // If the "use" column is unchecked,
                        // don't allow bundling of the library
                        lib.setBundled(false);
                    }
                }

                if (column == COLUMN_BUNDLE) {
                    lib.setBundled(!lib.isBundled());
                }

                // Repaints the whole row, so the renderer re-evaluates the enabled state of the
                // description and bundle cells after a use toggle.
                fireTableRowsUpdated(row, row);
            }
        }
    }

    /**
     * Cell renderer for EAPI library tables
     */
    private class EAPICellRenderer extends DefaultTableCellRenderer {
        /**
         * Gets the cell that will be rendered.
         * @return a configured <code>Component</code>.
         */
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column
        ) {
            // Delegates to the table's default renderer for the column class, a check box for
            // Boolean and a label for Object, and only adjusts its enabled state.
            TableCellRenderer renderer =
                table.getDefaultRenderer(table.getColumnClass(column));

            Component component =
                renderer.getTableCellRendererComponent(
                    table, value, isSelected, hasFocus, row, column
                );

            if (column != COLUMN_USE) {
                // Disable the bundle column, if the use column is disabled
                // at this row.
                //
                // Get the corresponding EAPILibrary object at the current row.
                EAPILibrary lib =
                    (EAPILibrary) table.getModel().getValueAt(row, COLUMN_API);

                if (column == COLUMN_BUNDLE) {
                    // The description is dimmed whenever the library is unused; the bundle cell
                    // additionally stays dimmed for pluggable libraries.
                    component.setEnabled(lib.isUsed() && !lib.isPluggable());
                } else {
                    component.setEnabled(lib.isUsed());
                }
            } else {
                component.setEnabled(true);
            }

            return component;
        }
    }


    private Component setupUI() {
        eapiTable.setRowSelectionAllowed(false);

        eapiTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);

        TableColumnModel columnModel = eapiTable.getColumnModel();

        EAPICellRenderer renderer = new EAPICellRenderer();
        // The custom renderer goes only on the description and bundle columns; the use column
        // keeps the table's default check-box renderer.
        columnModel.getColumn(COLUMN_API).setCellRenderer(renderer);
        columnModel.getColumn(COLUMN_BUNDLE).setCellRenderer(renderer);

        // Caps the use column at 50 and the bundle column at 100 pixels; with
        // AUTO_RESIZE_ALL_COLUMNS and no horizontal scroll bar, the description column takes the
        // remaining width.
        columnModel.getColumn(COLUMN_USE).setMaxWidth(columnWidths[COLUMN_USE]);
        columnModel.getColumn(COLUMN_BUNDLE).setMaxWidth(columnWidths[COLUMN_BUNDLE]);
        columnModel.getColumn(COLUMN_USE).setResizable(false);
        columnModel.getColumn(COLUMN_API).setResizable(false);

        JScrollPane scroll = new JScrollPane(eapiTable);
        scroll.setHorizontalScrollBarPolicy(
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        scroll.setViewportView(eapiTable);

        return scroll;
    }


    /**
     * Replaces all rows: it empties the model, then adds one unused, unbundled row per jar file in
     * eapiDirectory, followed by one pluggable row per qualifying pluggable API. listFiles returns
     * null when the path is not a readable directory, and then only pluggable rows are added.
     * Earlier selections are lost, so setProjectDefaults has to be applied again afterwards.
     */
    public void readEAPIDirectory() {
        File eapiDir = new File(eapiDirectory);
        debug.println(
            2, "Reading EAPI directory {0}", eapiDirectory);

        File[] eapis = eapiDir.listFiles(new FileFilter() {
            public boolean accept(File f) {
                debug.println(3, f.getName());
                // The suffix test is case-sensitive, so a name ending in ".JAR" is not listed.
                return f.getName().endsWith(JAR_FILE_EXTENSION);
            }
        });

        debug.println(2,
            "Found {0} EAPI libraries.", eapis == null ? 0 : eapis.length);

        EAPITableModel model = (EAPITableModel) eapiTable.getModel();
        model.dataVector.removeAllElements();

        if (eapis != null) {
            for (int i = 0; i < eapis.length; i++) {
                EAPILibrary lib = new EAPILibrary(
                    EAPILibrary.readAPIName(eapis[i]),
                    EAPILibrary.readAPIVersion(eapis[i]),
                    eapis[i].getName(),
                    false,
                    false,
                    false);
                model.addAPI(lib);
            }
        }


        // Adds the pluggable libraries
        List pluggables = PluggableAPIManager.getInstance().getPluggableAPIs();
        Iterator i = pluggables.iterator();

        while (i.hasNext()) {
            // NOTE : we show only the pluggable ones (level flag 8)
            PluggableAPI pluggableAPI = (PluggableAPI) i.next();

            // Only APIs whose level flags have the bit with value 8 set are listed; their rows are
            // marked pluggable, which keeps their bundle cell disabled.
            if (
                (pluggableAPI.getLevel().getFlags()
                & 8) != 0
            ) {
                File impl = pluggableAPI.getFile();

                EAPILibrary lib = new EAPILibrary(
                    EAPILibrary.readAPIName(impl),
                    EAPILibrary.readAPIVersion(impl),
                    impl.getName(),
                    false,
                    false,
                    true);
                model.addAPI(lib);
            }
        }
    }
}
