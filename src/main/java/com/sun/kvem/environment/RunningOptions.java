package com.sun.kvem.environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * An object of this class keeps information which is used to assign the
 * following emulator command line arguments (for details of
 * the emulator arguments see the emulator help screen):
 * <UL>
 * <LI><TT>jam</TT>
 * <LI><TT>classpath</TT>
 * <LI><TT>descriptor</TT>
 * <LI><TT>heapsize</TT>
 * <LI>- J...=... For example, '-Jhttp.proxyHost=proxy.example' and
 * <LI>- X...=... For example, '-XperfTiming'
 *      </UL>
 */
public class RunningOptions {
    private static final Debug debug = Debug
            .create(RunningOptions.class);

    /**
     * Used to select <TT>jam</TT> or <TT>run</TT> command when a jad file is
     * loaded into the emulator.
     * If this field is <TT>true</TT> then the command is <TT>jam</TT>.
     * If it is <TT>false</TT> then the command is <TT>run</TT>.
     * Default value is <TT>false</TT>.
     */
    private boolean jamMode;

    /**
     * A String to assign the <TT>classpath</TT> option.
     * If a command line argument is not required then <TT>null</TT> is
     * used in the corresponding field.
     */
    private String classPath;

    /**
     * Used to set <TT>descriptor</TT> option.
     * Can be <TT>null</TT> if a command line argument is not required.
     */
    private String jadPath;

    /**
     * The heap size in bytes.
     * 0 means that no <TT>heapsize</TT> argument is passed.
     */
    private int heapSize;

    // A list to assign <TT>-J...=...</TT> and <TT>-X...=...</TT> options.
    private List propertyDefinitions = new ArrayList();

    /**
     * The number of classpath entries, counted by getAbsoluteClassPath().
     */
    private int classpathTokenCount = 0;

    /**
     * Used to set <tt>autotest</tt> option (autmated analog of <tt>run</tt> command).
     * If this field is <TT>true</TT> then the command is <TT>autotest</TT>.
     * Default value is <TT>false</TT>.
     */
    private boolean autotestMode;


    /**
     * Sets/clears <TT>jam</TT> mode.
     * @param enabled use <TT>true</TT> to select <TT>jam</TT> mode.
     * use <TT>false</TT> to select <TT>run</TT> mode.
     */
    public void setJamMode(boolean enabled) {
        jamMode = enabled;
    }

    /**
     * Returns the value of the Jam Mode option.
     * That is returns information about a command which is used to launch a jad file.
     * @return <TT>true</TT> means that <TT>jam</TT> command is used.
     * Otherwise, <TT>run</TT> command is used.
     */
    public boolean isJamMode() {
        return jamMode;
    }

    /**
     * Sets/clears autotest mode.
     * @param enabled use <TT>true</TT> to select autotest mode.
     */
    public void setAutotestMode(boolean enabled) {
        autotestMode = enabled;
    }

    /**
     * Returns the value of the autotest mode option.
     * That is returns information about a command which is used to launch a jad file.
     * @return <TT>true</TT> means that <TT>autotest</TT> command is used.
     */
    public boolean isAutotestMode() {
        return autotestMode;
    }

    /**
     * Set a new classpath.
     * @param cp a new classpath. The path entries are supposed to be
     * separated properly and have correct format (i.e. absolute),
     * however, this method just stores them without any verification.
     */
    public void setClassPath(String cp) {
        classPath = cp;
    }

    /**
     * Returns the current classpath.
     * @return the current classpath. The path entries may be in any format.
     */
    public String getClassPath() {
        return classPath;
    }

