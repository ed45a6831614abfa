/*
 * Resolves the toolkit installation directory and the per-user settings directory once, when the
 * class is loaded. The static block normalizes the kvem.home and user.home system properties with
 * fixPath, writes them back so later readers of those properties see the same form, and derives
 * USER_HOME from the fixed user.home.
 */
package com.sun.kvem.environment;

import java.io.File;

/**
 * KvemHome gives access to the toolkit and per-user home directories.
 */

class KvemHome {
    
    /**
     * Represents the toolkit installation directory ("kvem.home")
     */
    public static final String HOME;

    /**
     * Relative path under the user home where user specific settings go
     */
    private static final String USER_HOME_PATH;

    /**
     * Where per-user settings will go.
     */
    public static final String USER_HOME;

    static {
        String home = System.getProperty("kvem.home");
        // Without kvem.home the VM exits with status 1 before any field is set.
        if (home == null) {
            System.err.println("You must define the system property \"kvem.home\"");
            System.exit(1);
        }
        System.getProperties().setProperty("kvem.home", fixPath(home));

        home = System.getProperty("user.home");
        if (home != null) {
            home = fixPath(home);
        }
        System.getProperties().setProperty("user.home", home);

        HOME = System.getProperty("kvem.home");

        USER_HOME_PATH = "j2mewtk" + File.separator
          + "2.5.2" + File.separator;
        // Relies on fixPath having ended user.home with a separator, e.g. /home/u/ becomes
        // /home/u/j2mewtk/2.5.2/.
        USER_HOME = System.getProperty("user.home") + USER_HOME_PATH;
    }

    /**
     * Fix home path: all /, \\, /./, and /../ substituted with File separator
     *
     * @param path - original path
     * @return fixed path
     */
    private static String canonicalPath(String path) {
	String res = path.replace('\\', File.separatorChar)
	                  .replace('/', File.separatorChar);
	String parent = File.separator + "..";

	// Each separator-plus-.. followed by a separator drops the preceding segment and restarts the
	// scan, e.g. /a/b/../c becomes /a/c; a trailing .. or one followed by other characters is
	// kept.
	int index = -1;
	while ((index = res.indexOf(parent, index + 1)) != -1) {
	    String parPath = res.substring(0, index);
	    String afterPath = res.substring(index + parent.length());

	    if (!afterPath.trim().equals("") && afterPath.charAt(0) == File.separatorChar) {
		parPath = parPath.substring(0, Math.max(parPath.lastIndexOf(File.separator), 0));
		index = -1;
	    } else {
		parPath += parent;
	    }
	    res = parPath + afterPath;
	}

	String current = File.separator + ".";
	index = 0;
	// Separator-plus-dot is removed only when followed by a separator or the end, e.g. /a/./b
	// becomes /a/b and /a/. becomes /a, while /a/.x is left alone.
	while ((index = res.indexOf(current, index)) != -1) {
	    int curIndex = index + current.length();

	    if (curIndex != res.length() &&
		res.charAt(curIndex) != File.separatorChar) {
		index = curIndex;
		continue;
	    }
	    String parPath = res.substring(0, index);
	    String afterPath = res.substring(index + current.length());

	    res = parPath + afterPath;
	}	

	return res;
    }

    private static String fixPath(final String path) {
        File file = new File(path);
        String p = path;
        
        // Relative paths are resolved against the current directory before normalizing, and the
        // result always ends in a separator.
        if (!file.isAbsolute()) {
            p = file.getAbsolutePath();
        }

        p = canonicalPath(p);
        if (!p.endsWith(File.separator))
            p += File.separator;
        
        return p;
    }
}
