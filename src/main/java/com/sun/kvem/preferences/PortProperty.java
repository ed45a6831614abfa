package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * A property which allows entering a port number.
 *
 */
public class PortProperty extends NumberProperty {

    /**
     * The range is 1 to 65535, the full TCP/UDP port range without 0. Five characters fit 65535.
     */
    private static final int MIN_VALUE   = 1;
    private static final int MAX_VALUE   = 65535;
    private static final int CHARS_WIDTH = 5;

    private boolean emptyAllowed = true;

    public PortProperty(Properties preferences, String name, String key) {
        super(preferences, name, key, CHARS_WIDTH, MIN_VALUE, MAX_VALUE);
    }

    /**
     * Constructor for a PortProperty with an indication of whether
     * an empty value is allowed
     *
     * @param emptyAllowed true if a blank value is allowed, false if it's not.
     */
    public PortProperty(Properties preferences, String name, String key, boolean emptyAllowed) {
        super(preferences, name, key, CHARS_WIDTH, MIN_VALUE, MAX_VALUE);
        this.emptyAllowed = emptyAllowed;
    }


    /**
     * A PortProperty is valid if it is disabled, or if its value is in the
     * allowed range and it is not empty unless empty values are allowed.
     */
    public boolean isValid() {

        // If we're disabled, we are always legal
        if (!getComponent().isEnabled()) {
            // This check is repeated here so that a disabled field skips the emptiness rule below
            // as well as the range check.
            return true;
        }

        // The superclass accepts blank values, so emptiness is checked separately.
        boolean valid = super.isValid();

        if (!emptyAllowed) {
            // Only a zero-length value counts as empty here.
            if (getValue().length() == 0) {
                return false;
            }
        }

        return valid;
    }

    public String getErrorMessage() {
        if ((name != null) && (name.length() > 0)) {
            return ToolkitResources.format("PREFERENCES_PORT_INVALID_NAME", new String[] {
                name,
                getValue()
                });
        } else {
            return ToolkitResources.format("PREFERENCES_PORT_INVALID", getValue());
        }
    }
}
