/*
 * Loads the bundled BuildSettings.properties once into a lazily created singleton and uses it to
 * sort descriptor attributes. Each key's "settings.<key>" value, or failing that a matching
 * wildcard expression, decides whether save writes it to the JAD file, the manifest, or both.
 * addUserFields fills the user, MIDlet and content-handler name lists that the add and remove
 * methods then edit in place; until it runs, getMidletFields returns null. load merges a
 * properties file over an existing manifest.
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

/**
 *  Utility class to manage interactions with the build system
 */
public class BuildSettings {
  private PropertiesFile buildProperties = new PropertiesFile();
  private static BuildSettings instance = null;
  private String[] requiredFields = null;
  private String[] optionalFields;
  private String[] midletFields;
  private String[] userFields = new String[0];
  private String[] mugletFields = new String[0];
  private String[] expressions;
  private String[] allFields;


  /**
   * Return codes of addUserField: ERROR means the name was refused and nothing was stored, WARNING
   * means a permitted "MIDlet-" name was stored, and ALLOW means any other name was stored.
   */
  public static final int ERROR = -1;
  public static final int WARNING = 0;
  public static final int ALLOW = 1;
  
  private BuildSettings() {
  	super();
    try {
	    buildProperties.load(getClass().getResourceAsStream(
	      "/com/sun/kvem/toolbar/BuildSettings.properties"));

	    // Required names come back sorted alphabetically, while optional names keep the order in
	    // which they appear in the property value.
	    requiredFields = getPropertyArray(
	        buildProperties.getProperty("settings.required"));
	
	    optionalFields = 
	        getPropertyArray(buildProperties.getProperty("settings.optional"), 
        		false);
	    LinkedList expressionsList = new LinkedList();
	    Enumeration keys = buildProperties.getKeys();
	    while(keys.hasMoreElements()) {
	    	String key = (String)keys.nextElement();
	    	// Keys containing '*' are wildcard expressions matched by prefix
	    	if (key.indexOf('*')>=0) {
	    		// Only the text after the last '.' of a wildcard key is kept, so a key
	    		// "settings.MIDlet-*" yields "MIDlet-*", and getMatchingExpression later rebuilds
	    		// "settings." plus that text to look up its type.
	    		expressionsList.add(key.substring(key.lastIndexOf('.')+1,key.length()));
	    	}
	    }
	    expressions = new String[expressionsList.size()];
	    Iterator iter = expressionsList.iterator();
	    for (int i=0;i<expressions.length;i++) {
	    	expressions[i] = (String)iter.next();
	    }
    } catch (IOException ioe) {
        System.out.println("Failed to read Settings.properties " + 
                ioe.getMessage());
        ioe.printStackTrace();
    }                                
  }

  /**
   * Values from propsFile are copied over the manifest's attributes, so a key present in both ends
   * up with the properties file's value; a missing manifest file starts from an empty set.
   */
  public PropertiesFile load(File propsFile, File manifestFile) throws IOException {	
    PropertiesFile propsMain = new PropertiesFile(propsFile);
    
        
    ManifestPropertiesFile manifestProps;

    if(manifestFile.exists()) { 
        manifestProps = new ManifestPropertiesFile(manifestFile);
    } else {
        manifestProps = new ManifestPropertiesFile();
    }

    Enumeration keyEnum = propsMain.getKeys();
    while (keyEnum.hasMoreElements()) {
    	String key = (String) keyEnum.nextElement();
    	manifestProps.setProperty(key, propsMain.getProperty(key));
    }


    return manifestProps;
  }
  
  public void setSize(PropertiesFile props,long size) {
  	// The attribute name under which the size is stored comes from settings.sizelabel in the
  	// bundled properties, not from the caller.
  	props.setProperty(buildProperties.getProperty("settings.sizelabel"),Long.toString(size));
  }

  private boolean compareExpression(String key, String expression) {
  	// Only the prefix before the first '*' is compared, so expression "MIDlet-*" matches key
  	// "MIDlet-3"; any text after the '*' is ignored.
  	String exp = expression.substring(0,expression.indexOf('*'));
  	return key.startsWith(exp);
  }
  
  private String getMatchingExpression(String key) {
  	// The first expression whose prefix matches wins, in the order the keys were enumerated by the
  	// constructor.
  	for (int i=0;i<expressions.length;i++) {
  		if (compareExpression(key,expressions[i])) {
  			return buildProperties.getProperty("settings."+expressions[i]);
  		}
  	}
  	return null;
  }
  
