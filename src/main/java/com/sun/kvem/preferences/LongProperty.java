package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * A property whose value is constrained to be longs.
 *
 */
public class LongProperty extends StringProperty {
    private long minValue;
    private long maxValue;

    public LongProperty(Properties preferences, String name, String key) {
        super(preferences, name, key);
    }

    public LongProperty(Properties preferences, String name, String key, int maxChars) {
        // Default bounds cover the full long range, so isValid accepts any text that parses as a long.
        this(preferences, name, key, maxChars,
                Long.MIN_VALUE, Long.MAX_VALUE);
    }

    public LongProperty(Properties preferences, String name, String key, int maxChars,
                        long minValue, long maxValue)
    {
        super(preferences, name, key, maxChars);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    /**
     * This property is valid if it contains a long in the required range.
     */
    public boolean isValid() {
        boolean ok = true;

        String value = getValue();
        // A null or blank value is always valid.
        if ((value != null) && !value.trim().equals("")) {
            if (minValue <= maxValue && maxValue != Long.MIN_VALUE) {
                try {
                    // The value is parsed untrimmed, so " 5" fails to parse and is invalid.
                    long val = Long.parseLong(getValue());
                    // Both bounds are inclusive: with 1..10, "10" passes and "11" fails.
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
            return ToolkitResources.format("LONG_PROPERTY_ERROR_MSG_NAME", new String[] {
                name,
                getValue(),
                String.valueOf(minValue),
                String.valueOf(maxValue)
            });
        } else {
            return ToolkitResources.format("LONG_PROPERTY_ERROR_MSG", new String[] {
                getValue(),
                String.valueOf(minValue),
                String.valueOf(maxValue)
            });
        }
    }
}
