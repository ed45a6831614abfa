package com.sun.kvem.global.util;

import com.sun.kvem.global.Metafile;
import com.sun.kvem.global.ResourceException;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helpers for locale names, backslash-escape decoding, and checking a resource directory
 * laid out as locale subdirectories holding ".res" files, with "_"-prefixed metafiles in the top
 * directory.
 */
public class i18nutils {
    static FilenameFilter resourceFilter;
    static FilenameFilter directoryFilter;
    static FilenameFilter localeFilter;
    static FilenameFilter metafileFilter;
    
    static {
        resourceFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".res");
            }
        };
        
        directoryFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File filename = new File(dir, name);
                return filename.isDirectory();
            }
        };
        
        // Accepts subdirectories whose name passes isValidLocale, e.g. "en_US" but not "english".
        localeFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                File filename = new File(dir, name);
                return filename.isDirectory() && isValidLocale(name);
            }
        };
        
        // Accepts names that start with "_" and whose fourth-from-last character is not a dot, so
        // "_menu" passes and "_menu.res" does not. Names of four characters or fewer never count
        // as having an extension.
        metafileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                int len = name.length();
                int point = len - 4;            // 4 characters before the end, e.g., ".res"
                boolean dot = (len > 4) ? (name.charAt(point) == '.') : false;
                return name.startsWith("_") && !dot; // no three-letter extension
            }
        };
    }
    
    /**
     * Given a String of 7-bit ASCII characters, do Unicode conversion,
     * converting hex encoding and escaped characters into 16 bit Unicode
     * codepoints, Java style.
     */
    public static final String encode(char[] unicodeChars, int start, int len) {
        // Each input char yields at most one output char, because an escape consumes two or six
        // chars and emits one. So len chars always suffice, and the clamp below only guards the
        // doubling against int overflow.
        int bufsize = len * 2;
        if (bufsize < 0) {
            // overflow of 2^31?
            bufsize = Integer.MAX_VALUE;
        }
        char[] utf8Buffer = new char[bufsize];
        int utf8BufferLen = 0;
        // Escapes read ahead without comparing against end, so the range must not end inside a
        // backslash sequence.
        for (int index = start, end = start + len; index < end; /* empty */) {
            char c = unicodeChars[index++];
            if (c == '\\') {
                char nc = unicodeChars[index++];
                if (nc == 'u') {
                    // decode four hex digits into one char
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        c = unicodeChars[index++];
                        switch (c) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                // Builds the value one hex digit at a time, e.g. "00e9" gives
                                // ((0*16+0)*16+14)*16+9 = 233.
                                code = (code << 4) + c - '0';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                code = (code << 4) + 10 + c - 'A';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                code = (code << 4) + 10 + c - 'a';
                                break;
                            default:
                                // Any non-hex character among the four digits rejects the whole
                                // input.
                                throw new IllegalArgumentException("Malformed \\uxxxx encoding.");
                        }
                    }
                    utf8Buffer[utf8BufferLen++] = (char)code;
                } else {
                    // escaped character e.g. "\n"
                    char nnc = nc;
                    // A backslash before any other character yields that character, so a doubled
                    // backslash gives one backslash and "\=" gives "=".
                    nnc = (nc == 't') ? '\t' : nnc;          // \t is Tab
                    nnc = (nc == 'r') ? '\r' : nnc;          // \r is Carriage Return
                    nnc = (nc == 'n') ? '\n' : nnc;          // \n is Newline
                    nnc = (nc == 'f') ? '\f' : nnc;          // \f is Formfeed
                    utf8Buffer[utf8BufferLen++] = nnc;
                }
            } else {
                // regular character
                utf8Buffer[utf8BufferLen++] = c;
            }
        }
        return new String(utf8Buffer, 0, utf8BufferLen);
    }
    
    
    /**
     * Return true or false depending on whether the string is a valid locale
     * specifier. A valid locale has the form language, language-COUNTRY or
     * language-COUNTRY-VARIANT, where language must be two lowercase
     * characters and country must be two uppercase characters; the parts
     * are separated by a hyphen ("-") or an underscore ("_"). As a special
     * case, the empty string is valid.
     *
     * @param locale Locale string to be tested
     */
    public static boolean isValidLocale(String locale) {
        if (locale == null) {
            return false;
        }
        // The empty locale stands for the top-level resource directory, which
        // isResourceStructureValid checks as locale "".
        if (locale.length() == 0) {
            return true;
        }
        // check for language
        final int locale_len = locale.length();
        if (locale_len < 2) {
            return false;
        }
        char c = locale.charAt(0);
        if (c < 'a' || c > 'z') {
            return false;
        }
        c = locale.charAt(1);
        if (c < 'a' || c > 'z') {
            return false;
        }
        
        // Optional: check for country
        if (locale_len > 2) {
            // Only lengths 2, 5 and 7+ can pass: "en", "en_US", "en_US_X". Lengths 3, 4 and 6 are
            // rejected here.
            if (locale_len < 5 || locale_len == 6) {
                return false;
            }
            c = locale.charAt(2);
            if (c != '-' && c != '_') {
                return false;
            }
            
            c = locale.charAt(3);
            if (c < 'A' || c > 'Z') {
                return false;
            }
            c = locale.charAt(4);
            if (c < 'A' || c > 'Z') {
                return false;
            }
            // Optional: check for variant
            if (locale_len > 6) {
                // Only the separator before the variant is checked. The variant's own characters
                // are accepted as is.
                c = locale.charAt(5);
                if (c != '-' && c != '_') {
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Turns the characters at index 2 and 5 into "-" without checking what they were, e.g.
     * "en_US_WIN" becomes "en-US-WIN". Strings of three chars or fewer come back unchanged.
     */
    public static String normalizeLocale(String locale) {
        if (locale == null) {
            return null;
        }
        int locale_len = locale.length();
        if (locale_len > 3) {
            locale = locale.substring(0, 2) + "-" + locale.substring(3);
            if (locale_len > 6) {
                locale = locale.substring(0, 5) + "-" + locale.substring(6);
            }
        }
        return locale;
    }
    
    /**
     * Get the parent locale for a particular locale, i.e., the locale of
     * the resources in a locale bundle that we could search through when
     * looking up a resource for locale <code>locale</code> that is not found
     * locally for locale <code>locale</code>. The locale relationship is as
     * such: language-COUNTRY-VARIANT -> language-COUNTRY -> language
     *
     * @param locale The locale
     *
     * @return Parent locale or <code>null</code> when no parent locale exists
     */
    public static String getParentLocale(String locale) {
        // Repeated calls walk the chain en-US-WIN, en-US, en, "" and then null. The "" step is the
        // top-level locale.
        if (locale == null || locale.length() == 0) {
            return null;
        }
        String parentLocale = "";
        // Only "-" is a separator here, so "en_US" yields "" unless it was first passed through
        // normalizeLocale.
        int found = locale.lastIndexOf('-');
        // A hyphen at index 0 also yields "".
        if (found > 0) {
            parentLocale = locale.substring(0, found);
        }
        return parentLocale;
    }
    
    /**
     * Returns the first index whose entry equals locale exactly, case-sensitive. Returns -1 for
     * null input, an empty list, or no match.
     */
    public static int indexInSupportedLocales(String locale, String[] supportedLocales) {
        if (locale == null || supportedLocales == null || supportedLocales.length == 0) {
            return -1;
        }
        for (int i = 0; i < supportedLocales.length; i++) {
            if (locale.compareTo(supportedLocales[i]) == 0) {
                return i;
            }
        }
        return -1;
    }
    
    
    /**
     * Return true or false depending on whether the resource structure of
     * the given directory is valid.
     *
     * @param directory Location of the resource bundle directory
     */
    public static boolean isResourceStructureValid(String directory, boolean doFix) throws ResourceException, IOException {
        // StringBuffer to contain details of all encountered problems
        StringBuffer problems = new StringBuffer();
        
        // Map of locales to directories
        Map localeMap = (Map)new HashMap();
        // Map of metafile names to Metafile objects
        Map metafileMap = (Map)new HashMap();
        
        // Get a list of all locales as gleaned from the names of the
        // directories in the resource directory
        File f = new File(directory);
        
        // List of all locales
        String[] locales = f.list(directoryFilter);
        // File.list returns null when the path is not a directory or cannot be read.
        if (locales == null) {
            throw new ResourceException(5, "Not a resource directory: " + directory);
        }
        // Index 0 holds "", so the top directory's own ".res" files are checked along with each
        // locale subdirectory.
        String[] allLocales = new String[locales.length + 1];
        System.arraycopy(locales, 0, allLocales, 1, locales.length);
        allLocales[0] = "";
        // Metafiles
        String[] metafiles = f.list(metafileFilter);
        
        // Make sure local entries are valid and referenced in metafiles
        if (allLocales != null && allLocales.length > 0) {
            for (int i = 0; i < allLocales.length; i++) {
                // Check to makes sure all locales discovered are legal
                String locale = allLocales[i];
                if (!isValidLocale(locale)) {
                    problems.append(ToolkitResources.format("MIA.INVALID_LOCALE", locale));
                    problems.append('\n');
                }
                
                // Create a map of locales to directory
                File dir = (File)localeMap.get(locale);
                if (null == dir) {
                    dir = new File(f, locale);
                    // The top directory is keyed "global", the name metafiles use for it. The
                    // metafile pass below looks it up under that key.
                    localeMap.put((locale.length() == 0) ? "global": locale, dir);
                }
                
                // Read in all file names from the locale in question
                String[] resourceFiles = dir.list(resourceFilter);
                if (resourceFiles != null && resourceFiles.length > 0) {
                    for (int j = 0; j < resourceFiles.length; j++) {
                        String resourceName = resourceFiles[j];
                        // E.g. "menu.res" maps to "_menu", read from the top directory and shared
                        // by every locale that has menu.res.
                        String metafileName = getMetafileNameForResource(resourceName);
                        Metafile metafile = (Metafile)metafileMap.get(metafileName);
                        // Each metafile is read once and then reused for every later locale
                        // holding the same resource.
                        if (null == metafile) {
                            metafile = new Metafile(resourceName);
                            metafile.read(f, metafileName);
                            metafileMap.put(metafileName, metafile);
                        }
                        // With doFix, a resource missing from its metafile is not reported.
                        if (!metafile.contains((locale.length() == 0) ? "global" : locale) && !doFix) {
                            problems.append(ToolkitResources.format("MIA.UNKNOWN_RESOURCE_FILE",
                                    new Object[] { locale + "/" + resourceName, metafileName }));
                            problems.append('\n');
                        }
                    }
                }
            }
        }
        
        // Make sure metafile entries are valid and referenced in locales
        if (metafiles != null) {
            // A metafile absent from metafileMap had no matching ".res" file in any locale.
            for (int i = 0; i < metafiles.length; i++) {
                String metafileName = metafiles[i];
                String resourceName = null;
                Metafile metafile = (Metafile)metafileMap.get(metafileName);
                if (metafile == null) {
                    // Remove this metafile
                    if (doFix) {
                        new File(f, metafileName).delete();
                    } else {
                        problems.append(ToolkitResources.format("MIA.UNUSED_METAFILE", metafileName));
                        problems.append('\n');
                    }
                } else {
                    String[] metaLocales = metafile.getLocales();
                    // Every locale named in a metafile must exist as a directory and contain the
                    // matching ".res" file.
                    for (int j = 0; j < metaLocales.length; j++) {
                        File dir = (File)localeMap.get(metaLocales[j]);
                        if (dir == null) {
                            problems.append(ToolkitResources.format("MIA.LOCALE_DOESNT_EXIST", metaLocales[j]));
                            problems.append('\n');
                        } else {
                            resourceName = getResourceFileForMetafile(metafileName);
                            File resourceFile = new File(dir, resourceName);
                            if (!resourceFile.exists()) {
                                problems.append(ToolkitResources.format("MIA.RESOURCE_FILE_DOESNT_EXIST",
                                        new Object[] { resourceName, metaLocales[j] }));
                                problems.append('\n');
                            }
                        }
                    }
                }
            }
        }
        // If any problems encountered, report them
        if (problems.length() > 0) {
            throw new ResourceException(5, problems.toString());
        }
        
        // Never returns false. Any problem is thrown above as one ResourceException that lists
        // every problem, one per line.
        return true;
    }
    
    /**
     * "menu.res" gives "_menu". Returns null for names without the ".res" suffix.
     */
    public static String getMetafileNameForResource(String resourceFilename) {
        if (!resourceFilename.endsWith(".res")) {
            return null;
        }
        String metafileName = "_" + resourceFilename.substring(0, resourceFilename.length() - 4);
        return metafileName;
    }
    
    /**
     * Inverse of getMetafileNameForResource: "_menu" gives "menu.res". Returns null without the
     * leading "_".
     */
    public static String getResourceFileForMetafile(String metafileName) {
        if (!metafileName.startsWith("_")) {
            return null;
        }
        return metafileName.substring(1) + ".res";
    }
}
