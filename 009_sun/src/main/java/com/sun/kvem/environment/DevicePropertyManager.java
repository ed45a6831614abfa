package com.sun.kvem.environment;

import com.sun.kvem.util.ToolkitResources;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Manages devices and device properties.
 *
 * @deprecated
 */
@Deprecated
public class DevicePropertyManager {
    private static final Logger LOGGER = Logger.getLogger(DevicePropertyManager.class);
    /**
     * The value of this property is the URL from which the property
     * file was loaded.
     */
    public static final String DEVICE_PATH = "kvem.device.url";
    /**
     * The value of this property is the File of device .properties file or
     * index.
     */
    public final static String DEVICE_FILE = "kvem.device.file";

    /**
     * Set on every loaded device's properties, overriding any value the file itself gives.
     */
    public final static String DEVICE_NAME = "kvem.device.name";        
    
    private final File devicesDir;
    /** Maps "name" -> File. */
    private Map deviceLocationMap;
    /** Maps "name" -&gt; Properties. */
    private final Map devicePropertyMap = new HashMap();
    /**
     * Names of all supported devices.
     */
    private String deviceList []; // lazy computation
    /**
     * With modules.dir unset the parent is null, so "devices" is taken relative to the working
     * directory.
     */
    public DevicePropertyManager() {
        // The "devices" directory under the modules directory.
            devicesDir =  new File(System.getProperty("modules.dir"), "devices");
    }
    
    /**
     * Returns true if a given device exists.
     *
     * @param deviceName the name of the device
     * @return true if the device exists
     */
    public boolean deviceExists(String deviceName) {
        // Checks the listed file, or the default path built from the name for unlisted devices.
        File f = getDeviceFile(deviceName);
        boolean exists = (f != null && f.exists());
        LOGGER.debug("deviceExists() device " + deviceName + " , exists=" + exists);
        return exists;
    }

    /**
     * Returns a sorted array of supported devices.
     *
     * <p>The list is computed once and cached.
     */
    public String[] getDeviceList() {
        // Built once per instance, so devices installed later stay hidden. The clone keeps callers
        // from reordering or altering the cache.
        if (deviceList == null) {
            // calculate
            Map m = getDeviceMap();
            deviceList = (String[]) m.keySet().toArray(new String[m.size()]);
            Arrays.sort(deviceList);
        }
        return (String[]) deviceList.clone();
    }
    
    /**
     * Returns a list of supported devices (as a map).
     *
     * This methods returns a map where the keys are the names of the
     * devices and the values represent the location
     * of the property file that defines the device (and that can
     * be loaded with <tt>getDeviceProperties(String)</tt>).
     *
     * <p>The resulting map is cached in the <tt>deviceLocationMap</tt> attribute.
     *
     * @return a list of supported devices
     */
    private Map getDeviceMap() {
        // Scanned once per instance. The same map backs getDeviceList and getDeviceFile.
        if (deviceLocationMap == null) {
            deviceLocationMap = findDevices();
        }
        return deviceLocationMap;
    }

    /**
     * Finds the list of available devices.
     *
     * This method browses the device directory and finds the
     * available devices in the <tt>conf</tt> subdirectory of each entry.
     *
     * @return a Map in which the keys are the names of the
     * device and the values are the device property files
     */
    private Map findDevices() {
        // Layout is devicesDir/<dir>/conf/index.txt if present, else
        // devicesDir/<dir>/conf/<dir>.properties named after <dir>. When an index exists, the
        // default file is ignored. A missing or unreadable devicesDir gives an empty map. Equal
        // names from different entries overwrite each other in directory-listing order, which is
        // unspecified.
        Map devices = new HashMap();
        // Browse device directory to check the availability of devices
        if (devicesDir != null) {
            String[] dirs = devicesDir.list();
            if (dirs != null) {
                for (int i = 0; i < dirs.length; i++) {
                    File confDir = new File(devicesDir, dirs[i] + "/conf");
                    if (confDir.isDirectory()) {
                        File indexFile = new File(confDir, "index.txt");
                        if (indexFile.exists()) {
                            readDeviceList(indexFile, devices);
                        } else {
                            File dev = new File(confDir, dirs[i]
                                    + ".properties");
                            if (dev.exists()) {
                                devices.put(dirs[i], dev);
                            }
                        }
                    }
                }
            }
        }
        LOGGER.debug("findDevices() returning " + devices);
        return devices;
    }

