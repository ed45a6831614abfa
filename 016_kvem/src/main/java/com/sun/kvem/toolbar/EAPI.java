package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PluggableAPI;
import com.sun.kvem.environment.PluggableAPIManager;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.EAPILibrary;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * This class handles the workflow for setting up EAPI extensions.
 */
public class EAPI {

    /** Directory where eapi packages are expected to be stored by default. */
    public static final String DEFAULT_EAPI_DIRECTORY = "ext"; // $NON-NLS-1$
    /** The project property name that will hold the selected api libraries. */
    public static final String EAPI_PROJECT_PROPERTY_NAME__EAPI = "eapi"; // $NON-NLS-1$

    /**
     * Column order in the table: USE and BUNDLE are Boolean checkboxes, and API holds the
     * EAPILibrary row object itself.
     */
    private static final int COLUMN_USE = 0;
    private static final int COLUMN_API = 1;
    private static final int COLUMN_BUNDLE = 2;
    private static final String JAR_FILE_EXTENSION = ".jar"; // $NON-NLS-1$

    // Initial width for the columns
    private int[] columnWidths = { 50, -1, 100};
    private JTable eapiTable;
    private Component eapiUI;
    private String eapiDirectory =  ToolkitDirs.API +DEFAULT_EAPI_DIRECTORY;
    private static Debug debug = Debug.create(EAPI.class);

    public EAPI(String eapiDirectory) {
        if (eapiDirectory != null) {
            this.eapiDirectory = eapiDirectory;
        }
        debug.println(2, "EAPI directory set to {0}", this.eapiDirectory); // $NON-NLS-1$

        eapiTable = new JTable(new EAPITableModel(this.eapiDirectory));
        DefaultListSelectionModel model = new DefaultListSelectionModel();

        model.setSelectionMode(DefaultListSelectionModel.SINGLE_SELECTION);
        eapiTable.setSelectionModel(model);
        readEAPIDirectory();
    }

    public Component getUI() {
        if (eapiUI == null) {
            eapiUI = setupUI();
        }
        return eapiUI;
    }


    /**
     * Saves the selected platform and the selected APIs to the
     * project settings (@link ProjectSettings).
     */
    public void saveSettings() {
        // Only save project settings.
        ProjectSettings ps = ProjectSettings.getInstance();
        String selectedPlatform = MainWindow.getSelectedPlatform();
        // Falls back to "LG2" when no platform is selected.
        if (selectedPlatform == null)
		    selectedPlatform = "LG2";
        ps.setProperty("platform", selectedPlatform);

        String selectedApis = getEAPIProjectPropertyValue();
        // A null value means nothing is selected; setting null removes the "eapi" property.
        ps.setProperty(EAPI.EAPI_PROJECT_PROPERTY_NAME__EAPI, selectedApis);
    }

    /**
     * Sets the defaults in the list of available APIs based on the
     * list of selected libraries from project properties.
     *
     * @param selectedLibraries a Vector<EAPILibrary> containing
     * the list of apis to be shown as selected by default.
     */
    public void setProjectDefaults(Vector selectedLibraries) {
        ((EAPITableModel)eapiTable.getModel()).setDefaultsFromProject(selectedLibraries);
    }


    /**
     * Generates a Vector of EAPILibrary from the eapi project
     * property value.
     *
     * @param eapi a string with the project property value, a comma-separated
     * list of names of libraries, pairs name.jar,true|false. True|false indicates
     * bundling or not for the extension. Null will result in an empty
     * list being returned.
     *
     * @return a Vector of the libraries in the project property
     * @see #EAPI_PROJECT_PROPERTY_NAME__EAPI
     */
    public static Vector parseEAPIProjectProperty(String eapi) {
        // Tokens are read in pairs, name then bundle flag. For example "*a.jar,false,b.jar,true"
        // gives pluggable a.jar, not bundled, and b.jar, bundled. An odd token count makes the
        // second nextToken throw NoSuchElementException.
        Vector eapiLibs = new Vector();
        if (eapi == null) return eapiLibs;
        debug.println(2, "Parsing project eapi property value: {0}", eapi); // $NON-NLS-1$
        StringTokenizer eapiTokens = new StringTokenizer(eapi, ","); // $NON-NLS-1$
        while (eapiTokens.hasMoreTokens()) {
	    boolean isPluggable = false;
            String token = eapiTokens.nextToken().trim();
	    if (token.startsWith("*")) { // $NON-NLS-1$
		token = token.substring(1); // get rid of leading '*'
		isPluggable = true;
	    }
	    EAPILibrary eapiLib =
		new EAPILibrary(null, null, 
				token, 
				true, 
				Boolean.valueOf((eapiTokens.nextToken().trim())).booleanValue(), 
				isPluggable);
            eapiLibs.add(eapiLib);
            debug.println(3, "Added {0}. Will be bundled {1}", eapiLib, Boolean.toString(eapiLib.isBundled())); // $NON-NLS-1$
        }
        return eapiLibs;
    }

