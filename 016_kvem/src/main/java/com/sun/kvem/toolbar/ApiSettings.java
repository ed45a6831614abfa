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
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

/**
 * Process-wide API catalogue built once by getInstance from the bundled ApiSettings.properties
 * plus every registered pluggable API. If reading the bundled file throws, all the arrays and the
 * platform model stay null.
 */
public class ApiSettings implements GenericSettings {
    private static Debug debug = Debug.create(ApiSettings.class);
    
    private static ApiSettings instance = null;
    private PropertiesFile apiProperties = new PropertiesFile();
    private String[] platforms;
    private String[] optional;
    private String[] configurations;
    private String[] profiles;
    private String[] dependencies;
    private Vector nonExisting;
    private Platform[] plafs;
    private ComboBoxModel platformModel;
    
    private ApiSettings() {
        super();
        try {
        apiProperties.load(getClass().getResourceAsStream(
            "/com/sun/kvem/toolbar/ApiSettings.properties"));

        // Must run before findNonExistingJSRs and before the arrays below are split, because it
        // appends plug-in IDs and their ".file" keys to these same properties.
        includePluggableAPIs();

        // Must run before the getFilteredPropertyArray call below, which reads nonExisting.
        findNonExistingJSRs();

        platforms = getPropertyArray(apiProperties.getProperty("platforms"), ",");
        profiles = getPropertyArray(apiProperties.getProperty("profiles"), ",");
        configurations = 
            getPropertyArray(apiProperties.getProperty("configurations"), ",");
        // Only the optional IDs are filtered here; configurations and profiles keep entries whose
        // jar is missing.
        optional = getFilteredPropertyArray(apiProperties.getProperty("optional"), ",");
        dependencies = 
            getPropertyArray(apiProperties.getProperty("dependencies"), ";");
        
        plafs = new Platform[platforms.length];

        for (int i = 0; i < plafs.length; i++) {
            plafs[i] = new Platform(platforms[i]);
        }
        // DefaultComboBoxModel preselects the first platform when the array is not empty.
        platformModel = new DefaultComboBoxModel(plafs);
        } catch (IOException ioe) {
            System.out.println("Failed to read ApiSettings.properties " + ioe.getMessage());
            ioe.printStackTrace();
        }
    }

    public ComboBoxModel getPlatformsModel() {
        return platformModel;
    }
    public String getSelectedPlatformName() {
        // Throws NullPointerException when nothing is selected, e.g. with no platforms, or after
        // updateSelectedPlatform was given an unknown name.
        return ((Platform)platformModel.getSelectedItem()).name();
    }
    /**
     * Linear match on name(); returns null when none matches.
     */
    public Platform getPlatformNamed(String platform) {
        for (int i = 0; i < plafs.length; i++) {
            if (plafs[i].name().equals(platform)) {
                return plafs[i];
            }
        }
        return null;
    }
    /**
     * An unknown name selects null, which clears the selection.
     */
    public void updateSelectedPlatform(String platform) {
        getPlatformsModel().setSelectedItem(getPlatformNamed(platform));
    }

    /**
     * The key argument is the delimited text itself, not a property name; each trimmed token is
     * added to the set.
     */
    private void addValues(Set platformPropertyNames, String key, 
            String seperator) {
        String[] values = getPropertyArray(key, seperator);
        for (int i = 0; i < values.length; i++) {
            platformPropertyNames.add(values[i]);
        }
    }

    /**
     * Finds any APIs that are specifics as defined in ApiSettings.properties
     * but don't exist within the apis directory and creates a vector for quick
     * reference.
     */
    private void findNonExistingJSRs() {
        // Rebuilt on each call. Example: key "ABC.file" whose jar is absent yields the entry
        // "ABC". The path is ToolkitDirs.API and the value joined without a separator.
        nonExisting = new Vector();
        
        Enumeration keyEnum = apiProperties.getKeys();
        while (keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            if(key.endsWith(".file")) {
                String value = apiProperties.getProperty(key);
                File jsr = new File(ToolkitDirs.API + value);
                if(!jsr.exists()) {
                    // remove the .file extension to give the JSR number back
                    nonExisting.add(key.substring(0, 
                        key.length() - ".file".length()));
                }
            }
        }
    }
    
