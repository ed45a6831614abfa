package com.sun.kvem.environment;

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

/**
 * Class that can obtain information about device properties. This implementation
 * uses property files to specify device properties.
 */
public class DevicePropertyManager {
    /** debugging */
    private static final Debug debug =
	Debug.create(DevicePropertyManager.class);

    /**
     * Property name used to store device library path.
     */
    public static final String DEVICE_PATH = "kvem.device.url";

    /**
     * Property name used to store device file path
     */
    public static final String DEVICE_FILE = "kvem.device.file";

    /**
     * Property name used to store device name.
     */
    public static final String DEVICE_NAME = "kvem.device.name";

    /** Directory containing devices */
    private final File deviceDir;

    /*
     * Cache of devices.  Maps device names to files,
     * or null if deviceLocationMap has not yet been computed.
     */
    private Map deviceLocationMap;

    /** Map of device names to Properties objects */
    private final Map devicePropertyMap = new HashMap();

    /** names of devices */
    private String[] deviceList;

    /** Create a new DevicePropertyManager
     *  @param deviceDir location of devices
     */
    public DevicePropertyManager(File deviceDir) {
	super();
	this.deviceDir = deviceDir;

	debug.println(1, "New DevicePropertyManager, device directory " +
            "is:\n  {0}", deviceDir.getAbsolutePath());
    }

    /** Return <code>true</code> if the device is valid
     *  @param deviceName name of device to check
     */
    public boolean deviceExists(String deviceName) {
	// A null deviceDir makes the device map empty, so getDeviceFile builds a path relative to the
	// working directory; the result is true only if that file is present.
	File file = getDeviceFile(deviceName);
        boolean exists = file != null && file.exists();
        debug.println(2, "deviceExists() device {0}, exists={1}", deviceName, String.valueOf(exists));
        return exists;
    }

    /** returns a list of device names
     *  @return an array of the device names
     */
    public String[] getDeviceList() {
        // The list is computed once per instance; devices added to the directory later are not
        // seen. Callers get a clone so they cannot reorder or overwrite the cached array.
        synchronized(this) {
            if (deviceList == null) {
                Map deviceMap = getDeviceMap();
                deviceList = (String[])deviceMap.keySet().toArray(new String[deviceMap.size()]);
                Arrays.sort(deviceList);
            }
            return (String[])deviceList.clone();
        }
    }


    /**
     * Returns a mapping from device names to files.
     */
    private Map getDeviceMap() {
        // Not synchronized itself, so concurrent first calls from deviceExists and getDeviceList
        // may each run findDevices; the last assignment wins.
        if (deviceLocationMap == null) {
            deviceLocationMap = findDevices();
        }
        return deviceLocationMap;
    }

