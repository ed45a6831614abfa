/*
 * Builds and runs a window for editing the emulator preferences of each device, either launched
 * standalone through main or opened with a parent frame. main loads the stored preferences into a
 * configuration, starts the keep-alive link, applies any -Xexclude options through
 * setVisibleComponents, and calls edit. createUI lays out the selected device's navigation and
 * config panels from the inherited device maps, and when several devices exist it adds a combo box
 * that swaps those panels. The OK and Cancel buttons send the commands ok and cancel through an
 * ActionReflector. updateUserChanges validates and applies each device's changes, and save writes
 * the preferences file.
 */
package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.KeepAliveConnection;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.security.Policy;
import com.sun.kvem.util.ActionReflector;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.Utils;
import com.sun.kvem.util.WindowUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.accessibility.AccessibleContext;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;

/**
 * A window that allows the user to edit the emulator preferences of
 * each device emulator. It is shown as a modal dialog when a parent
 * frame is given, and as a frame otherwise.
 *
 */
public class Preferences extends AbstractConfiguration {

    /**
     * Tracing levels used below: 1 for the startup argv, 2 for each parsed argument, 3 after a
     * save, and 4 to dump every stored property.
     */
    private static final Debug debug = Debug.create( Preferences.class );

    /**
     * These are fields rather than locals because the combo-box listener must remove the panels
     * currently shown and then record the new ones for the next switch.
     */
    private JPanel prefUIPanel;
    private JPanel navUIPanel;

    
    /**
     * A null parent makes createUI build a JFrame instead of a modal JDialog, and devices is the
     * list later passed to initPrefClasses.
     */
    public Preferences(JFrame parent, ProfileConfiguration configuration, String[] devices) {
        super(parent, configuration, devices);
    }

    /**
     * Main method to provide for running this class as an application.
     */
    public static void main(String[] argv) throws IOException {
        // Both static flags are set first, and exitAtEnd also makes createUI install the look and
        // feel.
        standalone = true;
        exitAtEnd = true;
        //since in standalone mode
        ProfileEnvironment env = new ProfileEnvironment();
        ProfileConfiguration configuration = (ProfileConfiguration)env.createConfiguration();
        String[] devices = configuration.getDeviceList();

        // The stored preferences are read from preferencesLocation and applied to the
        // configuration before any window is built.
        PropertiesFile file = new PropertiesFile(preferencesLocation);
        Properties p = file.getPropertiesList();
        configuration.setFromProperties(p);

        // Bad keep-alive arguments end the process with status 1 before anything is shown.
        if (!Utils.validateKeepAliveArgs("prefs",argv)) {
            System.exit(1);
        }

        KeepAliveConnection keepAliveLink = new KeepAliveConnection();
        // argv is replaced by what processArgv returns, so the -Xexclude scan below sees only that
        // list.
        argv = keepAliveLink.processArgv(argv);

        keepAliveLink.setCallback(KeepAliveConnection.CALLBACK_EXIT);
        keepAliveLink.run();


        String tracer = "Running Preferences, argv = {0}";
        debug.println(1, tracer, argv);

        // If we passed -Xexclude flags, apply them to the UIs
        Preferences pdd = new Preferences(null, configuration, devices);
        String exclude;
        for (int i = 0 ; i < argv.length ; i++) {
            String arg = argv[i];
            debug.println(2, "Parsing {0}", arg);
            // The text after -Xexclude: is split at its first colon. For example, -Xexclude:a:b:c
            // passes a as the first argument and b:c as the second. With no colon, a null first
            // argument and the whole text are passed.
            if (arg.startsWith("-Xexclude:")) {
                exclude = arg.substring("-Xexclude:".length());
                int s = exclude.indexOf(":");
                if (s == -1) {
                    pdd.setVisibleComponents(null, exclude, false);
                } else {
                    pdd.setVisibleComponents(
                        exclude.substring(0, s),
                        exclude.substring(s+1),
                        false
                        );
                }
            }
        }

        pdd.edit();
    }

    protected String getAccessibleDescription() {
        return "A window for editing emulator preferences";
    }

    protected String getAccessibleName() {
        return "Emulator preferences window";
    }

	/**
	 * These two hooks pick which panels of a PreferencesUI fill the centre and the west side.
	 * createUI and the combo listener go only through them, so an override changes both paths.
	 */
	protected JPanel getPanel(PreferencesUI prefs) {
		return prefs.getConfigPanel();
	}


	protected JPanel getNavigationPanel(PreferencesUI prefs) {
		return prefs.getNavigationPanel();
	}


    protected String getIconName() {
        return "preferences_16.png";
    }  

