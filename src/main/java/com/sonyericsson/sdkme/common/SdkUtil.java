/*
 * Static helpers for the SDK tools, built around two property files under the sdkhome directory.
 * One is a user settings file, held in a static cache and read and written through typed getters
 * and setters. The other is a configuration file layered over defaults bundled on the classpath,
 * which is recreated from a bundled copy when it cannot be read. The remaining helpers turn device
 * XML replies into AboutInfo, MemoryInfo and MidletEntry objects, read and write colon-separated
 * descriptor files, look up text and images through resource bundles, and open a path as a file or
 * URL.
 */
package com.sonyericsson.sdkme.common;

import com.sonyericsson.sdkme.device.MemoryInfo;
import com.sonyericsson.sdkme.tools.AboutInfo;
import com.sonyericsson.sdkme.tools.MidletEntry;
import com.sonyericsson.sdkme.tools.JadDescriptor;
import com.sonyericsson.sdkme.tools.XmlElement;
import com.sonyericsson.sdkme.tools.exception.PackageException;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.regex.Pattern;

public final class SdkUtil {

    /**
     * Cache of sdkhome/lib/settings.properties: null until the first loadSettings call, then
     * replaced by each forced reload that setSetting triggers.
     */
    private static Properties settings = null;
    /**
     * Cache of the merged configuration returned by loadConfig, filled on the first getConfig call
     * and kept for the life of the class.
     */
    private static Properties config = null;

    private SdkUtil() {
    }

    /**
     * Zero is allowed and yields false, while any negative value is rejected: 5 gives true, 0
     * gives false, -1 throws IllegalArgumentException.
     */
    public static final boolean isPositive(long target)
    {
        boolean positive = false;
        if (target > 0) {
            positive = true;
        } 
        else if (target < 0)
        {
            throw new IllegalArgumentException("Argument < 0");
        }
        return positive;
    }

    public final static ResourceBundle getInterfaceStrings() {
        Locale locale = Locale.getDefault();
        String baseName = "com.sonyericsson.sdkme.resources.InterfaceStrings";
        ResourceBundle b = null;

        // On any failure, such as a missing bundle, the error is printed and null is returned, so
        // callers must check the result.
        try {
            b = ResourceBundle.getBundle(baseName, locale);
        } 
        catch (Exception e) {
            System.err.println("getBundle exception " + e);
        }

        return b;
    }

    public final static int boolToInt(boolean test) {
        int retVal = 0;

        if (test) {
            retVal = 1;
        }

        return retVal;
    }

    public final static ResourceBundle getImageNames() {
        String baseName = "com.sonyericsson.sdkme.resources.ImageNames";
        Locale locale = Locale.getDefault();
        // Unlike getInterfaceStrings, a missing bundle is not caught here, so the lookup's
        // MissingResourceException reaches the caller.
        return ResourceBundle.getBundle(baseName, locale);
    }

    /**
     * Returns the value of the system property "sdkhome" (set on the command
     * line as -Dsdkhome=value), or C:\\tmp_java\\OnDeviceDebug if it is not
     * set.
     * 
     * @return sdkhome
     */
    public final static String getSdkHome() {
        return System.getProperties().getProperty("sdkhome",
                "C:\\tmp_java\\OnDeviceDebug");
    }

    public final static String getSdkPropertiesPath() {
        String name = "/lib/sdkme.properties";

        return getSdkHome() + name;
    }

    private final static String getSettingsPath() {
        String name = "/lib/settings.properties";

        return getSdkHome() + name;
    }

    private final static Properties getSettings() {
        return loadSettings(false);
    }

    private final static Properties loadSettings(boolean forceReload) {
        // A forced reload discards the cached object and rereads the file.
        if (settings != null && !forceReload) {
            return settings;
        }

        settings = new Properties();

        // Read errors, including a missing file, are swallowed, which leaves settings as an empty
        // Properties rather than null.
        try {
            FileInputStream fis = new FileInputStream(
                    new File(getSettingsPath()));
            settings.load(fis);
            fis.close();
        } catch (Exception e) {
        }

        return settings;
    }