    /**
     * Returns the current classpath with all paths being absolute
     * (i.e. from the root of the file system).
     * @return the current classpath with the paths being absolute.
     * Returns null if the original classpath is null.
     */
    public String getAbsoluteClassPath() {
        String absPath = null;

        if (classPath != null) {
            StringTokenizer cpTokenizer =
                    new StringTokenizer(classPath, File.pathSeparator);

            debug.println(2, "Making class path {0} absolute", classPath);

            // This is the only place the count is set, and isSingletonJar reads it. It stays 0
            // until this runs with a non-null classpath, and a later null classpath leaves the old
            // count.
            classpathTokenCount = cpTokenizer.countTokens();
            debug.println(2, "The classpath contains {0} tokens", new Integer(classpathTokenCount).toString());

            absPath = "";
            while (cpTokenizer.hasMoreTokens()) {
                // Relative entries resolve against the working directory. If canonicalization
                // fails, the absolute form is kept.
                File newPath = (new File(cpTokenizer.nextToken())).getAbsoluteFile();
                try {
                    newPath = newPath.getCanonicalFile();
                } catch (IOException ioe) {
                    debug.println(1, "Cannot get a canonical path for {0}", newPath);
                }

                // Separators go only between entries, so a single entry produces no separator.
                if (absPath.length() > 0) {
                    absPath += File.pathSeparator;
                }
                absPath += newPath.toString();
            }

            debug.println(2, "Absolute class path is {0}", absPath);
        }
        return absPath;
    }

    /**
     * Stored as given, and null suppresses the descriptor argument.
     */
    public void setJadPath(String jadPath) {
        this.jadPath = jadPath;
    }

    public String getJadPath() {
        return jadPath;
    }

    /**
     * @return <TT>true</TT> if the classpath may store a single jar file.
     */
    public boolean isSingletonJar() {
        // A count of 0 counts as a single jar, which includes the case where getAbsoluteClassPath
        // was never called. Each call below recomputes the absolute classpath and the count.
        if (classpathTokenCount == 0) {
            return true;
        } else if ((classpathTokenCount == 1) &&
                getAbsoluteClassPath().endsWith(".jar") &&
                (new File(getAbsoluteClassPath())).isFile()) {
            return true;
        }

        return false;
    }

    /**
     * Sets a new heap size.
     * @param newSize The new heap size in bytes.
     */
    public void setHeapSize(int newSize)
    {
        heapSize = newSize;
    }

    /**
     * A convenience method to set a new heap size.
     * @param newSize The new heap size as string, optionally followed by
     * a multiplier character (k or K for kilobytes, m or M for megabytes).
     * @throws NumberFormatException if the size is not a number.
     */
    public void setHeapSize(String newSize) throws NumberFormatException {
        // The suffix is case-insensitive, so "64k" gives 65536 and "2M" gives 2097152. The product
        // is not range-checked: "2048M" wraps to Integer.MIN_VALUE, and "4096M" wraps to 0, which
        // drops the heapsize argument. An empty string or a lone suffix throws
        // NumberFormatException.
        String newHeapSize = newSize.toUpperCase();
        int multiplier = 1;

        if (newHeapSize.endsWith("K")) {
            multiplier = 1024;
            newHeapSize = newHeapSize.substring(0, newHeapSize.length()-1);
        } else if (newHeapSize.endsWith("M")) {
            multiplier = 1024*1024;
            newHeapSize = newHeapSize.substring(0, newHeapSize.length()-1);
        }

        setHeapSize(Integer.parseInt(newHeapSize) * multiplier);
    }

    public int getHeapSize()
    {
        return heapSize;
    }

    /**
     * Adds another property definition to the properties list.
     * @param newDefinition the property definition (-J or -X).
     */
    public void addPropertyDefinition(String newDefinition) {
        propertyDefinitions.add(newDefinition);
    }

    /**
     * Returns the array of the cmd-line arguments with which
     * the emulator should be started.
     */
    public String[] getEmulatorArguments() {
        // Property definitions come first, then classpath, descriptor and heapsize. The raw
        // classpath is used, not the absolute one, and the jam and autotest modes are not emitted
        // here.
        List argument = new ArrayList();

        for (Iterator i = propertyDefinitions.iterator(); i.hasNext(); ) {
            argument.add((String)(i.next()));
        }

        if (classPath != null) {
            argument.add("-classpath");
            argument.add(classPath);
        }

        if (jadPath != null) {
            argument.add("-descriptor");
            argument.add(jadPath);
        }

        // A size of 0 means not set, so no heapsize pair is emitted.
        if (heapSize != 0) {
            argument.add("-heapsize");
            argument.add(String.valueOf(heapSize));
        }

        return (String[])(argument.toArray(new String[0]));
    }
}
