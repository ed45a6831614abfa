package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

/**
 * This class represents the ProfileConfiguration's user field.
 * It extends the StringProperty since the value is a string, but
 * it differed from it because some additional logic must be applied
 * to avoid null or empty value for this field.
 */
public class UserProperty extends StringProperty
{

    public UserProperty(Properties pl, String key, 
				     String label) 
    {
	this(pl, key, label, DEFAULT_MAX_CHARS);
    }

    /**
     * @param maxChars maximum number of chars allowed in this text field
     */
    public UserProperty(Properties pl, String key, 
				     String label, int maxChars) 
    {
	super(pl, key, label, maxChars);
    }

    /**
     * Check that the contents of the field are valid, i.e. not empty.
     * A disabled field is always valid.
     */
    public boolean isValid()
    {
	boolean isValid = true; 
	if (!getComponent().isEnabled()) {
		return isValid;
	}
	String val = getValue();

	// Whitespace-only text counts as empty.
	if (val == null || val.trim().equals("")) {
	    isValid = false;
	} 
	return isValid;
    }

    /**
     * If something's invalid about the field contents 
     * this is the message to show to the user.
     */
    public String getErrorMessage() 
    {
	return ToolkitResources.getString("PREFERENCES_USER_INVALID");
    } 

}
