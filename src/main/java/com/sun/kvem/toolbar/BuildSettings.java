/*
 * Reads BuildSettings.properties to decide how MIDlet suite attributes are stored, and through one
 * shared instance tracks which attributes are required, optional, user-added or MIDlet entries.
 * save routes each non-empty property to the JAD file, to the JAR manifest, or to both, using the
 * "settings.<key>" entry or, failing that, a wildcard pattern. Keys containing '*' become those
 * patterns in the constructor. Callers fill the user and MIDlet lists through addUserFields, then
 * edit them with addUserField and removeUserField.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.ManifestPropertiesFile;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.util.ManifestOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

public class BuildSettings {
	
	private PropertiesFile buildProperties = new PropertiesFile();

	private static BuildSettings instance = null;
	private String[] requiredFields = null;   
    private String[] optionalFields;     
    private String[] midletFields;
    private String[] userFields = new String[0];
    /**
     * Wildcard patterns such as "Foo-*", each taken from the part after the last '.' of a property
     * key containing '*'.
     */
    private String[] expressions;
    		
	private BuildSettings() {
		try {
			String res = "/com/sun/kvem/toolbar/BuildSettings.properties";
			buildProperties.load(getClass().getResourceAsStream(res));			
			requiredFields = getPropertyArray(buildProperties.getProperty("settings.required"));
			optionalFields = getPropertyArray(buildProperties.getProperty("settings.optional"));			
			LinkedList list = new LinkedList();
			for (Enumeration en = buildProperties.getKeys(); en.hasMoreElements();) {
				String key = (String)en.nextElement();
				if (key.indexOf('*') >= 0) {
					// A key "settings.Foo-*" yields "Foo-*"; getMatchingExpression looks it up
					// again as "settings." plus the pattern.
					list.add(key.substring(key.lastIndexOf('.') + 1, key.length()));
				}
			}
			expressions = new String[list.size()];
			for (int i = 0, len = expressions.length; i < len; i++) {
				expressions[i] = (String)list.get(i);
			}
		} catch (IOException e) {
			System.out.println("Failed to read Settings.properties " + e.getMessage());
			e.printStackTrace();
		}		
	}
	
	public PropertiesFile load(File emulatorFile, File jadfile) throws IOException {
		PropertiesFile emulatorProps = new PropertiesFile(emulatorFile);
		PropertiesFile props = null;
		if (jadfile.exists()) {
			props = new ManifestPropertiesFile(jadfile);
		} else {
			props = new ManifestPropertiesFile();
		}
		Enumeration keys = emulatorProps.getKeys();
		while(keys.hasMoreElements()) {
			String property = (String)keys.nextElement();		
			String value = emulatorProps.getProperty(property);			
			props.setProperty(property, value);
		}
		return props;
	}

	/**
	 * Stores the size in decimal under the attribute name given by "settings.sizelabel".
	 */
	public void setSize(PropertiesFile props, long size) {
		props.setProperty(buildProperties.getProperty("settings.sizelabel"), "" + size);
	}
	
	/**
	 * Prefix match on the text before '*': "Foo-*" matches "Foo-3".
	 */
	private boolean compareExpression(String toCompare, String exp) {
        return toCompare.startsWith(exp.substring(0, exp.indexOf('*')));
    }

	/**
	 * Returns the setting of the first matching pattern in key enumeration order, or null if none
	 * match.
	 */
	private String getMatchingExpression(String property) {
		for (int i = 0; i < expressions.length; i++) {
			String property2 = expressions[i];
			if (compareExpression(property, property2)) {
				return buildProperties.getProperty("settings." + property2);
			}
		}
		return null;
	}

	public void save(PropertiesFile props, File jad, File jar) throws IOException {
		ManifestPropertiesFile manifestFile = new ManifestPropertiesFile();
		PropertiesFile jadFile = new PropertiesFile();
		Enumeration keys = props.getKeys();
		while(keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value = props.getProperty(key);			
			if (value != null && !value.equals("")) {
				String property = buildProperties.getProperty("settings." + key);
				if (property == null) {
					property = getMatchingExpression(key);
				}
				// A key with no setting goes to the JAD only; a setting naming both "jad" and
				// "manifest" sends it to both files. Null or empty values are skipped entirely.
				if (property == null || property.toLowerCase().indexOf("jad") > -1) {
					jadFile.setProperty(key, value);
				}
				if (property != null && property.toLowerCase().indexOf("manifest") > -1) {
					manifestFile.setProperty(key, value);				
				}
			}
		}
		// The JAR file is overwritten with the manifest before the JAD is written, so a failure
		// here leaves the JAD untouched; each stream is closed in finally even when saving fails.
		OutputStream jarFileOutputStream = new ManifestOutputStream(new BufferedOutputStream(new FileOutputStream(jar)));
        try {
			manifestFile.save(jarFileOutputStream);
		} finally {
			jarFileOutputStream.close();
		}
		OutputStream jadFileOutputStream = new FileOutputStream(jad);
		try {
			jadFile.save(jadFileOutputStream);
		} finally {
			jadFileOutputStream.close();
		}
		
	}
		
	/**
	 * Splits on spaces, ';', ',' and ':' and sorts, so the field lists come back in alphabetical
	 * order.
	 */
	private String [] getPropertyArray(String prop) {		
		StringTokenizer st = new StringTokenizer(prop, " ;,:");
		String [] keys = new String[st.countTokens()];
		for(int i=0; i< keys.length; i++) {
			keys[i] = st.nextToken();
		}
		Arrays.sort(keys);
		return keys;
	}  
	
	public static synchronized BuildSettings getInstance() {
		if(instance == null)
			instance = new BuildSettings();
		return instance;		
	}

    public String [] getRequiredFields(){
    	return requiredFields;
    }
    
    public String [] getOptionalFields(){    	
    	return optionalFields;
    }
    
    /**
     * Null until addUserFields has run.
     */
    public String [] getMidletFields() {
    	return midletFields;
    }
    	    
    /**
     * Optional fields first, then user fields, in a new array.
     */
    public String [] getOptionalAndUserFields(){    	
		String [] fields = new String[optionalFields.length + userFields.length];
		System.arraycopy(optionalFields, 0, fields, 0, optionalFields.length);
		System.arraycopy(userFields, 0, fields, optionalFields.length, userFields.length);
    	return fields;
    }
    
    public String [] getUserFields() {
        return userFields;
    }
    
    /**
     * Needs a non-empty list and a valid index. Copies every element, but j stops advancing past
     * the removed slot, so the next element overwrites it: [a, b, c] with index 1 gives [a, c].
     */
    public void removeUserField(int index, PropertiesFile props) {
    	String [] tmpUserFields = new String[userFields.length - 1];
    	props.remove(userFields[index]);
    	int j = 0;
    	for(int i=0; i< userFields.length; i++) {
    		if(j < tmpUserFields.length)
    			tmpUserFields[j] = userFields[i];
    		if(i != index)
    			j++;    		
    	}
    	userFields = tmpUserFields;    	
    }
    
    /**
     * MIDlet- keys are refused without touching props. A key already in the list is appended
     * again.
     */
    public boolean addUserField(String key, String value, PropertiesFile props) {
		if (key.startsWith("MIDlet-")) {
			return false;
		}
		props.setProperty(key, value);
		String [] tmpUserFields = new String[userFields.length + 1];
		System.arraycopy(userFields, 0, tmpUserFields, 0, userFields.length);
		tmpUserFields[tmpUserFields.length - 1] = key;
		userFields = tmpUserFields;
		return true;
    }
    
    public boolean hasUserField(String name) {
    	for(int i=0; i< userFields.length; i++) {
    		if(name.equals(userFields[i])) {
    			return true;
    		}
    	}
    	return false;
    }

	/**
	 * Removes MIDlet- keys from the caller's list itself and keeps them as MIDlet fields. The
	 * remaining keys, except those starting MicroEdition-Handler- or Pay-, replace the user fields
	 * in list order.
	 */
	public void addUserFields(List keys) {
		LinkedList midlets = new LinkedList();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String key = (String)iter.next();
			if (key.startsWith("MIDlet-")) {
				iter.remove();
				midlets.add(key);
			}	
		}
		LinkedList userFields = new LinkedList();
		for (Iterator iter = keys.iterator(); iter.hasNext();) {
			String key = (String)iter.next();
			if (!key.startsWith("MicroEdition-Handler-") 
				&& !key.startsWith("Pay-")) {
					userFields.add(key);
				}
		}
		// The local list shadows the field, hence the explicit this.
		this.userFields = new String[userFields.size()];
		for (int i = 0, len = this.userFields.length; i < len; i++) {
			this.userFields[i] = (String)userFields.remove(0);
		}
		this.midletFields = new String[midlets.size()];
		for (int i = 0, len = this.midletFields.length; i < len; i++) {
			this.midletFields[i] = (String)midlets.remove(0);
		}		
	}

}
