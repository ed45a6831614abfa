package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.DevicePropertyManager;
import com.sun.kvem.environment.EmulatorAction;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.environment.ToolkitFiles;
import com.sun.kvem.util.PathUtils;
import com.sun.kvem.util.WindowUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The abstract class for a configuration structure
 *
 */
public abstract class AbstractConfiguration implements EmulatorAction {
    /** Constant for the device property key naming the Preferences UI class.
     */
    public static final String KVEM_PREF_UI = "preferences.ui";

    public static final String DEFAULT_PREF = 
        "com.sun.kvem.preferences.DefaultPreferences";

    private static final String[] TraceComponents = new String[] {
	"kvem.trace.gc",
	"kvem.trace.class",
	"kvem.trace.exceptions",
	"kvem.trace.calls" 
    };

    private static final Debug debug = Debug.create(AbstractConfiguration.class);

    /**
     * The flag to indicate if the preferances application is running
     * in standalone frame
     */
    protected static boolean standalone = false;
    /**
     * The flag to terminate the preferences application.
     * Used in standalone mode
     */
    protected static boolean exitAtEnd = false;
    /**
     * The name of the persistent pereference storage
     */
    protected final static File preferencesLocation = 
            new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH);
    /**
     * The AWT windows that represent the preferences UI 
     */
    protected Window window;
    /**
     * The top level frame that is the parent of the preferencesUI
     */
    protected JFrame parentFrame;
    /**
     * The flag that is set if some properties have been changed
     */
    protected boolean preferencesChanged = false;     
    /**
     * The default properties that come from the storage or defaults
     */
    protected PropertiesFile preferences;
    /**
     * Configuration of the emulator for which we set preferences
     */
    protected ProfileConfiguration configuration;
    /**
     * The currently selected device name
     */
    private String selectedDevice;
    /**
     * The table of device specific preferences UI
     */
    protected Hashtable devicePrefs = new Hashtable();
    /**
     * The table of device to emulators mapping
     */
    protected Hashtable deviceEmulators = new Hashtable();
    /**
     * The Hashtable of UI comonents, its keys are components' names
     */
    protected Hashtable uiNames = new Hashtable();
    /**
     * The list of supported devices
     */
    protected String[] devices;
    /**
     * The panel that is the parent of device specific UI
     */
    private JPanel prefPanel;
    
    /**
     * Constructor
     * @param parent the parent frame
     * @param configuration the configuration of the emulator
     * @param devices the list of supported devices
     */
    public AbstractConfiguration(JFrame parent,
                         ProfileConfiguration configuration,
			 String[] devices
                         ){
        parentFrame = parent;
        this.configuration = configuration;

        //
        // Look for the properties in the persistent storage
        //
        try {
            // Without a readable preferences file, the configuration starts from an empty property
            // set.
            preferences = new PropertiesFile(preferencesLocation);
        } catch (IOException e) {
            // No persistent storage was present, no need for anything
            preferences = new PropertiesFile();
        }
        // Stored preferences are applied to the configuration at construction, before any UI
        // exists.
        configuration.setFromProperties(preferences.getPropertiesList());
	this.devices = devices;

    }

    /**
     * Handle the Cancel event of the UI
     */
    public void cancel() {
        // Discards pending changes. The VM exits only when exitAtEnd is set.
        preferencesChanged = false;
        window.setVisible(false);
        if (exitAtEnd) {
            System.exit(0);
        }
    }

    /**
     * Check if the UI frame is visible
     * Used by the toolbar instructing it whether the UI should be closed
     * or cancelled in a request to terminate the toolbar
     * @return true if the UI frame is visible
     */
    public boolean isVisible() {
        // window stays null until createUI has run.
        if (window == null) {
            return false;
        } else {
            return window.isVisible();
        }
    }

    /**
     * Get the name of the icon to use for this window
     */
    protected String getIconName() {
        return "preferences_16.png";
    }
    
    /**
     * Provides implementation of EmulatorAction.edit()
     * @return the status wether configuration changed 
     */
    public boolean edit() {

        //
        // recover possibly changing properties
        //
        Properties props = preferences.getPropertiesList();
        //
        //
        // Set the configuration's properties
        //
        configuration.setIntoProperties(props);
        preferences.setPropertiesList(props);

        createUI();
        preferencesChanged = false;
        // The returned flag reflects the user's edits only if setVisible blocks until the window
        // closes, as it does for a modal dialog.
        window.setVisible(true);
        return preferencesChanged;
    }

    /**
     * Provides implementation of EmulatorAction.close()
     */
    public void close() {
	cancel();
    }

    /**
     * Handle the OK event of the UI
     */
    public void ok() {
        // When updateUserChanges rejects the input, the window stays open and nothing is saved.
        // Exiting here needs both standalone and exitAtEnd.
        if (updateUserChanges()) {
            window.setVisible(false);
	    save();
            
	    if (standalone && exitAtEnd) {
		System.exit(0);
	    }
        }
    }

    /**
     * Persist changed properties
     */
    protected void save() {
    }

    /**
     * Allows to set visibility of selected component of UI
     */
    public void setVisibleComponents(String sections, String names,
				     boolean visible) {
	// names is a comma-separated list. With sections null, the names are looked up among all UI
	// components. Otherwise sections must be a key of devicePrefs.
	StringTokenizer st = new StringTokenizer(names, ",");
	String[] _names = new String[st.countTokens()];

	for (int i = 0; i < _names.length; i++) {
	    _names[i] = st.nextToken();
	}

	if (sections == null) {
	    for (int i = 0; i < _names.length; i++) {
		Component c = (Component)uiNames.get(_names[i]);
		if (c != null) {
		    c.setVisible(visible);
		}
	    }
	} else {
	    PreferencesUI pref = (PreferencesUI)devicePrefs.get(sections);
	    pref.setVisibleComponents(_names, visible);
	}
    }

    /**
     * To be overriden to create preferences window
     */
    protected abstract void createUI();

    /**
     * To be overriden to get panel of buttons
     */
    protected abstract JPanel getButtonPanel();

    /**
     * To be overridden to provide top label for the window
     */
    protected abstract String getTopLabel();

    /**
     * To be overridden to provide accessible description for the window
     */
    protected abstract String getAccessibleDescription();
    /**
     * To be overridden to provide accessible name for the window
     */
    protected abstract String getAccessibleName();
    
    /**
     * To be overridden to provide local Panel (preferences UI)
     */
    protected abstract JPanel getPanel(PreferencesUI prefUI);

    /**
     * Initiates the Hashtable of device specific Preferences
     * @param deviceList list of target devices
     */
    protected Dimension initPrefClasses(String[] deviceList) {

	// Devices without a preferences.ui entry share one ExtensionPreferences instance, which is
	// measured once. The result is the largest width and height over all panels. For example,
	// 300x200 and 250x260 give 300x260.
	PreferencesUI pref = null;
	PreferencesUI oldPref = null;
	int height = 0;
	int width = 0;

	for (int i = 0; i < deviceList.length; ++i) {
	    Properties props = ProfileEnvironment.getDeviceProperties(deviceList[i]);
	    String className = props.getProperty(KVEM_PREF_UI);
	    if (className == null) {
		if (oldPref == null) {
		    oldPref = new ExtensionPreferences(preferences.getProperties());
		    
		    Dimension d = getPanel(oldPref).getPreferredSize();
		    
		    height = Math.max(height, d.height);
		    width = Math.max(width, d.width);
		}
		pref = oldPref;
	    } else {
		pref = loadClass(className, props);
		
		Dimension d = getPanel(pref).getPreferredSize();
		
		height = Math.max(height, d.height);
		width = Math.max(width, d.width);
	    }
	    debug.println(3, "Adding prefs : {0} -> {1}",
			  pref.getName(), pref);

	    // Entries are keyed by getName(), so devices whose preferences report the same name share
	    // one entry.
	    devicePrefs.put(pref.getName(), pref);
	    deviceEmulators.put(deviceList[i], pref.getName());
	}

	return new Dimension(width, height);
    }


    /**
     * Loads a class representing custom Preferences UI
     */
    private PreferencesUI loadClass(String pref, Properties props) {

	// The custom class must have a (Properties, Properties) constructor, taking the user
	// preferences and then the device properties. Any failure is logged and null is returned.
	try {
	    ClassLoader mcl = makeClassLoader(props);
	    Class c = mcl.loadClass(pref);
	    debug.println(3, "Loading class : {0} -> {1}",
			  pref, c);
	    return (PreferencesUI) (
	      c.getConstructor(new Class[]{Properties.class, Properties.class}))
		.newInstance(new Object[]{ preferences.getProperties(), props });
	} catch (Exception e) {
	    debug.exception(1, e);
	}
	return null;
    }

    /**
     * Makes class loader according to custom kvem.class.path
     */
    ClassLoader makeClassLoader(Properties props) {
	String from_toolkit = 
	    ToolkitDirs.LIB + "kvem.jar";
	debug.println(2,
		      "Emulator base class path = \n  {0}",
		      from_toolkit);

	String from_device = props.getProperty("kvem.class.path");
	debug.println(2, 
		      "Emulator custom class path = \n  {0}",
		      from_device);

	// Device-specific entries come before kvem.jar, so they are searched first.
	String cp = from_device + File.pathSeparator + from_toolkit;

	String[] path = PathUtils.parsePathElements(cp);
	
	URL[] urls = new URL[path.length];
	for (int i = 0; i < urls.length; i++) {
	    urls[i] = DevicePropertyManager.getResource(props, path[i]);
	}
	debug.println(1, "Emulator class path is {0}", urls);

	return new URLClassLoader(urls);
    }

    /**
     * Sets the icon for this window
     */
    protected void setWindowIcon() {
        String path = ToolkitDirs.LIB + "images" + File.separator;

        // Requires window to be a JFrame.
        WindowUtils.setFrameIcon((JFrame)window, path + getIconName());
    }
    
    protected boolean updateUserChanges() {
        return true;
    }

    public void run() {
	// Marks standalone mode, which ok() checks before exiting.
	standalone = true;
	edit();
    }

}
