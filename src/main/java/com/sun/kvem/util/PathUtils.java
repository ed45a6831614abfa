package com.sun.kvem.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helpers for path lists and for building class loaders from them.
 */
public class PathUtils {

    /**
     * Parse a path string separated by File.pathSeparator into an array
     * of the paths.
     */
    public static String[] parsePathElements(String paths) {
	if (paths == null) {
	    return new String[0];
	}
	// Empty elements between consecutive separators are dropped, so "a::b" yields two entries.
	StringTokenizer st = new StringTokenizer(paths, File.pathSeparator);
	int count = st.countTokens();
	String result[] = new String[count];
	for (int i = 0; i < count; i++) {
	    result[i] = st.nextToken();
	}
	return result;
    }

    /**
     * Create a class loader that includes the given files/directories
     * in its class path.    
     */
    public static java.lang.ClassLoader createClassLoader(String[] classPath) {

	List l = new ArrayList();
	// Entries that cannot become a URL are reported and skipped; the rest keep their order.
	for (int i = 0; i < classPath.length; i++) {
	    File file = new File(classPath[i]);
	    URL url;
	    try {
		url = file.toURL();
	    } catch (MalformedURLException ex) {
		System.err.println("Cannot convert " + file + " to a URL");
		continue;
	    }
	    l.add(url);
	}

	URL[] urls = (URL[]) ArrayUtils.create(l, URL.class);
	return new URLClassLoader(urls);
    }
}
