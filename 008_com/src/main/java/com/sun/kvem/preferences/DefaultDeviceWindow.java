package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.EmulatorAction;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.WindowUtils;

import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.accessibility.AccessibleContext;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * A UI that sets the default device for emulators.
 * The default device is used when no other device is specified.
 * This window allows the user to select that default.
 *
 */
public class DefaultDeviceWindow implements EmulatorAction{

    /**
     * Resource key of the preferences UI entry; not read in this class.
     */
    public static final String KVEM_PREF_UI = "preferences.ui";
    public static final String DEFAULT_PREF = "com.sun.kvem.preferences.ExtensionPreferences";

    /**
     * Debug output for this class; exception traces go out at level 1, saved notices at 3 and the
     * property dump at 4.
     */
    private final static Debug debug = Debug.create(DefaultDeviceWindow.class);
    // Are we running as a stand alone app?
    private static boolean standalone = false;

    // Are we supposed to exit the application at the end?
    private static boolean exitAtEnd = false;

    // The file in which this preferences will be stored
    private final static File preferencesLocation = new File(ToolkitDirs.LIB,
	"emulator.properties");

    // The window that we are using to display this information
    private Window window;

    // The parent frame of this window. Can be null
    protected JFrame parentFrame;

    // Have the preferences changed
    private boolean preferencesChanged = false;

    /**
     * The properties file where the preferences are saved.
     */
    private PropertiesFile preferences;

    /**
     * The Default emulator UI properties.
     */
    private ProfileConfiguration configuration;

    /** The default device currently stored in the preferences file.
     */
    private String defaultDevice;

    /**
     * Combo box listing the available devices.
     */
    private JComboBox deviceChoice;

    /**
     * The list of available devices for the configuration.
     */
    private String[] devices;

    /**
     * Create a new DefaultDeviceWindow.
     *
     * @param parent The parent frame for this window.
     * (if not running stand alone).
     * @param configuration The configuration that is requesting this property editing.
     * @param devices The devices the user can choose from.
     */
    public DefaultDeviceWindow(
	JFrame parent, ProfileConfiguration configuration, String[] devices) {
	// A null parent makes createUI build a top-level JFrame instead of a modal dialog.
	this.parentFrame = parent;
	this.configuration = configuration;
	
	try{
	    // If the preferences file cannot be read, preferences stays null, and later calls to edit
	    // or ok that use it will fail.
	    preferences = new PropertiesFile(preferencesLocation);
	    this.configuration.setFromProperties(preferences.getPropertiesList());
	}catch (IOException ioe){
	    debug.exception(1, ioe);
	}

	this.devices = devices;
    }

    /**
     * Invoked when the application is launched outside the GUI.
     *
     * @param args Not used
     */
    public static void main(String[] args) throws IOException {
	// Are we running stand alone?
	standalone = true;
	// Exit the application at the end
	DefaultDeviceWindow.exitAtEnd = true;

	// We need a default emulator
	ProfileConfiguration configuration =
	    (ProfileConfiguration)new ProfileEnvironment().createConfiguration();

	// The device list is taken before the saved file is applied, so it comes from the freshly
	// created configuration.
	String[] devices = configuration.getDeviceList();
	configuration.setFromProperties(
	    new PropertiesFile(preferencesLocation).getPropertiesList());

	// No parent frame is passed, so the window is a JFrame whose close box calls cancel.
	DefaultDeviceWindow dw = new DefaultDeviceWindow( null, configuration, devices );
	// With a JFrame this returns once the window is shown; the program ends through System.exit in
	// ok or cancel.
	dw.edit();
    }

