package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Font;
import java.util.Properties;

import javax.swing.JPasswordField;
import javax.swing.UIManager;

/**
 * A StringProperty that obscures its input in a password field.
 * This is ideal for entering password information.
 *
 */
public class PasswordProperty extends StringProperty {



    public PasswordProperty(Properties preferences, String name, String key) {
       this(preferences, name, key, DEFAULT_MAX_CHARS);
    }

    public PasswordProperty(Properties preferences, String name, String key, int maxChars) {
        super(preferences, name, key, maxChars);
    }


    public Component createUI() {
        // The text field is replaced by a password field. getValue casts to it, so createUI must
        // run before any getValue call.
        text = new JPasswordField(maxChars);

        // Font inside the fields is specified for UIManager
        Font f = UIManager.getFont("TextField.font");
        // If the look and feel defines no TextField font, the field keeps its own.
        if (f != null) {
            text.setFont(f);
        }

        return insertComponent(text);
    }


    public String getValue() {
        // The password is read from the field as characters and turned into a String.
        return new String(((JPasswordField)text).getPassword());
    }


    /**
     * This property is valid if it is disabled, or if it contains
     * a String which is not blank.
     */
    public boolean isValid() {
        boolean ok = true;

        // If we're disabled, we are always legal
        if (!getComponent().isEnabled()) {
            return ok;
        }

        String value = getValue();
        // Unlike StringProperty, a blank or whitespace-only password is invalid.
        if ((value == null) || value.trim().equals("")) {
            ok = false;
        }
        return ok;
    }

    public String getErrorMessage() {

        if ((name != null) && (name.length() > 0)) {
            return ToolkitResources.format("PREFERENCES_PASSWORD_INVALID_NAME", new String[] { name });
        } else {
            return ToolkitResources.getString("PREFERENCES_PASSWORD_INVALID");
        }
    }
}
