package com.sun.kvem.preferences;

import java.util.Properties;

/**
 * A number property. Long is assumed to use 64 bits.
 *
 */
public class LongProperty extends StringProperty {
    /**
     * Minimum value associated with the property.
     */
    private long minValue;

    /**
     * Maximum value associated with the property.
     */
    private long maxValue;

    /**
     * Default constructor for the LongProperty.
     *
     * @param properties Property file associated with the LongProperty.
     * @param name Name of the property.
     * @param key Key of the preferences value.
     */
    public LongProperty(Properties properties, String name, String key) {
	// No bounds are given, so min and max stay 0, which puts any number other than 0 out of range.
	super(properties, name, key);
    }

    /**
     * Simple constructor with default values for the LongProperty.
     *
     * @param properties Property file associated with the LongProperty.
     * @param name Name of the property.
     * @param key Key of the preferences value.
     * @param maxLength Maximum characters allowed.
     */
    public LongProperty(
    Properties properties, String name, String key, int maxLength) {
	// With max at Long.MIN_VALUE the guard in isValid fails, so any text is accepted.
	this( properties, name, key, maxLength, -Long.MAX_VALUE, Long.MIN_VALUE);
    }

    /**
     * Constructor for the LongProperty. Minimum and maximum values are provided.
     *
     * @param properties Property file associated with the LongProperty.
     * @param name Name of the property.
     * @param key Key of the preferences value.
     * @param maxLength Maximum characters allowed.
     * @param minValue Minimum value.
     * @param maxValue Maximum value.
     */
    public LongProperty(
    Properties properties, String name, String key, int maxLength,
    long minValue, long maxValue) {
	super(properties, name, key, maxLength);

	this.minValue = minValue;
	this.maxValue = maxValue;
    }

    /**
     * Returns true if the value is between the minimum and maximum, inclusive.
     */
    public boolean isValid() {
	boolean valid = true;

	String value = getValue();
	// The range check runs only for non-blank text and an ordered range whose max is not
	// Long.MIN_VALUE; otherwise the value is valid.
	if (value != null &&
	!value.trim().equals("")
	&& minValue <= maxValue
	&& maxValue != Long.MIN_VALUE) {
	    try {
		// Parses the untrimmed value, so " 5" fails with NumberFormatException.
		long num = Long.parseLong(getValue());
		// Inclusive bounds: with a range of 1 to 10, both 1 and 10 pass.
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
     * Get the error message.
     *
     * @return A notification indicating that the value is a number between
     * a minimum and a maximum value, inclusive.
     */
    public String getErrorMessage() {
	return "Value is not a number between " + minValue
	+ " and " + maxValue;
    }
}