    /**
     * The "ok" toolbar button was pressed.
     * Hide the properties window and save the properties.
     *
     * Note: This method should not be private.  If it is, the reflector
     * object that monitors user button pressess won't work.
     */
    public void ok() {
	// Reset first, so the flag reflects only the selection made in this visit.
	preferencesChanged = false;
	// Before leaving we have to check each property to see wether the
	// values in the properties object are the latest or not.
	String selectedDevice = (String)deviceChoice.getSelectedItem();
	// Only a selection that differs from the device last read from disk is written. A null
	// selection, as with an empty device list, leaves the property untouched.
	if (selectedDevice != null && !selectedDevice.equals(defaultDevice)){
	    preferences.setProperty("kvem.device", selectedDevice);
	    preferencesChanged = true;
	}

	// DEBUG
	if (debug.level(4)) {
	    // Walks every key in the preferences list, not only kvem.device.
	    Properties props = preferences.getPropertiesList();
	    Enumeration keys = props.keys();

	    while(keys.hasMoreElements()) {
		Object key = keys.nextElement();
		// Output
		debug.println(4,
		    key + " - " + props.get(key));
	    }
	}

	// Get the properties
        configuration.setFromProperties(preferences.getPropertiesList());

	// Hide the window
	window.setVisible(false);
	// Save the new prefs
	save();

	// Exit if we are running stand alone
	if (standalone && exitAtEnd)
	    System.exit(0);
    }

    /**
     * The "cancel" toolbar button was pressed. Hide the properties
     * window and do not save or set any values.
     *
     * Note: This method should not be private.  If it is, the reflector
     * object that monitors user button pressess won't work.
     */
    public void cancel() {
	// Nothing is copied back, so the configuration keeps its previous values.
	preferencesChanged = false;
	// Hide the window
        window.setVisible(false);
	// Only exitAtEnd is checked here, unlike ok, so cancel exits even if run() has set standalone.
	if (exitAtEnd)
	    System.exit(0);
    }

    /**
     * Edit the preferences information.
     *
     * @return true If the preferences were changed.
     */
    public boolean edit() {
	// Pushes the configuration's current values into the property list before the UI reads
	// kvem.device from it.
	Properties properties = preferences.getPropertiesList();
        configuration.setIntoProperties(properties);
	preferences.setPropertiesList(properties);

	// Create the UI
	createUI();

	// Show the window
	preferencesChanged = false;
	// For the modal JDialog this call blocks until ok or cancel hides the window, so the flag
	// returned below reflects the user's choice.
	window.setVisible(true);

	// Only meaningful after a blocking modal show; with a JFrame it is still false here.
	return preferencesChanged;
    }

    /**
     * Save the configuration to a file.
     */
    private void save(){
	// Default preferences
	try{
        // Open the preferences file
            preferencesLocation.delete();
            // The existing file is deleted first, so the file is written from scratch.
            OutputStream out = new FileOutputStream(preferencesLocation);
            try{
                // Save the configuration
                preferences.save(out);
                // Reached only when preferences.save returns without an exception.
                debug.println(3, "DefaultDeviceWindow saved ...");
            }finally{
                // Closing in finally releases the stream even when writing fails.
                out.close();
            }
        }catch(IOException e){
            // Write failures are only printed; the in-memory configuration already holds the new
            // values.
            System.out.println("Failed to write to the file " + e.getMessage());
        }
    }

