package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.util.Locale;
import java.util.Properties;

import javax.swing.JComboBox;

/**
 * Editable combo box of locale strings, checked by isValidLocale().
 */
public class EditableLocaleChoiceProperty extends CaptionedProperty {
    private JComboBox choice;
    private String[] options;
    
    public EditableLocaleChoiceProperty(Properties preferences,
            String key,
            String name,
            String[] options) {
        super(preferences, key, name);
        this.options = options;
    }
    
    /** Creates a new instance of EditableLocaleChoiceProperty */
    public EditableLocaleChoiceProperty(Properties preferences,
            String key,
            String name,
            String[] options,
            int flags) {
        super(preferences, key, name, flags);
        this.options = options;
    }
    
    public Component createUI() {
        choice = new JComboBox(options);
        choice.setEditable(true);
        return insertComponent(choice);
    }
    
    /**
     * A null value keeps the current selection instead of clearing it.
     */
    public void setValue(String value) {
        if (value != null) {
            choice.setSelectedItem(value);
        }
    }
    
    public String getValue() {
        return choice.getSelectedItem().toString();
    }
    
    /**
     * The combo box is hidden along with whatever the superclass hides.
     */
    public void setVisible(boolean visible) {
        choice.setVisible(visible);
        super.setVisible(visible);
    }
    
    /**
     * Is this property valid?
     */
    public boolean isValid() {
        // An empty value is validated as the default locale instead, with "_" turned into "-". For
        // example, en_US is checked as "en-US".
        String value = getValue();
        if (value == null || value.length() == 0){
            Locale loc = Locale.getDefault();
            if (loc == null){
                value = "en";    // NOI18N
            } else {
                value = loc.toString().replace('_', '-'); // NOI18N
            }
        }
        return isValidLocale(value);
    }
    
    /**
     * Check to see whether the supplied string is a valid locale
     * specifier: two lowercase letters, optionally followed by a
     * separator ("-" or "_") and two uppercase letters, which may in
     * turn be followed by a separator and further characters.
     *
     * @param token The string to be checked
     * @return <code>true</code> if the locale string conforms to the
     *                          above structure or is <code>null</code>.
     */
    public static boolean isValidLocale(String token) {
        if (token == null) {
            return true;
        }
        int length = token.length();
        if (length < 2) {
            return false;
        }
        char c = token.charAt(0);
        if (c < 'a' || c > 'z') {
            return false;
        }
        c = token.charAt(1);
        if (c < 'a' || c > 'z') {
            return false;
        }
        if (length > 2) {
            if (length < 5) {
                return false;
            }
            if (length == 6) { // a single character after the country is not allowed
                return false;
            }
            // Check for the separator
            c = token.charAt(2);
            if (c != '-' && c != '_') {
                return false;
            }
            c = token.charAt(3);
            if (c < 'A' || c > 'Z') {
                return false;
            }
            c = token.charAt(4);
            if (c < 'A' || c > 'Z') {
                return false;
            }
            if (length > 6) {
                // Check for the separator
                c = token.charAt(5);
                if (c != '-' && c != '_') {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Produce a message suitable for displaying when a value failed
     * validation.
     * @return a human readable error message as to why the
     * validation failed
     */
    public String getErrorMessage() {
        // The named message form is used only when the property has a non-empty name.
        if (name != null && name.length() > 0) {
            return ToolkitResources.format("MIA.LOCALE_INVALID_ERROR_MESSAGE_NAME", // NOI18N
                    new String [] {name, choice.getSelectedItem().toString()});
        } else {
            return ToolkitResources.format("MIA.LOCALE_INVALID_ERROR_MESSAGE", // NOI18N
                    new String [] {choice.getSelectedItem().toString()});
        }
    }
    
}