    private final static void saveSettings() {
        try {
            FileOutputStream fos = new FileOutputStream(new File(
                    getSettingsPath()));
            // The whole cached set is written back, and any write error is ignored.
            settings.store(fos, "SEMC Java(TM) ME Platform SDK Settings");
        } catch (Exception e) {
        }
    }

    public final static String getSetting(String key) {
        Properties prop = getSettings();
        return prop.getProperty(key);
    }

    public final static String getSettingWithDefault(String key, String def) {
        Properties prop = getSettings();
        return prop.getProperty(key, def);
    }

    public final static boolean getBooleanSetting(String key, boolean def) {
        boolean returnVal = false;

        // A missing key falls back to the default rendered as "true" or "false". The value is
        // trimmed and lower-cased, so " Yes " becomes "yes" and counts as true; any other text,
        // such as "2", gives false.
        String val = getSettingWithDefault(key, def ? "true" : "false").trim()
                .toLowerCase();

        if ("1".equals(val) || "true".equals(val) || "yes".equals(val)
                || "on".equals(val)) {
            returnVal = true;
        }

        return returnVal;
    }

    public static final void setBooleanSetting(String key, boolean val) {
        // Stores "true" or "false", both of which getBooleanSetting reads back correctly.
        setSetting(key, "" + val);
    }

    public final static Point getSettingPoint(String prefix) {
        int x = 0;
        int y = 0;

        try {
            // A missing key passes null to Integer.valueOf, which throws NumberFormatException;
            // that case and non-numeric text both leave the coordinate at 0.
            x = Integer.valueOf(getSetting(prefix + ".X"));
        } catch (Exception e) {
        }

        try {
            y = Integer.valueOf(getSetting(prefix + ".Y"));
        } catch (Exception e) {
        }

        // Negative stored coordinates are clamped, so "-20" reads back as 0.
        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        return new Point(x, y);
    }

    /**
     * Same read and clamp rules as getSettingPoint, but it builds an SWT point from the same ".X"
     * and ".Y" keys.
     */
    public final static org.eclipse.swt.graphics.Point getSwtSettingPoint(String prefix) {
        int x = 0;
        int y = 0;

        try {
            x = Integer.valueOf(getSetting(prefix + ".X"));
        } catch (Exception e) {
        }

        try {
            y = Integer.valueOf(getSetting(prefix + ".Y"));
        } catch (Exception e) {
        }

        if (x < 0)
            x = 0;

        if (y < 0)
            y = 0;

        return new org.eclipse.swt.graphics.Point(x, y);
    }
    
    
    public final static void setSettingPoint(String prefix, Point p) {
        // A point with any negative coordinate is ignored, so nothing is stored for it.
        if (p.getX() < 0 || p.getY() < 0) {
            return;
        }

        setSetting(prefix + ".X", "" + (int)p.getX());
        setSetting(prefix + ".Y", "" + (int)p.getY());
    }

    /**
     * SWT counterpart of setSettingPoint, with the same rule that negative coordinates are
     * skipped.
     */
    public final static void setSwtSettingPoint(String prefix, org.eclipse.swt.graphics.Point p) {
        if (p.x < 0 || p.y < 0) {
            return;
        }

        setSetting(prefix + ".X", "" + p.x);
        setSetting(prefix + ".Y", "" + p.y);
    }
    
    public final static Dimension getSettingDimension(String prefix) {
        int height = 0;
        int width = 0;

        // Unlike the point getters, a missing or unreadable height or width returns null instead
        // of 0, which lets callers tell "never saved" apart from a saved size.
        try {
            height = Integer.valueOf(getSetting(prefix + ".height"));
        } catch (Exception e) {
            return null;
        }

        try {
            width = Integer.valueOf(getSetting(prefix + ".width"));
        } catch (Exception e) {
            return null;
        }

        // The Dimension constructor takes width first, so the order is swapped relative to the
        // reads above.
        return new Dimension(width, height);
    }

    public final static void setSettingDimension(String prefix, Dimension d) {
        setSetting(prefix + ".height", "" + (int) d.getHeight());
        setSetting(prefix + ".width", "" + (int) d.getWidth());
    }

