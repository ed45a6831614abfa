package com.sun.kvem.extension;

import java.awt.Component;
import java.util.Properties;

/**
 * Abstract class representing a KToolbar module with accompanying GUI.
 * A  module typically uses the manager passed on in the constructor to 
 * register listeners that respond to emulator events.  A module usually 
 * requires state and state persistence between runs. Such state should be 
 * managed by exchanging {@link Properties} with KToolbar.
 * See {@link #setProperties} and {@link #getProperties}.
 * <p>
 * <b>Implementation Note:</b> Subclasses of this class MUST have a 
 * constructor which takes an argument of the type 
 * <code>ExtensionModuleManager</code>, for example 
 * <code>YourModule(ExtensionModuleManager manager)</code>.
 */
public abstract class ExtensionModule {
    /** The event generator. */
    private final ExtensionModuleManager manager;
    
    /**
     * Create an ExtensionModule.  
     * Create an ExtensionModule that can register as a listener
     * with this event generator.
     * @param manager the manager this module registers its listeners with
     */
    public ExtensionModule(ExtensionModuleManager manager) {
        // Stored as given with no null check. Subclasses reach it through getManager to register
        // their listeners.
        this.manager=manager;
    }
    
    /**
     * Return the event generator managing this ExtensionModule.
     * @return the ExtensionModuleManager instance that manages this module
     */
    protected ExtensionModuleManager getManager() {
        // This is the same manager passed to the constructor. ModuleFinder creates modules
        // reflectively with exactly one argument of this type, which is why the constructor
        // signature is required.
        return manager;
    }
    
    /**
     * Get a description of this module to be shown for example
     * in a tooltip.
     * @return the description of this module
     */
    public abstract String getDescription();
    
    /**
     * Get the (short) name of this module to be used as an
     * interned name in the programmatic interface to the module.
     * @return the name for this module
     */
    public abstract String getName();
    
    /**
     * Get the label of this module shown to the user,
     * e.g. as the name of a window.
     * @return the label for this module
     */
    public abstract String getLabel();
    
    /**
     * Get the mnemonic character for this module's label.
     * @return the mnemonic for this module's label
     */
    public abstract int getMnemonic();
    
    /**
     * Set an ExtensionModule configuration/state from a 
     * {@link java.util.Properties} instance.
     * @param props a Properties instance
     */
    public abstract void setProperties(Properties props);
    
    /**
     * Stores the ExtensionModule configuration/state into a 
     * {@link java.util.Properties} instance.
     * @param props a Properties instance
     */
    public abstract void getProperties(Properties props);
    
    /**
     * Get the settings tab GUI implementation for this module. 
     * @return an instance of ExtensionModuleConfigurationGUI
     */
    public abstract ExtensionModuleConfigurationGUI getConfigurationGUI();
    
    /**
     * Get the GUI for this module that allows the user to access
     * module utilities like a control panel.
     * @return the utility GUI
     */
    public abstract Component getUtilitiesGUI();
}
