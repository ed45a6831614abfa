/*
 * Reads and writes a line-based properties text in UTF-8, keeping all entries in one Properties
 * map. The constructors, load and readExternal fill that map through readProperties; save, saveAs
 * and writeExternal write it back through writeProperties as sorted "key: value" lines. The reader
 * accepts ':' or '=' as the separator and skips blank lines and lines starting with '#'. It joins
 * a line ending in a backslash with the next line, and a line of 69 or more characters with a
 * following line that starts with a space. Serialization uses the same text form as files.
 */
package com.sun.kvem.environment;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

/**
 * This class encapsulates i/o operations for the properties file.
 */
public class PropertiesFile implements Externalizable, Cloneable {
    /**
     * Debugging object associated with the class.
     */
    private static final Debug debug = Debug.create(PropertiesFile.class);

    private static final String DEFAULT_ENCODING = "UTF-8";

    private static final char EOL_CHAR = '\n';

    private Properties properties = new Properties();

    public PropertiesFile() {
    }

    /**
     * The stream is closed even when parsing throws; readProperties also closes its reader on its
     * own.
     */
    public PropertiesFile(File propertiesFile) throws IOException {
        debug.println(1, "Loading properties {0}", propertiesFile);
        FileInputStream is = new FileInputStream(propertiesFile);
        try {
            load(is);
        } finally {
            is.close();
        }
    }

    public PropertiesFile(InputStream is) throws IOException {
        try {
            load(is);
        } finally {
            is.close();
        }
    }

    public String getProperty(String name) {
        String value = properties.getProperty(name);
        debug.println(4, "Get: {0}: {1}", name, value);
        return value;
    }

    public void remove(String name) {
        debug.println(2, "Remove: {0}", name);
        properties.remove(name);
    }

