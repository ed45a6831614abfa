/*
 * Builds the toolkit's catalogue of APIs (configurations, profiles, optional packages), their
 * files, names and dependencies, from the bundled ApiSettings.properties plus every API reported
 * by PluggableAPIManager, and answers lookups against it through one lazily created shared
 * instance. The constructor merges the pluggable APIs into the same property set, records which
 * keys point at files absent from ToolkitDirs.API, and then splits the list properties into
 * arrays. Lookups of optional, mandatory, additional and default lists drop the missing keys,
 * while configuration and profile lists are kept whole. getAPIs joins the file paths of all known
 * APIs into one path-separated string.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ManifestPropertiesFile;
import com.sun.kvem.environment.PluggableAPI;
import com.sun.kvem.environment.PluggableAPIManager;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class ApiSettings {
	
	private static Debug debug = Debug.create(ApiSettings.class);
	
	private static ApiSettings instance = null;

	private PropertiesFile apiProperties = new PropertiesFile();
	
	/**
	 * Set once in the constructor; all stay null if the properties resource cannot be read.
	 */
	private String[] platforms;    
    private String[] optional;
    private String[] configurations;
    private String[] profiles;
    private String[] dependencies;
	/**
	 * Keys whose ".file" entry names a file missing on disk; read by every filtered lookup.
	 */
	private Vector nonExisting;
    
    private ApiSettings() {		
		// Order matters: pluggable APIs must be merged before the missing-file scan so their files
		// are checked too, and the scan must finish before getFilteredPropertyArray runs, as it
		// reads nonExisting.
		try {
			apiProperties.load(getClass().getResourceAsStream("/com/sun/kvem/toolbar/ApiSettings.properties"));			
			includePluggableAPIs();
			findNonExistingJSRs();
			platforms = getPropertyArray(apiProperties.getProperty("platforms"), ",");
			profiles = getPropertyArray(apiProperties.getProperty("profiles"), ",");
			configurations = getPropertyArray(apiProperties.getProperty("configurations"), ",");
            optional = getFilteredPropertyArray(apiProperties.getProperty("optional"), ",");
			dependencies = getPropertyArray(apiProperties.getProperty("dependencies"), ";");
		} catch (IOException e) {
			System.out.println("Failed to read ApiSettings.properties " + e.getMessage());
			e.printStackTrace();
		}
		
	}
	
	/**
	 * For each key ending in ".file", checks ToolkitDirs.API plus the value on disk; if absent,
	 * stores the key without the suffix, so "X.file" yields "X".
	 */
	private void findNonExistingJSRs() {
		
		nonExisting = new Vector();
		
		Enumeration keys = apiProperties.getKeys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			if(key.endsWith(".file")) {
				String property = apiProperties.getProperty(key);
				File f = new File(ToolkitDirs.API + property);				
				if(!f.exists())
					nonExisting.add(key.substring(0, key.length() - ".file".length()));
			}
		}		
	}

	/**
	 * Splits like getPropertyArray, then drops entries equal to a missing key: "A, B" with B's
	 * file absent gives [A]. A null property gives an empty array.
	 */
	private String[] getFilteredPropertyArray(String prop, String sep) {		
		Vector vec = new Vector();
		String [] arr = getPropertyArray(prop, sep);
		for(int i=0; i<arr.length; i++) {
			boolean ignore = false;
			Enumeration e = nonExisting.elements();
			while(e.hasMoreElements()) {
				String nex = (String) e.nextElement();
				if(arr[i].equals(nex)) {
					ignore = true;
					break;
				}
			}
			if(!ignore) {
				vec.add(arr[i]);
			}
		}
		return (String[])vec.toArray(new String[0]);
	}
	
	/**
	 * Each API goes under "configurations" (type 0), "profiles" (type 1) or "optional" (any other
	 * type), and is also added to "default", so it appears in the arrays the constructor builds.
	 */
	private void includePluggableAPIs() {
		Iterator iter = PluggableAPIManager.getInstance().getPluggableAPIs().iterator();
		while (iter.hasNext()) {
			PluggableAPI api = (PluggableAPI)iter.next();
			String category;
			switch (api.getType()) {
				case 0 : category = "configurations"; break;
				case 1 : category = "profiles"; break;
				default : category = "optional"; break;
			}
			String apiStr = constructAPIKey(api.getID(), api.getSpecificationVersion());
			appendToProperty(apiProperties, category, apiStr, ", ");
			appendToProperty(apiProperties, "default", apiStr, ", ");
			apiProperties.setProperty(apiStr + ".file", api.getFile().getName());
			apiProperties.setProperty(apiStr + ".name", api.getName());
			// Platform types and dependencies are recorded only when the level flags have the bit
			// of value 4 set.
			if ((api.getLevel().getFlags() & 4) != 0) {			
				List l = api.getPlatformTypes();
				if (l != null) {
					Iterator iter2 = l.iterator();
					while (iter2.hasNext()) {
						PluggableAPI.PlatformType pt = (PluggableAPI.PlatformType)iter2.next();					
						// Appends the API key to a property named platform plus "." plus the type
						// string, as a "; " list.
						appendToProperty(apiProperties, pt.getPlatform() + "." + PluggableAPI.PLATFORM_TYPE_STRINGS[pt.getType()], 
							apiStr, "; ");
					}
				}
				l = api.getDependencies();
				if (l != null) {
					Iterator iter2 = l.iterator();
					StringBuffer depStr = new StringBuffer();
					while (iter2.hasNext()) {
						PluggableAPI.Dependency dep = (PluggableAPI.Dependency)iter2.next();					
						depStr.append(constructAPIKey(dep.getID(), dep.getVersion()));
						depStr.append(", ");
					}
					// Removes the trailing ", " and forms an entry such as "A, B > key", the form
					// parseDependency later splits on '>'.
					if (depStr.length() > 0) {
						depStr.setLength(depStr.length() - 2);
						depStr.append(" > ").append(apiStr);					
	    				appendToProperty(apiProperties, "dependencies", depStr.toString(), "; ");
					}
				}				
			}
		}
	}
	
	private void appendToProperty(PropertiesFile props, String key, String val, String sep) {
		String prop = props.getProperty(key);
		if (prop != null) {
			val = prop + sep + val;
		}
		props.setProperty(key, val);
	}
	
	/**
	 * Version 1.0.0 or none keeps the id, except that CLDC, MIDP and WMA get fixed suffixes.
	 * Otherwise the version is appended, with a '-' when the id ends in a digit so the numbers
	 * stay apart: "MIDP" 2.0.0 gives "MIDP2.0", an id ending in 5 at 1.1.0 gives "...5-1.1", and
	 * sub 3 adds ".3".
	 */
	private String constructAPIKey(String id, PluggableAPI.Version version) {
		if (version == null || (version.getMajor() == 1 && version.getMinor() == 0 && version.getSub() == 0)) {			
			if ("CLDC".equals(id)) {
				id = "CLDC1.0";
			} else if ("MIDP".equals(id)) {
				id = "MIDP1.0";
			} else if ("WMA".equals(id)) {
				id = "WMA0";
			}
		} else {
			StringBuffer sb = new StringBuffer(id);
			char ch = id.charAt(id.length() - 1);
			if (ch >= '0' && ch <= '9') {
				sb.append('-');
			}
			sb.append(version.getMajor());
			sb.append('.');
			sb.append(version.getMinor());
			if (version.getSub() > 0) {
				sb.append('.');
				sb.append(version.getSub());
			}			
			id = sb.toString();
		}
        return id;
    }
	
	/**
	 * Starts from the JAD's properties when the file exists, else an empty set, then copies every
	 * emulator property over it, so emulator values win on shared keys.
	 */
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
			String key = (String)keys.nextElement();		
			String value = emulatorProps.getProperty(key);			
			props.setProperty(key, value);
		}
		return props;
	}
	
	/**
	 * Null text or separator gives an empty array; tokens are trimmed and StringTokenizer skips
	 * empty ones, so "a,,b" gives [a, b].
	 */
	private String[] getPropertyArray(String prop, String sep) {			
		String [] keys = new String[0];	
		if (prop != null && sep != null) {
			StringTokenizer st = new StringTokenizer(prop, sep);
			keys = new String[st.countTokens()];
			for(int i=0; i< keys.length; i++) {
				keys[i] = st.nextToken().trim();
			}
		}
		return keys;
	}            	

	public static synchronized ApiSettings getInstance() {
		if(instance == null)
			instance = new ApiSettings();
		return instance;		
	}
	
	/**
	 * Lists configurations, then profiles, then optional packages; optional ones without a ".file"
	 * entry are skipped.
	 */
	public String getAPIs() {
		StringBuffer apiBuff = new StringBuffer();
		String configurations[] = getConfigurations();
		for(int i=0; i<configurations.length; i++) {
			apiBuff.append(ToolkitDirs.API);
			apiBuff.append(getApiFilenameFor(configurations[i]));
			apiBuff.append(File.pathSeparator);
		}
		
		String profiles[] = getProfiles();
		for(int i=0; i<profiles.length; i++) {
			apiBuff.append(ToolkitDirs.API);
			apiBuff.append(getApiFilenameFor(profiles[i]));
			apiBuff.append(File.pathSeparator);			
		}				
		
		String optionals[] = getOptionals();
		for(int i=0; i<optionals.length; i++) {	
	    	if (getApiFilenameFor(optionals[i]) != null) {
				apiBuff.append(ToolkitDirs.API);
				apiBuff.append(getApiFilenameFor(optionals[i]));				
				apiBuff.append(File.pathSeparator);	
	    	}		
		}		
		
		// Reads the last character, so at least one entry must have been appended.
		if (apiBuff.charAt(apiBuff.length() - 1) == File.pathSeparatorChar) { //remove trailing path separator
			apiBuff.setLength(apiBuff.length() - 1);
		}
		debug.println(2, "APIs: {0}", apiBuff);
		return apiBuff.toString();
	}
	
	public String[] getPlatforms() {
		return platforms;
	}
	
	public String getDefaultPlatform() {
		return apiProperties.getProperty("platforms.default");
	}
	
	public String[] getProfiles() {
		return profiles;
	}
	
	public String[] getConfigurations() {
		return configurations;
	}
	
    public String [] getOptionals() {
    	return optional;    	
    }
    
    public String [] getDependencies() {
    	return dependencies;
    }
    
	public String [] getMandatoryFor(String jsr) {		
		return getFilteredPropertyArray(apiProperties.getProperty(jsr+ ".mandatory"), ";");
	}
    
	public String [] getProfilesFor(String configuration) {		
		return getPropertyArray(apiProperties.getProperty(configuration+ ".profile"), ",");
	}
	
	public String [] getConfigurationFor(String profile) {		
		return getPropertyArray(apiProperties.getProperty(profile+ ".configuration"), ",");
	}
	
	/**
	 * Groups are split on ';' and each group on ','. "A, B; C" gives [[A, B], [C]]. Filtering
	 * compares whole trimmed groups, so a group is dropped only when its full text equals a
	 * missing key.
	 */
	public String [][] getOptionalFor(String jsr) {
		String [] optionalArr =  getFilteredPropertyArray(apiProperties.getProperty(jsr+ ".optional"), ";");
		if(optionalArr == null)
			return null;
			
		String [][] optionals = new String[optionalArr.length][];
		for(int i=0; i<optionals.length; i++) {
			optionals[i] = getPropertyArray(optionalArr[i], ",");
		}
		return optionals;		
	}	

    public String [] getAdditionalFor(String jsr) {    	
		return getFilteredPropertyArray(apiProperties.getProperty(jsr + ".additional"), ";");
	}	

	public String [] getDefaultsFor(String jsr) {		
		return getFilteredPropertyArray(apiProperties.getProperty(jsr + ".default"), ";");
	}
	
	public String [] getEmulatorDefault() {
		return getFilteredPropertyArray(apiProperties.getProperty("default"), ",");
	}
	
	public String getApiFilenameFor(String jsr) {
		return apiProperties.getProperty(jsr + ".file");
	}
	
	public String getApiNameFor(String jsr) {
		return apiProperties.getProperty(jsr + ".name");
	}
	
	public String getJadNameFor(String jsr) {
		return apiProperties.getProperty(jsr + ".jadValue");
	}

	/**
	 * Exact, case-sensitive match against the parsed list; false if the list is null.
	 */
	public boolean isProfile(String profile) {
		boolean isProfile = false;
		for(int i=0; profiles != null && i< profiles.length; i++) {
			isProfile |= profiles[i].equals(profile);			
		}
		return isProfile;
	}
	
	public boolean isConfiguration(String config) {
		boolean isConfig = false;
		for(int i=0; configurations != null && i< configurations.length; i++) {
			isConfig |= configurations[i].equals(config);			
		}
		return isConfig;
	}
	
	public boolean isOptional(String apiName) {
		boolean isOptional= false;
		for(int i=0; optional != null && i< optional.length; i++) {
			isOptional |= optional[i].equals(apiName);			
		}
		return isOptional;
	}

    /**
     * Expects one '>' separating required keys from dependent keys: "A, B > C" gives [[A, B],
     * [C]].
     */
    public String[][] parseDependency(String dependency) {
		debug.println(2, "dependency: {0}", dependency);
    	String[] dep = getPropertyArray(dependency, ">");
		return new String[][] {getPropertyArray(dep[0], ","), getPropertyArray(dep[1], ",")};
    }
}