    /**
     * Creates an array which doesn't contain any of the JSRs which doesn't
     * exist within the apis directory.
     *
     * @param items - properties to be filtered
     *
     * @return valid from the keys that can be used.
     */
    private String[] getFilteredPropertyArray(String items, String separator) {
        // Keeps surviving items in their original order; a null items string gives an empty array,
        // never null.
        Vector valid = new Vector();
        String[] arr = getPropertyArray(items, separator);
        
        for(int i = 0; i < arr.length; i++) {
            boolean isExisting = true;
            
            // check the entire non existing JSR list for the specified item
            Enumeration nonExistingEnum = nonExisting.elements();
            while(nonExistingEnum.hasMoreElements()) {
                String jsrNumber = (String) nonExistingEnum.nextElement();
                if(arr[i].equals(jsrNumber)) {
                    // filter this non-existant jsr number
                    isExisting = false;
                    break;    // no point continuing
                }
            }
            if(isExisting) {
                valid.add(arr[i]);
            }
        }
        
        // convert vector into an array
        String[] arr2 = new String[0];
        return (String[]) valid.toArray(arr2);
    }
    
    
    /**
     * Maps all the registered pluggablle APIs to ApiSettings.properties at runtime
     * so that the ApiSettings doesn't rely on a pre-populated set of properties
     * only.
     */
    private void includePluggableAPIs() {
      // Type 0 feeds "configurations", 1 feeds "profiles", and any other value feeds "optional";
      // every plug-in is also appended to "default". Nothing checks for duplicates, so an ID
      // already listed appears twice.
      PluggableAPIManager mgr = PluggableAPIManager.getInstance();
      List plugsList = mgr.getPluggableAPIs();
      
      Iterator iter = plugsList.iterator(); 
  
      while (iter.hasNext()) {
          PluggableAPI plug = (PluggableAPI) iter.next();
          String id = plug.getID();
          PluggableAPI.Version version = plug.getSpecificationVersion();
          String propertyKey = null;
          switch(plug.getType()) {
            case 0: // configuration
              propertyKey = "configurations";
              break;
            case 1: // profile
              propertyKey = "profiles";
              break;
            default:
              propertyKey = "optional";
              break;
          }
          
          
          String fullID = constructAPIKey(id, version);
          
          // add JSR to the relevant properties
          appendToProperty(apiProperties, propertyKey, fullID, ", ");
          appendToProperty(apiProperties, "default", fullID, ", ");
          
          // record the API's jar file name
          apiProperties.setProperty(fullID + ".file", plug.getFile().getName());
          
          // record the API's display name
          apiProperties.setProperty(fullID + ".name", plug.getName());
          
          // Platform and dependency entries are recorded only when bit 4 of the level flags is
          // set.
          if((plug.getLevel().getFlags() & 4) != 0) {
            List platformsList = plug.getPlatformTypes();
            if(platformsList != null) {
              Iterator iter2 = platformsList.iterator();
              while(iter2.hasNext()) {
                  PluggableAPI.PlatformType platformType = 
                      (PluggableAPI.PlatformType) iter2.next();
                  // Builds keys of the form "<platform>.<type string>"; getType() must be a valid
                  // index into PLATFORM_TYPE_STRINGS.
                  propertyKey = platformType.getPlatform() + "." + 
                      PluggableAPI.PLATFORM_TYPE_STRINGS[platformType.getType()];
                  
                  appendToProperty(apiProperties, propertyKey, fullID, "; ");
              }
            }
            
            List dependencies = plug.getDependencies();
            
            if(dependencies != null) {
              Iterator iter3 = dependencies.iterator();
              StringBuffer depBuffer = new StringBuffer();
              
              while(iter3.hasNext()) {
                PluggableAPI.Dependency dep = (PluggableAPI.Dependency) iter3.next();
                depBuffer.append(constructAPIKey(dep.getID(), dep.getVersion())).
                    append(", ");
              }
              if(depBuffer.length() > 0) {
                depBuffer.setLength(depBuffer.length() - 2); // remove last ', '
                // This is the format parseDependency splits, e.g. deps "A" and "B2.0" for "C" give
                // "A, B2.0 > C".
                depBuffer.append(" > ").append(fullID);
                appendToProperty(apiProperties, "dependencies", depBuffer.toString(), "; ");
              }
            }
          }
      }
    }
    
    
    /**
     * Appends to a property if it exists, otherwise a new property is 
     * created.
     * 
     * @param propFile the properties file
     * @param propertyKey the key name
     * @param value the value to append
     * @param separator the header value separator
     */
    private void appendToProperty(PropertiesFile propFile, String propertyKey, 
        String value, String separator) {
        
        // Example: an existing "X" plus "Y" with ", " gives "X, Y"; an absent key is set to "Y"
        // alone.
        String propertyVal = propFile.getProperty(propertyKey);
        if(propertyVal != null) {
            value = propertyVal + separator + value;
        }
        propFile.setProperty(propertyKey, value);
    }

