/*
 * Lets the user choose which APIs listed in the toolkit's api.properties file are included. The
 * constructor reads that file into the static apiNames array and builds one BooleanProperty editor
 * per API, all bound to the static apiProp table keyed by API name. setProperties fills apiProp
 * from the kvem.api.exclude entry (every API true, then each listed name false) and refreshes the
 * editors. getProperties writes the unchecked names back into that entry, and getConfigurationGUI
 * lays the same editors out as a column of checkboxes.
 */
package com.sun.kvem.extension.modules;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ExtensionModuleConfigurationGUI;
import com.sun.kvem.extension.ExtensionModuleManager;
import com.sun.kvem.preferences.BooleanProperty;
import com.sun.kvem.preferences.EditableProperty;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JComponent;

public class APIExtension extends ExtensionModule {
    private static final Debug debug = Debug.create(APIExtension.class);
    private static final String DELIM = ";";
    /**
     * Static, so each new instance replaces the names seen by every other instance.
     */
    private static String[] apiNames;
    /**
     * Holds "true" or "false" per API name; the editors read and write this table, not the
     * properties passed to setProperties.
     */
    private static Properties apiProp;
    /**
     * One editor per entry of apiNames, in the same order; the GUI disables index 0.
     */
    private EditableProperty[] propertyEditors;
    protected final Properties properties = new Properties();

    /**
     * Dialog page that works on the outer instance's propertyEditors, so it shares state with the
     * module's setProperties and getProperties.
     */
    class ConfigurationGUI extends ExtensionModuleConfigurationGUI {
        /**
         * Constructor.
         * 
         */
        public ConfigurationGUI() {
            super(APIExtension.this);
            setLayout(new BorderLayout());
        }

        /**
         * Set user's preferences to the GUI.
         * 
         */
        public void setProperties(Properties properties) {
            // The argument is ignored; each editor reloads from the table it was built on,
            // apiProp.
            for (int i = 0; i < propertyEditors.length; ++i) {
                propertyEditors[i].initializeComponent();
            }
        }

        /**
         * Commit user's changes
         * 
         */
        public void commitProperties() {
            // Pushes each checkbox state to its editor's backing preferences; getProperties reads
            // the editors directly.
            for (int i = 0; i < propertyEditors.length; i++) {
                propertyEditors[i].updatePreferences();
            }
        }

        /**
         * Validate user's changes
         * 
         */
        public void validateData() throws DataNotValidException {
            // Stops at the first invalid editor and reports its component and message, so the
            // dialog can point at it.
            for (int i = 0; i < propertyEditors.length; i++) {
                if (!propertyEditors[i].isValid()) {
                    JComponent component = propertyEditors[i].getComponent();
                    String errorMessage = propertyEditors[i].getErrorMessage();
                    throw new DataNotValidException(component, errorMessage);
                }
            }
        }
    }

    /**
     * File name filter, accepts only ZIP files.
     * 
     */
    static class ZipFilter implements FilenameFilter {
        /**
         * Accept a file thath ends with .zip
         * 
         */
        public boolean accept(File dir, String name) {
            // Case-insensitive: "Lib.ZIP" is accepted, "lib.zip.bak" is not.
            return name.toLowerCase().endsWith(".zip");
        }
    }

    public APIExtension(ExtensionModuleManager extensionModuleManager) {
        super(extensionModuleManager);
        debug.println(3, "Constructor");
        // Must run in the constructor: setProperties, getProperties and getConfigurationGUI all
        // index propertyEditors, which stays null until this call.
        createPropertyEditors();
    }

    public String getDescription() {
        return ToolkitResources.getString("API_EXT_DESC");
    }

    public String getLabel() {
        return ToolkitResources.getString("API_EXT_LABEL");
    }

    public int getMnemonic() {
        // Takes the first character of the resource string; an empty string would throw
        // StringIndexOutOfBoundsException.
        return ToolkitResources.getString("API_EXT_LABEL_SHORTCUT").charAt(0);
    }

    public String getName() {
        return ToolkitResources.getString("API_EXT_NAME");
    }

    public Utility[] getUtilities() {
        // No utilities; callers get null, not an empty array.
        return null;
    }

    public void callUtility(String utility) {
    }

    public void setProperties(Properties props) {
        debug.println(3, "setProperties>>{0}", props);
        // Fills apiProp before the editors re-read it, so the checkboxes show the exclude list
        // just loaded.
        initAPIProperties(props);
        for (int i = 0; i < propertyEditors.length; ++i)
            propertyEditors[i].initializeComponent();
    }

