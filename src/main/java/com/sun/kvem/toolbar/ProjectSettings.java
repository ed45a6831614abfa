/*
 * Keeps one shared set of project settings backed by a properties file, and turns the chosen
 * platform, profile, configuration and API flags into a classpath of API archive paths. load reads
 * the file and replaces it with defaults from ApiSettings when its platform is not one ApiSettings
 * lists. getProperty fills in defaults whenever nothing is loaded. getAPIClasspath and
 * getFullClasspath ask ApiSettings which API names apply and what their file names are. The
 * settings file location used by getProjectDir is recorded only by save, never by load.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.IOException;

public class ProjectSettings {
    public final static String FILENAME = "project.properties";
    
    public final static String MIDP10 = "MIDP1.0";
    public final static String MIDP20 = "MIDP2.0";

    public final static String CLDC10 = "CLDC1.0";
    public final static String CLDC11 = "CLDC1.1";
    
    public final static String WMA11 = "WMA1.1";
    public final static String WS10 = "WS1.0";
    public final static String MMAPI11 = "MMAPI1.1";

    private static Debug debug = Debug.create(ProjectSettings.class);

    private PropertiesFile projectProperties;
    private static ProjectSettings instance = null;

    /**
     * File last written by save; it stays null after load alone, so getProjectDir returns null
     * until a save.
     */
    private File settings;

    private ProjectSettings() {
    }
    
    /**
     * The lock covers only creating the instance, not the later reads and writes of its
     * properties.
     */
    public static synchronized ProjectSettings getInstance() {
	if(instance == null) {
	    instance = new ProjectSettings();
	}

	return instance;
    }
 
    public void load(String projectPath) { 
        File file = new File(projectPath);
        try {
            projectProperties = new PropertiesFile(file);
            // validProperties reads through getProperty, so a file with no entries is first
            // replaced by defaults and then checked against them; in that case nothing is written
            // unless the default platform also fails the check.
            if (!validProperties()) {
                setDefaults();
                try {
                    projectProperties.saveAs(file);
                } catch (IOException ex) {
                    debug.exception(1, ex);
                }
            }
        } catch (IOException ex) {
            debug.exception(1, ex);
            // setDefaults builds a fresh PropertiesFile, so projectProperties is non-null for the
            // saveAs below even though reading failed.
            setDefaults();
            try {
                projectProperties.saveAs(file);
            } catch (IOException ex2) {
                debug.exception(1, ex2);
            }
        }
    }

    public String getProjectDir() {
	if(isLoaded() && settings != null) {
	    return settings.getParent();
	}

	return null;
    }

    public void save(String projectPath) {
	settings = new File(projectPath);
	try {
	    projectProperties.saveAs(settings);
	} catch(IOException ex) {
	    debug.exception(1, ex);
	}
    }

    /**
     * Appends entries in a fixed order: enabled additional APIs, enabled optional APIs, the
     * platform's mandatory APIs, then the profile and the configuration. Each entry is
     * ToolkitDirs.API plus the API file name plus the path separator.
     */
    public String getAPIClasspath() {
	ApiSettings api = ApiSettings.getInstance();
	StringBuffer apiClasspath = new StringBuffer();
	
	if(isLoaded()) {
            String [] addition = api.getAdditionalFor(getProperty("platform"));
	    debug.println(2, "API - additional = {0}", addition);
            for(int i = 0; i < addition.length; i++) {
		// A flag counts only when its value is "true" in any letter case, as Boolean.valueOf reads
		// it; a missing key or any other text skips that API.
		if(getProperty(addition[i]) != null &&
		   Boolean.valueOf(getProperty(addition[i])).booleanValue()) {
		    apiClasspath.append(ToolkitDirs.API)
			.append(api.getApiFilenameFor(addition[i]))
			.append(File.pathSeparator);
		}
            }
	    String [][] optional = api.getOptionalFor(getProperty("platform"));
	    debug.println(2, "API - optional = {0}", optional);
            for(int i = 0; i < optional.length; i++) {
		String [] o2 = optional[i];
		for(int j = 0; j < o2.length; j++) {
		    // Optional names are also skipped when ApiSettings has no file name for them.
		    if(getProperty(o2[j]) != null && 
		       Boolean.valueOf(getProperty(o2[j])).booleanValue() &&
		       api.getApiFilenameFor(o2[j]) != null) {
			apiClasspath.append(ToolkitDirs.API)
			    .append(api.getApiFilenameFor(o2[j]))
			    .append(File.pathSeparator);
		    }
		}
            }
            String [] mandatory = api.getMandatoryFor(getProperty("platform"));
	    debug.println(2, "API - mandatory = {0}", mandatory);
            for(int i = 0; i < mandatory.length; i++) {
		apiClasspath.append(ToolkitDirs.API)
		    .append(api.getApiFilenameFor(mandatory[i]))
		    .append(File.pathSeparator);
            }

	    if(getProperty("profile") != null) {
		debug.println(2, "API - profile = {0}", api.getApiFilenameFor(getProperty("profile")));
		apiClasspath.append(ToolkitDirs.API)
		    .append(api.getApiFilenameFor(getProperty("profile")))
		    .append(File.pathSeparator);
	    }

	    if(getProperty("configuration") != null) {
		debug.println(2, "API - configuration = {0}", api.getApiFilenameFor(getProperty("configuration")));
		apiClasspath.append(ToolkitDirs.API)
		    .append(api.getApiFilenameFor(getProperty("configuration")))
		    .append(File.pathSeparator);
	    } else {
		// No stored configuration, so one is derived; getConfiguration may also store it as a
		// property.
		String config = getConfiguration();
		if(config != null) {
		    apiClasspath.append(ToolkitDirs.API)
			.append(api.getApiFilenameFor(config))
			.append(File.pathSeparator);
		}
	    }
        } else {
	    // Without loaded settings, the emulator's default API set is used instead of project
	    // choices.
	    apiClasspath = new StringBuffer(getFullClasspath());
        }

	// Drops the trailing separator, so "a:b:" becomes "a:b" where the separator is ':'.
	if(apiClasspath.charAt(apiClasspath.length() - 1) == File.pathSeparatorChar) {
	    apiClasspath.setLength(apiClasspath.length() - 1);
	}
	
	String result = apiClasspath.toString();
        debug.println(2, "API Classpath = {0}", result);
	return result;
    }

    public String getFullClasspath() {
	ApiSettings api = ApiSettings.getInstance();
	StringBuffer apiClasspath = new StringBuffer();
	
	String [] mandatory = api.getEmulatorDefault();
	for(int i=0; i < mandatory.length; i++) {
	    apiClasspath.append(ToolkitDirs.API);
	    apiClasspath.append(api.getApiFilenameFor(mandatory[i]));
	    apiClasspath.append(File.pathSeparator);
	}
	
	if(apiClasspath.charAt(apiClasspath.length() - 1) == File.pathSeparatorChar) {
	    apiClasspath.setLength(apiClasspath.length() - 1);
	}
	
	return apiClasspath.toString();
	
    }

    /**
     * Needs projectProperties to exist first, through init, load or setDefaults.
     */
    public void setProperty(String key, String value) {
        debug.println(2, "Set: {0}: {1}", key, value);
        projectProperties.setProperty(key, value);
    }

    /**
     * Reading with nothing loaded swaps in the defaults, so the lookup below never finds
     * projectProperties null.
     */
    public String getProperty(String key) {
	if(!isLoaded()) {
	    setDefaults();
	}
	String value = projectProperties.getProperty(key);
        debug.println(4, "Get: {0}: {1}", key, value);
        return value;
    }

    public boolean isLoaded() {
        // An empty PropertiesFile, such as the one init creates, still counts as not loaded.
        return (projectProperties != null && projectProperties.getProperties().size() > 0);
    }

    public void init() {
	projectProperties = new PropertiesFile();
    }

    public void reset() {
	// After reset, the next getProperty rebuilds the defaults.
	projectProperties = null;
    }

    public String getProfile() {
	String profile = getProperty("profile");
	if(profile == null) {
	    String platform = getProperty("platform");
            String [] mandatory = ApiSettings.getInstance().getMandatoryFor(platform);
	    String [] profiles = ApiSettings.getInstance().getProfiles();
	    // Picks the first name in ApiSettings' profile order that is also mandatory for the
	    // platform; the result is not stored.
	    for(int i=0; profile == null && i < profiles.length; i++) {
		for(int j=0; j < mandatory.length; j++) {
		    if(profiles[i].equals(mandatory[j])) {
			profile = profiles[i]; 
			break;
		    }
		}
	    }
	}
	return profile;
    }

    public String getConfiguration() {
	String config = getProperty("configuration");
	if(config == null) {
	    String platform = getProperty("platform");
            String [] mandatory = ApiSettings.getInstance().getMandatoryFor(platform);
	    String [] configs = ApiSettings.getInstance().getConfigurations();
	    // Same search as getProfile, run over the known configurations.
	    for(int i=0; config == null && i < configs.length; i++) {
		for(int j=0; j < mandatory.length; j++) {
		    if(configs[i].equals(mandatory[j])) {
			config = configs[i]; 
			break;
		    }
		}
	    }
	}

	if (config == null) {
	    String [] configs = ApiSettings.getInstance().getConfigurationFor(getProperty("platform"));
	    if (configs != null) {
		// Last resort: the first configuration listed for the platform, which is also saved as the
		// "configuration" property.
		setProperty("configuration", configs[0]);
		config = configs[0];
	    }
	}
	return config;
    }
    
    public void setDefaults() {
	// Discards whatever was held before; only the default platform and its default names remain.
	init();

	ApiSettings api = ApiSettings.getInstance();

	setProperty("platform", api.getDefaultPlatform());
	
	String [] defaults = api.getDefaultsFor(api.getDefaultPlatform());
        for(int i = 0; defaults != null && i < defaults.length; i++) {
	    // Each default name is sorted by kind: profiles and configurations become those keys, and
	    // anything else becomes a flag set to "true". A later name of the same kind overwrites an
	    // earlier one.
	    if(api.isProfile(defaults[i])) {
		setProperty("profile", defaults[i]);
	    } else if(api.isConfiguration(defaults[i])) {
		setProperty("configuration", defaults[i]);
	    } else {
		setProperty(defaults[i], "true");
	    }
        }

    }

    private boolean validProperties() {
        boolean valid = false;
        String platform = getProperty("platform");
        debug.println(2, "Validating platform: {0}", platform);
        String[] available = ApiSettings.getInstance().getPlatforms();
        for (int i = 0; i < available.length; i++) {
            // A null platform never matches, because equals(null) is false, so a file without
            // "platform" is invalid.
            if (available[i].equals(platform)) {
                valid = true;
                break;
            }
        }
        debug.println(2, "Properties read are valid -> {0}", Boolean.valueOf(valid));
        return valid;
    }
}
