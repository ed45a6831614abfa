package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * A user name input text box
 *
 */
public class UserProperty extends StringProperty {
    public UserProperty(Properties prefs, String name, String def) {
        super(prefs, name, def, 20);
    }

    public UserProperty(Properties prefs, String name, String def,
            int width) {
        super(prefs, name, def, width);
    }

    /**
     * Validate that the user field isn't blank (only checked while the
     * field is enabled)
     */
    public boolean isValid() {
        // A disabled field always passes, so a blank name blocks the dialog only while the user
        // can edit it.
        if (!getComponent().isEnabled()) {
            return true;
        }

        String user = getValue();

        // Null, empty and whitespace-only values all count as blank.
        return user != null && !user.trim().equals("");
    }

    public String getErrorMessage() {
        // The property name is put into the message when there is one; otherwise the generic
        // message is used.
        if (name != null && name.length() > 0) {
            return ToolkitResources.format("PREFERENCES_USER_INVALID_NAME",
                    new String[] { name });
        } else {
            return ToolkitResources.getString("PREFERENCES_USER_INVALID");
        }
    }
}
