package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * A property whose value is constrained to be a phone number in the format of [+]{0,1}\d+
 *
 */
public class SimplePhoneNumberProperty extends StringProperty
{

    public SimplePhoneNumberProperty(Properties preferences, String name, String key) {
        // The default field width is 20 characters.
        this(preferences, name, key,20);
    }

    public SimplePhoneNumberProperty(Properties preferences, String name, String key, int maxChars) {
        super(preferences, name, key, maxChars);
    }

    /**
     * This property is valid if it is empty or contains a non-negative
     * number, optionally prefixed with '+'.
     */
    public boolean isValid() {
        boolean ok = true;

        String value = getValue();
        if ((value != null) && !value.trim().equals("")) {
                try {
                    // One leading '+' is stripped, so "+441234" is checked as 441234.
                    if( value.charAt(0)=='+' ) {
                        value = value.substring(1);
                    }
                    
                    // Numbers beyond the long range throw, so a 20-digit number is invalid even
                    // though it fits the field.
                    long val = Long.parseLong(value);
                    // "-5" parses but is rejected here.
                    ok = val >= 0;
                } catch (NumberFormatException e) {
                    ok = false;
                }
        }

        return ok;
    }

    public String getErrorMessage() {
        if ((name != null) && (name.length() > 0)) {
            return ToolkitResources.format("WMA_EXT_PHONE_NUMBER_ERROR_MESSAGE_NAME", new String[] {
                name,
                getValue()
            });
        } else {
            return ToolkitResources.format("WMA_EXT_PHONE_NUMBER_ERROR_MESSAGE", getValue());
        }
    }
}
