package com.sun.kvem.extension;

import java.util.Properties;

import javax.swing.JPanel;

/**
 * Abstract class representing a KToolbar module configuration tab. 
 * An instance of this class is used by this module to obtain its 
 * configuration values. The {@link #setProperties} method is used 
 * to initialize the Gui with a module configuration/state, the 
 * {@link #commitProperties} method is used to persist the Gui state 
 * in the associated module.
 */
public abstract class ExtensionModuleConfigurationGUI extends JPanel {
    /** The module associated with this GUI. */
    private final ExtensionModule module;
    
    /**
     * Create an ExtensionModuleConfigurationGUI.
     * Create a GUI associated with the given ExtensionModule.
     * @param module the module this GUI configures
     */
    protected ExtensionModuleConfigurationGUI(ExtensionModule module) {
        // The module is fixed for the life of the panel, so commitProperties always writes back to
        // this one module.
        this.module = module;
    }
    
    /**
     * Get the module this configuration GUI is associated with.
     * @return the ExtensionModule instance this Gui is attached to.
     */
    protected ExtensionModule getModule() {
        // Subclasses use this in commitProperties to store the edited values. validateData should
        // run first, so invalid input never reaches the module.
        return this.module;
    }
    
    /**
     * Set the GUI values for an ExtensionModule from a 
     * {@link java.util.Properties} instance.
     * @param props a Properties instance
     */
    public abstract void setProperties(Properties props);
    
    /**
     * Validate the data entered by the user. If the data
     * is not valid, this method should throw a DataNotValidException
     * to indicate which data is wrong.
     * @throws DataNotValidException if the data is not valid.
     */
    public abstract void validateData() throws DataNotValidException;
    
    /**
     * Store the GUI values into the ExtensionModule for which this Gui
     * provides configuration/state access.
     */
    public abstract void commitProperties();
}
