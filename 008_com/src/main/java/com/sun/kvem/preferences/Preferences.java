/*
 * Runs and backs the emulator preferences window. main builds a profile configuration, overlays
 * the properties saved at preferencesLocation, validates the keep-alive arguments and starts the
 * connection, applies any -Xexclude options, and then calls edit(). Each device's PreferencesUI
 * supplies its configuration panel, and the OK and Cancel buttons are routed through an
 * ActionReflector. updateUserChanges validates every device, copies its edits into the inherited
 * preferences properties and pushes them into the configuration. save writes those same properties
 * back to preferencesLocation.
 */
package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.KeepAliveConnection;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.Utils;

import java.awt.FlowLayout;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The main class of the com.sun.kvem.preferences Java Application.
 * Takes responsibility for constructing the gui, etc. 
 * Most of the task of building the UI is delegated to the passed-in
 * UI elements.
 */
public class Preferences extends AbstractConfiguration {
    
    private static final Debug debug = Debug.create(Preferences.class);

    public Preferences(JFrame parent,
               ProfileConfiguration configuration, 
               String[] devices) {	
    super(parent, configuration, devices);
    }

    
    public static void main(String[] argv) throws IOException {
	// Both inherited static flags are set first, so every later step, including the constructor
	// and edit(), sees a standalone run.
	standalone = true;
	exitAtEnd = true;
	ProfileConfiguration prof = 
            (ProfileConfiguration)((new ProfileEnvironment()).createConfiguration());
	String[] devices = prof.getDeviceList();

	// Values saved at preferencesLocation override the defaults of the new configuration before
	// the window is built from it.
	PropertiesFile pf = new PropertiesFile(preferencesLocation);
	prof.setFromProperties(pf.getPropertiesList());
	
	// Arguments that fail the keep-alive check end the process with status 1 before any connection
	// or window is created.
	if (!Utils.validateKeepAliveArgs("prefs", argv))
	    System.exit(1);

	String[] xargv;
	KeepAliveConnection ka = new KeepAliveConnection();
	xargv = ka.processArgv(argv);
        // The exit callback is registered before run() is started.
        ka.setCallback(KeepAliveConnection.CALLBACK_EXIT);
        ka.run();

	debug.println(1,
		"Running Preferences, argv = {0}", xargv);         
	Preferences mw = new Preferences(null, prof, devices);
        for(int i = 0; i < xargv.length; i++) {
            debug.println(2, "Parsing {0}", xargv[i]);
            // "-Xexclude:devA:xyz" gives device devA and list xyz, while "-Xexclude:xyz" has no
            // colon and passes a null device. Only the first colon splits, so any later colons
            // stay in the list part.
            if (xargv[i].startsWith("-Xexclude:")) {
                String val = xargv[i].substring("-Xexclude:".length());
                int colon = val.indexOf(":");
                if (colon == -1) {
                    mw.setVisibleComponents(null, val, false);
                } else {
                    String devname = val.substring(0, colon);
                    String propml = val.substring(colon+1);
                    mw.setVisibleComponents(devname, propml, false);
                }
            }
        }
        // All exclusions are applied before edit() runs.
        mw.edit();
    }

    protected String getAccessibleDescription() 
    {
	return "A window for editing emulator preferences";
    } 

    protected String getAccessibleName() 
    {
	return "Emulator preferences window";
    } 

    /**************************************************************************
     **************************************************************************
     * Overriding Parent Methods
     **************************************************************************
     **************************************************************************/

    protected JPanel getPanel(PreferencesUI jdevice)
    {
	// Shows the device's configuration panel rather than its utility panel.
	return jdevice.getConfigPanel();
    }
    
    protected JPanel getButtonPanel() 
    {
	JButton okButton = new JButton(ToolkitResources.getString("OK"));
	okButton.setToolTipText(ToolkitResources.getString("OK_HELP"));
	// charAt(0) takes the first character of each shortcut resource, so those resources must be
	// non-empty.
	okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));

	JButton cancelButton = new JButton(ToolkitResources.getString("CANCEL"));
	cancelButton.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
	cancelButton.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));	

	
	// The reflector bound to this object receives these command strings from the two buttons.
	okButton.setActionCommand("ok");
	cancelButton.setActionCommand("cancel");
	
	JPanel panel = new JPanel();
	panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
	panel.add(okButton);
	panel.add(cancelButton);
	
	ActionReflector reflector = new ActionReflector(this);
	okButton.addActionListener(reflector);
	cancelButton.addActionListener(reflector);
	return panel;
    }

    protected String getTopLabel() 
    {
	return ToolkitResources.getString("PREFERENCES_FOR");
    }

    public String getDisplayName()
    {
	return ToolkitResources.getString("PREFERENCES_TITLE");
    }

    protected void save() {
	try {
	    // The old file is deleted before a new stream is opened on the same path.
	    preferencesLocation.delete();
	    OutputStream os = new 
		FileOutputStream(preferencesLocation);
	    // The finally block closes the stream whether save succeeds or throws. An IOException from
	    // writing or closing reaches the outer catch, which only prints it, so callers are not
	    // told that the save failed.
	    try {
		preferences.save(os);
	    }
	    finally {
		os.close();
		debug.println(3, "Preferences saved ...");
	    }
	} catch(IOException ioe) {System.out.println("Failed to write to the file " +ioe.getMessage()); }
    }
    
    public boolean updateUserChanges() {
      boolean modified = false;
      for(Enumeration e = devicePrefs.keys(); e.hasMoreElements();) {
        String device = (String)e.nextElement();
        PreferencesUI jdevice = (PreferencesUI)devicePrefs.get(device);

        // Stops at the first invalid device and returns false without setting preferencesChanged
        // or updating the configuration, although devices visited earlier have already run
        // updatePrefs.
        if (!jdevice.isDataValid()) {
          return false;
        }
        // updatePrefs is called on the left of the ||, so every device applies its edits even
        // after an earlier one reported a change. For example, results true then false give
        // modified true, with both devices updated.
        modified = jdevice.updatePrefs() || modified;
      }
      preferencesChanged = modified;

      if (debug.level(4)) {
        Properties propertiesList = preferences.getPropertiesList();
        for(Enumeration e = propertiesList.keys();e.hasMoreElements();) {
          Object res = e.nextElement();
          debug.println(4, res+" - "+propertiesList.get(res));
        }
      }

      // Reached only when every device is valid; the configuration then takes the merged
      // properties.
      configuration.setFromProperties(preferences.getPropertiesList());
      return true;
    }	
}
