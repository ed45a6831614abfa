package com.sun.kvem.extension;

import com.sun.kvem.extension.modules.Utility;

import java.util.Properties;

/**
 * ExtensionModule is the parent class of all KEmulator modules. Each
 * module must extend this class and provide the implementation of the
 * abstract methods. Modules are loaded dynamically based on
 * information in the toolbar configuration file.
 */
public abstract class ExtensionModule {

    /**
     * ModuleFinder.createModule builds modules reflectively through a constructor with exactly
     * this one parameter type.
     */
    private final ExtensionModuleManager manager;

    /**
     * Creates a new module for the KEmulator.
     * @param manager a module manager responsible for this extension
     */
    public ExtensionModule(final ExtensionModuleManager manager) {
        this.manager = manager;
    }

    /**
     * Returns an extension manager responsible for this extension.
     * @return a module manager
     */
    protected ExtensionModuleManager getManager() {
        return manager;
    }

    /**
     * Returns description of the module.
     * @return description of the module
     */
    public abstract String getDescription();

    /**
     * Returns name of the module.
     * @return name of the module.
     */
    public abstract String getName();

    /**
     * Returns module label. Label is visible in all visible
     * places, where a module is presented to the user.
     * @return module label
     */
    public abstract String getLabel();

    /**
     * Returns mnemonic for the module.
     * This mnemonic is used for naming menu items and submenus for this module.
     * @return mnemonic for this module
     */
    public abstract int getMnemonic();

    /**
     * Sets properties for the module.
     * @param data a data that contains properties for the module
     */
    public abstract void setProperties(Properties data);

    /**
     * This method retrieves properties from the module.
     * Module must update all properties in data.
     * @param data a data into which all properties will be stored
     */
    public abstract void getProperties(Properties data);


    /**
     * Returns a GUI that provides method to alter configuration parameters of
     * this module.
     * @return module configuration GUI
     */
    public abstract ExtensionModuleConfigurationGUI getConfigurationGUI();

    /**
     * Returns a list of utilities of this module.
     * @return a list of module's utilities
     */
    public abstract Utility[] getUtilities();

    /**
     * Calls the module utility identified by the passed name.
     * @param utilityName name of the utility that is to be called
     */
    public abstract void callUtility(String utilityName);
}