    /**
     * Adds to the list of devices the declared devices in an index.
     *
     * @param indexFile the index file
     * @param devices the list of devices
     */
    private void readDeviceList(File indexFile, Map devices) {
        // index.txt is read as a properties file: each key is a property-file path and its value
        // is the device name. For example, "phone.properties=Phone" maps "Phone" to
        // conf/phone.properties. Relative paths resolve against the index's directory, not the
        // working directory. Read errors are ignored, so a bad index adds nothing.
        InputStream is = null;
        try {
          is = new FileInputStream(indexFile);
          Properties p = new Properties();
          p.load(is);
          String defaultDir = indexFile.getParent();
          for (Enumeration keys = p.keys(); keys.hasMoreElements();) {
              String key = keys.nextElement().toString();
              String name = p.getProperty(key, defaultDir + "/" + key);
              File deviceFile = new File(key);
              // Make sure the device file is a proper absolute path name.
              if (!deviceFile.isAbsolute()) {
                  deviceFile = new File(defaultDir, key);
              }
              devices.put(name, deviceFile);
          }
        } catch (IOException e) {
        } finally {
          if (is != null) try { is.close(); } catch (IOException ioe) {}
        }
        return;
    }
    
    /**
     * Returns the property file of a given device.
     *
     * @param name the name of the device
     * @return the file that describes that device (propertyFile)
     */
    private File getDeviceFile(String name) {
        // Unlisted names fall back to devicesDir/<name>/conf/<name>.properties without checking
        // that it exists.
        File propertyFile = (File)getDeviceMap().get(name);
        if (propertyFile == null) {
            // The device is not in the map of installed devices;
            // fall back to the default path of its property file.
            propertyFile = new File(devicesDir, name + File.separator + "conf"
                    + File.separator + name + ".properties");
        }
        return propertyFile;
    }

    /**
     * Returns the property list for a given device.
     *
     * @param deviceName the name of the device
     * @return the Properties
     */
    private Properties getDevicePropertiesImp(String deviceName)
            throws IOException {
        // Only successful loads are stored, so a failing device is read again on every call.
        if (!devicePropertyMap.containsKey(deviceName)) {
            tryToFillFromFile(deviceName);
        }
        return (Properties)devicePropertyMap.get(deviceName);
    }

    /**
     * Loads the file through its file URL, so include lines work and relative includes resolve
     * against it. DEVICE_FILE is then overwritten with the real path, because
     * getPropertiesResource derived it from the URL string. The original IOException is only
     * logged; the thrown one carries the device name and file.
     */
    private void tryToFillFromFile(String deviceName) throws IOException {
        LOGGER.debug("Reading device properties for device '" + deviceName + '\'');
        File propertyFile = getDeviceFile(deviceName);
        LOGGER.debug("Reading device properties from file '" + propertyFile + '\'');
        try {
            Properties properties = getPropertiesResource(null, propertyFile.toURI().toURL().toExternalForm());
            properties.setProperty (DEVICE_NAME, deviceName);
            properties.setProperty (DEVICE_FILE, propertyFile.toString());
            devicePropertyMap.put(deviceName, properties);
        } catch (IOException e) {
            LOGGER.error(e, e);
            throw new IOException(ToolkitResources.format(
                "DEVICE.NOTFOUND", new Object[]{deviceName, propertyFile}));
        }
    }

    /**
     * Return a copy of device properties. 
     *
     * @param deviceName the name of the device
     * @return the Properties
     */
    public Properties getDeviceProperties(String deviceName)
            throws IOException {
        // Returns a clone so callers can change it without touching the cached copy. Every call
        // after the first reuses the cache.
        return (Properties) getDevicePropertiesImp(deviceName).clone();
    }

