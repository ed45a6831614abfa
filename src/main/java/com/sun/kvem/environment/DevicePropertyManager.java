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
import java.io.Reader;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * This class manages device descriptions in the Device Description Repository,
 * using Properties objects.
 */
public class DevicePropertyManager {

    /**
     * The class object is cached in a static field on first use, so Class.forName runs at most
     * once per class.
     */
    private static final Debug debug = Debug.create(
            DevicePropertyManager.devicePropertyManagerClass == null
                ? (DevicePropertyManager.devicePropertyManagerClass = classForName("com.sun.kvem.environment.DevicePropertyManager"))
                : DevicePropertyManager.devicePropertyManagerClass);

    /** Property with URL of device properties. */
    public static final String DEVICE_PATH = "kvem.device.url";
    /** Property with file name of device properties file. */
    public static final String DEVICE_FILE = "kvem.device.file";
    /** Property with name of device, such as "DefaultColorPhone". */
    public static final String DEVICE_NAME = "kvem.device.name";

    private final Map devicePropertyMap = new HashMap();
    private final File deviceDir;
    private String[] deviceList;
    private Map deviceLocationMap; // map from device name to File which contains the device
    static Class devicePropertyManagerClass;

    public DevicePropertyManager(File devices) {
        deviceDir = devices;
        debug.println(1, "New DevicePropertyManager, device directory is:\n  {0}",
                      devices.getAbsolutePath());
    }

    public boolean deviceExists(String device) {
        File file = getDeviceFile(device);
        boolean result = file != null && file.exists();
        debug.println(2, "deviceExists() device {0}, exists={1}", device,
                      String.valueOf(result));
        return result;
    }

    /**
     * Return sorted list of device names. It is a copy of the internally cached
     * list, so the caller can do anything with it.
     */
    public String[] getDeviceList() {
        // The sorted list is built once from the cached device map. Later changes to the device
        // directory are not picked up by this instance.
        if (deviceList == null) {
            Map map = getDeviceMap(); // build map
            // TreeSet sorts the names and drops duplicates. The array is sized from the map, and
            // the map's keys are already unique.
            deviceList = (String[])(new TreeSet(map.keySet()).toArray(new String[map.size()]));
        }
        // Callers get a fresh copy each time, so changing the returned array never changes the
        // cache.
        String[] result = new String[deviceList.length];
        System.arraycopy(deviceList, 0, result, 0, deviceList.length);
        return result;
    }

    /** Return map from device name to File which has device properties. */
    private Map getDeviceMap() {
        // The directory is scanned lazily, on the first lookup only, and the result is kept for
        // the life of this manager.
        if (deviceLocationMap == null) {
            deviceLocationMap = findDevices();
        }
        return deviceLocationMap;
    }