    public final static void setSetting(String key, String value) {
        // The file is reread before the change so that edits made on disk since the last load are
        // kept. The full set is then saved, which means each call writes the file once.
        loadSettings(true);
        settings.setProperty(key, value);
        saveSettings();
    }

    public final static Properties loadConfig() {
        Properties loaded = null;
        String fileName = getSdkPropertiesPath();
        // The bundled backup values serve as defaults, so keys missing from sdkme.properties still
        // resolve through getProperty.
        loaded = new Properties(getBackupConfig());
        try {
            FileInputStream fis = new FileInputStream(new File(fileName));
            loaded.load(fis);
            fis.close();
        } catch (Exception e) {
            System.err.println("Util: error reading config file: "
                    + e.toString());

            System.err.println("Util: no properties file specified");
            System.err.println("Util: copying defaults");

            // Recovery path: the bundled DefaultConfig.properties is copied over the config file,
            // and the file is then read a second time.
            URL defaultprops = ClassLoader
                    .getSystemResource("com/sonyericsson/sdkme/resources/DefaultConfig.properties");

            try {
                File targetFile = new File(fileName);
                targetFile.delete();
                targetFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(targetFile);
                InputStream is = defaultprops.openStream();
                // The copy moves 1024-byte chunks until read returns zero or less, which marks end
                // of stream.
                byte[] buffer = new byte[1024];
                int bytesRead = is.read(buffer);

                while (bytesRead > 0) {
                    fos.write(buffer, 0, bytesRead);
                    bytesRead = is.read(buffer);
                }

                fos.close();
                is.close();
            }

            catch (IOException e2) {
            }

            System.err.println("Trying to read properties again ...");

            try {
                // A fresh defaults-backed object is created before the load, so if this second
                // read fails the result still carries the backup values rather than null.
                loaded = new Properties(getBackupConfig());
                loaded.load(new FileInputStream(new File(fileName)));
            } catch (IOException e3) {
                System.err
                        .println("can't catch a break: couldn't copy out default props");
            }
        }

        return loaded;
    }

    private final static Properties getConfig() {
        return getCachedConfig(false);
    }

    /**
     * Only the forceReload flag bypasses the cache. Without it, the first loaded configuration is
     * served for every later lookup.
     */
    private final static Properties getCachedConfig(boolean forceReload) {
        if (config != null && !forceReload) {
            return config;
        }

        config = loadConfig();

        return config;
    }

    public final static String getConfigSetting(String key, String def) {
        return getConfig().getProperty(key, def);
    }

    public final static boolean getConfigBoolean(String key, boolean def) {
        boolean returnVal = false;

        try {
            // Boolean.valueOf accepts only "true" in any letter case. Unlike getBooleanSetting,
            // values such as "yes" or "1" give false here.
            returnVal = Boolean.valueOf(getConfigSetting(key, def ? "true"
                    : "false"));
        } catch (Exception e) {
            returnVal = def;
        }

        return returnVal;
    }

    public static final Properties getBackupConfig() {
        String defaultPropFileName = "com/sonyericsson/sdkme/resources/BackupConfig.properties";
        // The backup file is reread from the system class loader on every call. If it cannot be
        // read, an empty Properties is returned after the error is printed.
        URL defaultPropFile = ClassLoader
                .getSystemResource(defaultPropFileName);
        Properties defaultProperties = new Properties();

        try {
            defaultProperties.load(defaultPropFile.openStream());
        } catch (Exception e) {
            System.err.println("error reading default props from jar: "
                    + defaultPropFile);
        }

        return defaultProperties;
    }

    /**
     * Parses an XmlElement and returns the corresponding AboutInfo.
     * 
     * @param root
     * @return AboutInfo
     */
    public static final AboutInfo parseAboutInfo(XmlElement root) {
        // Returns null when the root is not an about element. A child that is absent leaves its
        // field as "", and a repeated child overwrites the earlier value.
        if (!root.getName().equalsIgnoreCase("about"))
            return null;

        String device = "";
        String config = "";
        String profile = "";

        Iterator params = root.childIterator();
        while (params.hasNext()) {
            XmlElement now = (XmlElement) params.next();

            if (now.getName().equalsIgnoreCase("profile"))
                profile = now.getAttribute("name");
            else if (now.getName().equalsIgnoreCase("phone"))
                device = now.getAttribute("name");
            else if (now.getName().equalsIgnoreCase("config"))
                config = now.getAttribute("name");
        }

        return new AboutInfo(device, config, profile);
    }

