package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * A property that is created for a network port, ranging from 1 to 65535.
 *
 */
public class PortProperty extends NumberProperty {
    /**
     * The minimum port value.
     */
    private static final int MIN_VALUE = 1;

    /**
     * The maximum port value.
     */
    private static final int MAX_VALUE = 65535;

    /**
     * Number of characters displayed in the property.
     */
    private static final int CHARS_WIDTH = 5;

    /**
     * Create a PortProperty with the given properties file, name, and
     * preferences key.
     *
     * @param properties Properties object which will propertyChange with the editable.
     * @param name Human-readable name of the property.
     * @param key The key within the properties object where this property is to be stored.
     */
    public PortProperty(Properties properties, String name, String key) {
	// Five columns fit the largest port, 65535, and the inclusive range is 1 to 65535.
	super(properties, name, key, CHARS_WIDTH, MIN_VALUE, MAX_VALUE);
    }

    /**
     * Gets an appropriate error message.
     *
     * @return Error message for an invalid port.
     */
    public String getErrorMessage() {
	// The message includes the value as entered.
	return ToolkitResources.format("PREFERENCES_PORT_INVALID", getValue());
    }
}
