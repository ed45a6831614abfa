package com.sun.kvem.ktools;

import com.sun.kvem.environment.Resources;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class Finder {

    /**
     * This property indicates whether or not to filter files located in
     * version control directories.<p>
     *
     * If this property is set to true, then files located in any <tt>SCCS</tt>,
     * <tt>RCS</tt>, <tt>CVS</tt> directories will not be listed as sources
     * or resources.
     */
    private static final String FILTER_REVISION_CONTROL =
        "kvem.filterRevisionControl";

    private static final String EXCLUDE_RES_FILE = "Thumbs.db";

    private static FilenameFilter sourceFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The rule applies to files only; directories are never listed, even when their
                // names end in .java.
                boolean accept = (fileFilter.accept(dir, name) && endsWithIgnoreCase(name, ".java"));

                // Filter revision control files based on the global property
                if (Resources.getResources().getBoolean(FILTER_REVISION_CONTROL,
                            false)) {
                    // A file is excluded only when its direct parent directory is named SCCS, RCS
                    // or CVS; deeper files are still listed.
                    accept = accept && !sccsFilter.accept(dir, name)
                        && !rcsFilter.accept(dir, name)
                            && !cvsFilter.accept(dir, name);
                }

                return accept;
            }
        };

    private static FilenameFilter resourceFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                boolean accept = (fileFilter.accept(dir, name)
                        && !name.equalsIgnoreCase(EXCLUDE_RES_FILE));

                // Filter revision control files based on the global property
                if (Resources.getResources().getBoolean(FILTER_REVISION_CONTROL,
                            false)) {
                    accept = accept && !sccsFilter.accept(dir, name)
                        && !rcsFilter.accept(dir, name)
                            && !cvsFilter.accept(dir, name);
                }


                return accept;
            }
        };

    /**
     * These filters test the name of the parent directory, not the file name.
     */
    private static FilenameFilter sccsFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return fileFilter.accept(dir, name) && (dir.getName().equals("SCCS"));
            }
        };

    private static FilenameFilter rcsFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return fileFilter.accept(dir, name) && (dir.getName().equals("RCS"));
            }
        };

    private static FilenameFilter cvsFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return fileFilter.accept(dir, name) && (dir.getName().equals("CVS"));
            }
        };

    private static FilenameFilter fileFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (new File(dir, name).isFile());
            }
        };

    private static FilenameFilter dirFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return (new File(dir, name).isDirectory());
            }
        };

    private static FilenameFilter libFilter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // Library filters never look below a SCCS directory, whatever
                // kvem.filterRevisionControl is set to.
                return (fileFilter.accept(dir, name) && !sccsFilter.accept(dir, name))
                && (endsWithIgnoreCase(name, ".jar")
                || endsWithIgnoreCase(name, ".zip"));
            }
        };

    /**
     * Search for files in a given directory, and optionally
     * its subdirectories, matching the specified filter
     */
    private static void listFiles(File dir, Collection collection,
        FilenameFilter filter, boolean recurse) {
        // A missing or unreadable directory gives null here and is skipped quietly.
        File[] files = dir.listFiles(filter);

        if (files == null) {
            return;
        }

        collection.addAll(Arrays.asList(files));

        if (recurse) {
            // Subdirectories are searched even when a filter rejects their names, so they are
            // always walked.
            File[] subdirs = dir.listFiles(dirFilter);

            for (int i = 0; i < subdirs.length; i++) {
                listFiles(subdirs[i], collection, filter, true);
            }
        }
    }

    /**
     * Get all files beneath the given directory.
     */
    static File[] listFiles(File dir, boolean recurse) {
        List list = new ArrayList();
        listFiles(dir, list, fileFilter, recurse);

        // Returns an empty array rather than null when the directory does not exist.
        return (File[]) list.toArray(new File[0]);
    }

    /**
     * Get all source files to be compiled beneath
     * the given directory.
     */
    static String[] listSources(File dir, boolean recurse) {
        List list = new ArrayList();
        listFiles(dir, list, sourceFilter, recurse);

        return toStringArray((File[]) list.toArray(new File[0]));
    }

    /**
     * Get all resources files to be included in the jar file beneath
     * the given directory.
     */
    static String[] listResources(File dir, boolean recurse) {
        List list = new ArrayList();
        listFiles(dir, list, resourceFilter, recurse);

        return toStringArray((File[]) list.toArray(new File[0]));
    }

    /**
     * Get all .jar and .zip files in the given directory and,
     * if requested, in its subdirectories.
     */
    public static File[] listLibraryFiles(File dir, boolean recurse) {
        List list = new ArrayList();
        listFiles(dir, list, libFilter, recurse);

        return (File[]) list.toArray(new File[0]);
    }

    /**
     * Get all .jar and .zip files in the given directory and,
     * if requested, in its subdirectories.  This returns the absolutePaths
     * to the library files.
     */
    public static String[] listLibraries(File dir, boolean recurse) {
        return toStringArray(listLibraryFiles(dir, recurse));
    }

    /**
     * Get the library files in the given directory filtered against
     * the expected EAPI list.
     */
    public static String[] listLibrariesExpectedOnly(File dir, String[] expectedEAPI, boolean recurse) {
        // Matching is by exact, case-sensitive file name against the EAPI list.
        List list = new ArrayList(10);
        String libName = null;
        File[] libs = listLibraryFiles(dir, recurse);
        for (int i = 0; i < libs.length; i++) {
            libName = libs[i].getName();
            for (int j = 0; j < expectedEAPI.length; j++) {
                if (libName.equals(expectedEAPI[j])) {
                    list.add(libs[i].getAbsolutePath());
                    // Each library is added at most once, even when its name appears twice in the
                    // list.
                    break;
                }
            }
        }
        
        return (String[]) list.toArray(new String[0]);            
    }

    
    private static String[] toStringArray(File[] f) {
        // Callers of listSources and listResources in this code never get null, because the arrays
        // passed in are always non-null.
        if (f == null) {
            return null;
        }

        String[] s = new String[f.length];

        for (int i = 0; i < f.length; i++) {
            s[i] = f[i].getAbsolutePath();
        }

        return s;
    }

    private static boolean endsWithIgnoreCase(String source, String suffix) {
        int sl = suffix.length();

        // A suffix longer than the source gives a negative offset, which makes regionMatches
        // return false.
        return source.regionMatches(true, source.length() - sl, suffix, 0, sl);
    }
}