    /**
     * Parses an XmlElement as returned by the "memory" command and fills in the
     * number of bytes in a MemoryInfo.
     *
     * @param root
     * @return MemoryInfo
     */
    public static final MemoryInfo parseMemory(XmlElement root) {
        // Both "storage" and "memory" roots are accepted and share the same layout of total and
        // free children carrying a bytes attribute.
        if (!root.getName().equalsIgnoreCase("storage")
                && !root.getName().equalsIgnoreCase("memory"))
            return null;

        String total = "";
        String free = "";

        Iterator params = root.childIterator();
        while (params.hasNext()) {
            XmlElement now = (XmlElement) params.next();

            if (now.getName().equalsIgnoreCase("total"))
                total = now.getAttribute("bytes");
            else if (now.getName().equalsIgnoreCase("free")) {
                free = now.getAttribute("bytes");
            }
        }

        // If either child is missing, its value stays "", and Long.parseLong throws
        // NumberFormatException. The constructor takes free before total.
        return new MemoryInfo(Long.parseLong(free), Long.parseLong(total));
    }

    public static final List parseMidlets(XmlElement root) {
        if (!root.getName().equalsIgnoreCase("midlets"))
            return null;

        List retVal = new Vector();

        // Every child goes through parseMidlet, so a child that is not a midlet element adds a
        // null entry to the list.
        Iterator params = root.childIterator();
        while (params.hasNext()) {
            XmlElement now = (XmlElement) params.next();
            MidletEntry e = parseMidlet(now);
            retVal.add(e);
        }

        return retVal;
    }

    public static final MidletEntry parseMidlet(XmlElement root) {
        if (!root.getName().equalsIgnoreCase("midlet"))
            return null;

        // The name attribute becomes the label and id becomes the midlet identifier; the local
        // variable label is then reused as scratch for each child's value.
        String label = root.getAttribute("name");
        String midlet = root.getAttribute("id");

        MidletEntry retVal = new MidletEntry(label, midlet);

        Iterator params = root.childIterator();
        while (params.hasNext()) {
            XmlElement now = (XmlElement) params.next();
            // Each entry child adds one entry, while version, vendor and rms children pass their
            // attribute to the setter shown. Children with other names are skipped.
            if (now.getName().equalsIgnoreCase("entry")) {
                String name = now.getAttribute("id");
                label = now.getAttribute("name");

                retVal.addEntry(label, name);
            } else if (now.getName().equalsIgnoreCase("version")) {
                label = now.getAttribute("name");
                retVal.setLocation(label);
            } else if (now.getName().equalsIgnoreCase("vendor")) {
                label = now.getAttribute("name");
                retVal.setLabel(label);
            } else if (now.getName().equalsIgnoreCase("rms")) {
                label = now.getAttribute("bytes");
                retVal.setStatus(label);
            }
        }

        return retVal;
    }

    public static final void openInBrowser(String docPath) {
        String path = "file://" + docPath;
        String osName = System.getProperty("os.name");
        if (osName != null && osName.startsWith("Windows")) {
            try {
                Runtime.getRuntime().exec(
                        "rundll32 url.dll,FileProtocolHandler " + path);
            } catch (IOException e) {
                // the browser could not be started; nothing else to do
            }
        }
    }

