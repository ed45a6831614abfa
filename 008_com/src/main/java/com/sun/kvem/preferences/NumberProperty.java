package com.sun.kvem.preferences;

import java.util.Properties;

/**
 * A number property. Number is assumed to use 32 bits.
 *
 */
public class NumberProperty extends StringProperty {
    /**
     * Minimum value associated with the   property.
     */
    private int minValue;

    /**
     * Maximum value associated with the property.
     */
    private int maxValue;

    /**
     * Default constructor for the Number Property.
     *
     * @param properties Property file associated with the NumberProperty.
     * @param name Name of the property.
     * @param key Key of the preferences value.
     */
    public NumberProperty(Properties properties, String name, String key) {
	// No bounds are given, so min and max stay 0, which puts any number other than 0 out of range.
	super(properties, name, key);
    }

    /**
     * Simple constructor with default values for the NumberProperty.
     *
     * @param properties Property file associated with the NumberProperty.
     * @param name Name of the property.
     * @param key Key of the preferences value.
     * @param maxLength Maximum characters allowed.
     */
    public NumberProperty(
    Properties properties, String name, String key, int maxLength) {
	// Max at Integer.MIN_VALUE makes isValid skip the range check, so any text passes.
	this( properties, name, key, maxLength, -Integer.MAX_VALUE, Integer.MIN_VALUE);
    }

    /**
     * Constructor for the Number Property. Minimum and maximum values
     * are provided.
     *
     * @param properties Property file associated with the NumberProperty.
     * @param name Name of the property.
     * @param key Key of the preferences value.
     * @param maxLength Maximum characters allowed.
     * @param minValue Minimum value.
     * @param maxValue Maximum value.
     */
    public NumberProperty(
    Properties properties, String name, String key, int maxLength,
    int minValue, int maxValue) {
	super(properties, name, key, maxLength);

	this.minValue = minValue;
	this.maxValue = maxValue;
    }

    /**
     * Number may or may not result in a valid value for an integer,
     * but it should be inside the defined range when presented
     * as an integer.
     *
     * @return True if the range is valid and above the minimum and 
     * below the maximum, inclusive.
     */
    public boolean isValid() {
	boolean valid = true;

	String value = getValue();
	// Blank text, an inverted range, or a max of Integer.MIN_VALUE skips the check and counts as
	// valid.
	if (value != null &&
	!value.trim().equals("")
	&& minValue <= maxValue
	&& maxValue != Integer.MIN_VALUE) {
	    try {
		// Parses the untrimmed text; text beyond the int range throws and is invalid.
		int num = Integer.parseInt(getValue());
		// Inclusive bounds: with 1 to 65535, both 1 and 65535 pass and 0 fails.
		if (num < minValue || num > maxValue) {
		    valid = false;
		}
	    }catch (NumberFormatException nfe) {
		valid = false;
	    }
        }
	return valid;
    }

    /**
     * Get the error message for the Number Property.
     *
     * @return A string indicating that the input value, treated as
     * an integer, is not within the range of minValue to maxValue,
     * inclusive.
     */
    public String getErrorMessage() {
	return "Value is not a number between " + minValue
	+ " and " + maxValue;
    }
}