    /**
     * Create the UI.
     * This window will contain the device selection and
     * a panel with the OK and Cancel buttons.
     */
    private void createUI() {
	// A parent frame gives a modal dialog; without one, a resizable-off frame with its own icon
	// and close handling is built.
	if (parentFrame != null) {
	    window = new JDialog(parentFrame, true);
	    ((JDialog)window).setTitle(
		ToolkitResources.getString("DEFAULT_DEVICE"));
	} else {
	    window = new JFrame(ToolkitResources.getString("DEFAULT_DEVICE"));
	    ((JFrame)window).setResizable(false);
	    // Listen for window closing events
	    window.addWindowListener(new WindowAdapter() {
		// Closing the frame counts as cancel, so nothing is saved.
		public void windowClosing(WindowEvent evt) {
		    // Call the cancel method
		    cancel();
		}
	    });
	    // LIB is joined directly to "images", so it must already end with a separator.
	    String fileName = ToolkitDirs.LIB +
		"images" + File.separator +
		"defdev.gif";
	    WindowUtils.setFrameIcon((JFrame)window, fileName);
	}

	// Fixed English accessible texts, not taken from ToolkitResources.
	AccessibleContext ac = window.getAccessibleContext();
	ac.setAccessibleName("Default Device selection");
	ac.setAccessibleDescription("Select the default device to be used"
	    + " when no other device is specified");
	


	// Set the toolkit Look&Feel only when running standalone
	if(exitAtEnd) { // Proxy for standalone invocation
	    // Only the standalone path changes the look and feel, so a host GUI keeps its own.
	    WindowUtils.setLookAndFeel();
	}
	try{
	    // Reads the file again, so defaultDevice is the value on disk, not the in-memory one ok
	    // compares against.
	    PropertiesFile currentPreferences = new PropertiesFile(preferencesLocation);
	    Properties currentProps = currentPreferences.getPropertiesList();

	    // Null when the key is absent; then any selection counts as a change in ok.
	    defaultDevice = currentProps.getProperty("kvem.device");
	}catch(IOException ioe){
	}
	// Rebuilt on every edit, so each call gets fresh components.
	deviceChoice = new JComboBox(devices);

	// Initialize it with the current device
	String device = preferences.getProperty("kvem.device");
	// A device not in the list leaves the combo box's own default selection.
	deviceChoice.setSelectedItem(device);
	// Layout the chooser
	Box chooserRow = Box.createVerticalBox();
	// 10-pixel top margin; a matching strut follows the row.
	chooserRow.add(Box.createVerticalStrut(10));
	Box horiz = Box.createHorizontalBox();
	// 30-pixel left margin, mirrored on the right.
	horiz.add(Box.createHorizontalStrut(30)); // Margin
	// Glue pushes the label and chooser to the right when the row is wider.
	horiz.add(Box.createGlue());
	// Label
	JLabel label = new JLabel(
	    ToolkitResources.getString("DEFAULT_DEVICE")+": ");
	horiz.add(label);
	// Ties the label to the combo box for accessibility.
	label.setLabelFor(deviceChoice);
	// Chooser
	horiz.add(deviceChoice);
	horiz.add(Box.createHorizontalStrut(30)); // Margin
	chooserRow.add(horiz);
	chooserRow.add(Box.createVerticalStrut(10));
	((RootPaneContainer)window).getContentPane().add("North", chooserRow);

	// Create bottom button panel
	JButton okButton = new JButton(ToolkitResources.getString("OK"));
	okButton.setToolTipText(ToolkitResources.getString("OK_HELP"));
	// Mnemonics take the first character of the shortcut string, so an empty resource would throw.
	okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));
	// The action command names the public method ActionReflector calls, here ok().
	okButton.setActionCommand("ok");;
	JButton cancelButton = new JButton(ToolkitResources.getString("CANCEL"));
	cancelButton.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
	cancelButton.setMnemonic(
	    ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));
	// Maps to cancel(); renaming either method breaks the button.
	cancelButton.setActionCommand("cancel");
	JPanel bottom = new JPanel();
	bottom.setLayout(new FlowLayout(FlowLayout.RIGHT));
	bottom.add(okButton);
	bottom.add(cancelButton);
	((RootPaneContainer)window).getContentPane().add("South", bottom);

	// One reflector serves both buttons, dispatching by action command.
	ActionReflector listener = new ActionReflector(this);
	okButton.addActionListener(listener);
	cancelButton.addActionListener(listener);

	// Go ahead and size the window now
	window.pack();
	// Place this window reasonably
        WindowUtils.center(window, parentFrame);
    }

    // EmulatorAction implementation follows
    public String getDisplayName(){
	// Menu label for this action.
	return ToolkitResources.getString("SELECT_DEVICE");
    }

    public void run(){
	// Marks standalone, so a later ok would exit only if exitAtEnd is also set.
	standalone = true;
	edit();
    }
}