    /**
     * Constructs an API name from the specified identifier and version number
     *
     * @param id the api name (eg. CLDC, JSR-45)
     * @param version the api version number
     *
     * @return an api name which reflects the two arguments specified.
     */
    private String constructAPIKey(String id, PluggableAPI.Version version) {
        // Worked keys: id "JSR75" with version 2.1.0 gives "JSR75-2.1" (a dash because the id ends
        // in a digit); "ABC" with 1.2.3 gives "ABC1.2.3". A sub-version of zero or less is
        // omitted. With a version other than 1.0.0, id must be non-empty or charAt throws.
        String fullID = id;
        
        if(version != null && 
            (version.getMajor() != 1 || 
            version.getMinor() != 0 || version.getSub() != 0)) {
        
            StringBuffer idBuff = new StringBuffer(id);
            char lastChar = id.charAt(id.length() - 1);
            if(lastChar >= '0' && lastChar <= '9') {
                idBuff.append('-');
            }
            idBuff.append(version.getMajor()).append('.').append(version.getMinor());
            if(version.getSub() > 0) {
                idBuff.append('.').append(version.getSub());
            }
            fullID = idBuff.toString();
        } else {
            // no version or version 1.0.0: use the fixed keys for known APIs
            if("CLDC".equals(id)) {
                fullID += "1.0";
            } else if("MIDP".equals(id)) {
                fullID += "1.0";
            } else if("WMA".equals(id)) {
                fullID += "0";
            }
        }
        
        return fullID;
    }
    
    
    /**
     * Load the main properties file and manifest properties file.
     */
    public PropertiesFile load(File propertiesFile, File manifestFile) 
    throws IOException {
        // Values from the properties file overwrite manifest entries of the same name; a missing
        // manifest starts empty.
        PropertiesFile propsFile = new PropertiesFile(propertiesFile);
        
        ManifestPropertiesFile manifestProps;

        if(manifestFile.exists()) { 
            manifestProps = new ManifestPropertiesFile(manifestFile);
        } else {
            manifestProps = new ManifestPropertiesFile();
        }

        Enumeration keyEnum = propsFile.getKeys();
        while (keyEnum.hasMoreElements()) {
            String key = (String) keyEnum.nextElement();
            manifestProps.setProperty(key, propsFile.getProperty(key));
        }
        
        return manifestProps;
    }

    
    /**
     * Constructs a String array by using StringTokenizer on the specified 
     * key's value. (gloss over any Nulls)
     * 
     * @param key the key whose value is to tokenised
     * @param delimiter the delimiter string to use
     *
     * @return an array of token strings, empty if nothing was found.
     */
    private String[] getPropertyArray(String key, String delimiter) {
        // Tokens are trimmed, and empty tokens between adjacent delimiters are skipped. Each
        // delimiter character separates on its own.
        String[] array = new String[0];
        if(key == null || delimiter == null) return array;

        StringTokenizer tk = 
            new StringTokenizer(key, delimiter);
        
        array = new String[tk.countTokens()];

        for (int i = 0; i < array.length; i++) {
            array[i] = tk.nextToken().trim();
        }

        return array;
    }

    
    /**
     * The first call performs the file load and the plug-in scan while holding the class lock.
     */
    public static synchronized ApiSettings getInstance() {
        if (instance == null) {
            instance = new ApiSettings();
        }

        return instance;
    }
    
    /**
     * Builds up an API string with the entire APIs which can be used
     * by the emulator.
     *
     * @return <code>String</code> with all API filenames for the emulator to use
     */
    public String getAPIs() {
        // Order is configurations, then profiles, then optionals. Optionals without a ".file"
        // entry are skipped.
        StringBuffer b = new StringBuffer();
        String[] list = getConfigurations();
        int i;
        for (i = 0; i < list.length; i++) {
            b.append(ToolkitDirs.API);
            b.append(getApiFilenameFor(list[i]));
            b.append(File.pathSeparator);
        }

        list = getProfiles();
        for (i = 0; i < list.length; i++) {
            b.append(ToolkitDirs.API);
            b.append(getApiFilenameFor(list[i]));
            b.append(File.pathSeparator);
        }

        list = getOptionals();
        for (i = 0; i < list.length; i++) {
            if(getApiFilenameFor(list[i]) != null) {
                b.append(ToolkitDirs.API);
                b.append(getApiFilenameFor(list[i]));
                b.append(File.pathSeparator);
            }
        }

        
        // Drops the trailing separator so the list ends with a file name.
        if(b.charAt(b.length() - 1) == File.pathSeparatorChar) {
            b.setLength(b.length() - 1);
        }
        
        debug.println(2, "APIs: {0}", b);
        return b.toString();
     }

    /**
     * Returns the shared array itself, so changes made by a caller are seen everywhere.
     */
    public String[] getPlatforms() {
        return platforms;
    }

    public String getDefaultPlatform() {
        return apiProperties.getProperty("platforms.default");
    }
    
    /**
     * Gets all the possible profiles for the ProfilePanel
     * to make available.
     *
     * @return String[] with all the relevant values
     */
    public String[] getProfiles() {
        return profiles;
    }