    public static final Properties readProperties(InputStream jarStream)
            throws PackageException, IOException {
        Properties properties = new Properties();

        Charset charset = Charset.forName("UTF-8");
        // The descriptor is decoded as UTF-8 with a strict decoder, so malformed bytes raise an
        // IOException that the catch below handles.
        BufferedReader jarReader = new BufferedReader(new InputStreamReader(jarStream, charset.newDecoder()));
        
        
        try {
            for (String line = jarReader.readLine(); line != null; line = jarReader
                    .readLine()) {
                if (line.length() == 0) {
                    continue;
                }

                // A non-empty line without a colon is treated as a format error.
                if (line.indexOf(':') == -1) {
                    throw new IOException();
                }

                // The split happens at the first colon only, so "Name: a:b" gives key "Name" and
                // value "a:b". Both sides are trimmed, and a repeated key keeps its last value.
                String key = line.substring(0, line.indexOf(':'));
                String value = line.substring(line.indexOf(':') + 1);
                properties.setProperty(key.trim(), value.trim());
            }
        } catch (IOException e) {
            // On any read or format error, the input stream is closed before the exception is
            // rethrown to the caller.
            jarStream.close();

            throw e;
        }

        JadDescriptor descriptor = new JadDescriptor(properties);

        // A well-formed file still fails with PackageException when the descriptor reports no jar
        // URL.
        if (!descriptor.hasJarUrl()) {
            throw new PackageException(4);
        }

        return properties;
    }

    public static final void writeProperties(Properties properties, File file)
        throws IOException {
        
        // Writes one "key: value" line per entry, the same layout readProperties parses. Line
        // order follows the key set's iteration.
        PrintStream output = new PrintStream(new FileOutputStream(file));

        Iterator it = properties.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            String value = properties.getProperty(key);

            output.print(key);
            output.print(": ");
            output.print(value);
            output.println();
        }

