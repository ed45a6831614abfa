package com.sun.kvem.global;

import com.sun.kvem.environment.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class provides support for storing locales for selected resource bundle.
 *
 */
public class Metafile {

    /**
     * List of locales stored in this metafile.
     */
    private List locales = new ArrayList();

    /**
     * Bundle name.
     */
    private String bundlename;

    /**
     * Debugging class.
     */
    private static final Debug debug = Debug.create(Metafile.class);

    /**
     * Create an empty metafile. 
     * @param bundlename bundle name
     */
    public Metafile(String bundlename) {
	this.bundlename = bundlename;
    }

    /**
     * Compare two Metafiles, return true only if bundle names are identical.
     * @param obj
     */
    public boolean equals(Object obj)
    {
	// Equality looks at bundle names only; the locale lists are not compared.
	if (obj instanceof Metafile) {
	    return ((Metafile) obj).getBundlename().equals(bundlename);
	} else
	    return false;
	    
    }

    /**
     * Clone a Metafile object.
     */
    public Object clone()
    {
	Metafile result = new Metafile(bundlename);
	// The copy gets its own list holding the same strings, so adding to or removing from one
	// leaves the other unchanged.
	result.locales.addAll(locales);
	return result;
    }

    /**
     * Return bundlename.
     */
    public String getBundlename()
    {
	return bundlename;
    }

    /**
     * Return number of locales stored in this metafile.
     * @return number of locales
     */
    public int getLocalesCount() {
	return locales.size();
    }
    
    /**
     * Return array of locales.
     */
    public String[] getLocales() {
	if (locales != null && locales.size() > 0) {
	    return (String[]) locales.toArray(new String[locales.size()]);
	} else {
	    return new String[0];
	}
    }

    /**
     * Add new locale to this metafile.
     * @param locale new locale.
     */
    public void addLocale(String locale) {
	// Skips duplicates, but read adds entries without this check.
	if (!contains(locale)) 
	    locales.add(locale);
    }

    /**
     * Remove locale.
     * 
     * <P>Special note for "global" - if presenting globals- pass an empty string, and then
     * the empty will be converted to "global" 
     * @param locale locale string to remove
     */
    public void removeLocale(String locale) {
	// An empty string stands for "global". A locale that is not present is only reported as an
	// error; nothing is thrown.
	if (locale.length() == 0) locale = "global";
	if (locales.remove(locale)) {
	    debug.println(3, "Remove locale {0}", locale);
	} else {
	    Debug.error("Locale wasn't removed!");
	}
    }

    /**
     * Return true if locale exists in Metafile.
     * @return true if locale exists in Metafile.
     */
    public boolean contains(String locale) {
	return locales.contains(locale);
    }

    public void delete(File directory) {
	// Uses the same "_" plus bundlename file name as read and write.
	String filename = '_' + bundlename;
	File file = new File(directory, filename);
	debug.println(3, "Deleting metafile {0}", 
			file.getAbsolutePath());
	file.delete();
    }
    /**
     * Write metafile into the given directory.
     * @param directory directory in which metafile will be created.
     * @throws IOException
     */
    public void write(String directory) throws IOException {
	String filename = '_' + bundlename;
	write(new File(directory), filename);
    }

    /**
     * Write metafile into the given directory. Metafile is stored as
     * _<bundlename>
     * @param directory directory in which metafile will be created.
     * @throws IOException
     */
    public void write(File directory) throws IOException {
	write(directory, '_' + bundlename);
    }
    
    private void write(File directory, String filename) throws IOException 
    {
	StringBuffer string = new StringBuffer();
	File file = new File(directory, filename);
	debug.println(3, "Writing into {0}", file.getAbsolutePath());
	// An empty list removes the file instead of writing an empty one, and reading a missing file
	// leaves the list unchanged.
	if (locales.size() == 0) {
	    file.delete(); // delete empty metafiles
	    return;
	}
	PrintWriter writer = new PrintWriter(new FileOutputStream(file));
	Iterator i = locales.iterator();
	while (i.hasNext()) {
	    String locale = (String) i.next();
	    // "global" is written as "" and names holding spaces are quoted, so en, global and "a b"
	    // become en "" "a b" followed by a space.
	    if (locale.equals("global")) locale = new String();
	    if (locale.length() == 0 || locale.indexOf(' ') > -1) {
		string.append('"');
	    	string.append(locale);
	    	string.append('"');
	    } else {
		string.append(locale);
	    }
	    string.append(' ');
	}
	writer.print(string.toString());
	writer.flush();
	writer.close();
    }

    /**
     * Read metafile.
     * @param directory directory in which _<bundlename> is located
     * @throws IOException
     */
    public void read(String directory) throws IOException {
	String filename = '_' + bundlename;
	read(new File(directory), filename);
    }

    /**
     * Read metafile.
     * @param directory directory in which _<bundlename> is located
     * @throws IOException
     */
    public void read(File directory) throws IOException {
	read(directory, '_' + bundlename);
    }

    /**
     * Appends to the current list without clearing it or checking for duplicates. A missing file
     * is not an error and changes nothing.
     */
    public void read(File directory, String filename) throws IOException {
	final int bufferSize = 100;
	int offset = 0, len;
	char[] buffer = new char[bufferSize];

	File file = new File(directory, filename);
	if (!file.exists()) return;
	debug.println(3, "Reading from bundle {0}", file.getAbsolutePath());
	InputStreamReader isr = new InputStreamReader(new FileInputStream(file));
	StringBuffer string = new StringBuffer();
	do {
	    len = isr.read(buffer);
	    if (len > 0) {
		string.append(buffer, offset, len);
	    }
	} while (len == bufferSize);
	// Characters other than letters, space, quote, '-' and '_' are dropped, so "en1" reads as
	// "en". separator remembers whether the current name began after a space or a quote, so an
	// unquoted name ends at a space and a quoted one only at its closing quote.
	boolean parsingName = false;
	StringBuffer name = new StringBuffer();
	char separator = ' ';
	for (int i = 0; i < string.length(); i++) {
	    char c = string.charAt(i);
	    // only letters, spaces, quotes, '-' and '_' are significant
	    if (c == ' ' || c == '-' || c == '_' || c == '"'
		    || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
		if (c != ' ' && c != '"') {
		    parsingName = true;
		    name.append(c);
		} else if (parsingName) {
		    if (separator == c) {
			// end of name
			// Add locale
			if (name.length() == 0) {
			    // A quoted empty name "" maps back to "global".
			    locales.add("global");
			} else {
			    locales.add(name.toString().trim());
			}
			// Reset string buffer
			name.setLength(0);
			parsingName = false;
		    } else {
			name.append(c);
		    }
		} else {
		    // Ignore spaces if we are not in string
		    separator = c;
		    if (c == '"') parsingName = true;
		}
	    }
	}

	// A last name with no closing separator is still added at the end of input.
	if (parsingName) locales.add(name.toString().trim());
	isr.close();
	debug.println(3, "Locales: {0}", toString());
    }

    /**
     * Space-separated with a trailing space and no quoting, so this is not the file format.
     */
    public String toString()
    {
	StringBuffer string = new StringBuffer();
	Iterator i = locales.iterator();
	while (i.hasNext()) {
	    string.append((String) i.next());
	    string.append(' ');
	}
	return string.toString();
    }
}
