package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * A property whose value is constrained to be integers in a particular range.
 *
 */
public class NumberProperty extends StringProperty {
    private int minValue;
    private int maxValue;

    public NumberProperty(Properties preferences, String name, String key) {
        super(preferences, name, key);
    }

    public NumberProperty(Properties preferences, String name, String key, int maxChars) {
        // Default bounds cover the full int range, so isValid accepts any text that parses as an int.
        this(preferences, name, key, maxChars, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    public NumberProperty(Properties preferences, String name, String key, int maxChars, int minValue, int maxValue) {
        super(preferences, name, key, maxChars);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * This property is valid if it is disabled, or if it contains
     * an int in the required range.
     */
    public boolean isValid() {
        // getComponent returns null until createUI has run, so this must not be called before the
        // UI exists.
        boolean ok = true;

        // If we're disabled, we are always legal
        if (!getComponent().isEnabled()) {
            return ok;
        }

        String value = getValue();
        // A null or blank value is always valid.
        if ((value != null) && !value.trim().equals("")) {
            if (minValue <= maxValue && maxValue != Integer.MIN_VALUE) {
                try {
                    // The value is parsed untrimmed, so a value with spaces is invalid. Text
                    // beyond the int range throws and is also invalid.
                    int val = Integer.parseInt(getValue());
                    // Both bounds are inclusive.
                    ok = (val >= minValue && val <= maxValue);
                } catch (NumberFormatException e) {
                    ok = false;
                }
            }
        }
        return ok;
    }

    public String getErrorMessage() {
        if ((name != null) && (name.length() > 0)) {
            return ToolkitResources.format("NUMBER_PROPERTY_ERROR_MSG_NAME", new String[] {
                name,
                getValue(),
                String.valueOf(minValue),
                String.valueOf(maxValue)
            });
        } else {
            return ToolkitResources.format("NUMBER_PROPERTY_ERROR_MSG", new String[] {
                getValue(),
                String.valueOf(minValue),
                String.valueOf(maxValue)
            });
        }
    }
}