    /**
     * Create and return map from device name to File containing device
     * properties.
     */
    private Map findDevices() {
        Map map = new HashMap();
        // With no device directory the map is empty. Lookups then fall back to the default path
        // built in getDeviceFile.
        if (deviceDir == null) {
            return map;
        }
        // list() returns null if the directory is missing or unreadable. That case also yields an
        // empty map.
        String[] list = deviceDir.list();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                String dev = list[i];
                File fp = new File(deviceDir, dev);
                // Only subdirectories count. Plain files in the device directory are ignored.
                if (fp.isDirectory()) {
                    File sub = new File(fp, "index.txt");
                    // An index.txt takes precedence. When it is present, the directory's own
                    // <name>.properties is not registered by this scan.
                    if (sub.exists()) {
                        readDeviceList(sub, map);
                    } else {
                        // The default layout is <dir>/<name>/<name>.properties. For example,
                        // "Phone" maps to Phone/Phone.properties.
                        File file = new File(fp, dev + ".properties");
                        if (file.exists()) {
                            map.put(dev, file);
                        }
                    }
                }
            }
        }
        debug.println(3, "findDevices() returning {0}", map);
        return map;
    }

    /** Read device list, add entries to map. */
    private void readDeviceList(File file, Map map) {
        // A missing or unreadable index adds nothing, because the IOException is swallowed and the
        // scan continues.
        try {
            Properties props = new Properties();
            InputStream fin = new FileInputStream(file);
            props.load(fin);
            // The stream is closed only when load succeeds. If load throws, the stream is left
            // open.
            fin.close();
            String dir = file.getParent();
            for (Enumeration e = props.keys(); e.hasMoreElements();) {
                String device = e.nextElement().toString();
                // Each key is a file path and its value is the device name. An empty value gives
                // an empty name. A missing value defaults to "<dir>/<key>".
                String device2 = props.getProperty(device, dir + "/" + device);
                File dev = new File(device);
                if (! dev.isAbsolute()) {
                    // Relative paths are resolved against the directory holding index.txt, not the
                    // working directory.
                    dev = new File(dir, device);
                }
                // Map entries are keyed by the device name (the property value), not by the file
                // path.
                map.put(device2, dev);
            }
        }
        catch(IOException e) {
            // ignore errors
        }
    }

    /** Return file which stores properties of specified device. */
    private File getDeviceFile(String device) {
        // Devices not found by the scan still get the conventional path. This method therefore
        // never returns null, though the file may not exist.
        File deviceFile = (File)getDeviceMap().get(device);
        if (deviceFile == null) {
            deviceFile = new File(deviceDir, device + File.separator + device + ".properties");
        }
        return deviceFile;
    }

    /**
     * Get a Properties list describing the specified device.
     * Returns the same object reference each time, so we can
     * later edit the properties.  Caller must clone the properties
     * as necessary.
     */
    private Properties getDevicePropertiesImp(String device) throws IOException {
        // First look in our cache
        if (!devicePropertyMap.containsKey(device)) {
            // The properties are read only once per device. Later reads and edits all share this
            // cached instance.
            File deviceFile = getDeviceFile(device);
            // No base properties are passed, so any relative includes resolve against the device
            // file's own URL.
            Properties dp = getPropertiesResource(null, deviceFile.toURL().toExternalForm());
            // DEVICE_NAME and DEVICE_FILE are set after loading, so they override any values
            // written in the file itself.
            dp.setProperty(DEVICE_NAME, device);
            dp.setProperty(DEVICE_FILE, deviceFile.toString());
            devicePropertyMap.put(device, dp);
        }
        return (Properties) devicePropertyMap.get(device);
    }

    /**
     * Get a Properties list describing the specified device.  All the keys
     * and values in the Properties list will be Strings.
     *
     * @param device The name of the device, e.g. "DefaultGrayPhone".
     * @throws IOException If there is a problem reading or parsing the file
     * containing the device properties.
     */
    public Properties getDeviceProperties(String device) throws IOException {
        // A clone is returned so callers cannot change the cached instance that
        // setDeviceProperties edits.
        return (Properties) getDevicePropertiesImp(device).clone();
    }

    private static String formatProperty(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
            case '\\':
            {
                // Quick and dirty
                buf.append("\\\\");
                break;
            }

            default: {
                // characters from 0x7f upwards are written as \\u escapes
                if (ch >= 0x007f) {
                    buf.append("\\u");
                    String q = Integer.toHexString(ch);
                    // Pads the hex code with leading zeros to four digits. For example, "e9"
                    // becomes "00e9".
                    for (int j = q.length(); j < 4; j++) {
                        buf.append('0');
                    }
                    buf.append(q);
                } else {
                    // Other control characters and leading spaces are written as they are, without
                    // escaping.
                    buf.append(ch);
                }
            }
            }
        }
        return buf.toString();
    }

    /** Read in contents of a text file, split into list of lines. */
    private static List readFile(File file, String charset) throws IOException {
        // The streams are not closed if reading throws partway through.
        FileInputStream fin = new FileInputStream(file);
        Reader reader = new InputStreamReader(fin, charset);
        BufferedReader br = new BufferedReader(reader);
        List vec = new ArrayList();
        while (true) {
            String str = br.readLine();
            if (str == null) {
                // eof
                break;
            } else {
                vec.add(str);
            }
        }
        br.close();
        return vec;
    }

    /** Write list of lines to a text file. */
    private static void writeFile(File file, String charset, List vec) throws IOException {
        FileOutputStream fout = new FileOutputStream(file);
        Writer writer = new OutputStreamWriter(fout, charset);
        PrintWriter pw = new PrintWriter(writer);
        for (Iterator it = vec.iterator(); it.hasNext();) {
            String str = (String) it.next();
            pw.println(str);
        }
        // Closing the PrintWriter also closes the writer and file streams beneath it. PrintWriter
        // suppresses write errors, so a failed write does not throw here.
        pw.close();
    }

    /**
     * Try to find the specified key from a properties file, just from
     * the file lines (which are read into a list).  This is a rough
     * look-a-like to Properties.load, meant just to find where a key
     * is located.
     *
     * @return index into lines of the beginning of the line containing
     * the specified key, or -1 if no such line was found.
     */
    private static int findPropertyIndex(List lines, String key) {
        // This is a line-based lookup. Only '#' and ':' split a key from its value, so a key
        // written "k=v" or "k v" will not match.
        for (int i = 0; i < lines.size(); i++) {
            String s = ((String) lines.get(i)).trim();
            // Whole-line comments are skipped. Their continuation lines are not checked.
            if (s.startsWith("#")) {
                continue;
            }
            // '#' is a delimiter here, so text after a '#' within a line is never taken as part of
            // the key.
            StringTokenizer t = new StringTokenizer(s, "#:");
            if (t.countTokens() == 0) {
                continue;
            }
            String firstKey = t.nextToken().trim();
            if (firstKey.equals(key)) {
                return i;
            }
            // If a line ends with a "\" then interpret it as a
            // continuation of the next line
            while (s.endsWith("\\") && i < lines.size()) {
                i++;
                s = ((String) lines.get(i)).trim();
            }
        }
        return -1;
    }

    /**
     * Set or modify a single property for a device.
     *
     * @param deviceName A device name, e.g. "DefaultColorPhone".
     * @param key Name of the property to set
     * @param value New value for the property.
     * @param save true if the new Properties should be saved into the
     * file for the device.
     * @throws IOException If there is a problem reading or writing the
     * file containing the device properties.
     */
    public void setDeviceProperty(String deviceName, String key, String value, boolean save) throws IOException {
        // Wraps the single key and value in one-element arrays.
        setDeviceProperties(deviceName, new String[] { key }, new String[] { value }, save);
    }

    /**
     * Load the properties for a device, modify several properties, and
     * save.
     *
     * @param keys An array of keys to be modified.
     * @param values An array of corresponding values.  Must be the same
     * length as keys[].
     * @param save true if the new Properties should be saved into the
     * file for the device.
     * @throws IOException If there is a problem reading or writing the
     * file containing the device properties.
     */
    public void setDeviceProperties(String deviceName, String[] keys, String[] values, boolean save)
            throws IOException {
        // The keys and values arrays are paired by index, so they must be the same length.
        Debug.assertTrue(keys.length == values.length);
        // Edits go straight into the cached instance, so they are visible even when save is false.
        Properties props = getDevicePropertiesImp(deviceName);
        for (int i = 0; i < keys.length; i++) {
            props.setProperty(keys[i], values[i]);
        }
        if (save) {
            File deviceFile = getDeviceFile(deviceName);
            // Latin-1 is the encoding that Properties.load expects. That is why formatProperty
            // escapes characters from 0x7f upwards.
            List lines = readFile(deviceFile, "ISO8859_1"); // default encoding is Latin-1
            for (int i = 0; i < keys.length; i++) {
                // The key is written as it is, without escaping. Only the value goes through
                // formatProperty.
                String line = keys[i] + ": " + formatProperty(values[i]);
                // Only the first matching line is replaced. Keys not found are appended at the end
                // of the file.
                int ind = findPropertyIndex(lines, keys[i]);
                if (ind != -1) {
                    // delete the old line together with its continuation lines
                    String s;
                    do {
                        s = (String) lines.get(ind);
                        lines.remove(ind);
                    } while (s != null && s.trim().endsWith("\\") && ind < lines.size());
                    lines.add(ind, line); // insert new line
                } else {
                    lines.add(line);
                }
            }
            writeFile(deviceFile, "ISO8859_1", lines);
        }
    }

    /**
     * Resolve a device-relative URL location, by prepending device
     * properties "kvem.device.url" to a relative location.
     */
    public static URL getResource(Properties props, String resource) {
        try {
            // A string that parses as an absolute URL is used as it is. Only relative strings
            // reach the fallbacks below.
            return new URL(resource); // will throw exception if relative
        } catch (MalformedURLException ex) {
            if (props != null) {
                try {
                    String base = props.getProperty(DEVICE_PATH);
                    File f = new File(resource);
                    // Absolute file paths, or a missing base URL, resolve on the local file
                    // system.
                    if (base == null || f.isAbsolute()) {
                        return f.toURL();
                    } else {
                        // Otherwise the relative resource is resolved against the device's own
                        // URL. For example, base file:/d/P/P.properties with "skin.png" gives
                        // file:/d/P/skin.png.
                        return new URL(new URL(base), resource);
                    }
                } catch (MalformedURLException ex2) {
                    // fall back to a plain file location
                }
            }
            // This path is used when props is null or the base URL is malformed. It resolves the
            // resource against the working directory.
            try {
                return new File(resource).toURL();
            } catch (MalformedURLException ex2) {
                return null;
            }
        }
    }

    /**
     * Resolve a device-relative file location, by prepending the device
     * properties file location to a relative file location.
     */
    public static File getResourceFile(Properties props, String resource) {
        File file = new File(resource);
        if (file.isAbsolute()) {
            return file;
        } else if (props == null) {
            return file;
        } else {
            // If DEVICE_FILE is unset, propsFile is null and new File(null) throws a
            // NullPointerException.
            String propsFile = props.getProperty(DEVICE_FILE);
            File base = new File(propsFile).getParentFile();
            return new File(base, resource);
        }
    }

    /**
     * Load a device-relative URL location as a Properties object.
     */
    public static Properties getPropertiesResource(Properties props, String resource)
            throws IOException {
        debug.println(2, "getPropertiesResource: resource '{0}'", resource);
        URL url = getResource(props, resource);
        // The file location is computed separately from the URL, so DEVICE_FILE and DEVICE_PATH
        // may describe different forms of the same resource.
        File file = getResourceFile(props, resource);
        debug.println(2, "getPropertiesResource: URL = {0}", url);
        // The stream expands include lines before Properties.load sees them.
        InputStream in = new InclusionInputStream(url);
        Properties props2 = new Properties();
        // The input stream is never closed here. It is held in memory, so no file handle remains
        // open.
        props2.load(in);
        // Sets the base for resolving later relative resources. A value taken from the file is
        // overwritten here.
        props2.setProperty(DEVICE_PATH, url.toExternalForm());
        props2.setProperty(DEVICE_FILE, file.toString());
        return props2;
    }

    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // A missing class here is a fatal link failure, so it is rethrown as an Error rather
            // than a checked exception.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Input stream which automatically expands "include" clauses in a property
     * file.  The syntax for an "include" clause is:
     * <blockquote><code>include &lt;resource&gt;+</code></blockquote>
     * i.e. the word "include" followed by any whitespace-separated list of
     * resources.  The resources will be opened and inlined into the file.
     *
     * <p> The "include" statement must be the first item on a line, so the
     * substring "include" inside a value will be ignored.
     */
    private static class InclusionInputStream extends java.io.InputStream {
        /** Hide the details by delegating all the stream-reading . */
        private InputStream inclusionStream;

        /**
         * The whole file, with all includes expanded, is read into memory up front. Reads then
         * come from a byte buffer.
         */
        InclusionInputStream(URL url) throws IOException {
            try {
                InputStream in = url.openStream();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                PrintStream ps = new PrintStream(bos, false, "ISO-8859-1");
                // Lines are decoded and written back as ISO-8859-1, the encoding Properties.load
                // reads, so every byte passes through unchanged.
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
                for (boolean done = false; !done;) {
                    String line = br.readLine();
                    if (line == null) {
                        done = true;
                        continue;
                    }
                    boolean skipLine = false;
                    // A line counts as an include only when "include" is followed by whitespace.
                    // "includeFoo" is kept as ordinary text.
                    if (line.startsWith("include")) {
                        String str = line.substring("include".length());
                        if (str.length() > 0 && Character.isWhitespace(str.charAt(0))) {
                            str = str.trim();
                            for (StringTokenizer t = new StringTokenizer(str, " \t"); t.hasMoreTokens();) {
                                String resource = t.nextToken();
                                // Included resources resolve against the including file's URL, so
                                // nested includes are relative to their own file.
                                URL url2 = new URL(url, resource);
                                // Recursion has no cycle check. A file that includes itself
                                // recurses until the stack overflows.
                                InputStream in2 = new InclusionInputStream(url2);
                                byte[] buffer = new byte[4096];
                                for (int bytesRead = in2.read(buffer); bytesRead != -1; bytesRead = in2.read(buffer)) {
                                    ps.write(buffer, 0, bytesRead);
                                }
                                try {
                                    in2.close();
                                } catch (IOException ex) {
                                }
                            }
                        }
                    }
                    if (!skipLine) {
                        // The include line itself is still written after the included content.
                        // Properties.load reads it as key "include" with the resource list as its
                        // value.
                        ps.println(line);
                    }
                    ps.flush();
                }
                try {
                    br.close();
                } catch (IOException ex) {
                }
                inclusionStream = new ByteArrayInputStream(bos.toByteArray());
                bos.close();
            } catch (IOException ex) {
                // The message is rewrapped with the failing URL. The original cause is not
                // chained.
                throw new IOException("Error reading " + url + " :\n  " + ex.getMessage());
            }
        }

        //-----------------------------------------------------------------------
        // Here we just implement read methods by delegating to the temp input
        // stream we created in the constructor.
        //-----------------------------------------------------------------------
        public int read() throws IOException {
            return inclusionStream.read();
        }

        public int read(byte[] b, int off, int len) throws IOException {
            return inclusionStream.read(b, off, len);
        }
    }
}
