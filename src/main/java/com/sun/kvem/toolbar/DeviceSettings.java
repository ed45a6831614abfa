/*
 * Keeps one shared set of API settings for the chosen emulator device, read from that device's
 * DeviceSettings.properties. setApiProperties loads the file and merges in every pluggable API
 * from PluggableAPIManager. It then records which declared jar files are absent and splits the
 * platforms, profiles, configurations, optional and dependencies lists into the arrays the getters
 * return. The per-platform getters reload whenever their argument differs from previousDevice, and
 * getInstance reloads when the first platform differs from the DevicesPanel selection, so many
 * calls can replace state that other callers read. Jar names for the class path come from a
 * bundled ApiSettings.properties resource.
 */
package com.sun.kvem.toolbar;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ManifestPropertiesFile;
import com.sun.kvem.environment.PluggableAPI;
import com.sun.kvem.environment.PluggableAPIManager;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class DeviceSettings implements GenericSettings {
    /**
     * This is the platform last loaded by the per-platform getters; it starts empty so the first
     * such call always loads.
     */
    private String previousDevice = "";
    private static Debug debug = Debug.create(DeviceSettings.class);
    /**
     * getInstance creates this lazily and is synchronized; the other methods are not synchronized,
     * yet they change shared fields.
     */
    private static DeviceSettings instance = null;
    private PropertiesFile apiProperties = new PropertiesFile();
    /**
     * Maps "<api>.file" to jar names; it is loaded once in the constructor, and setApiProperties
     * does not change it.
     */
    private PropertiesFile jarLocations = new PropertiesFile();

    private String[] platforms;
    private String[] optional;
    private String[] configurations;
    private String[] profiles;
    private String[] dependencies;

    /**
     * Holds API names (keys without ".file") whose jar is absent under ToolkitDirs.API; it is
     * rebuilt on every load and used to filter lists.
     */
    private Vector nonExisting;
    
    public PropertiesFile getApiProperties() {
        return apiProperties;
    }

    public void setApiProperties(String fileName) {
        try {
            FileInputStream inputFile = new FileInputStream(fileName);
            // Order matters: pluggable APIs are merged into apiProperties first and missing jars
            // found next, so the arrays below include the added APIs and optional skips absent
            // files. Each load starts from a fresh object, so no keys remain from the previous device.
            PropertiesFile loadedProperties = new PropertiesFile();
            loadedProperties.load(inputFile);
            apiProperties = loadedProperties;
            includePluggableAPIs();
            findNonExistingJSRs();
            // Lists are comma-separated except dependencies, whose entries such as "X, Y > Z"
            // contain commas themselves and are therefore separated by semicolons.
            platforms = getPropertyArray(apiProperties.getProperty("platforms"), ",");
            profiles = getPropertyArray(apiProperties.getProperty("profiles"), ",");
            configurations = getPropertyArray(apiProperties.getProperty("configurations"), ",");
            optional = getFilteredPropertyArray(apiProperties.getProperty("optional"), ",");
            dependencies = getPropertyArray(apiProperties.getProperty("dependencies"), ";");
        } catch (IOException ioException) {
            System.out.println("Failed to read DeviceSettings.properties "+ioException.getMessage());
            ioException.printStackTrace();
        }
    }

    private DeviceSettings() {
        String selectedDevice = "";
        String selectedDeviceName="";

        PropertiesFile emulatorFile = null;
        File emulatorPropertiesfile = new File(ToolkitDirs.LIB,"emulator.properties");
      
        try {
            emulatorFile = new PropertiesFile(emulatorPropertiesfile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // The device is chosen in this order: the DevicesPanel selection, then kvem.device from
        // emulator.properties, then DefaultColorPhone when that key is empty or missing.
        selectedDevice = emulatorFile.getProperty("kvem.device");
        
        if ("".equals(selectedDevice) || selectedDevice == null) {
            selectedDevice = "DefaultColorPhone";
        }
         
        
        selectedDeviceName = DevicesPanel.getSelectedDeviceName();
        if(selectedDeviceName != null) {
            selectedDevice = selectedDeviceName;
        }
        
        setApiProperties(ToolkitDirs.DEVICES+selectedDevice+File.separator+"DeviceSettings.properties");
        
        try {
            // getApiFilenameFor reads only this table, not the .file entries added to
            // apiProperties.
            jarLocations.load(getClass().getResourceAsStream("/com/sun/kvem/toolbar/ApiSettings.properties"));
        } catch (IOException ioException) {
            ioException.printStackTrace();
        }
    }

    public String getPlatformName() {
        // This requires a successful load that found at least one platform.
        return platforms[0];
    }
    
    public String getPlatformNamed(String name) {
        // Only the first platform is compared, ignoring case, and the stored spelling is returned.
        if(platforms[0].equalsIgnoreCase(name)){
            return platforms[0];
        }
        else{
            return null;
        }
    } 

    private void addValues(Set set, String key, String delimiters) {
        String[] keyValues = getPropertyArray(key, delimiters);
        for (int i = 0; i < keyValues.length; i++) {
            set.add(keyValues[i]);
        }
    }

    private void findNonExistingJSRs() {
        nonExisting = new Vector();

        Enumeration keys = apiProperties.getKeys();
        while(keys.hasMoreElements()) {
            String key = (String)keys.nextElement();

            // For example, key foo.file whose named jar is missing under ToolkitDirs.API adds foo.
            if(key.endsWith(".file")) {
                String value = apiProperties.getProperty(key);

                File f = new File(ToolkitDirs.API + value);
                if(!f.exists()) {
                    nonExisting.add(key.substring(0, key.length() - ".file".length()));
                }
            }
        }
    }

    /**
     * Splits the list like getPropertyArray, then drops tokens that exactly and case-sensitively
     * match a name in nonExisting, keeping the rest in order. nonExisting must already be built,
     * which setApiProperties ensures before it filters.
     */
    private String[] getFilteredPropertyArray(String property, String delimiters) {
        Vector filteredProperties = new Vector();
        String[] propertiesToFilter = getPropertyArray(property, delimiters);

        for(int i = 0; i < propertiesToFilter.length; i++) {
            // Check if property exists in an array of non-existing jars
            boolean skip = false;

            Enumeration e = nonExisting.elements();
            while(e.hasMoreElements()) {
                String propertyToSkip = (String)e.nextElement();

                if(propertiesToFilter[i].equals(propertyToSkip)) {
                    skip = true;
                    break;
                }
            }

            // Add property to filtered array if it's not in a list of non-existing jars
            if(!skip) {
                filteredProperties.add(propertiesToFilter[i]);
            }
        }

        return (String[])filteredProperties.toArray(new String[0]);
    }

    /**
     * Runs on the freshly loaded properties, so each load adds every pluggable API exactly once.
     */
    private void includePluggableAPIs() {
        PluggableAPIManager manager = PluggableAPIManager.getInstance();
        List apis = manager.getPluggableAPIs();
        Iterator iter = apis.iterator();

        while(iter.hasNext()) {
            PluggableAPI api = (PluggableAPI)iter.next();
            String key;

            // Mark API key as configuration, profile or optional
            switch(api.getType()) {
                case 0: key = "configurations";
                    break;
                case 1: key = "profiles";
                    break;
                default: key = "optional";
            }

            String apiKey = constructAPIKey(api.getID(), api.getSpecificationVersion());
            appendToProperty(apiProperties, key, apiKey, ", ");
            appendToProperty(apiProperties, "default", apiKey, ", ");

            // Only the jar's base name is stored, and findNonExistingJSRs, which runs next, looks
            // that name up under ToolkitDirs.API.
            apiProperties.setProperty(apiKey + ".file", api.getFile().getName());
            apiProperties.setProperty(apiKey + ".name", api.getName());

            // Make dependency chains for JSR/JSR and JSR/Platform
            int reqLevel = api.getLevel().getFlags();
            // Bit 4 of the level flags enables the dependency entries; without it the API gets no
            // platform or JSR chains.
            if ((reqLevel & 4) != 0) {
                // Make dependency chains for JSR/Platform
                List platforms = api.getPlatformTypes();

                if(platforms != null) {
                    Iterator it = platforms.iterator();

                    while(it.hasNext()) {
                        PluggableAPI.PlatformType type = (PluggableAPI.PlatformType)it.next();

                        // apiKey is appended to the key built from the platform and its type
                        // string, with "; " as the separator.
                        appendToProperty(apiProperties,
                                         type.getPlatform() + "." +
                                             PluggableAPI.PLATFORM_TYPE_STRINGS[type.getType()],
                                         apiKey, "; ");
                    }
                }

                // Make dependency chains for JSR/JSR
                List deps = api.getDependencies();

                if(deps != null) {
                    Iterator it = deps.iterator();
                    StringBuffer buffer = new StringBuffer();

                    while(it.hasNext()) {
                        PluggableAPI.Dependency dep = (PluggableAPI.Dependency)it.next();

                        String depKey = constructAPIKey(dep.getID(), dep.getVersion());

                        buffer.append(depKey);
                        buffer.append(", ");
                    }

                    // This drops the trailing ", " and forms "X, Y > Z" for an API Z that depends
                    // on X and Y; parseDependency later splits it back into [[X, Y], [Z]]. An
                    // empty dependency list adds nothing.
                    if(buffer.length() > 0) {
                        buffer.setLength(buffer.length() - 2);
                        buffer.append(" > ");
                        buffer.append(apiKey);
                        appendToProperty(apiProperties, "dependencies", buffer.toString(), "; ");
                    }
                }
            }
        }
    }

    /**
     * If the key is absent it gets the value alone; otherwise "A" plus B with ", " becomes "A, B".
     */
    private void appendToProperty(PropertiesFile file, String key, String value, String separator) {
        String oldValue = file.getProperty(key);

        if(oldValue != null) {
            value = oldValue + separator + value;
        }

        file.setProperty(key, value);
    }

    /**
     * With version 1.0.0 or no version the id is kept, except for three ids that get fixed names.
     * Otherwise the version is appended, with a dash only when the id ends in a digit so the
     * numbers stay apart: JSR82 at 1.1.0 gives JSR82-1.1, and MMAPI at 2.0.1 gives MMAPI2.0.1. The
     * id must be non-empty in this branch because its last character is read.
     */
    private String constructAPIKey(String id, PluggableAPI.Version version) {
        if((version != null) &&
            ((version.getMajor() != 1) ||
             (version.getMinor() != 0) ||
             (version.getSub() != 0))) {

            StringBuffer buffer = new StringBuffer(id);

            // Append version
            char lastChar = id.charAt(id.length() - 1);
            if(lastChar >= '0' && lastChar <= '9') {
                buffer.append('-');
            }

            buffer.append(version.getMajor());
            buffer.append('.');
            buffer.append(version.getMinor());
            if(version.getSub() > 0) {
                buffer.append('.');
                buffer.append(version.getSub());
            }

            id = buffer.toString();

        } else {
            if("CLDC".equals(id)) {
                id = "CLDC1.0";
            } else if("MIDP".equals(id)) {
                id = "MIDP1.0";
            } else if("WMA".equals(id)) {
                id = "WMA0";
            }
        }

        return id;
    }

    /**
     * Default values are copied over the user's values, so for a key in both files the default
     * wins, while keys found only in the user file remain. A missing user file yields just the
     * defaults.
     */
    public PropertiesFile load(File defaultFile, File userFile) throws IOException {
        PropertiesFile defaultProperties = new PropertiesFile(defaultFile);
        ManifestPropertiesFile properties;
        if (userFile.exists()) {
            properties = new ManifestPropertiesFile(userFile);
        } else {
            properties = new ManifestPropertiesFile();
        }
        Enumeration keys = defaultProperties.getKeys();

        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            properties.setProperty(key, defaultProperties.getProperty(key));
        }

        return properties;
    }

    /**
     * Returns an empty array for a null property or null delimiters. StringTokenizer skips empty
     * tokens and each token is trimmed, so "a,,b" gives [a, b] and "a, b" gives [a, b].
     */
    private String[] getPropertyArray(String property, String delimiters) {
        String[] propertyValues = new String[0];
        
        if(property != null && delimiters != null) {
            StringTokenizer tokenizer = new StringTokenizer(property, delimiters);
            propertyValues = new String[tokenizer.countTokens()];
            for (int i = 0; i < propertyValues.length; i++) {
                propertyValues[i] = tokenizer.nextToken().trim();
            }
        }
        
        return propertyValues;
    }

    public static synchronized DeviceSettings getInstance() {
        if (instance == null) {
            instance = new DeviceSettings();
        } else {
            // Reloads when platforms[0] no longer equals the DevicesPanel selection;
            // previousDevice is left unchanged by this reload.
            if(!(instance.getPlatforms()[0].equals(DevicesPanel.getSelectedDeviceName()))) {
                instance.setApiProperties(ToolkitDirs.DEVICES+DevicesPanel.getSelectedDeviceName()+File.separator+"DeviceSettings.properties");
            }
        }

        return instance;
    }

    /**
     * Builds a class path from ToolkitDirs.API plus the jar name for each configuration, then each
     * profile, then each optional API that has a jar entry, joined by File.pathSeparator. For
     * example, with configuration C mapped to c.jar and profile P to p.jar, the result is
     * <API>c.jar, separator, <API>p.jar.
     */
    public String getAPIs() {
        StringBuffer result = new StringBuffer();

        // Add selected configuration
        String[] conf = getConfigurations();
        for(int i = 0; i < conf.length; i++) {
            result.append(ToolkitDirs.API);
            result.append(getApiFilenameFor(conf[i]));
            result.append(File.pathSeparator);
        }

        // Add selected profile
        String[] prof = getProfiles();
        for(int i = 0; i < prof.length; i++) {
            result.append(ToolkitDirs.API);
            result.append(getApiFilenameFor(prof[i]));
            result.append(File.pathSeparator);
        }

        // Add optional APIs that have a known jar file
        String[] opt = getOptionals();
        for(int i = 0; i < opt.length; i++) {
            if(getApiFilenameFor(opt[i]) !=null){
           
                result.append(ToolkitDirs.API);
                result.append(getApiFilenameFor(opt[i]));
                result.append(File.pathSeparator);
            }
        }

        // Strip down the last pathSeparator character
        if (result.length() > 0 && result.charAt(result.length() - 1) == File.pathSeparatorChar) {
            result.setLength(result.length() - 1);
        }

        debug.println(2, "APIs: {0}", result);
        return result.toString();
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

    public String[] getOptionals() {
        return optional;
    }

    public String[] getDependencies() {
        return dependencies;
    }

    public String[] getMandatoryFor(String platform) {
        // Reloads only when the platform differs from the last one requested through these
        // getters; the reload also replaces the arrays returned by the plain getters.
        if (!platform.equals(previousDevice)) {
            setApiProperties(ToolkitDirs.DEVICES+platform+File.separator+"DeviceSettings.properties");
            previousDevice = platform;
        }

        // Mandatory entries are separated by semicolons and filtered against missing jars.
        return getFilteredPropertyArray(apiProperties.getProperty(platform+".mandatory"), ";");
    }

    public String[] getProfilesFor(String platform) {
        if (!platform.equals(previousDevice)) {
            setApiProperties(ToolkitDirs.DEVICES+platform+File.separator+"DeviceSettings.properties");
            previousDevice = platform;
        }

        // Per-platform profiles and configurations are comma lists and are not filtered.
        return getPropertyArray(apiProperties.getProperty(platform+".profile"), ",");
    }

    public String[] getConfigurationFor(String platform) {
        if (!platform.equals(previousDevice)) {
            setApiProperties(ToolkitDirs.DEVICES+platform+File.separator+"DeviceSettings.properties");
            previousDevice = platform;
        }

        return getPropertyArray(apiProperties.getProperty(platform+".configuration"), ",");
    }

    public String[][] getOptionalFor(String platform) {
        if (!platform.equals(previousDevice)) {
            setApiProperties(ToolkitDirs.DEVICES+platform+File.separator+"DeviceSettings.properties");
            previousDevice = platform;
        }

        // Missing-jar filtering compares each whole ;-separated group before the comma split, so a
        // group is dropped only when its full text matches a missing name.
        String[] optional = getFilteredPropertyArray(apiProperties.getProperty(platform+".optional"), ";");
        if (optional == null) {
            return null;
        }

        String[][] optionalValues = new String[optional.length][];

        for (int i = 0; i < optional.length; i++) {
            // Each group is split on commas, so "A,B;C" gives [[A, B], [C]].
            optionalValues[i] = getPropertyArray(optional[i], ",");
        }

        return optionalValues;
    }

    public String[] getAdditionalFor(String platform) {
        if (!platform.equals(previousDevice)) {
            setApiProperties(ToolkitDirs.DEVICES+platform+File.separator+"DeviceSettings.properties");
            previousDevice = platform;
        }
        
        return getFilteredPropertyArray(apiProperties.getProperty(platform+".additional"), ";");
    }

    public String[] getDefaultsFor(String platform) {
        if (!platform.equals(previousDevice)) {
            setApiProperties(ToolkitDirs.DEVICES+platform+File.separator+"DeviceSettings.properties");
            previousDevice = platform;
        }
        
        return getFilteredPropertyArray(apiProperties.getProperty(platform+".default"), ";");
    }

    public String[] getEmulatorDefault() {
        // Returns the default list, which includePluggableAPIs extends, minus any APIs whose jar
        // is missing.
        return getFilteredPropertyArray(apiProperties.getProperty("default"), ",");
    }

    public String getApiFilenameFor(String apiName) {
        return jarLocations.getProperty(apiName + ".file");
    }

    public String getApiNameFor(String apiName) {
        return apiProperties.getProperty(apiName + ".name");
    }

    public String getJadNameFor(String apiName) {
        return apiProperties.getProperty(apiName + ".jadValue");
    }

    public boolean isProfile(String value) {
        boolean result = false;

        // Scans the whole array without stopping at a match; a null or empty array gives false.
        for (int i = 0; profiles != null && i < profiles.length; i++) {
            result |= profiles[i].equals(value);
        }

        return result;
    }

    public boolean isConfiguration(String value) {
        boolean result = false;

        for (int i = 0; configurations != null && i < configurations.length; i++) {
            result |= configurations[i].equals(value);
        }

        return result;
    }

    public boolean isOptional(String value) {
        boolean result = false;

        for (int i = 0; optional != null && i < optional.length; i++) {
            result |= optional[i].equals(value);
        }

        return result;
    }

    public String[][] parseDependency(String value) {
        debug.println(2, "dependency: {0}", value);
        // Expects "requirements > dependent", so "X, Y > Z" gives [[X, Y], [Z]]; the value must
        // contain a > with text after it.
        String[] composite = getPropertyArray(value, ">");

        return new String[][] { getPropertyArray(composite[0], ","), getPropertyArray(composite[1], ",") };
    }
}