        output.close();
    }

    /**
     * Returns the file extension of a file name.
     */
    public static final String getFileExtension(File f) {
        String ext = "";
        String s = f.getName();
        int i = s.lastIndexOf('.');
        // The dot must be neither the first nor the last character, so ".profile" and "name." both
        // give "", while "Photo.JPG" gives "jpg".
        if (i > 0 && i < s.length() - 1) {
            ext = s.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Returns the file extension of a file path.
     */
    public static final String getFileExtensionFromPath(String path) {
        String ext = "";
        int i = path.lastIndexOf('.');
        // Same rule as getFileExtension, but the whole path is searched, so a dot in a directory
        // name counts when the file name has none.
        if (i > 0 && i < path.length() - 1) {
            ext = path.substring(i + 1).toLowerCase();
        }
        return ext;
    }

    /**
     * Attempts to open the file
     *
     * @param path
     * @return stream Returns the opened stream, null if the file could not be
     *         found.
     */
    public static final InputStream openResource(String path) {
        return openFileOrUrl(null, path);
    }

    /**
     * Attempts to open the file
     *
     * @param relativeTo
     *            use this file to create relative paths from. Should be null if
     *            the path is to be considered absolute
     * @param path
     * @return stream Returns the opened stream, null if the file could not be
     *         found.
     */
    public static final InputStream openFileOrUrl(String relativeTo,
            String path) {

        InputStream stream = null;
        File selectedFile = null;

        selectedFile = new File(path);

        // Try opening as a file (might throw exception if file for example does
        // not exist, or the OS blocks it for some reason...)
        try {
            // Lookup order: the path as a plain file, then the path beside relativeTo's directory,
            // then the path as a URL, then as a URL resolved against relativeTo. The first stream
            // that opens is returned.
            stream = new FileInputStream(selectedFile);
        } catch (FileNotFoundException e) {
            // Try to load as a file relative to something
            if (relativeTo != null) {
                File relFile = new File(relativeTo);
                // The absolute form is used so that a relativeTo with no directory part still
                // has a parent directory.
                File relToDir = relFile.getAbsoluteFile().getParentFile();
                // For relativeTo "dir/app.jad" and path "app.jar", this tries "app.jar" in the
                // absolute form of "dir".
                File file = new File(relToDir.getAbsolutePath(), path);

                try {
                    stream = new FileInputStream(file);
                    return stream;
                } catch (FileNotFoundException e3) {
                    // nothing we can do about that
                }
            }

            // Try opening as an URL
            try {
                // A plain path that is not a URL throws MalformedURLException, a subclass of
                // IOException, so it falls through to the relative URL attempt.
                URL url = new URL(path);
                stream = url.openStream();
            } catch (IOException e2) {
                // Try relative to something
                if (relativeTo != null) {
                    try {
                        URL url = new URL(new URL(relativeTo), path);
                        stream = url.openStream();
                    } catch (IOException e3) {
                        // File completely unresolvable
                        stream = null;
                    }
                } else {
                    // File completely unresolvable
                    stream = null;
                }
            }

        }

        return stream;
    }

    public static final int getTrailingInt(String file) {
        // Takes the text after the last dot: "device.12" gives 12, and "device.x" gives -1. With
        // no dot, lastIndexOf returns -1 and the whole string is parsed, so "7" gives 7.
        String trailer = file.substring(file.lastIndexOf('.') + 1);

        int temp = -1;

        try {
            temp = Integer.parseInt(trailer);
        } catch (NumberFormatException e) {
            // ignore. the setting default will be -1.
        }

        return temp;
    }

    public static final int getConfigInt(String key) {
        int retVal = -1;

        // Calls loadConfig directly instead of the cache, so each call rereads the file. A missing
        // key reaches parseInt as null, which throws NumberFormatException and leaves -1.
        String raw = SdkUtil.loadConfig().getProperty(key);

        try {
            retVal = Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            // returns default of -1
        }

        return retVal;
    }

    public static final String matchDevice(String activeDevice) {
        String propFile = SdkUtil.getSdkHome()
                + "/devices/"
                + "device_match.properties";

        File f = new File(propFile);

        Properties p = new Properties();

        try {
            p.load(new FileInputStream(f));
        } catch (IOException e) {
            System.err.println("Device match properties file " + propFile
                    + " does not  exist...");
            return activeDevice;
        }

        // Values are regular expressions and keys are the device names returned. The n-th value is
        // paired with the n-th key, and matching ignores case by lower-casing both the pattern and
        // the device name.
        Enumeration e = p.elements();
        Enumeration epattern = p.keys();
        String s;
        String devPattern="";

        while (e.hasMoreElements()) {
            s = (String) e.nextElement();
            devPattern=(String) epattern.nextElement();

            // Pattern.matches needs the whole name to match, so pattern "k.*" matches "K800" but
            // "800" does not. If no pattern matches, the input is returned unchanged.
            if (Pattern.matches(s.toLowerCase(), activeDevice.toLowerCase())) {
                return devPattern;
            }
        }

        return activeDevice;
    }

    //Read text from resource.
    public final static String readTextResource(String xidKey) {
        String ls = "";
        InputStream infile = null;

        try {
            ResourceBundle xidNames = getInterfaceStrings();
            // The key resolves through the interface strings to a classpath resource path. A null
            // bundle, a missing key or a missing resource all end in the catch below.
            String text = xidNames.getString(xidKey);
            infile = ClassLoader.getSystemResourceAsStream(text);

            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    infile));
            String line = "";

            while ((line = reader.readLine()) != null) {
                // A newline is appended after every line, the last one included, so a two-line
                // file yields "a\nb\n".
                ls += line + "\n";
            }
        } catch (Exception exc) {
            ls = "Error loading this text!";
        }

        return ls;
    }

    public static final void reverseBytes(byte[] myByte) {
        // Reverses the array in place through a full-size temporary copy: {1, 2, 3} becomes {3, 2,
        // 1}, and an empty array is left unchanged.
        byte[] tmp = new byte[myByte.length];

        int i = 0;
        int j = myByte.length - 1;

        while (i < myByte.length) {
            tmp[i] = myByte[j];
            i = i + 1;
            j = j - 1;
        }

        for (int k = 0; k < myByte.length; k++) {
            myByte[k] = tmp[k];
        }
    }

    public final static InputStream getImageStream(String xidKey) {
        ResourceBundle xidNames = getImageNames();
        InputStream image = null;

        try {
            // A key missing from the image bundle is caught and reported, giving null. A key that
            // names an absent resource also gives null, without any message.
            image = ClassLoader.getSystemResourceAsStream(xidNames
                    .getString(xidKey));
        } catch (Exception ex) {
            System.err.println("Image creation error: " + xidKey);
        }

        return image;
    }
}