    /**
     * Store the list of APIs that have been deselected into the given
     * properties as a DELIM-separated exclude list.
     */
    public void getProperties(Properties props) {
        String key;
        boolean include;

        //  add all props which has been set to false.
        StringBuffer sb = new StringBuffer();
        debug.println(3, "getProperties(1)>>{0}", apiProp);

        // Reads the live checkbox state. Example: editors a=true, b=false, c=false build "b;c;",
        // which the truncation below turns into "b;c"; with nothing unchecked the entry becomes
        // the empty string.
        for (int i = 0; i < propertyEditors.length; i++) {
            key = propertyEditors[i].getKey();
            // The cast holds because createPropertyEditors builds only BooleanProperty editors.
            include = ((BooleanProperty) propertyEditors[i]).getBoolean();
            if (!include) {
                sb.append(key);
                sb.append(DELIM);
            }

        }

        if (sb.length() > 0) {
            sb.setLength(sb.length() - 1); // truncate the last DELIM
        }

        props.setProperty("kvem.api.exclude", sb.toString());
        debug.println(3, "getProperties(2)>>{0}", props);
    }

    /**
     * Build an array of all available APIs found in the toolkit api location.
     * Move any CLDC APIs to the top of the list, and move any MIDP APIs to
     * the second position. Then create a BooleanProperty editor for each API,
     * which will be used for all future UI creation.
     */
    private void createPropertyEditors() {

        try {
            // Only the keys of api.properties are used here; their values are ignored.
            Properties prop = new PropertiesFile(new File(
                    ToolkitDirs.API + "api.properties")).getProperties();
            apiNames = new String[prop.size()];
            // Properties enumerates keys in hash order, so the swaps below are what place CLDC and
            // MIDP entries first.
            Enumeration apiEnum = prop.keys();
            String temp;
            int i = 0;
            while (apiEnum.hasMoreElements()) {
                apiNames[i] = (String) apiEnum.nextElement();
                // A cldcapi key found later is swapped into slot 0, moving the previous first key
                // to position i. Example: keys x, cldcapi1 become cldcapi1, x.
                if ((i != 0) && apiNames[i].startsWith("cldcapi")) {
                    temp = apiNames[0];
                    apiNames[0] = apiNames[i];
                    apiNames[i] = temp;
                }
                // only swap with an already filled second slot
                if ((i > 1) && apiNames[i].startsWith("midpapi")) {
                    // Checked after the CLDC swap, so a midpapi key just displaced from slot 0 is
                    // still moved to slot 1; a midpapi key read at position 1 stays put.
                    temp = apiNames[1];
                    apiNames[1] = apiNames[i];
                    apiNames[i] = temp;
                }
                i++;
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves no APIs, so getConfigurationGUI returns null.
            apiNames = new String[0];
        }

        // A fresh table on each construction; editors of earlier instances keep the old one.
        apiProp = new Properties();
        propertyEditors = new EditableProperty[apiNames.length];
        debug.println(1, "apiProp = {0}", apiProp);
        for (int i = 0; i < apiNames.length; i++) {
            // The label comes from the resource keyed by the upper-cased API name; the property
            // key is the name itself.
            propertyEditors[i] = new BooleanProperty(apiProp,
                    ToolkitResources.getString(apiNames[i].toUpperCase()),
                    apiNames[i]);
            propertyEditors[i].initializeComponent();
        }
        debug.println(1, "editors = {0}", (Object) propertyEditors);
    }

    protected void createGUI(Container container,
            EditableProperty[] propertyEditors) {
        debug.println(1, "createGUI>>editors = {0}", (Object) propertyEditors);
        // Index 0 is disabled below, so the array must not be empty; getConfigurationGUI ensures
        // this. After reordering, slot 0 holds a cldcapi entry when one exists.
        Box panel = Box.createVerticalBox();
        for (int i = 0; i < propertyEditors.length; i++) {
            panel.add(propertyEditors[i].createUI());
        }

        // force to disable the first checkbox(CLDC API).
        propertyEditors[0].setEnabled(false);

        container.add(panel, BorderLayout.NORTH);
    }

    /**
     * Mark every known API as included, then mark those listed in the
     * exclude list of the given properties as excluded.
     * 
     * @param props
     */
    private void initAPIProperties(Properties props) {
        // Null when the entry is absent, which leaves every API included.
        String match = props.getProperty("kvem.api.exclude");
        debug.println(1, "api exclude list = {0}", match);

        for (int i = 0; i < apiNames.length; i++) {
            // Reset first, so a name dropped from the exclude list becomes true again.
            apiProp.setProperty(apiNames[i], "true");
        }

        debug.println(1, "api properties = {0}", apiProp);
        if (match != null) {
            // StringTokenizer skips empty tokens, so "a;;b" excludes a and b; names not in
            // apiNames are stored too but have no editor.
            StringTokenizer st = new StringTokenizer(match, DELIM);
            while (st.hasMoreTokens()) {
                apiProp.put(st.nextToken(), "false");
            }
        }

    }

    public ExtensionModuleConfigurationGUI getConfigurationGUI() {
        debug.println(3, "getConfigurationGUI");

        //  there are no APIs.
        if (apiNames.length == 0) {
            // No page is offered when api.properties yielded no names.
            return null;
        }

        ConfigurationGUI gui = new ConfigurationGUI();
        // Reuses the module's editors on each call, so every page built shows and changes the same
        // state.
        createGUI(gui, propertyEditors);
        return gui;
    }

}