    /**
     * Gets all the possible configurations for the ProfilePanel
     * to make available.
     *
     * @return String[] with all the relevant values
     */
    public String[] getConfigurations() {
        return configurations;
    }

    /**
     * Gets the optional JSRs for each platform emulator.
     *
     * @return String[] with all the relevant values
     */
    public String[] getOptionals() {
        return optional;
    }

    public String[] getDependencies() {
    	return dependencies;
    }
    
    /**
     * Obtains all the mandatory JSRs for the specified emulator.
     *
     * @param emulator the String object of the emulator
     * being used.
     *
     * @return a String[] with each element reflecting the name of
     * the mandatory module.
     */
    public String[] getMandatoryFor(String emulator) {
        // "<emulator>.mandatory" is ";"-separated and filtered for missing jars. The profile and
        // configuration lists below are ","-separated and not filtered.
        return getFilteredPropertyArray(apiProperties.getProperty(emulator + ".mandatory"), ";");
    }
    /**
     * Gets the possible profiles for the specified emulator
     *
     * @param emulator the String object of the emulator
     * being used.
     *
     * @return String[] with all the relevant values
     */
    public String[] getProfilesFor(String emulator) {
        return getPropertyArray(apiProperties.getProperty(emulator + ".profile"), ",");
    }

    /**
     * Gets the possible configurations for the specified emulator
     *
     * @param emulator the String object of the emulator
     * being used.
     *
     * @return String[] with all the relevant values
     */
    public String[] getConfigurationFor(String emulator) {
        return getPropertyArray(apiProperties.getProperty(emulator + ".configuration"), ",");
    }
    
    /**
     * Gets the optional modules for the specified emulator
     *
     * @param emulator String object of the emulator to use
     *
     * @return String[] of String[] with all the optional 
     * modules for the specified emulator.
     */
    public String[][] getOptionalFor(String emulator) {
        // ";" separates groups and "," separates items within a group, e.g. "a, b; c" gives {{a,
        // b}, {c}}. Filtering compares the whole group text, so only a group that is exactly one
        // missing ID is dropped.
        String[] perModuleOptionals = getFilteredPropertyArray(apiProperties.getProperty(emulator + ".optional"), ";");
        if(perModuleOptionals == null) {
            return null; 
        }
        String[][] optionals = new String[perModuleOptionals.length][];
        for(int i = 0; i < perModuleOptionals.length; i++) {
            optionals[i] = getPropertyArray(perModuleOptionals[i], ",");
        }
        return optionals;
    }

    public String[] getAdditionalFor(String emulator) {
        return getFilteredPropertyArray(apiProperties.getProperty(emulator + ".additional"), ";");    
    }
    
    public String[] getDefaultsFor(String emulator) {
        return getFilteredPropertyArray(apiProperties.getProperty(emulator + ".default"), ";");    
    }
    
    public String[] getEmulatorDefault() {
        return getFilteredPropertyArray(apiProperties.getProperty("default"), ",");
    }
    
    /**
     * Gets the JAR filename for the specified key
     * 
     * @param key the unique name for the specified file
     *
     * @return String which is the complete filename
     */
    public String getApiFilenameFor(String key) {
        return apiProperties.getProperty(key + ".file");   
    }

    /**
     * Gets the display name for the specified key
     * 
     * @param key the unique name for the specified API
     *
     * @return String which is the display name
     */
    public String getApiNameFor(String key) {
        return apiProperties.getProperty(key + ".name");   
    }
    public String getJadNameFor(String key) {
    	return apiProperties.getProperty(key + ".jadValue"); 
    }
    public boolean isProfile(String item)
    {
    	// Scans every entry without stopping early; a null array or a null item yields false.
    	boolean retVal = false;
    	for(int i=0; profiles != null && i<profiles.length; i++)
    		retVal |= profiles[i].equals(item);
    	return retVal;
    }
    public boolean isConfiguration(String item)
    {
    	boolean retVal = false;
    	for(int i=0; configurations != null && i<configurations.length; i++)
    		retVal |= configurations[i].equals(item);
    	return retVal;
    }
    public boolean isOptional(String item)
    {
    	boolean retVal = false;
    	for(int i=0; optional != null && i<optional.length; i++)
    		retVal |= optional[i].equals(item);
    	return retVal;
    }
    public String[][] parseDependency(String dep)
    {
    	// dep must contain ">" with text on both sides, otherwise deps[1] throws. Example: "A, B >
    	// C" gives {{A, B}, {C}}.
    	String[][] strArrary = new String[2][];
    	debug.println(2, "dependency: {0}", dep);
    	String[] deps = getPropertyArray(dep, ">");
    	strArrary[0] = getPropertyArray(deps[0], ",");
    	strArrary[1] = getPropertyArray(deps[1], ",");
    	return strArrary;
    }
}
