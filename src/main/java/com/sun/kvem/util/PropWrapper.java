/*
 * Reads and writes typed values in a shared Properties object under keys formed by a fixed prefix
 * plus an id. Getters with a default fall back only when the key is absent, while the others throw
 * PropertyDoesntExist.
 */
package com.sun.kvem.util;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Convenience wrapper around Properties object to prefix properties with
 * descriptive preferenceid
 */
public class PropWrapper {
    protected Properties props;
    protected String prefix;

    public PropWrapper(Properties p, Class c) {
	props = p;
	// For class a.B the prefix is "a.B.", so id size maps to key a.B.size.
	prefix = c.getName() + ".";
    }
    
   public PropWrapper(Properties p, Class c,String name) {
	props = p;
	prefix = c.getName() + "." + name + ".";
    }

    public PropWrapper(Properties p, String s) {
	props = p;
	// Used as given, so any separator must already be part of s.
	prefix = s;
    }

    public void setStr(String id, String value) {
        props.setProperty(prefix + id, value);
    }

    public void setInt(String id, int value) {
        props.setProperty(prefix + id, "" + value);
    }

    public void setBool(String id, boolean value) {
        props.setProperty(prefix + id, "" + value);
    }

    public Properties getProps() {
	return props;
    }

    public String getStr(String id) {
	return props.getProperty(prefix + id);
    }

    public String getStr(String id, String defaultValue) {
	return props.getProperty(prefix + id, defaultValue);
    }

    public int getInt(String id) throws PropertyDoesntExist {
	try {
	    String v = props.getProperty(prefix + id);
	    if (v == null) {
		throw new PropertyDoesntExist((prefix + id));
	    }
	    // Surrounding spaces are trimmed, so " 42 " gives 42; a non-number becomes a
	    // RuntimeException naming the key.
	    return Integer.parseInt(v.trim());
	} catch (NumberFormatException e) {
	    throw new RuntimeException("Error parsing int while get property "
		    + (prefix + id));
	}
    }

    public int getInt(String id, int defaultValue) {
	try {
	    String v = props.getProperty(prefix + id);
	    if (v == null) {
		return defaultValue;
	    }
	    // A present but malformed value still throws rather than returning the default.
	    return Integer.parseInt(v.trim());
	} catch (NumberFormatException e) {
	    throw new RuntimeException(
		    "Error parsing int while geting property " + (prefix + id));
	}
    }

    public boolean getBool(String id) throws PropertyDoesntExist {
	String v = props.getProperty(prefix + id);
	if (v != null) {
	    // Only "true" in any case gives true; "yes" or "1" give false.
	    return v.equalsIgnoreCase("true");
	} else {
	    throw new PropertyDoesntExist((prefix + id));
	}
    }

    public boolean getBool(String id, boolean defaultValue) {
	String v = props.getProperty(prefix + id);
	if (v != null) {
	    return v.equalsIgnoreCase("true");
	} else {
	    return defaultValue;
	}
    }

    public Enumeration getValues(String id) throws PropertyDoesntExist {
	String v = props.getProperty(prefix + id);
	if (v != null) {
	    // Items are split at commas and trimmed: "a, b ,c" yields a, b, c. "a,,b" yields an empty
	    // middle item, while a trailing comma adds none.
	    return new CommaEnum(v);
	}

	throw new PropertyDoesntExist((prefix + id));
    }

    private static class CommaEnum implements Enumeration {
	private String line;
	private String Seperator = ",";

	public CommaEnum(String s) {
	    line = s.trim();
	}

	public boolean hasMoreElements() {
	    // A blank value is trimmed to empty in the constructor, so it yields no elements.
	    return (line.length() > 0);
	}

	public Object nextElement() {
	    int i = line.indexOf(Seperator);
	    if (i < 0) {
		String r = line.trim();
		line = "";
		return r;
	    } else {
		String r = line.substring(0, i).trim();
		if (i < line.length() - 1) {
		    line = line.substring(i + 1).trim();
		} else {
		    line = "";
		}

		return r;
	    }
	}
    }
}