    public void setProperty(String name, String value) {
        debug.println(2, "Set: {0}: {1}", name, value);
        // A null value removes the key, because Properties, as a Hashtable, rejects null values.
        if (value == null) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /**
     * Merges the entries of p into the current map, overwriting keys already present and keeping
     * keys that p lacks.
     */
    public void setPropertiesList(Properties p) {
        for (Object name : p.keySet()) {
	    Object value = p.get(name);
            properties.put(name, value);
        }
    }

    /**
     * Returns a new map, so callers can add or remove entries without changing this object; the
     * value objects themselves are shared.
     */
    public Properties getPropertiesList() {
        Properties p = new Properties();
        for (Object name : properties.keySet()) {
	    Object value = properties.get(name);
            p.put(name, value);
        }
        return p;
    }

    /**
     * Unlike getPropertiesList, this returns the live map, so changes made through it show up in
     * this object.
     */
    public Properties getProperties() {
	return properties;
    }

    public Enumeration getKeys() {
	return properties.keys();
    }

    public void readExternal(final ObjectInput in) throws IOException {
        // Wraps the ObjectInput as an InputStream so serialized data is parsed by the same rules
        // as a file.
        InputStream is = new InputStream() {
            public int read() throws IOException {
                return in.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return in.read(b, off, len);
            }
        };
        readProperties(properties, is);
    }

    private static void readProperties(Properties properties,
            InputStream is) throws IOException {

        InputStreamReader in = new InputStreamReader(is, DEFAULT_ENCODING);
        // Taken once before reading starts, this count becomes the read-ahead limit for mark in
        // the long-line look-ahead below.
        int availableBytes = is.available();
        String str = "";
        String strPrev = "";
        BufferedReader reader = new BufferedReader(in);
        
        try {
            // str starts as "", so the first pass just reads the first line; each branch reads the
            // next line itself, and the loop ends when readLine returns null.
            while (str != null) {
                str = str.trim();
                
                // Joins the pending continuation with one space; for example "a=one \" followed by
                // "two" gives "a=one two".
                if (strPrev.length() > 0) {
                    str = strPrev + " " + str;
                    strPrev = "";
                }

                debug.println(4, "Read: {0}", str);

                int l = str.length();

                // ignoring comments
                if( l == 0 || str.startsWith("#") )
                {
                    str = reader.readLine();
                } else if (str.endsWith("\\")) {
                    // Drops the backslash and trailing whitespace; the remainder waits in strPrev
                    // for the next line.
                    strPrev = str.substring(0, str.length() - 1).trim();
                    str = reader.readLine();
                // if string has length >= 69 then check
                // whether next string starts with ' ' symbol
                } else if (l >= 69) {
                    // Peeks at the next line: a leading space marks it as the wrapped continuation
                    // of this long line.
                    reader.mark(availableBytes);
                    String nextStr = reader.readLine();
                    if (nextStr != null && nextStr.startsWith(" ")) {
                        strPrev = str.trim();
                        // Resetting and reading again returns the same peeked line, which the next
                        // pass trims and appends to strPrev.
                        reader.reset();
                        str = reader.readLine();
                    } else {
                        reader.reset();

                        int colon = str.indexOf(':');
                        int equal = str.indexOf('=');
                        
                        int sep = -1;

                        if (colon == -1 || equal == -1) {
                            sep = Math.max( colon, equal );
                        } else {
                            sep = Math.min( colon, equal );
                        }

                        // A line with neither separator is reported on standard error and is not
                        // stored.
                        if (sep == -1) {
                            System.err.println("Error reading property: " + str);
                        } else {
                            String key = str.substring(0, sep).trim();
                            String value = str.substring(sep + 1).trim();
                            properties.put(key, value);
                            debug.println(3, "Set: {0}: {1}", key, value);
                        }
                        
                        str = reader.readLine();
                    }
                } else {
                    int colon = str.indexOf(':');
                    int equal = str.indexOf('=');

                    int sep = -1;
                    
                    if (colon == -1 || equal == -1) {
                        sep = Math.max( colon, equal );
                    } else {
                        sep = Math.min( colon, equal );
                    }
                    
                    if (sep == -1) {
                        System.err.println("Error reading property: " + str);
                    } else {
                        String key = str.substring(0, sep).trim();
                        String value = str.substring(sep + 1).trim();
                        properties.put(key, value);
                        debug.println(3, "Set: {0}: {1}", key, value);
                    }

        	        str = reader.readLine();
                }
            }
        } catch (Exception e) {
            debug.exception(1, e);
        } finally {
            try {
                reader.close();
            } catch (IOException e) {
                debug.exception(1, e);
            }
        }
    }

    /**
     * Writes into a byte buffer first, because writeProperties closes the stream it is given and
     * the ObjectOutput must stay open.
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        writeProperties(bs);
        out.write(bs.toByteArray());
    }

    private void writeProperties(OutputStream os) throws IOException {
        OutputStreamWriter out = new OutputStreamWriter(os, DEFAULT_ENCODING);
        PrintWriter properties_out = new PrintWriter(out);
        try {
	    // Sorting the keys gives the same line order on every save.
	    Object[] keysArray = properties.keySet().toArray();
	    Arrays.sort(keysArray);
            for (int i = 0; i < keysArray.length; i++) {
        	String key = (String) keysArray[i];
        	String value = properties.getProperty(key);
        	// Always writes ':' and a '\n' line end, whatever the platform, and writes values as
        	// they are, with no escaping.
        	properties_out.print(key + ": " + value + EOL_CHAR);
        	debug.println(2, "Save: {0}: {1}", key, value);
            }
            properties_out.flush();
        } finally {
	    properties_out.close();
        }
    }

    /**
     * The stream is closed when this returns, because writeProperties closes its writer.
     */
    public void save(OutputStream os) throws IOException {
	writeProperties(os);
    }

    public void saveAs(File file) throws IOException {
	// Deletes any existing file before writing it again.
	file.delete();
	FileOutputStream ostream = new FileOutputStream(file);
	BufferedOutputStream bufferredOs =
                new BufferedOutputStream(ostream);
	try {
	    writeProperties(bufferredOs);
	    bufferredOs.close();
	} finally {
            try {
	        bufferredOs.close();
            } catch (IOException e) {
                debug.exception(1, e);
            }
	}
    }

    public void load(InputStream is) throws IOException {
        debug.println(1, "Loading properties");
        readProperties(properties, is);
    }

    public Object clone() {
	try {
	    PropertiesFile t_clone = (PropertiesFile)super.clone();
	    // Copies the map as well, because super.clone alone would leave the clone and the original
	    // sharing the same entries.
	    t_clone.properties = (Properties)properties.clone();
	    return t_clone;
	} catch (CloneNotSupportedException e) {
	    throw new Error(e.toString());
	}
    }
}