    /**
     * Generates a String array from a list of EAPILibrary representations.
     *
     * @param eapiLibs Vector of EAPILibrary objects
     *
     * @return String array with names of the EAPILibrary objects
     */
    public static String[] toStringArray(Vector eapiLibs) {
        if (eapiLibs == null) return new String[0];
        List ret = new ArrayList(10);
        for (Iterator i = eapiLibs.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof EAPILibrary) {
                ret.add(((EAPILibrary)o).getFilename());
            }
        }
        return (String[])ret.toArray(new String[0]);
    }

    /**
     * Generates a File array from a list of EAPILibrary representations, including the
     * configuration source location in the returned File representation.
     *
     * @param src the File indicating the configuration or project
     * source location
     * @param eapiLibs Vector of EAPILibrary objects
     *
     * @return File array with the names of the EAPILibrary objects, with
     * the configuration or project test source location for each one
     */
    public static File[] toFileArray(File src, Vector eapiLibs) {
        if (eapiLibs == null) return new File[0];
        List ret = new ArrayList(10);
        for (Iterator i = eapiLibs.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof EAPILibrary) {
                ret.add(new File(src, ((EAPILibrary)o).getFilename()));
            }
        }
        return (File[])ret.toArray(new File[0]);
    }

    /**
     * Given a list of EAPILibrary representation, get those that are
     * bundled.
     *
     * @param eapiLibs list of EAPILibrary
     *
     * @return a list of the EAPILibrary objects in <code>eapiLibs</code>
     * that are bundled
     */
    public static Vector getBundledOnly(Vector eapiLibs) {
        Vector ret = new Vector(10);
        if (eapiLibs == null) return ret;
        for (Iterator i=eapiLibs.iterator(); i.hasNext();) {
            Object o = i.next();
            if (o instanceof EAPILibrary) {
                if (((EAPILibrary)o).isBundled()) {
                    ret.add(o);
                }
            }
        }
        return ret;
    }

    /**
     * Generates the value for the eapi project property from the
     * list of known EAPILibrary extensions and their status.
     * Entries that are not selected are not included in the output string.
     *
     * @return the value for the eapi project property. This is a comma-separated
     * list of names of libraries, with their bundling flag, each entry
     * having the form "[*]name.jar,true|false". True|false indicates
     * bundling or not for the extension, * indicates that it is pluggable
     * and cannot be bundled. Null if no library is selected.
     * @see #EAPI_PROJECT_PROPERTY_NAME__EAPI
     */
    public String getEAPIProjectPropertyValue() {
        EAPITableModel model = (EAPITableModel)eapiTable.getModel();
        StringBuffer buffer = new StringBuffer();

        // Only used rows are written. Every entry is followed by a trailing comma, and the one
        // after the last entry is dropped below; for example "a.jar,true,*p.jar,false".
        for(Iterator i = model.dataVector.iterator(); i.hasNext();) {
            EAPILibrary lib = (EAPILibrary)i.next();

            if (lib.isUsed()) {
              if (lib.isPluggable())
                buffer.append('*');
              buffer.append(lib.getFilename());
              buffer.append(","); // $NON-NLS-1$
              buffer.append(lib.isBundled());
              buffer.append(","); // $NON-NLS-1$

            }
        }

        // An empty buffer gives null instead of an empty string.
        String value = buffer.length() > 0 ? buffer.substring(0, buffer.length() - 1) : null;
        debug.println(2, "EAPI project property value is {0}", value); // $NON-NLS-1$
        return value;
    }
    /** Reloads the list of libraries from the EAPI directory and the pluggable APIs. */
    public void readEAPIDirectory() {
        File eapiDir = new File(this.eapiDirectory);
        debug.println(2, "Reading EAPI directory {0}", this.eapiDirectory); // $NON-NLS-1$
        // Filter for eapi libraries
        FileFilter filter = new FileFilter() {
            public boolean accept(File pathname) {
                debug.println(3, pathname.getName());
                return pathname.getName().endsWith(JAR_FILE_EXTENSION);
            }
        };
        // listFiles returns null when the directory is missing or cannot be read; this is handled
        // below as zero libraries.
        File jars[] = eapiDir.listFiles(filter);
        debug.println(2, "Found {0} EAPI libraries.", (jars==null) ? 0 : jars.length); // $NON-NLS-1$

        EAPITableModel model = (EAPITableModel)eapiTable.getModel();
        // The table is rebuilt from scratch, so earlier Use and Bundle checkmarks are lost;
        // callers must reapply project defaults afterwards.
        model.dataVector.removeAllElements();
        if (jars != null) {
            for (int i = 0; i < jars.length; i++) {
                model.addAPI(new EAPILibrary(EAPILibrary.readAPIName(jars[i]), 
                                             EAPILibrary.readAPIVersion(jars[i]), 
                                             jars[i].getName(), 
                                             false, 
                                             false, 
                                             false));
            }
        }

	// now add in pluggable APIs
	PluggableAPIManager pm = PluggableAPIManager.getInstance();
	for (Iterator i = pm.getPluggableAPIs().iterator(); i.hasNext();) {
	    PluggableAPI api = (PluggableAPI)i.next();
	    // only APIs whose level has flag 8 set
	    if ((api.getLevel().getFlags() & 8) != 0) {
		File f = api.getFile();
		model.addAPI(new EAPILibrary(EAPILibrary.readAPIName(f), 
					     EAPILibrary.readAPIVersion(f),
					     f.getName(),
					     false,
					     false,
					     true));
	    }
	}

    }

    /**
     * Create the UI control for EAPI configuration.
     *
     * @return Component to display as configuration for eapi.
     */
    private Component setupUI() {
        eapiTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
        TableColumnModel cm = eapiTable.getColumnModel();
        EAPICellRenderer rend = new EAPICellRenderer();
        cm.getColumn(COLUMN_API).setCellRenderer(rend);
        cm.getColumn(COLUMN_BUNDLE).setCellRenderer(rend);

        // Fix width for the checkboxes in the first and last columns.
        cm.getColumn(COLUMN_USE).setMaxWidth(columnWidths[COLUMN_USE]);
        cm.getColumn(COLUMN_BUNDLE).setMaxWidth(columnWidths[COLUMN_BUNDLE]);

        // Don't allow resizing of the first two columns
        cm.getColumn(COLUMN_USE).setResizable(false);
        cm.getColumn(COLUMN_API).setResizable(false);

        JScrollPane pane = new JScrollPane(eapiTable);
        pane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        pane.setViewportView(eapiTable);

        final JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(BorderLayout.CENTER, pane);
        JPanel buttons = new JPanel();
        JButton addButton = new JButton("Add"); // $NON-NLS-1$
        JButton deleteButton = new JButton("Delete"); // $NON-NLS-1$

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JFileChooser jfc = new JFileChooser();
                jfc.setFileFilter(new javax.swing.filechooser.FileFilter(){
                    public boolean accept(File pathname) {
                        // Display only jar files and directories
                        return pathname.getName().endsWith(JAR_FILE_EXTENSION) || pathname.isDirectory();
                    }
                    public String getDescription() {
                        return "jar files"; // $NON-NLS-1$
                    }
                });
                if (jfc.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) {
                    try {
                        // Copy failures are only printed; the list is reloaded either way.
                        copy(jfc.getSelectedFile(), new File(eapiDirectory+File.separator+jfc.getSelectedFile().getName()));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    readEAPIDirectory();
                    EAPITableModel model = (EAPITableModel)eapiTable.getModel();
                    model.fireTableDataChanged();
                }
            }
        }
        );

        deleteButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                int index = eapiTable.getSelectedRow();
                if (index == -1) return;
                EAPITableModel model = (EAPITableModel)eapiTable.getModel();
                // Column API returns the EAPILibrary for the row.
                EAPILibrary lib = (EAPILibrary)model.getValueAt(index, COLUMN_API);
                String filename = lib.getFilename();
                model.removeRow(index);
                // Asks the garbage collector to run, then tries the delete once. A file that is
                // locked or missing is left as it is.
                System.gc();
                File f = new File(eapiDirectory+File.separator+filename);
                f.delete();
                // Make sure the list is up to date
                readEAPIDirectory();
                model.fireTableDataChanged();
            }
        }
        );

        buttons.add(addButton);
        buttons.add(deleteButton);
        panel.add(BorderLayout.SOUTH, buttons);
        return panel;
    }

    /**
     * The streams are closed only when the copy succeeds; if an exception is thrown, they stay
     * open.
     */
    private void copy(File src, File dst) throws IOException {
        if (src.getCanonicalFile().equals(dst.getCanonicalFile())) return;
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Custom table model for displaying the list of available API
     * libraries available in the eapi directory.
     */
    private class EAPITableModel extends DefaultTableModel {

        private String eapiDirectory = null;
        private Class types [] = new Class [] {
            Boolean.class, Object.class, Boolean.class
        };

        protected String columnNames[] = new String[]{
            ToolkitResources.getString("EAPI_USE"), 
            ToolkitResources.getString("EAPI_DESCRIPTION"), 
            ToolkitResources.getString("EAPI_BUNDLE")
        };

        // Each row is an EAPILibrary
        protected Vector dataVector = new Vector();

        EAPITableModel(String eapiDir) {
            this.eapiDirectory = eapiDir;
        }

        void addAPI(EAPILibrary eapi) {
            dataVector.add(eapi);
        }

        /**
         * Matching relies on EAPILibrary.equals; project entries with no matching row are ignored.
         */
        void setDefaultsFromProject(Vector projectSelectedExtensions) {
            debug.println(2, "Setting defaults from project."); // $NON-NLS-1$
            // looking at selected libraries, set the checked flag to
            // true and bundle flag as in projectSelectedLibraries
            for (Iterator i=projectSelectedExtensions.iterator(); i.hasNext();) {
                EAPILibrary selectedEAPI = (EAPILibrary)i.next();
                for (Iterator j=dataVector.iterator(); j.hasNext();) {
                    EAPILibrary current = (EAPILibrary)j.next();
                    if (current.equals(selectedEAPI)) {
                        debug.println(3, "Found setting for {0}", selectedEAPI); // $NON-NLS-1$
                        current.setUsed(true);
                        current.setBundled(selectedEAPI.isBundled());
                        break;
                    }
                }
            }
        }

        public Class getColumnClass(int columnIndex) {
            return types [columnIndex];
        }

        /**
         * @return false for columnIndex == COLUMN_API.
         * If COLUMN_USE, returns true. If COLUMN_BUNDLE, returns true
         * if the EAPILibrary row has isUsed() true and is not pluggable.
         */
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Prevent editing for the name of the API
            if (columnIndex == COLUMN_API) return false;
            // The first column is always editable
            if (columnIndex == COLUMN_USE) return true;
            // The bundle column is only editable if the API is used and not pluggable
            EAPILibrary eapi = (EAPILibrary)dataVector.get(rowIndex);
            return eapi.isUsed() && !eapi.isPluggable();
        }

        public int getColumnCount() {
            return 3;
        }

        public int getRowCount() {
            return dataVector == null ? 0 : dataVector.size();
        }

        public String getColumnName(int column) {
            return columnNames[column];
        }

        /**
         * Only removes the row from the list; no table event is fired, so callers fire
         * fireTableDataChanged themselves.
         */
        public void removeRow(int row) {
            dataVector.remove(row);
        }

        /**
         * @return null if the columnIndex is not 0, 1 or 2.
         */
        public Object getValueAt(int row, int column) {
            switch (column) {
            case 0:
                return ((EAPILibrary)dataVector.get(row)).isUsed() ? Boolean.TRUE : Boolean.FALSE;
            case 1:
                return dataVector.get(row);
            case 2:
                return ((EAPILibrary)dataVector.get(row)).isBundled() ? Boolean.TRUE : Boolean.FALSE;
            default:
                return null;
            }
        }

        /**
         * The edited value is ignored and the flag is toggled instead, so each Boolean edit flips
         * the state. Clearing Use also clears Bundle, which keeps a bundled library always a used
         * one.
         */
        public void setValueAt(Object value, int row, int column) {
            EAPILibrary eapi = (EAPILibrary)dataVector.get(row);
            if (value instanceof Boolean) {
                if (column == 0) {
                    eapi.setUsed(!eapi.isUsed());
                    if (!eapi.isUsed()) {
                        eapi.setBundled(false);
                    }
                }
                if (column == 2) {
                    eapi.setBundled(!eapi.isBundled());
                }
                fireTableRowsUpdated(row, row);
            }
        }
    } // end class EAPITableModel

    /**
     * Custom Cell Renderer to enable/disable display of names of eapi libraries.
     */
    private class EAPICellRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            // Get default component first
            TableCellRenderer def = table.getDefaultRenderer(table.getColumnClass(column));
            Component comp = def.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            // Set enabled/disabled according to whether the name was checked for usage
            if (column != COLUMN_USE) {
                EAPILibrary eapi = (EAPILibrary)table.getModel().getValueAt(row, COLUMN_API);
                // Last column - disable unless used and not pluggable
                if (column == COLUMN_BUNDLE) {
		    comp.setEnabled(eapi.isUsed() && !eapi.isPluggable());
                } else {
		    comp.setEnabled(eapi.isUsed());
		}
            } else {
                comp.setEnabled(true);
            }
            return comp;
        }
    }
}