  public void save(PropertiesFile props, File jadFile, File manifestFile) throws IOException {
  	// Make sure we only add the properties that should be output to the file. 
    ManifestPropertiesFile manifestProps = new ManifestPropertiesFile();
    PropertiesFile jadProps = new PropertiesFile();    
    Enumeration enumeration = props.getKeys();
	while(enumeration.hasMoreElements()) {
		String key = (String)enumeration.nextElement();
		String value = props.getProperty(key);
		// Null or empty values are left out of both output files.
		if (value == null || value.equals("")) {
			continue;
		}
		String type = buildProperties.getProperty("settings."+key);
		if (type == null) {
			type = getMatchingExpression(key);
		}
		// A key with no configured type and no matching expression goes to the JAD only; a type
		// containing both "jad" and "manifest" (case-insensitive) puts the key in both files.
		if ((type == null || type.toLowerCase().indexOf("jad") >-1)) {
			jadProps.setProperty(key,value);
		}
		if ((type != null && type.toLowerCase().indexOf("manifest") >-1)) {
			manifestProps.setProperty(key,value);
		}
	}
	
    // The manifest is written before the JAD, and each stream is closed in its finally block, so
    // an exception while writing still closes that file; a failure on the manifest leaves the JAD
    // unwritten.
    OutputStream mout = new ManifestOutputStream(new BufferedOutputStream(
        new FileOutputStream(manifestFile)));
  	try {
    manifestProps.save(mout);
  	} finally {
  		mout.close();
  	}
  		
    OutputStream jout = new FileOutputStream(jadFile);
  	try {
    jadProps.save(jout);
  	} finally {
  		jout.close();
  	}
	
  }
  private String[] getPropertyArray(String value) {
  	return getPropertyArray(value, true);
  }
  private String[] getPropertyArray(String value, boolean sort) {
    // Names may be separated by any mix of space, semicolon, comma or colon, and empty tokens are
    // skipped.
    StringTokenizer st = new StringTokenizer(value, " ;,:");
    String[] values = new String[st.countTokens()];
    for(int i = 0; i < values.length; i++) {
       values[i] = st.nextToken();
    }
    if(sort) {
    	Arrays.sort(values);
    }
    return values;
  }
  
  private RegExValidationDetails getValidatorObject(String value) {
  	// The validation value has the form "name,param,param"; for "x,a,b" the name is "x" and params
  	// are ["a","b"], and a value with no comma yields null.
  	int comma = value.indexOf(",");
  	if (comma==-1) {
  		return null;
  	}
  	String name = value.substring(0,comma);
  	String[] params = value.substring(comma+1,value.length()).split(",");
    return new RegExValidationDetails(name,params);
  }
	  
  public static synchronized BuildSettings getInstance() {
    if(instance == null) {
      instance = new BuildSettings();
    }
    return instance;
  }
  public  String[] getRequiredFields() {
    return requiredFields;
  }
  public String[] getOptionalFields() {
     return optionalFields;
  }
  public String[] getAllFields() {
  	// Rebuilt on each call: optional fields come first, then required ones, and the result is also
  	// kept in allFields.
  	int optional = optionalFields.length;
  	int total = optional + requiredFields.length;
  	allFields = new String[total];
  	for (int i=0;i<optional;i++) {
  		allFields[i] = optionalFields[i];
  	}
  	for (int i=optional;i<total;i++) {
  		allFields[i] = requiredFields[i-optional];
  	}
  	return allFields;
  }
  public String[] getMidletFields() {
  	return midletFields;
  }
   public String[] getOptionalAndUserFields() {
  	String[] fields = new String[optionalFields.length+userFields.length];
  	System.arraycopy(optionalFields, 0, fields, 0, optionalFields.length);
  	System.arraycopy(userFields, 0, fields, optionalFields.length, userFields.length);
  	return fields;
     }  
  public String[] getUserFields() {
  	return userFields;
  }
  public String[] getMugletFields() {
  	return mugletFields;
  }
  public RegExValidationDetails getValidationValue(String key) {
  	String id = "validate."+key;
  	String value = buildProperties.getProperty(id);
  	if (value==null) {
  		return null;
  	}
  	return getValidatorObject(value);
  }
  
