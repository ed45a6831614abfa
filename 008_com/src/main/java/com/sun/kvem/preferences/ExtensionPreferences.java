package com.sun.kvem.preferences;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.extension.DataNotValidException;
import com.sun.kvem.extension.ExtensionModule;
import com.sun.kvem.extension.ExtensionModuleConfigurationGUI;
import com.sun.kvem.extension.ModuleFinder;
import com.sun.kvem.util.ArrayUtils;
import com.sun.kvem.util.TableLayout;
import com.sun.kvem.util.ToolkitResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * A UI that allows the configuration of emulator environment values.
 * This class is the interface between the ExtensionModules and the
 * preferences UI, showing each module's configuration and utilities GUIs.
 *
 */
public class ExtensionPreferences implements PreferencesUI {

    /**
     * Debug output for this class.
     */
    private final static Debug debug = Debug.create(ExtensionPreferences.class);

    /**
     * Properties File
     */
    private Properties preferences;

    /**
     * The extension modules being configured.
     */
    private final ExtensionModule[] modules;

    /**
     * Panel holding the modules' configuration GUIs.
     */
    private final PrefsPanel prefsPanel;

    /**
     * Panel holding the modules' utilities GUIs.
     */
    private final UtilsPanel utilsPanel;

    /**
     * Constructor.
     */
    public ExtensionPreferences(Properties preferences) {
	this.preferences = preferences;
	// Modules come from the default manager, and each module is given the same shared Properties.
	ModuleFinder finder = ModuleFinder.loadModuleFinder();
	modules = finder.createModules(finder.getDefaultManager());

	for (int i = 0; i < modules.length; i++) {
	    modules[i].setProperties(this.preferences);
	}

	// Created after modules are set, because both inner panels read modules in their constructors.
	this.prefsPanel = new PrefsPanel();
	this.utilsPanel = new UtilsPanel();
    }

    // PreferencesUI implementation follows

    /**
     * Ask this PreferencesUI to create the user interface to this
     * preferences object. The intention is to create an encapsulating
     * Window to display this information if necessary or the Panel
     * returned may be integrated within a more broader Window.
     *
     * @return The Panel containing the Preferences configuration UI.
     */
    public JPanel getConfigPanel() {
        // Hands the current preferences to each GUI every time the panel is asked for.
        for (int i = 0; i < prefsPanel.guis.length; i++) {
            prefsPanel.guis[i].setProperties(preferences);
        }

	return prefsPanel;
    }

    /**
     * Get the name used for this set of preferences.
     *
     * @return The name of these preferences.
     */
    public String getName() {
	// Fixed identifier for this preferences set.
	return "DefaultEmulator";
    }

    /**
     * Ask this PreferencesUI to create the user interface to any
     * utilities this module provides.
     *
     * @return The Panel containing the Utilities configuration UI.
     */
    public JPanel getUtilPanel() {
	return utilsPanel;
    }

    /**
     * Is the data in the panel valid?
     *
     * @return True if the information is valid, false otherwise
     */
    public boolean isDataValid() {
	// Stops at the first invalid GUI, showing its message, selecting its tab and focusing the
	// component named by the exception.
	for (int i = 0; i < prefsPanel.guis.length; i++) {
	    try {
		prefsPanel.guis[i].validateData();
	    }catch (DataNotValidException dnve) {
		JOptionPane.showMessageDialog(
		    null,
		    dnve.getMessage(),
		    ToolkitResources.getString("ERROR"),
		    JOptionPane.ERROR_MESSAGE);
		prefsPanel.guis[i].setVisible(true);
		prefsPanel.tabPane.setSelectedComponent(prefsPanel.guis[i]);
		dnve.getComponent().requestFocus();
		return false;
	    }
	}
	return true;
    }

    /**
     * Ask this PreferencesUI to update the Preferences to reflect
     * the possible changes made by the user through the user
     * interface.
     *
     * @return True if the information was updated, false otherwise.
     */
    public boolean updatePrefs() {
	debug.println(1, "Updating preferences");

	// Get the new extension module preferences
	for(int i = 0; i < prefsPanel.guis.length; i++) {
	    // GUIs commit into the properties first, then each module writes its own values into
	    // preferences.
	    prefsPanel.guis[i].commitProperties();

	}
	for (int i = 0; i < modules.length; i++) {
	    modules[i].getProperties(preferences);
	}
	debug.println(3, "Preferences are {0}", preferences);

	// Always true, since failures are reported by isDataValid beforehand.
	return true;
    }


    /**
     * Intentionally empty; no components are hidden here.
     */
    public void setVisibleComponents(String []names, boolean visible){
    }

    /**
     * The Panel that sets up the configuration GUIs.
     */
    private class PrefsPanel extends JPanel {
	/**
	 * Holds only modules that supply a configuration GUI, in tab order.
	 */
	ExtensionModuleConfigurationGUI guis[];
	JTabbedPane tabPane = new JTabbedPane(JTabbedPane.TOP);

	public PrefsPanel(){
	    
	    ArrayList guiArray = new ArrayList();
	    // Sized to all modules for now; replaced below by the compacted list.
	    guis = new ExtensionModuleConfigurationGUI[modules.length]; 

	    for (int i = 0; i < modules.length; i++) {
		ExtensionModuleConfigurationGUI gui =
		    modules[i].getConfigurationGUI();
		if (gui != null) {
		    String label = modules[i].getLabel();
		    int mnemonic = modules[i].getMnemonic();
		    gui.setBorder(
			BorderFactory.createEmptyBorder(6, 6, 6, 6));
		    tabPane.add(label, gui);
		    // Mnemonic goes on the tab just added, the last one.
		    tabPane.setMnemonicAt(tabPane.getTabCount() - 1, mnemonic);
		    guiArray.add(gui);
		}
    	    }

	    setLayout(new BorderLayout());
	    add(tabPane);
	    // Replaces the array with only the non-null GUIs, so index i no longer matches modules[i].
	    guis =
		(ExtensionModuleConfigurationGUI[])ArrayUtils.create(
		guiArray,
		ExtensionModuleConfigurationGUI.class);
	}
    }

    /**
     * Utilities for managing the extensions.
     */
    private class UtilsPanel extends JPanel {
	public UtilsPanel(){
	    JPanel panel = new JPanel();

	    // One column at full width, stacking the utility GUIs vertically.
	    TableLayout layout = new TableLayout(1);
	    layout.setColumnWidth(0, 1);
	    panel.setLayout(layout);

	    for (int i = 0; i < modules.length; i++) {
		Component component = modules[i].getUtilitiesGUI();
		if (component != null) {
		    panel.add(component);
		}
	    }

	    setLayout(new BorderLayout());
	    // Placed at NORTH so the utilities keep their preferred height.
	    add(panel, BorderLayout.NORTH);
	}
    }
}
