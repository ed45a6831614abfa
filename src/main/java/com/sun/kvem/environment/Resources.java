package com.sun.kvem.environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Manages access to a Resources initialized from a properties file. 
 *  
 * <p>
 * Resources.data is initialized from the file located at
 * <pre>
 *      KVEM_HOME/wtklib/&lt;OS name&gt;/ktools.properties
 * </pre>
 * where the OS name is the first word of the 'os.name' system property.
 */
public class Resources {
      
    /**
     * Must stay declared before the path fields and the instance, since static fields initialize
     * in text order and the constructor would otherwise see null paths.
     */
    private static final String osName = getOSName();
    
    /**
     * Location where the properties file is located.
     */
    private static final String fileResource =
        KvemHome.HOME + File.separator + "wtklib" + File.separator + 
        osName +  File.separator +
        "ktools.properties";

    /**
     * Location where the user properties file is located.
     */
    private static final String userFileResource =
        KvemHome.USER_HOME + "wtklib" + File.separator + 
        osName +  File.separator +
        "ktools.properties";

    /**
     * Data is loaded from /wtklib/<name of OS>/ktools.properties.
     */
    private final ResourceBundle data;

    /*
     * User override properties.
     */
    private final ResourceBundle userData;

    /**
     * Singleton instance of this class.
     */
    private static final Resources instance = new Resources();

    
    /** Prevent instantiation outside of this class. */
    private Resources() {
        // The user file is optional and leaves userData null. A missing or unreadable main file
        // fails class initialization with ExceptionInInitializerError.
        try {
            // Load user properties
            ResourceBundle userLocalData = null;
            // Any failure here, including a malformed file, is treated as having no user
            // overrides.
            try {
                userLocalData = new PropertyResourceBundle(
                    new FileInputStream(
                        new File(userFileResource)
                    ));
            } catch( Exception e ) {
                // Ignore - the user properties file is optional.
            }
            userData = userLocalData;
            data = new PropertyResourceBundle(
                new FileInputStream(
                    new File(fileResource)
                ));
        }
        catch(IOException e) {
            // Convert exception into error.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Return the instance of Resources.
     * 
     * @return the instance of Resources.
     */
    public static Resources getResources() {
        return instance;
    }

    /**
     * Return the value of a property specified by its key dealing with paths.
     * The resulting string contains abolutized paths using File.pathSeparator
     * as delimiters.
     * 
     * @param key the property key.
     * @return the value of a property specified by its key,
     * null if there is no such property.
     */
    public String getPathProperty(String key)
    {
        // Each entry is made absolute by prefixing KvemHome.HOME. Existing directories get a
        // trailing separator, and the entries are rejoined with File.pathSeparator. The tokenizer
        // drops empty entries, and an empty value yields an empty string, not null.
        String pathString = getProperty(key);
        String absolutePathString = null;

        if( pathString != null ) {
            StringTokenizer pathTokenizer = new StringTokenizer(pathString, File.pathSeparator);
            StringBuffer   pathBuffer = new StringBuffer();

            while( pathTokenizer.hasMoreTokens() ) {
                String  pathEntry = pathTokenizer.nextToken();

                if( !(new File(pathEntry)).isAbsolute() ) {
                    // Assume, the path is relative to KVEM_HOME
                    pathEntry = KvemHome.HOME + pathEntry;
                }
                if( (new File(pathEntry)).isDirectory() && !pathEntry.endsWith(File.separator) ) {
                    pathEntry = pathEntry + File.separator;
                }
                pathBuffer.append(pathEntry);
                pathBuffer.append(File.pathSeparator);
            }
            // Drops the separator that was appended after the last entry.
            if( pathBuffer.length() > 0 ) {
                pathBuffer.setLength( pathBuffer.length() - 1 );
            }
            absolutePathString = pathBuffer.toString();
        }

        return absolutePathString;
    }

    /**
     * Return the value of a property specified by its key dealing with paths.
     * The resulting string contains abolutized paths using File.pathSeparator
     * as delimiters.
     * In case the property is missing, returns a specified default value.
     * 
     * @param key the property key.
     * @param defaultValue the default value.
     * @return the value of a property specified by its key,
     * or the default value if there is no such property.
     */
    public String getPathProperty(String key, String defaultValue) {
        String pathString = getPathProperty(key);

        return (pathString == null) ? defaultValue : pathString;
    }

    /**
     * Return the value of an OS-dependent property specified by its key.
     * 
     * @param baseKey the property key.
     * @return the value of a property specified by its key,
     * or null if there is no such property.
     */
    public String getProperty(String baseKey)
    {
        // The OS-qualified key wins. For example, for baseKey "foo" on Windows, "foo.Windows" is
        // tried before "foo".
        String propertyString = getPropertyImpl(baseKey + "." + osName);
        if( propertyString == null ) {
            propertyString = getPropertyImpl(baseKey);
        }

        return propertyString;
    }

    /**
     * Return the value of an OS-dependent property specified by its key.
     * In case the property is missing, returns a specified default value.
     * 
     * @param key the property key.
     * @param defaultValue the default value.
     * @return the Property specified by the key as an String,
     * or the default value if there is no such property.
     */
    public String getProperty(String key, String defaultValue) {
        String pathString = getProperty(key);

        return (pathString == null) ? defaultValue : pathString;
    }

    /**
     * Return the value of a property specified by its key.
     * The order of search is:
     * <ol>
     * <li> system properties,
     * <li> user resource properties,
     * <li> resource properties.
     * </ol>
     * 
     * @param key
     *            the property key.
     * @return the Property specified by the key as an String,
     *         or null if there is no such property.
     */
    public String getPropertyImpl(String key) {
        // Try to resolve it with system properties.
        String value = System.getProperty(key);

        // A null userData throws NullPointerException. The broad catch turns that into a
        // fall-through to the main bundle, just as it does for a key missing from the user file.
        if (value == null) {
            try {
                // Try to resolve it with user resources (private bundle).
                value = userData.getString(key);
            } catch (Exception e) {
                // Try to resolve it with default resources (public bundle).
                try {
                    value = data.getString(key);
                } catch (MissingResourceException e1) {
                    return null;
                }
            }
        }
        return value;
    }

    
    /**
     * Retrieves the a boolean property specified by its key.
     * 
     * @param key the Property key.
     * @param defaultValue the defaultValue to retrun if the key has no 
     *        Property specifed. 
     * @return the boolean value of key.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        
        String prop = getProperty(key);
        
        try {
            // Only a case-insensitive "true" yields true. Any other non-null value yields false
            // rather than defaultValue.
            return (prop == null) ? defaultValue : Boolean.valueOf(prop);
        } catch (NumberFormatException nfe) {
            return defaultValue;
        }
        
    }
    
	/**
	 * Extracts the name of the operating system
	 *
	 * @return A string containing the shortened name of the OS.
	 */
    private static String getOSName() {
        // Keeps the text before the first space, so "Windows XP" becomes "Windows" and "Mac OS X"
        // becomes "Mac". This name selects the properties directory and the key suffix.
        String osName = System.getProperty("os.name");

        // On Windows XP os.name returns string
        // "Windows XP"), on Unix, MacOS X -- single word.
        int idx = osName.indexOf(' ');
        if ( idx > -1 ) {
            osName = osName.substring(0, idx);
        }
        return osName;
    }
}
