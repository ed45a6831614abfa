package com.sun.kvem.environment;

import java.util.ResourceBundle;

/**
 * Support for localization features
 */
public interface EmulResource {
	
	/**
	 * <p>
	 * This method will be called to give instructions
	 * to change the resource bundle that the console
	 * can use, in order to localize the emulator
	 * with the locale set by the MIDlet, for example.
	 * </p>
	 * 
	 * @param bundle The resource bundle
	 * 
	 */
	void setBundle(ResourceBundle bundle);
	
	/**
	 * <p>
	 * Following the contract of the java.text.SimpleDateFormat
	 * class constructor, this class should return the
	 * correct Date format.
	 * </p>
	 * 
	 * @param dateSeparatorString The date separator string
	 * @param day The day definition string
	 * @param month The month definition string
	 * @param year The year definition string
	 * @return Returns the correct date format of a locale
	 * 
	 */
	String getLocalizedDateString(
			String dateSeparatorString,
			String day,
			String month,
			String year);
	
	/**
	 * <p>
	 * Following the contract of the java.text.SimpleDateFormat
	 * class constructor, this class should return the
	 * correct Time format.
	 * </p>
	 * 
	 * @param a The "AM" string definition
	 * @param timeFormatString The time format string
	 * @param timeSeparatorString The time separator string
	 * @param p The "PM" string definition
	 * @return Returns the correct time format of a locale
	 * 
	 */
	String getLocalizedTimeString(
			String a,
			String timeFormatString,
			String timeSeparatorString,
			String p);
	
	/**
	 * <p>
	 * Returns the date/time format pattern for a locale
	 * </p>
	 * 
	 * @param dateSeparatorString The date separator string
	 * @param day The day definition string
	 * @param month The month definition string
	 * @param year The year definition string
	 * @param a The "AM" string definition
	 * @param timeFormatString The time format string
	 * @param timeSeparatorString The time separator string
	 * @param p The "PM" string definition
	 * @return Returns a format pattern for a locale
	 * 
	 */
	String getLocalizedDateTimeString(
			String dateSeparatorString,
			String day,
			String month,
			String year,
			String a,
			String timeFormatString,
			String timeSeparatorString,
			String p);
	
	/**
	 * <p>
	 * Returns the first day of week
	 * </p>
	 * 
	 * @return Returns first day of week
	 * 
	 */
	int getLocalizedFirstDayOfWeek();
	
	/**
	 * <p>
	 * Returns if the AM/PM identification is after the time
	 * </p>
	 * 
	 * @return Returns if the AM/PM identification is after the time
	 * 
	 */
	boolean isLocalizedAMPMafterTime();
}
