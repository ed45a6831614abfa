/*
 * Runs and backs the emulator utilities window, which starts the same way as the preferences
 * window. main loads the profile configuration and the properties saved at preferencesLocation,
 * checks the keep-alive arguments under the tag utils, and starts the connection. It then hides
 * the components named by -Xexclude options and calls edit(). Each device shows its utility panel
 * instead of its configuration panel, and a single Close button sends the command close through an
 * ActionReflector bound to this object. ok and cancel only delegate to the inherited behaviour.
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
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * The main class of the com.sun.kvem.preferences Java Application.
 * Takes responsibility for constructing the gui, etc. 
 * Most of the task of building the UI is delegated to the passed-in
 * UI elements.
 */
public class Utilities extends AbstractConfiguration
{

    private static final Debug debug = 
        Debug.create(Utilities.class); 

    public Utilities(JFrame parent, 
               ProfileConfiguration configuration, 
               String[] devices) {	
        super(parent, configuration, devices);
    }

    
    public static void main(String[] argv) throws IOException {
	// The inherited static flags are set before the instance is built, so all later steps see a
	// standalone run.
	standalone = true;
	exitAtEnd = true;
	ProfileConfiguration prof = 
            (ProfileConfiguration)((new ProfileEnvironment()).createConfiguration());
	String[] devices = prof.getDeviceList();
  
	PropertiesFile pf = new PropertiesFile(preferencesLocation);
	// Saved preferences are applied before the configuration is handed to the constructor.
	prof.setFromProperties(pf.getPropertiesList());

	// Invalid keep-alive arguments end the process with status 1 before anything is started.
	if (!Utils.validateKeepAliveArgs("utils", argv))
	    System.exit(1);
	
	String[] xargv;
	KeepAliveConnection ka = new KeepAliveConnection();
	// Only the array returned by processArgv is scanned for -Xexclude options below.
	xargv = ka.processArgv(argv);
        ka.setCallback(KeepAliveConnection.CALLBACK_EXIT);
        ka.run();

	debug.println(1,
		"Running Utilities, argv = {0}", xargv);
	Utilities mw = new Utilities(null, prof, devices);
        for(int i = 0; i < xargv.length; i++) {
            debug.println(2,
                    "Parsing {0}", xargv[i]);
            // "-Xexclude:devA:xyz" hides xyz for device devA, while "-Xexclude:xyz" has no colon
            // and passes a null device. The split happens at the first colon only.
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
        mw.edit();

    }

    /**
     * Public override that passes straight through to the inherited cancel.
     */
    public void cancel() {
        super.cancel();
    }

    protected String getAccessibleDescription() 
    {
	return "A window for invoking emulator utilities";
    } 

    protected String getAccessibleName() 
    {
	return "Emulator utilities window";
    } 
    /**************************************************************************
     **************************************************************************
     * Overriding Parent Methods
     **************************************************************************
     **************************************************************************/

    protected JPanel getPanel(PreferencesUI jdevice)
    {
	// Shows the device's utility panel rather than its configuration panel.
	return jdevice.getUtilPanel();
    }
    
    protected JPanel getButtonPanel() 
    {
	JButton okButton = new JButton(ToolkitResources.getString("CLOSE"));
	okButton.setToolTipText(ToolkitResources.getString("CLOSE_HELP"));
	// The first character of the CLOSE_SHORTCUT resource becomes the mnemonic, so that resource
	// must not be empty.
	okButton.setMnemonic(ToolkitResources.getString("CLOSE_SHORTCUT").charAt(0));
	okButton.setActionCommand("close");
	
	JPanel panel = new JPanel();
	panel.setLayout(new FlowLayout(FlowLayout.RIGHT));
	panel.add(okButton);
	
	ActionReflector reflector = new ActionReflector(this);
	okButton.addActionListener(reflector);
	return panel;
    }

    protected String getTopLabel() 
    {
	return ToolkitResources.getString("EMULATORS");
    }

    public String getDisplayName()
    {
	return ToolkitResources.getString("UTILITIES_TITLE");
    }

    /**
     * Public override that passes straight through to the inherited ok.
     */
    public void ok()
    {
	super.ok();
    }	
}
