package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.awt.Component;
import java.awt.Font;
import java.util.Properties;

import javax.swing.JPasswordField;
import javax.swing.UIManager;

/**
 * An editable for passwords. This has the appearance of a normal 
 * StringProperty except that the JPasswordField is used to 
 * hide view of the entered data.
 *
 */
public class PasswordProperty extends StringProperty {
    /**
     * Create a PasswordProperty with the given properties file, name, and
     * preferences key.
     *
     * @param properties Properties object which will propertyChange with the editable.
     * @param name Human-readable name of the property.
     * @param key The key within the properties object where this property is to be stored.
     */
    public PasswordProperty(Properties properties, String name, String key) {
	// Default width of 20 characters.
	super(properties, name, key, 20);
    }

    /**
     * Create a PasswordProperty with the given properties file, name, and
     * preferences key. Also, the maximum lengh of the input property is set
     * by the maxLength parameter.
     *
     * @param properties Properties object which will propertyChange with the editable.
     * @param name Human-readable name of the property.
     * @param key The key within the properties object where this property is to be stored.
     * @param maxLength Maximum numbers of characters in the property.
     */
    public PasswordProperty(Properties properties, String name, String key, int maxLength) {
	super(properties, name, key, maxLength);
    }

    // EditableProperty implementation follows

    /**
     * Create the GUI component used to display and edit the password-type 
     * property. It is a JPasswordField which does not display when the password
     * type property is edited.
     */
    public Component createUI() {
	// Stored in the inherited text field, so StringProperty methods work on the password field.
	text = new JPasswordField(maxChars);
	// Uses the normal text-field font so the field matches the other text fields.
	Font defFont = UIManager.getFont("TextField.font");
	if (defFont != null) {
	    text.setFont(defFont);
	}
	return insertComponent(text);
    }

    /**
     * Get the value of the text field.
     *
     * @return The value of the text field as a String.
     */
    public String getValue() {
	// Turns the char array into a String, so the password ends up as a property value.
	return new String(((JPasswordField)text).getPassword());
    }

    /**
     * Returns true if the password value is valid, and false otherwise. If the
     * editable is disabled, then it is assumed that the password property is valid.
     *
     * return True if the property is valid, false if not.
     */
    public boolean isValid() {
	boolean valid = true;

	// A disabled field is always accepted, even when it is empty.
	if (getComponent().isEnabled() == false){
	    return valid;
	}

	// Password must be set
	String pw = getValue();
	// A password of only blanks is rejected.
	if (pw == null || pw.trim().equals("")) {
	    valid = false;
	}
	return valid;
    }

    /**
     * Returns the human-readable error value indicating why the password is invalid.
     *
     * @return String indicating that the password property is invalid.
     */
    public String getErrorMessage() {
	return ToolkitResources.getString("PREFERENCES_PASSWORD_INVALID");
    }
}