    private static String formatProperty(String key) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            switch (c) {
            case '\\' :
                {
                    buf.append("\\\\");
                    break;
                }
            default:
                {
                    if (c >= 127) {
                        buf.append("\\u");
                        String hex = Integer.toHexString(c);
                        for (int k = hex.length(); k < 4; k++) {
                            buf.append('0');
                        }
                        buf.append(hex);
                    } else {
                        buf.append(c);
                    }
                }
            }
        }
        return buf.toString();
    }


    
    private static List readFile(File file, String encoding) throws IOException {
        BufferedReader reader = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, encoding);
            reader = new BufferedReader(isr);
            List lines = new ArrayList();
            String line;
            while (true) {
                line = reader.readLine();
                if (line == null) {
                    break;
                }
                lines.add(line);
            }
            return lines;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ioe) {
                }
            }
        }
    }
    
    private static void writeFile(File file, String encoding, List lines) throws IOException {
        PrintWriter writer = null;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
            writer = new PrintWriter(osw);
            for (Iterator it = lines.iterator(); it.hasNext();) {
                writer.println((String) it.next());
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    private static int findPropertyIndex(List lines, String name) {
        for (int i = 0; i < lines.size(); i++) {
            String line = ((String)lines.get(i)).trim();
            if (!line.startsWith("#")) {
                StringTokenizer tok = new StringTokenizer(line, "#:");
                if (tok.countTokens() != 0) {
                    String key = tok.nextToken().trim();
                    if (key.equals(name)) {
                        return i;
                    }
                    // Skip continuation lines of the current property.
                    while(line.endsWith("\\") && i + 1 < lines.size()) {
                        i++;
                        line = ((String)lines.get(i)).trim();
                    }
                }
            }
        }
        return -1;
    }

    
    /**
     * Returns the URL of the given resource.
     * The search path is as follows:
     * <ul>
     * <li>If the resource location is a valid URL, just return it.</li>
     * <li>If the resource location is relative, try to resolve it using
     * the DEVICE_PATH property.</li>
     * <li>Else, return a file URL pointing to the file of same
     * name.</li>
     * </ul>
     *
     * @param list the list of properties associated with this device
     * @param location the location of the resource
     * @return the URL of that resource
     */
    public static URL getResource(Properties list, String location) {
        // new URL accepts any string with a known scheme. A Windows path such as "C:\x" fails with
        // an unknown protocol and is treated as a file.
        try {
            // Try to create an URL with the given string.
            return new URL(location);
        } catch (MalformedURLException e) {
            // If not possible, either the URL is relative,
            // or the file is a local file.
            if (list != null) {
                try {
                    // With DEVICE_PATH "file:/d/conf/dev.properties", location "skin.png" resolves
                    // to "file:/d/conf/skin.png".
                    String devicePath = list.getProperty(DEVICE_PATH);
                    File file = new File(location);
                    // First attempt: without a device path or with an
                    // absolute file, return the file URL.
                    if (devicePath == null || file.isAbsolute()) {
                        // A relative file without a device path becomes a URL for that name under
                        // the working directory.
                        return file.toURL();
                    } else {
                        // Second attempt: resolve the URL relative
                        // to the device path.
                        return new URL(new URL(devicePath), location);
                    }
                } catch (java.net.MalformedURLException f) {
                    // Fall back to a plain file URL below.
                }
            }
            try {
                // Also reached when list is null or DEVICE_PATH is not a valid URL. Null is
                // returned only if no file URL can be built.
                return new File(location).toURL();
            } catch (java.net.MalformedURLException g2) {
                return null;
            }
        }
    }

    /**
     * Returns a File pointed by this resource if it is a file. If it is relative
     * resource, try to resolve it relative to the file where it is declared.
     *
     * @return file resource
     */
    public static File getResourceFile(Properties list, String location) {
        // Relative locations resolve against the directory of the file named by DEVICE_FILE.
        File source = new File(location);
        if (source.isAbsolute()) {
            return source;
        }
        if (list == null) {
            return source;
        }

        // list must hold DEVICE_FILE when location is relative, because new File(null) throws
        // NullPointerException. DEVICE_FILE "/d/conf/dev.properties" with location "skin.png"
        // gives "/d/conf/skin.png".
        String definition = list.getProperty(DEVICE_FILE);
        File defFile = new File(definition);
        File resDir = defFile.getParentFile();
        source = new File(resDir, location);
        return source;
    }

    /**
     * Returns a resource. 
     *
     * @param list to search for DEVICE_PATH property
     * @param location the URL or file to look for
     * @return a Properties 
     */
    public static Properties getPropertiesResource(Properties list, 
            String location) throws IOException {
        // list may be null, as when loading a device's own file. Then only absolute URLs, or files
        // relative to the working directory, resolve.
        LOGGER.debug("Reading device properties from resource '" + location + '\'');
        URL source = getResource(list, location);
        LOGGER.debug("Using URL: '" + source + '\'');
        // Used only to determine location of abstract files
        File file = getResourceFile(list, location);
        LOGGER.debug("Using file: '" + file + '\'');
        // The whole resource, with includes expanded, is read here. A failure throws before the
        // try, leaving nothing to close.
        InputStream inst = new InclusionInputStream(source);
        
        try {
            Properties newprops = new Properties();
            newprops.load(inst);
            // Set after load, so these two keys always describe where the data came from, whatever
            // the file or its includes say.
            newprops.setProperty (DEVICE_PATH, source.toExternalForm());
            newprops.setProperty (DEVICE_FILE, file.toString());
            LOGGER.debug("Properties loaded");
            return newprops;
        } finally {
            inst.close();
        }
    }
    
    /**
     * Class for resolving recursive file inclusion.
     *
     * Lines of the form <tt>include &lt;url&gt; ...</tt> are followed by
     * the contents of the referenced resources, resolved relative to
     * the including URL.
     */
    private static class InclusionInputStream extends InputStream {
        /**
         * Holds the fully expanded content in memory.
         */
        private InputStream inclusionStream;
        
        /**
         * Reads the resource line by line. For "include a.properties b.properties", each file is
         * expanded recursively and written before the include line itself, which is still copied.
         * Properties.load keeps the last value for a key, so included values override earlier
         * lines of the including file and are overridden by later ones.
         */
        InclusionInputStream(URL url) throws IOException {
            BufferedReader reader = null;
            try {
                LOGGER.debug("Opening stream");
                InputStream is = url.openStream();
                LOGGER.debug("Stream opened");
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                PrintStream stream = new PrintStream(buffer, false, "ISO-8859-1");
                {
                    reader = new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
                    boolean eof = false;
                    while (!eof) {
                        String str = reader.readLine();
                        if (str == null) {
                            eof = true;
                        } else {
                            boolean shouldPrint = true;
                            // Only whitespace after the word triggers inclusion. "includes" or a
                            // bare "include" is copied as an ordinary line.
                            if (str.startsWith("include")) {
                                // The line starts with include
                                String remainder = str.substring("include".length());
                                if (remainder.length() > 0) {
                                    // "include" followed by whitespace
                                    if (Character.isWhitespace(remainder
                                            .charAt(0))) {
                                        String filesstr = remainder.trim();
                                        StringTokenizer fst = new StringTokenizer(
                                                filesstr, " \t");
                                        while (fst.hasMoreTokens()) {
                                            String file = fst.nextToken();
                                            // Resolved against the including URL, so nested
                                            // includes resolve against their own file's location.
                                            URL inclURL = new URL(url, file);
                                            InputStream inclStream = null;
                                            try {
                                                inclStream = new InclusionInputStream(
                                                        inclURL);
                                                byte[] buf = new byte[4096];
                                                while (true) {
                                                    int numRead = inclStream
                                                            .read(buf);
                                                    if (numRead == -1)
                                                        break;
                                                    stream.write(buf, 0,
                                                            numRead);
                                                }
                                            } finally {
                                                if (inclStream != null) {
                                                    try {
                                                        inclStream.close();
                                                    } catch (java.io.IOException e) {
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            
                            if (shouldPrint) {
                                stream.println(str);
                            }
                            stream.flush();
                        }
                    }
                }

                inclusionStream = new ByteArrayInputStream(buffer.toByteArray());
                buffer.close();
            } catch (IOException ioe) {
                // Each nesting level prefixes its own URL, so the message lists the include chain
                // from the outermost file down.
                throw new IOException("Error reading " + url +
                        " :\n  " + ioe.getMessage());
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ioe) {}
                }
            }
        }

        public int read() throws IOException {
            return inclusionStream.read();
        }

        public int read(byte [] b, int off, int len) throws IOException {
            return inclusionStream.read(b, off, len);
        }

    } // end inner class InclusionInputStream

}