    /**
     * Looks for property files in device directories.
     * @return a map mapping device names onto files
     *         containing the name and url.
     */
    private Map findDevices() {
        Map map = new HashMap();
        if (deviceDir == null)
            return map;
        // list() returns null when deviceDir is missing or not a directory, which yields an empty
        // map.
        String[] children = deviceDir.list();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                String name = children[i];
                File subdir = new File(deviceDir, name);
                if (subdir.isDirectory()) {
                    File index = new File(subdir, "index.txt");
                    // An index.txt takes precedence: when present, the subdirectory's own
                    // <name>.properties is not registered under the directory name unless the
                    // index lists it.
                    if (index.exists()) {
                        readDeviceList(index, map);
                    } else {
                        File propFile = new File(subdir, name + ".properties");
                        if (propFile.exists()) {
                            map.put(name, propFile);
                        }
                    }
                }
            }
        }
        debug.println(3, "findDevices() returning {0}", map);
        return map;
    }

    /**
     * Each index key is a properties file path and its value the device name; a key with an empty
     * value maps to an empty name. Read errors are swallowed, leaving whatever entries were
     * already added.
     */
    private void readDeviceList(File index, Map map) {
        InputStream is = null;
        try {
            is = new FileInputStream(index);
            Properties props = new Properties();
            props.load(is);
            String basedir = index.getParent();
            for (Enumeration e=props.keys(); e.hasMoreElements();) {
                String key = e.nextElement().toString();
                // The default is never used because the key comes from props.keys(), so the value
                // is always found.
                String name = props.getProperty(key, basedir+"/"+key);
                File f = new File(key);
                // Relative paths resolve against the index's directory, e.g. key "a/b.properties"
                // in dev/index.txt gives dev/a/b.properties.
                if (!f.isAbsolute())
                    f = new File(basedir, key);
                // A later entry with the same device name replaces an earlier one, and iteration
                // order over a Properties table is unspecified.
                map.put(name, f);
            }
        } catch (IOException ioe) {

        } finally {
            try {
                if (is != null)
                    is.close();
            } catch (IOException ioe) {

            }
        }
    }

    /**
     * Returns the file where the device properties are located.
     */
    private File getDeviceFile(String name) {
        File deviceFile = (File)getDeviceMap().get(name);
        if (deviceFile == null) {
            // Fallback to old behavior ie. foo/foo
            deviceFile = new File(deviceDir, name + File.separator + name + ".properties");
        }
        return deviceFile;
    }

    /** Get the properties of a device
     */
    private Properties getDevicePropertiesImp(String deviceName) throws IOException {
        // Loaded properties are cached per device and never reloaded; edits made through
        // setDeviceProperties update this same cached object.
        if(!devicePropertyMap.containsKey(deviceName)) {
            File file = getDeviceFile(deviceName);
            Properties p = getPropertiesResource(null, file.toURL().toExternalForm());
            // Record the device name and file
            p.setProperty(DEVICE_NAME, deviceName);
            p.setProperty(DEVICE_FILE, file.toString());
            devicePropertyMap.put(deviceName, p);
        }

        return (Properties)devicePropertyMap.get(deviceName);
    }

    /**
     * Returns a copy of the named device properties
     */
    public Properties getDeviceProperties(String name) throws IOException {
        // Return a copy
        return (Properties)getDevicePropertiesImp(name).clone();
    }

    /** 
     * Format a property value according to the Javadoc for Properties.store()
     */
    private static String formatProperty(String s) {
	StringBuffer sb = new StringBuffer();
	for(int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch(c) {
	    case '\\':
		sb.append("\\\\");
		break;
	    default:
		if(c >= '\177') {
		    // Encode as unicode
		    sb.append("\\u");
		    String x = Integer.toHexString(c);
		    for(int n = x.length(); n < 4; n++) {
			sb.append('0');
		    }
		    sb.append(x);
		} else {
		    sb.append(c);
		}
		break;
	    }
	}
	
	return sb.toString();
    }

    /**
     * Read every line of a file
     */
    private static List readFile(File file, String encoding) throws IOException {
	BufferedReader br = null;
	
	try {
	    FileInputStream fis = new FileInputStream(file);
	    InputStreamReader isr = new InputStreamReader(fis, encoding);
	    br = new BufferedReader(isr);

	    List al = new ArrayList();
	    String line;
	    while((line = br.readLine()) != null) {
		al.add(line);
	    }

	    return al;
	} finally {
	    try {
		if (br != null) {
		    br.close();
		}
	    } catch (IOException ignored) {
	    }
	}
    }

    /**
     * Write a list of strings to a file
     */
    private static void writeFile(File file, String encoding, List lines) throws IOException {
	PrintWriter pw = null;

	try {
	    FileOutputStream fos = new FileOutputStream(file);
	    OutputStreamWriter osw = new OutputStreamWriter(fos, encoding);
	    pw = new PrintWriter(osw);
	    for(Iterator iter = lines.iterator(); iter.hasNext();) {
		String line = (String)iter.next();
		pw.println(line);
	    }
	} finally {
	    if (pw != null) {
		pw.close();
	    }
	}
    }

    /**
     * Try and find the line a property lives on
     */
    private static int findPropertyIndex(List al, String key) {
	for(int i = 0; i < al.size(); i++) {
	    String line = ((String)al.get(i)).trim();
	    // Only a leading '#' marks a comment; '!' comment lines are treated as ordinary lines.
	    if(!line.startsWith("#")) { // Ignore comments
		// Look for the assignment character
		StringTokenizer st = new StringTokenizer(line, "#:");
		if(st.countTokens() == 0) {
		    continue;
		}

		// Compare token with the key name.  Don't include trailing 
                // or leading searchspace
		String token = st.nextToken().trim();
		if(token.equals(key)) {
		    return i;
		}

		// Bump the index past multi-line properties
		while(line.endsWith("\\") && i < al.size()) {
		    line = ((String)al.get(++i)).trim();
		}
	    }
	}

	return -1;
    }

    /** Set a property for an existing device and write the file if save
     *  is set to true.
     *  @param deviceName name of the device to set
     *  @param key     name of the proeprty
     *  @param value   value of the property
     *  @param save  write file?
     *  @throws IOException on file writing error
     */
    public void setDeviceProperty(String deviceName, String key, String value, 
    boolean save) throws IOException {
        String [] keys = new String[1];
        String [] values = new String[1];
        keys[0] = key;
        values[0] = value;
        setDeviceProperties(deviceName, keys, values, save);
    }
    
    /**
     * Set many properties. Only pass more than one property per call if you expect 
     * each property to be on an independent line, unless you want to verify that a device 
     * works!
     */
    public void setDeviceProperties(String deviceName, String [] keys, 
                                    String [] values, boolean save) 
    throws IOException {
        // Cached properties are updated even when save is false, so later reads in this process
        // see the new values without the file changing.
        Debug.assertTrue(keys.length == values.length);

        Properties props = getDevicePropertiesImp(deviceName);

        for (int i = 0; i < keys.length; i++) {
            // Set property
            props.setProperty(keys[i], values[i]);
        }

	if(save) {
	    // Write the property values to the device file
	    File deviceFile = getDeviceFile(deviceName);
            // ISO8859_1 matches the encoding Properties.load uses, which is why formatProperty
            // escapes chars above 0x7E.
            List lines = readFile(deviceFile, "ISO8859_1");
            for (int i = 0; i < keys.length; i++) {
                String line; 
                line = keys[i] + ": " + formatProperty(values[i]);

                // See if the file already has the property
                int existingIndex = findPropertyIndex(lines, keys[i]);
                if(existingIndex != -1) {
                    // Delete any extra backslash lines
                    String existingValue;
                    // Removes the matched line and any continuation lines that follow it, then
                    // inserts the single new line at the same position.
                    do {
                        existingValue = (String)lines.get(existingIndex);
                        lines.remove(existingIndex);
                    } while(existingValue != null && 
                            existingValue.trim().endsWith("\\") && 
                            existingIndex < lines.size()); // don't get IndexOutOfBoundsException
                    // Insert new line
                    lines.add(existingIndex, line);
                } else {
                    // Doesn't exist, write the line at the end
                    lines.add(line);
                }
            }
            
	    writeFile(deviceFile, "ISO8859_1", lines);
	}
    }

    /** Resolve a URL resource using the given properties information
     *  @param properties device properties information
     *  @param resource   user resource string
     *  @return full URL pointing to target resource
     */
    public static URL getResource(Properties properties, 
                                         String resource) {
        try {
            // Absolute URLs are returned as is; only a MalformedURLException leads to resolving as
            // a path.
            return new URL(resource);
        } catch (MalformedURLException mue) {
            // then it is a relative path
            if (properties != null) {
                try {
                    String path = properties.getProperty(DEVICE_PATH);

                    File rfile = new File(resource);

                    // Without a DEVICE_PATH base, or with an absolute path, the resource is taken
                    // as a local file.
                    if(path == null || rfile.isAbsolute()) {
                        return rfile.toURL();
                    } else {
                        // Resolves against the device URL, e.g. base file:/d/x.properties and
                        // "skin.png" give file:/d/skin.png.
                        URL base = new URL(path);
                        return new URL(base, resource);
                    }
                } catch (MalformedURLException ex) {
                    // try using current device
                }
            }
            try {
                return new File(resource).toURL();
            } catch (MalformedURLException ex) {
                // Returning null here makes getPropertiesResource fail with a
                // NullPointerException.
                return null;
            }
        }
    }

    /**
     * Resolve a resource as a file relative to the device file.
     */
    public static File getResourceFile(Properties properties, 
                                         String resource) {
        File dest = new File(resource);
        if (dest.isAbsolute()) {
            return dest;
        }
        if (properties != null) {
            // A missing DEVICE_FILE gives a null path and new File(null) throws
            // NullPointerException.
            String path = properties.getProperty(DEVICE_FILE);
            File base = new File(path);
            dest = new File(base.getParentFile(), resource);
        }
        return dest;
    }

    /** Resolve a URL resource and load it as a Properties object
     *  using the given device properties information
     *  @param deviceProperties device properties information
     *  @param resource   user resource string
     *  @return Properties read from target resource
     *  @throws IOException on IO error
     */
    public static Properties getPropertiesResource(Properties deviceProperties,
            String resource) throws IOException {
        debug.println(2, "getPropertiesResource: resource '{0}'", resource);
        URL url = getResource(deviceProperties, resource);
        File f = getResourceFile(deviceProperties, resource);
        debug.println(2, "getPropertiesResource: URL = {0}", url);
        InclusionInputStream in = new InclusionInputStream(url);
        Properties p = new Properties();
        p.load(in);
        // These two keys are overwritten on every load, so values placed in the file itself never
        // survive.
        p.setProperty(DEVICE_PATH, url.toExternalForm());
        p.setProperty(DEVICE_FILE, f.toString());
        return p;
    }

    /**
     * An InputStream subclass with support for reading from URLs
     * that contain multiple properties files.
     * This is used by getPropertiesResource() to read .properties files,
     * after some sort pre-processing to deal with the inclusion of other
     * .properties files via "include" statements with one or more URL parameters.
     */
    private static class InclusionInputStream extends InputStream {
        private InputStream in;

	/**
	 * Create inclusion input stream
	 */
        InclusionInputStream(URL url) throws IOException {
            BufferedReader ins = null;
            try {
                // The platform default charset is used for reading, not the ISO-8859-1 that
                // Properties.load expects, so non-ASCII bytes may change.
                InputStream is = url.openStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(bos);
                String line;
                boolean done = false;
                ins = new BufferedReader(new InputStreamReader(is));
                while (!done) {
                    line = ins.readLine();
		    if (line == null) {
			done = true;
			continue;
		    }

                    boolean copyLine = true;
                    // "include" must be followed by whitespace; "includes=x" is an ordinary
                    // property. Each space- or tab-separated token is a URL relative to this file.
                    if (line.startsWith("include")) {
                        String rest = line.substring("include".length());
                        if (rest.length() > 0 && Character.isWhitespace(rest.charAt(0))) {
                            rest = rest.trim();
                            StringTokenizer st = new StringTokenizer(rest, " \t");
                            while (st.hasMoreTokens()) {
                                URL nestedURL = new URL(url, st.nextToken());
                                InputStream includeStream = null;
                                try {
                                    includeStream =
                                        new InclusionInputStream(nestedURL);
                                    byte[] buf = new byte[4096];
                                    int c;
                                    while((c = includeStream.read(buf)) != -1) {
                                        ps.write(buf, 0, c);
				    }
                                } finally {
                                    if (includeStream != null) {
                                        try {
                                            includeStream.close();
                                        } catch (IOException e) {
                                            // Just catch it
                                        }
				    }
                                }
                            }
                        }
                    }
                    // The include line itself is always copied too, so it also loads as a property
                    // named "include".
                    if (copyLine) {
			ps.println(line);
                    }
                    ps.flush();
                }
                this.in = new ByteArrayInputStream(bos.toByteArray());
		bos.close();
            } catch (IOException ioe) {
                // Rewrapping keeps the failing URL in the message but drops the original
                // exception's stack.
                throw new IOException("Error reading " + url + " :\n  " +
                        ioe.getMessage());
            } finally {
                if (ins != null) {
                    try {
                        ins.close();
                    } catch (IOException e) {
                        // Just catch it
                    }
		}
	    }
        }

        public int read() throws IOException {
            return in.read();
	}

	public int read(byte[] b, int off, int len) throws IOException {
            return in.read(b, off, len);
	}
    }
}
