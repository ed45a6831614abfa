package com.sun.kvem.preferences;

import com.sun.kvem.util.InetUtils;
import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * A property that is created for a host.
 *
 */
public class HostProperty extends StringProperty {
    /**
     * Creates a Host Property with the given properties file, name, and
     * preferences key.
     *
     * @param properties Properties object which will propertyChange with the editable.
     * @param name Human-readable name of the property.
     * @param key The key within the properties object where this property is to be stored.
     */
    public HostProperty(Properties properties, String name, String key) {
	// Uses StringProperty's default field setup.
	super(properties, name, key);
    }

    /**
     * Test if this host property is valid. An empty value is accepted.
     *
     * @return True if the host name is empty or valid, false otherwise.
     */
    public boolean isValid() {
	// Surrounding blanks are ignored; an empty host counts as valid.
	String host = getValue().trim();
	if (host.length() == 0 || InetUtils.isValidHostName(host)) {
	    return true;
	} else {
	    return false;
	}
    }

    /**
     * Gets an appropriate error message.
     *
     * @return The error message for an invalid host.
     */
    public String getErrorMessage() {
	// The message shows the untrimmed value.
	return ToolkitResources.format("PREFERENCES_HOST_INVALID", getValue());
    }
}
