package com.sun.kvem.extension;

import java.awt.Component;

/**
 * Exception used to indicate that the data entered in a GUI is not valid.
 * If the data is not valid, the {@link ExtensionModuleConfigurationGUI}
 * throws this exception. When doing so, it indicates the component that
 * contains the offending data.
 */
public class DataNotValidException extends Exception {
    /**
     * This may be null if the caller gave none, and is returned unchanged by getComponent.
     */
    private final Component component;
    
    /**
     * Create a DataNotValidException.
     * @param component the component that contains invalid data
     * @param msg adds a detail message
     */
    public DataNotValidException(Component component, String msg) { 
        super(msg);
        this.component=component;
    }
    
    /**
     * Get the component that contains the invalid data.
     * @return the component
     */
    public Component getComponent() {
        return this.component;
    }
}
