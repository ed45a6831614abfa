package com.sun.kvem.preferences;

import com.sun.kvem.util.ToolkitResources;

import java.util.Properties;

public class SimplePhoneNumberProperty extends StringProperty
{

    public SimplePhoneNumberProperty(Properties pl, String key, 
				     String label) 
    {
	super(pl, key, label);
    }

    /**
     * @param maxChars maximum number of chars allowed in this text field
     */
    public SimplePhoneNumberProperty(Properties pl, String key, 
				     String label, int maxChars) 
    {
	super(pl, key, label, maxChars);
    }

    /**
     * Check that the contents of the field are syntactically valid. 
     * I.e. is this a non-negative number.
     */
    public boolean isValid()
    {
	boolean isValid = true;
	String val = getValue();

	if (val != null && !val.trim().equals("")) {
	    //
	    // If they start with a '+' - remove it, the parseLong does
	    // not handle it right.
	    //

	    if (val.charAt(0) == '+') {
		val = val.substring(1);
	    }
	    try {
		if (Long.parseLong(val) < 0) {
		    isValid = false;
		}
	    } catch (NumberFormatException nfe) {
		isValid = false;
	    }
	} 
	return isValid;
    }

    /**
     * If something's invalid about the field contents 
     * this is the message to show to the user.
     */
    public String getErrorMessage() 
    {
	return ToolkitResources.getString("WMA_EXT_PHONE_NUMBER_ERROR_MESSAGE");
    } 
    
}