  public void removeUserField(int index, PropertiesFile props) {
  	// Compacts the array around index: newIndex does not advance on the removed slot, so the next
  	// element overwrites it. For [A,B,C] and index 1, A goes to 0, B to 1, then C overwrites slot
  	// 1, giving [A,C]; the bound check skips the final write past the shorter array.
  	String[] newFields = new String[userFields.length-1];
  	props.remove(userFields[index]);
  	int newIndex = 0;
  	for (int i=0;i<userFields.length;i++) {
  		if (newIndex<newFields.length) {
  			newFields[newIndex] = userFields[i];
  		}
  		if (i!=index) {
  			newIndex++;
  		}
  	}
  	userFields = newFields;
  }
  public void removeMugletField(int index, PropertiesFile props) {
  	// Same compaction as removeUserField, applied to the content-handler field list.
  	String[] newFields = new String[mugletFields.length-1];
  	props.remove(mugletFields[index]);
  	int newIndex = 0;
  	for (int i=0;i<mugletFields.length;i++) {
  		if (newIndex<newFields.length) {
  			newFields[newIndex] = mugletFields[i];
  		}
  		if (i!=index) {
  			newIndex++;
  		}
  	}
  	mugletFields = newFields;
  }
  public int addUserField(String name, String value, PropertiesFile props) {
  	// "MIDlet-" names are refused except four launch, heap and background names; Content-*-Handler
  	// names are refused here because they belong to the muglet list; MIDlet-Resource-Priority only
  	// accepts low, medium or high.
  	if( name.startsWith("MIDlet-")  && 
  		!name.equals("MIDlet-Launch-Background") &&
  		!name.equals("MIDlet-Launch-Power-On") &&
  		!name.equals("MIDlet-Heap-Size") &&
  		!name.equals("MIDlet-Background-No-Pause")) {
  			return ERROR;
  	}
  	if (name.startsWith("Content-")  && name.indexOf("-Handler")>-1) {
  			return ERROR;
  	}
  	if(name.equals("MIDlet-Resource-Priority")  && 
  		!value.equals("low") &&
  		!value.equals("medium") &&
  		!value.equals("high")) {
  			return ERROR;
  	}
  	// The name is appended without checking for duplicates; hasUserField can be used beforehand.
  	props.setProperty(name,value);
  	String[] newFields = new String[userFields.length+1];
  	System.arraycopy(userFields, 0, newFields, 0, userFields.length);
  	newFields[newFields.length-1] = name;
  	userFields = newFields;
  	// Only the four excepted "MIDlet-" names reach this point with that prefix, so they alone
  	// return WARNING.
  	if (name.startsWith("MIDlet-")) {
  		return WARNING;
  	} else {
  		return ALLOW;
  	}
  }
  public boolean hasUserField(String name) {
  	for (int i=0;i<userFields.length;i++) {
  		if (name.equals(userFields[i])) {
  			return true;
  		}
  	}
  	return false;
  }  
  public boolean addMugletField(String name, String value, PropertiesFile props) {
  	// Unlike addUserField, any name already set in props is refused and props is left unchanged.
  	if(props.getProperty(name)!=null) {
  			return false;
  	}
  	props.setProperty(name,value);
  	String[] newFields = new String[mugletFields.length+1];
  	System.arraycopy(mugletFields, 0, newFields, 0, mugletFields.length);
  	newFields[newFields.length-1] = name;
  	mugletFields = newFields;
  	return true;
  }
  public void addUserFields(List userPropsList) {
  	LinkedList midletFieldsList = new LinkedList();
  	Iterator iter = userPropsList.iterator();
  	while (iter.hasNext()) {
  		String tmp = (String)iter.next();
  		if (
  			tmp.startsWith("MIDlet-") && 
	  		!tmp.equals("MIDlet-Launch-Background") &&
	  		!tmp.equals("MIDlet-Launch-Power-On") &&
	  		!tmp.equals("MIDlet-Heap-Size") &&
	  		!tmp.equals("MIDlet-Background-No-Pause")) {
  			// Removing through the iterator changes the caller's list itself, so later passes, and
  			// the caller, see it without these MIDlet names.
  			iter.remove();
  			midletFieldsList.add(tmp);
  		}
  	}
  	LinkedList filteredUserProps = new LinkedList();
  	Iterator userPropsIter = userPropsList.iterator();
  	while (userPropsIter.hasNext()) {
  		String tmp = (String)userPropsIter.next();
  		// Handler-, Pay- and Content-*-Handler names are kept out of userFields; the Content ones
  		// are collected separately below.
  		if(tmp.startsWith("MicroEdition-Handler-")  ||
  			tmp.startsWith("Pay-")	||
  			(tmp.startsWith("Content-")  && tmp.indexOf("-Handler")>-1)) {
  			continue;
  		}
		filteredUserProps.add(tmp);
	}

    userFields = new String[filteredUserProps.size()];
    Iterator iterator = filteredUserProps.iterator();
    for (int i=0;i<userFields.length;i++) {
    	String str = (String)iterator.next();
    	userFields[i] = str;
    }
  	midletFields = new String[midletFieldsList.size()];
  	Iterator iterMidlet = midletFieldsList.iterator();
  	for (int i=0;i<midletFields.length;i++) {
  		String str = (String)iterMidlet.next();
  		midletFields[i] = str;
  	}  	
  	LinkedList mugletList = new LinkedList();
  	// This scan reads the list after the MIDlet removals; Content-*-Handler names survive that
  	// pass, so every one of them is found here.
  	Iterator mugletIter = userPropsList.iterator();
  	while (mugletIter.hasNext()) {
  		String tmp = (String)mugletIter.next();
  		if (tmp.startsWith("Content-")  && tmp.indexOf("-Handler")>-1) {
  			mugletList.add(tmp);
  		}
  	}
    mugletFields = new String[mugletList.size()];
  	Iterator iterMuglet = mugletList.iterator();
  	for (int i=0;i<mugletFields.length;i++) {
  		String str = (String)iterMuglet.next();
  		mugletFields[i] = str;
  	}  	
    
  }

}
