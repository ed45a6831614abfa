package com.sun.kvem.jsr082.impl;

import java.util.Hashtable;

public final class Utilites {

	/**
	 * Parses the properties from the infoStr and puts to the provided Hashtable.
	 *
	 * Example: <name>: <value>\n
	 * 			<name>: <value>\n
	 * 			...
	 * @param propTable - Hashtable to put to.
	 */
	public static void parseInfo(String infoStr, Hashtable propTable) {
		// A one-element array lets extractString pass back the unread remainder. A null remainder
		// ends the loop.
		String[] items = { infoStr };

		do {
			String property, value;

			property = extractString(items);
			// Each name line must be followed by a value line. A name with no value line throws
			// IllegalArgumentException.
			if (items[0] != null) {
				value = extractString(items);
			} else {
				throw new IllegalArgumentException("Invalid infoStr format: "
						+ infoStr);
			}

			propTable.put(property, value);
		} while (items[0] != null);
	}

	public static boolean getBooleanProperty(String className, Hashtable propTbl,
			String prop, boolean defaultVal) {
		boolean result = defaultVal;
		String propVal = (String) propTbl.get(prop);

		if (propVal == null) {
			System.err.println(className
					+ ": Internal error: Can't get property: " + prop);
		} else if (propVal.equals("true")) {
			result = true;
		} else if (propVal.equals("false")) {
			result = false;
		} else {
			System.err.println(className + ": Internal error: wrong value: "
					+ prop + "=" + propVal);
		}

		return result;
	}

	public static int getIntProperty(String className, Hashtable propTbl,
			String prop, int radix, int defaultVal) {
		int result = defaultVal;

		String propVal = (String) propTbl.get(prop);
		if (propVal == null) {
			System.err.println(className
					+ ": Internal error: Can't get property: " + prop);
		} else {
			try {
				result = Integer.parseInt(propVal, radix);
			} catch (NumberFormatException e) {
				System.err.println(className + ": Internal error: wrong value: "
						+ prop + "=" + propVal);
			}

		}
		// A negative parsed value falls back to the default, the same as a missing or unparsable
		// value.
		if (result < 0) {
			result = defaultVal;
		}

		return result;
	}

	public static int getIntProperty(String className, Hashtable propTbl,
			String prop, int defaultVal) {
		return getIntProperty(className, propTbl, prop, 10, defaultVal);
	}

	/**
	 * Splits string using separator symbol.
	 *
	 * @param str
	 *            - string to split.
	 * @param separator -
	 *            separator symbol.
	 * @throws IllegalArgumentException -
	 *             if provided <code>str</code> starts or ends with
	 *             <code>separator</code> symbol
	 */
	public static String[] splitString(String str, char separator) {

		int parts = 1, step = 0;

		for (;;) {
			step = str.indexOf(separator, step); // get next separator index

			if (step != -1) { // still have items
				// A separator at the start or end throws. An adjacent pair such as "a,,b" passes
				// this check and yields an empty middle part.
				if (step != str.length() - 1 && step != 0) { // afterSeparator
																// has items
					++parts;
					++step;
					continue;
				} else { // no items in some part
					throw new IllegalArgumentException(
							"Str is bounded by separator.");
				}
			} // step == -1, no more parts
			break;
		}

		String[] res = new String[parts];
		for (int i = 0; i < parts - 1; ++i) {
			res[i] = str.substring(0, str.indexOf(separator));
			str = str.substring(str.indexOf(separator) + 1);
		}
		res[res.length - 1] = str;
		return res;
	}




	/**
	 * Checks if the given String contains right Bluetooth address.
	 */
	public static boolean checkBluetoothAddress(String address) {
		if (address == null) {
			return false;
		}

		// Check for a Bluetooth address
		if ((address.length() == 12) && (address.indexOf('-') == -1)) {
			try {

				Long.parseLong(address, 16);
				return true;

			} catch (NumberFormatException ex) {
				return false;
			}

		} else {
			return false;
		}
	}


	/**
	 * Retrieves substring from the str, starting at 0 and ending
	 * with the first occurrence of '\n' character.
	 * res[0] is also trimmed from the returned substring
	 * and then substring is assigned to res[0]
	 *
	 * @param res - in/out String array.
	 */
	private static String extractString(String[] res) {
		String result = null;
		String str = res[0];
		int index;

		index = str.indexOf('\n');
		// No '\n', or a line that is empty at position 0, returns null without changing res[0]. In
		// parseInfo that null becomes the value, and Hashtable.put throws on a null value.
		if (index < 1) {
			return null;
		}

		if (index != str.length() - 1) {
			res[0] = str.substring(index + 1, str.length());
		} else {
			res[0] = null;
		}

		result = str.substring(0, index);

		return result;
	}
}