    /**
     * A parent frame gives a modal dialog. Without one, a JFrame is made whose close box calls
     * cancel.
     */
    protected void createUI() {
        // Create the actual window...
        // ...as a dialog or a frame?
        if (parentFrame != null) {
            window = new JDialog(parentFrame, true);
            ((JDialog)window).setTitle(getDisplayName());
        } else {
            window = new JFrame(getDisplayName());
            setWindowIcon();
            window.addWindowListener(new WindowAdapter() {
                public void windowClosing(WindowEvent e) {
                    cancel();
                }
            });
        }

        AccessibleContext ac = window.getAccessibleContext();
        ac.setAccessibleName(getAccessibleName());
        ac.setAccessibleDescription(getAccessibleDescription());

                // The look and feel is installed only when exitAtEnd is set, and before the panels
                // below are created, so those components are built with it.
                if (exitAtEnd) {
                    WindowUtils.setLookAndFeel();
                }
        
            // The size returned here is used after pack to grow the window.
            Dimension maxSize = initPrefClasses(devices);

        // kvem.device names a device, and deviceEmulators maps it to the key under which
        // devicePrefs holds its PreferencesUI. selectedPref must be non-null, since getPanel calls
        // a method on it.
        String selectedDevice = preferences.getProperty("kvem.device");  
       
        // Construct the UI
        Container content = ((RootPaneContainer)window).getContentPane();
        String selectedDeviceEmulator =
                (String) deviceEmulators.get(selectedDevice);
        final PreferencesUI selectedPref =
                (PreferencesUI) devicePrefs.get(selectedDeviceEmulator);   
        prefUIPanel = getPanel(selectedPref);
		navUIPanel = getNavigationPanel(selectedPref);             
        final JPanel preferencesPanel =  new JPanel();
        final JPanel navigationPanel =  new JPanel();
        preferencesPanel.setLayout(new BorderLayout());
        preferencesPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        navigationPanel.setLayout(new BorderLayout());
        navigationPanel.add(BorderLayout.CENTER, navUIPanel);
		// Navigation takes the west side of the bevelled panel, and the selected device's config
		// panel takes the centre.
		preferencesPanel.add(BorderLayout.WEST, navigationPanel);
		preferencesPanel.add(BorderLayout.CENTER, prefUIPanel);
        // The chooser appears only with more than one PreferencesUI. Its items are the devicePrefs
        // keys in whatever order the keys enumeration yields.
        if (devicePrefs.size() > 1) {
            String[] deviceNames = new String[devicePrefs.size()];
            String item;
            int j = 0;
            for (Enumeration i = devicePrefs.keys(); i.hasMoreElements();) {
                item = (String) i.nextElement();
                deviceNames[j] = item;
                j++;
            }
            final JComboBox devicesBox = new JComboBox(deviceNames);
            JLabel label =
                    new JLabel(getTopLabel());
            JPanel topPanel = new JPanel();
            topPanel.setLayout(new BorderLayout(6, 6));
            topPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 0, 0));
            label.setLabelFor(devicesBox);
            // The initial selection is the emulator key found for kvem.device, which matches the
            // panels already added.
            devicesBox.setSelectedItem(selectedDeviceEmulator);
            topPanel.add(BorderLayout.NORTH, label);
            topPanel.add(BorderLayout.CENTER, devicesBox);
            navigationPanel.add(BorderLayout.NORTH, topPanel);
            devicesBox.addActionListener(new ActionListener() {

                // Removes the panels recorded in the fields, looks up the new device's
                // PreferencesUI by the selected key, and stores its panels back into the fields so
                // that the next switch removes them. updateUI then refreshes both containers.
                public void actionPerformed(ActionEvent e) {
                    preferencesPanel.remove(prefUIPanel);
                    navigationPanel.remove(navUIPanel);
                    String selectedDevice = (String) devicesBox.getSelectedItem();
                    PreferencesUI selectedPref =
                            (PreferencesUI) devicePrefs.get(selectedDevice);                  
                    prefUIPanel = getPanel(selectedPref);
                    navUIPanel = getNavigationPanel(selectedPref);                  
                    navigationPanel.add(BorderLayout.CENTER, navUIPanel);
					navigationPanel.updateUI();                   
					preferencesPanel.add(BorderLayout.CENTER, prefUIPanel);
					preferencesPanel.updateUI();
                   }
            });
        }
        content.add(BorderLayout.CENTER, preferencesPanel);
        content.add(BorderLayout.SOUTH, getButtonPanel());

        // Size the window
        window.pack();
        // Grow the window so that the largest preferences panel fits.

        Dimension windowPref = getPanel(selectedPref).getPreferredSize();
        int extraWidth = Math.max(0, maxSize.width - windowPref.width);
        int extraHeight = Math.max(0, maxSize.height - windowPref.height);

        Dimension size = window.getSize();
        window.setSize(size.width + extraWidth,
                size.height + extraHeight);
        // Center the window
        WindowUtils.center(window, parentFrame);
        // Resizing is turned off on both window kinds, keeping the computed size.
        if ( window instanceof JFrame ) {
            ((JFrame)window).setResizable(false);
        } else {
            ((JDialog)window).setResizable(false);
        }
    }

    /**
     * Each mnemonic is the first character of its resource string, so those strings must be
     * non-empty or charAt(0) throws. Both buttons report to one ActionReflector built on this
     * object, telling them apart by the action commands ok and cancel.
     */
    protected JPanel getButtonPanel()  {
        // Construct OK and cancel buttons
        JButton okButton = new JButton(ToolkitResources.getString("OK"));
        okButton.setToolTipText(ToolkitResources.getString("OK_HELP"));
        okButton.setMnemonic(ToolkitResources.getString("OK_SHORTCUT").charAt(0));

         JButton cancelButton = new JButton(ToolkitResources.getString("CANCEL"));
        cancelButton.setToolTipText(ToolkitResources.getString("CANCEL_HELP"));
        cancelButton.setMnemonic(ToolkitResources.getString("CANCEL_SHORTCUT").charAt(0));

        // Connect the buttons to their commands "ok" and "cancel"
        okButton.setActionCommand("ok");
        cancelButton.setActionCommand("cancel");

        JPanel p = new JPanel();
        p.setLayout(new FlowLayout(FlowLayout.RIGHT));
        p.add(okButton);
        p.add(cancelButton);

        ActionReflector rActionReflector = new ActionReflector(this);
        okButton.addActionListener(rActionReflector);
        cancelButton.addActionListener(rActionReflector);

        return p;
    }


    protected String getTopLabel() {
        return ToolkitResources.getString("PREFERENCES_FOR");
    }

    public String getDisplayName() {
        return ToolkitResources.getString("PREFERENCES_TITLE");
    }


    /**
     * Deletes the file, then writes every preference anew. The stream is closed in the finally
     * block even if writing throws, and an IOException from opening, writing or closing is printed
     * to standard output instead of being passed to the caller.
     */
    protected void save() {
	try {
       
			preferencesLocation.delete();
			OutputStream ostream = new FileOutputStream(preferencesLocation);
			try {
				preferences.save(ostream);
			} finally {
				ostream.close();
                debug.println(3, "Preferences saved ...");
			}
        
		} catch(IOException e){
			System.out.println("Failed to write to the file "+ e.getMessage());
		}        
         
    }
    
    /**
     * Have each device's preferences UI attempt to update preferences.
     *
     * @return false if some data was invalid, true otherwise.
     */
    public boolean updateUserChanges() {

        // Update the preferences of every device. Invalid data stops the
        // update, but the devices handled before it may already have
        // updated the preferences object.

        boolean xChanged;
        // xChanged is taken before the OR, so updatePrefs runs for every valid device. Writing
        // changed || pref.updatePrefs() would skip the remaining devices after the first change.
        // An invalid device returns false at once and leaves preferencesChanged as it was.
        boolean changed = false;
        PreferencesUI pref = null;
        for (Enumeration i = devicePrefs.keys(); i.hasMoreElements();) {
            pref = (PreferencesUI) devicePrefs.get(i.nextElement());
            if (pref.isDataValid()) {
                xChanged = pref.updatePrefs();
                changed = changed || xChanged;
            } else {
                return false;
            }
        }
        preferencesChanged = changed;
        
        // Dump the updated preferences when tracing.
        if (debug.level(4)) {
            Properties  p = preferences.getPropertiesList();
            Enumeration ee = p.keys();
            while (ee.hasMoreElements()) {
                Object key = ee.nextElement();
                debug.println(4, key + " - " + p.get(key));
            }
        }
        // Once every device has passed, the configuration is refreshed from the updated properties
        // and the named security policy, if any, is forced.
        configuration.setFromProperties(preferences.getPropertiesList());
        setSecurityPolicy();
        return true;
    }

    /**
     * security.policy is used as a class name for Policy.forcePolicy. When the key is absent, this
     * method changes nothing.
     */
    private void setSecurityPolicy() {
        String newPolicyClassName = preferences.getPropertiesList().getProperty("security.policy");
        if (newPolicyClassName != null) {
            Policy.forcePolicy(newPolicyClassName);
        }
    }
    
}
