package com.sun.kvem.environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * A debugging message output facility.
 */
public abstract class Debug {
    //Debug levels
    private static final int NONE = 0;
    /**
     * Levels are ordered, and a debugger at level N prints every message whose level is N or
     * lower. The values 0..4 also index levelNames and prebuiltDebuggers, so they must stay
     * contiguous.
     */
    public final static int LIGHT = 1;
    public final static int MEDIUM = 2;
    public final static int HEAVY = 3;
    public final static int EXCESSIVE = 4;

    private final static String INDENT = "    ";
    /**
     * The index of each name equals its level value. getErrorLevel relies on this when it maps a
     * name such as "heavy" to 3.
     */
    private static final String[] levelNames = { "NONE", "LIGHT", "MEDIUM", "HEAVY", "EXCESSIVE" };

    /** Should subsequent debug output include timestamps */
    private static boolean showCurrentTime = false;

    private static final String SHOW_TIME_PROPERTY = "debug.showTime";

    /** Have we ever looked at the list of properties */
    private static boolean debugsDefined = false;

    /** Last time properties were read */
    private static long propertiesLastRead = 0;

    /**
     * Slot NONE is filled up front with the no-op debugger. Slots 1..4 are filled lazily by
     * create(int), and the array length must match levelNames.
     */
    private static final Debug[] prebuiltDebuggers = new Debug[] {
        new NullDebugger(), null, null, null, null
    };

    /** File to which the debugging messages should be output */
    private static Writer logWriter = NullWriter.getInstance();

    /**
     * Runs during static initialisation. The fields it sets (debugsDefined, propertiesLastRead,
     * showCurrentTime, logWriter) are declared above, so their initialisers have already run and
     * will not overwrite the loaded values.
     */
    private static final boolean initialized = initialize();

    private static boolean initialize() {
        loadSystemProperties();
        return true;
    }

    /**
     * Load the system properties in the "runtime.properties" file.  This will
     * prevent too many repeated reads by remembering the date/time of the
     * last read and only re-reading if it has been long enough.
     */
    public static void loadSystemProperties() {
        // locate the properties file
        File propertiesFile = new File(ToolkitDirs.LIB + "runtime.properties");

        // does the file exist
        if (!propertiesFile.exists())
            return;

        // A missing file returns before the timestamp is touched, so the file's existence is
        // checked again on every call.
        long now = System.currentTimeMillis();
        // Reads are at least 5 s apart. For example, after a read at t=10000 ms, calls before
        // t=15000 return at once. The timestamp is set before reading, so a failed read also
        // starts the 5 s window.
        final long CACHE_TIME_IN_MS = 5000l;

        // have we read the file since the cache time rolled over?
        if (now < (propertiesLastRead + CACHE_TIME_IN_MS)) {
            return;
        }

        // remember when we read the file
        propertiesLastRead = now;

        // read the file and save all the keys from the file into the system
        // properties
        try {
            InputStream is = new FileInputStream(propertiesFile);
            Properties props = new Properties();
            props.load(is);
            Enumeration e = props.keys();
            Properties sysProps = System.getProperties();

            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // Values are trimmed but keys are not. A key that already exists as a system
                // property is overwritten.
                String value = props.getProperty(key).trim();
                sysProps.setProperty(key, value);

                // Any key beginning with "debug" counts, including "debug.log" and
                // "debug.showTime". Until one is seen, create(String) and create(Class) always
                // hand out the no-op debugger.
                if (key.startsWith("debug")) {
                    // the debugsDefined flag ensures the shutdown hook that
                    // closes the log file is registered only once
                    if (!debugsDefined) {
                        debugsDefined = true;

                        Runtime.getRuntime().addShutdownHook(new Thread("Debug Shutdown Hook") {
                            public void run() {
                                try {
                                    if (logWriter != null)
                                        logWriter.close();
                                } catch (IOException ie) {
                                    // nothing we can do here
                                    System.err.println("Cannot close log file: " + ie);
                                }
                            }
                        });
                    }
                }
            }

            is.close();

            // Must follow the merge above, so that a "debug.log" entry from the file is visible.
            makeLogWriter();

            // should we show date/time values
            showCurrentTime = Boolean.getBoolean(SHOW_TIME_PROPERTY);

        } catch (IOException ie) {
            System.err.println("Error loading system properties from " + propertiesFile);
            System.err.println(ie);
        }
    }

    /**
     * Output a message at a particular debugging level.
     *
     * @param level  debug level
     * @param msg    message to output
     */
    public abstract void println(int level, String msg);

    /**
     * An debug message that contains one argument which may be an object.
     *
     * @param level  debug level
     * @param msg    message format.
     * @param o      the object to be embedded in the message.
     */
    public abstract void println(int level, String msg, Object o);

    /**
     * An debug message that contains one integer argument.
     *
     * @param level  debug level
     * @param msg    message text format.
     * @param x      an integer to be embedded in the message.
     */
    public abstract void println(int level, String msg, int x);

    /**
     * An debug message that contains two arguments which may be objects.
     *
     * @param level    debug level
     * @param msg      message text format.
     * @param arg1  the first object to be embedded in the message.
     * @param arg2  the second object to be embedded in the message.
     */
    public abstract void println(int level, String msg, Object arg1, Object arg2);

    /**
     * An debug message that contains two inteer arguments.
     *
     * @param level  debug level
     * @param msg    message text.
     * @param arg1   the first integer to be embedded in the message.
     * @param arg2   the second integer to be embedded in the message.
     */
    public abstract void println(int level, String msg, int arg1, int arg2);

    /**
     * An debug message with an object and integer argument.
     *
     * @param level  debug level
     * @param msg    message text format.
     * @param arg1   the object to embed in the message.
     * @param arg2   the integer to embed in the message.
     */
    public abstract void println(int level, String msg, Object arg1, int arg2);

    /**
     * An debug message with an integer and object argument.
     *
     * @param level  debug level
     * @param msg    message text format.
     * @param arg1   the integer to embed in the message.
     * @param arg2   the object to embed in the message.
     */
    public abstract void println(int level, String msg, int arg1, Object arg2);

    /**
     * Is debugging at the given level enabled?
     *
     * @param level  debug level
     *
     * @return true if the given level will produce output.
     */
    public abstract boolean level(int level);

    /**
     * Output debug output for a trace at a particular level.
     *
     * @param level  debug level
     */
    public abstract void trace(int level);

    /**
     * Output the stack trace of an exception at the given level.
     *
     * @param level      debug level
     * @param throwable  exception to trace
     */
    public abstract void exception(int level, Throwable throwable);

    /**
     * Create a debugging object at the given level.
     */
    public static Debug create(int level) {
        // The level is not range-checked: anything outside 0..4 throws
        // ArrayIndexOutOfBoundsException. getErrorLevel only ever returns 0..4.
        Debug d = prebuiltDebuggers[level];

        if (d == null) {
            // The lock and re-check ensure only one LevelledDebugger is stored per level.
            // Debuggers hold a single final field, so sharing them is harmless.
            synchronized (prebuiltDebuggers) {
                if (prebuiltDebuggers[level] == null) {
                    prebuiltDebuggers[level] = new Debug.LevelledDebugger(level);
                }

                d = prebuiltDebuggers[level];
            }
        }

        return d;
    }

    /**
     * Create a debugging object for the given category within the specified
     * class. The global "debug" property will be used as a default for specific
     * categories.
     */
    public static synchronized Debug create(Class aClass, String category) {
        return create(aClass.getName() + "." + category);
    }

    /**
     * Create a debugging objects for a the debugging level specified for a given
     * class by the corresponding System.property.
     * See Debug.create(String name) for details.
     */
    public static synchronized Debug create(Class aClass) {
        // Without any debug property this skips name lookup and returns the no-op debugger.
        return debugsDefined ? create(aClass.getName()) : prebuiltDebuggers[NONE];
    }

    /**
     * Create a debugging object for the given name-space. The global "debug"
     * property will be used as a default for specific categories.
     *
     * If the name-space string is non-empty, then a value for that category
     * is looked up.  If no value is found then the category is shortened by
     * one level (e.g. A.B.C becomes A.B) and lookup is tried again.  If a value
     * is found, then an Debug object for that value is returned.
     *
     * If the shortening process reaches an empty name-space "" then a value from
     * the name "debug" will be used.
     *
     * Finally, if the determined debug level is out of range or unknown then
     * a warning is printed and the level NONE is used.
     *
     * @param name  category to create an debugging object for.
     */
    public static synchronized Debug create(String name) {
        if (!debugsDefined) {
            return prebuiltDebuggers[NONE];
        }

        // Example: for "a.b.C" the keys tried are debug.a.b.C, debug.a.b, debug.a and debug. The
        // first one present wins, and if none is found the result is NONE.
        int errorLevel = getErrorLevel(name);

        // dump out what level was determined
        boolean showLevels = Boolean.getBoolean("debug.levels");

        if (showLevels) {
            System.out.println("debug." + name + ": " + errorLevel);
        }

        return create(errorLevel);
    }

    /**
     * Create/open the log file as indicated by the current properties.
     */
    private static void makeLogWriter() {
        String logName = System.getProperty("debug.log");

        if (logName == null) {
            logWriter = NullWriter.getInstance();
        } else {
            // Only a NullWriter is ever replaced. Once a file is open, later reloads keep writing
            // to it even if debug.log now names a different file.
            if (logWriter == null || (logWriter != null && logWriter instanceof NullWriter)) {
                try {
                    // FileWriter truncates an existing file of that name.
                    FileWriter fw = new FileWriter(logName);
                    logWriter = new BufferedWriter(fw);
                } catch (IOException ie) {
                    System.err.println("Cannot open log file '" + logName + "': \n" + ie);
                    logWriter = NullWriter.getInstance();
                }
            }
        }
    }

    /**
     * Return the debugging level associated with name-space.  Fall back to a
     * search of name-spaces that are supersets of the indicated one.
     */
    private static int getErrorLevel(String category) {
        int errorLevel = NONE;
        // The empty category stands for the bare "debug" key, which ends the recursion.
        String key = category.length() > 0 ? "debug." + category : "debug";
        String stringValue = System.getProperty(key);

        // not found request a shorter category
        if (stringValue == null) {
            if (category.length() > 0) {
                int index = category.lastIndexOf(".");

                if (index == -1) {
                    // search for default debug values
                    errorLevel = getErrorLevel("");
                } else {
                    // shorten category and try again
                    errorLevel = getErrorLevel(category.substring(0, index));
                }
            }
        } else {
            // try to parse a numeric value

            try {
                errorLevel = Integer.parseInt(stringValue);

                // A numeric value outside 0..4 (for example 7 or -1) falls back to NONE with a
                // warning.
                if (errorLevel < 0 || errorLevel > EXCESSIVE) {
                    warning("Error level " + errorLevel + " for " + category +
                            " is out of range. Using error level NONE.");
                    errorLevel = NONE;
                }
            } catch (NumberFormatException ne) {
                // string is not numeric so try strings
                boolean stringFound = false;

                // Names are matched case-insensitively, so "Medium" yields 2.
                for (int i = 0; i < levelNames.length; i++) {
                    if (stringValue.equalsIgnoreCase(levelNames[i])) {
                        errorLevel = i;
                        stringFound = true;

                        break;
                    }
                }

                if (!stringFound)
                    warning("Unknown error level '" + stringValue + "' for " + category + ". Using error level NONE.");
            }
        }

        return errorLevel;
    }

    /**
     * Print out a warning message.
     *
     * @param msg  warning message
     */
    public static void warning(String msg) {
        System.out.println("Warning: " + msg);
    }

    /**
     * Print out an error message.
     *
     * @param msg  error message
     */
    public static void error(String msg) {
        System.out.println("Error: " + msg);
    }

    /**
     * If the boolean expression is false, print out an error message and
     * exit the system.
     *
     * @param expression  an expression
     */
    public static void assertTrue(boolean expression) {
        if (!expression) {
            // Goes through the formatted println, so the failure is prefixed with the caller's
            // class and line. System.exit then runs the shutdown hooks, including the one that
            // closes the log.
            println("Assertion failed", new String[0]);
            System.exit(1);
        }
    }

    /**
     * Test that the two objects are equal.
     *
     * @param obj1
     * @param obj2
     */
    public static void assertEquals(Object obj1, Object obj2) {
        // When both arguments are null, obj1 == obj2 short-circuits, so equals is never called on
        // null.
        if (obj1 == null && obj2 != null)
            assertTrue(false);
        else
            assertTrue(obj1 == obj2 || obj1.equals(obj2));
    }

    /**
     * Test that the given object is present / non-null.
     *
     * @param obj
     */
    public static void assertValid(Object obj) {
        assertTrue(obj != null);
    }

    /**
     * A Writer that discards everything. It is used when no log file is configured, or after
     * writing to the log has failed.
     */
    private static class NullWriter extends Writer {
        private static Writer instance = new NullWriter();

        private static Writer getInstance() {
            return instance;
        }

        public void close() {
        }

        public void flush() {
        }

        public void write(char[] cbuf, int off, int len) {
        }
    }

    /**
     * Returned for level NONE: every call is a no-op and level() is always false.
     */
    private static class NullDebugger extends Debug {
        public void println(int level, String msg) {
            return;
        }

        public void println(int level, String message, Object object) {
            return;
        }

        public void println(int level, String msg, int x) {
            return;
        }

        public void println(int level, String message, Object object1, Object object2) {
            return;
        }

        public void println(int level, String message, int x1, int x2) {
            return;
        }

        public void println(int level, String message, Object object, int x) {
            return;
        }

        public void println(int level, String message, int x, Object object) {
            return;
        }

        public boolean level(int level) {
            return false;
        }

        public void trace(int level) {
            return;
        }

        public void exception(int level, Throwable throwable) {
            return;
        }
    }

    private static class LevelledDebugger extends Debug {
        private final int errorLevel;

        LevelledDebugger(int errorLevel) {
            this.errorLevel = errorLevel;
        }

        public void println(int level, String msg) {
            // Example: a HEAVY (3) debugger prints LIGHT, MEDIUM and HEAVY messages but not
            // EXCESSIVE ones.
            if (level <= errorLevel)
                println(msg, new Object[0]);
        }

        /**
         * An debug message that contains one argument which may be an object.
         *
         * @param level    debug level
         * @param message  message format.
         * @param o        the object to be embedded in the message.
         */
        public void println(int level, String message, Object o) {
            // Objects go through format first, so strings appear quoted and arrays expanded.
            // Integers are boxed and formatted as numbers by MessageFormat, so 1234 may appear as
            // "1,234" depending on locale.
            if (level <= errorLevel)
                println(message, new Object[] { format(o) });
        }

        /**
         * An debug message that contains one integer argument.
         *
         * @param level  debug level
         * @param msg    message text format.
         * @param x      an integer to be embedded in the message.
         */
        public void println(int level, String msg, int x) {
            if (level <= errorLevel)
                println(msg, new Object[] { new Integer(x) });
        }

        /**
         * An debug message that contains two arguments which may be objects.
         *
         * @param level    debug level
         * @param msg      message text format.
         * @param object1  the first object to be embedded in the message.
         * @param object2  the second object to be embedded in the message.
         */
        public void println(int level, String msg, Object object1, Object object2) {
            if (level <= errorLevel)
                println(msg, new Object[] { format(object1), format(object2) });
        }

        /**
         * An debug message that contains two inteer arguments.
         *
         * @param level  debug level
         * @param msg    message text.
         * @param x1     the first integer to be embedded in the message.
         * @param x2     the second integer to be embedded in the message.
         */
        public void println(int level, String msg, int x1, int x2) {
            if (level <= errorLevel)
                println(msg, new Object[] { new Integer(x1), new Integer(x2) });
        }

        /**
         * An debug message with an object and integer argument.
         *
         * @param level  debug level
         * @param msg    message text format.
         * @param object the object to embed in the message.
         * @param i      the integer to embed in the message.
         */
        public void println(int level, String msg, Object object, int i) {
            if (level <= errorLevel)
                println(msg, new Object[] { format(object), new Integer(i) });
        }

        /**
         * An debug message with an integer and object argument.
         *
         * @param level  debug level
         * @param msg    message text format.
         * @param i      the integer to embed in the message.
         * @param object the object to embed in the message.
         */
        public void println(int level, String msg, int i, Object object) {
            if (level <= errorLevel)
                println(msg, new Object[] { new Integer(i), format(object) });
        }

        /**
         * Is debugging at the given level enabled?
         *
         * @param level  debug level
         *
         * @return true if the given level will produce output.
         */
        public boolean level(int level) {
            return level <= errorLevel;
        }

        /**
         * Output debug output for a trace at a particular level.
         *
         * @param level  debug level
         */
        public void trace(int level) {
            if (level <= errorLevel) {
                synchronized (System.out) {
                    if (showCurrentTime) {
                        System.out.print(currentTime() + " ");
                    }

                    // className(true) gives the method name as well, with inner-class separators
                    // shown as dots.
                    System.out.println(className(true) + ": " + " trace(" + level + ")");
                }
            }
        }

        /**
         * Output the stack trace of an exception at the given level.
         *
         * @param level      debug level
         * @param exception  exception to trace
         */
        public void exception(int level, Throwable exception) {
            if (level <= errorLevel) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exception.printStackTrace(pw);
                pw.flush();

                // The trace is passed as an argument, not as the pattern, so braces and quotes
                // inside it are not interpreted by MessageFormat. Each of its lines gets the
                // caller prefix.
                println("{0}", new Object[] { sw });
            }
        }
    }

    /**
     * Convert the given array it its string representation.
     *
     * @param array
     * @return a String describing the array.
     */
    private static String convertArrayToString(Object array, String prefix) {

        int len = Array.getLength(array);
        StringBuffer buf;

        String result = "";

        // Zero or one element stays on one line: "{ }" or "{ x }". Two or more are put one per
        // line, so new int[]{1, 2} with prefix "" becomes "{\n    1\n    2\n}".
        if (len < 2) {
            if (len == 1) {
                Object element = Array.get(array, 0);
                result = "{ " + convertArrayElementToString(element, prefix) + " }";
            } else {
                result = "{ }";
            }
        } else {
            buf = new StringBuffer(prefix + "{\n");

            for (int i = 0; i < len; i++) {
                Object element = Array.get(array, i);
                buf.append(INDENT + convertArrayElementToString(element, prefix) + "\n");
            }

            buf.append(prefix + "}");
            result = buf.toString();
        }

        return result;
    }

    /**
     * Convert the given array element to a string.
     *
     * @param element  element to convert to a string
     * @param prefix   string to indent each line
     *
     * @return a string representation of element.
     */
    private static String convertArrayElementToString(Object element, String prefix) {
        if (element == null) {
            return "null";
        } else if (element.getClass().isArray()) {
            // A nested array gets two extra indents of prefix, so its braces sit deeper than the
            // enclosing elements.
            return (convertArrayToString(element, prefix + INDENT + INDENT));
        } else if (element instanceof Number || element instanceof Boolean) {
            return String.valueOf(element);
        } else {
            return quote(element);
        }
    }

    /**
     * Return string value for an object in quotes
     */
    private static String quote(Object obj) {
        String value = obj.toString();
        // Carriage returns are shown as ^M. Newlines are left alone, because println later splits
        // on them.
        value = value.replaceAll("\r", "^M");
        return "\"" + value + "\"";
    }

    /**
     * Return a string representation of the given object.
     *
     * @param obj
     *
     * @return a string describing obj.
     */
    private static String format(Object obj) {
        String result = "";

        if (obj == null)
            result = "null";
        else if (obj.getClass().isArray())
            result = convertArrayToString(obj, "");
        else
            result = quote(obj);

        return result;
    }

    /**
     * A utility method to output an debug message with substitution arguments.
     */
    protected static synchronized void println(String format, Object[] args) {
        // generate the formatted message
        String msg = MessageFormat.format(format, args);

        // prefix written before every output line
        String classCoord = className(false) + ": ";

        if (showCurrentTime) {
            classCoord = currentTime() + " " + classCoord;
        }

        synchronized (System.out) {
            print(classCoord);

            // output the message a line at a time
            int idx = msg.indexOf("\n");
            int start = 0;

            // Every embedded newline starts a new output line with the same prefix. For example,
            // "a\nb" prints as "Foo:12: a" and "Foo:12: b".
            while (idx != -1) {
                println(msg.substring(start, idx));
                print(classCoord);

                start = idx + 1;
                idx = msg.indexOf("\n", start);
            }

            println(msg.substring(start));
        }
    }

    // Append a line separator to the string before printing it.
    private static void println(String msg) {
        print(msg + '\n');
    }

    /**
     * Print out the given message to standard output and the log file.
     * Non-ASCII and control characters other than CR and LF are written
     * as \\u escapes.
     *
     * @param msg     message to print
     */
    private static void print(String msg) {
        StringBuffer buf = new StringBuffer();

        // convert the string to an ASCII string
        for (int i = 0; i < msg.length(); i++) {
            char c = msg.charAt(i);

            // check for ascii
            if (c >= 0x7f || (c < 0x20 && c != '\r' && c != '\n')) {
                buf.append("\\u");
                String hex = Integer.toHexString(c);

                // pad with enough zeros
                for (int j = hex.length(); j < 4; j++) {
                    buf.append("0");
                }

                buf.append(hex);
            } else {
                // append the character directly to the StringBuffer
                buf.append(c);
            }
        }

        // print the message out
        String s = buf.toString();

        try {
            System.out.print(s);
            // Output goes to both stdout and the log. The log is buffered, so text may only reach
            // the file when it is flushed or closed by the shutdown hook.
            logWriter.write(s);
        } catch (IOException ie) {
            // After a write failure, logging stops until a properties reload sees the NullWriter
            // and opens the file again.
            logWriter = NullWriter.getInstance();

            System.err.println("Error writing to the log file: " + ie);
        }
    }

    /**
     * Return the name of the class calling the debug routine.
     *
     * @param fullName  if true, the method name will be included and inner
     *                   class separators shown as dots.
     *
     * @return the name of the calling class and line number.
     */
    private static synchronized String className(boolean fullName) {
        // create a stack trace
        CharArrayWriter caw = new CharArrayWriter();
        PrintWriter pw = new PrintWriter(caw);
        // A fresh Throwable supplies the current call stack, which is then parsed from its printed
        // "at ..." lines.
        Throwable t = new Throwable();
        t.printStackTrace(pw);
        pw.flush();

        // read the stack trace back line by line
        char[] buffer = caw.toCharArray();
        CharArrayReader car = new CharArrayReader(buffer);
        BufferedReader br = new BufferedReader(car);
        String line = "";

        try {
            // skip past lines with Debug class names in them
            while (!line.startsWith("at com.sun.kvem.environment.Debug")) {
                line = br.readLine().trim();
            }

            while (line.startsWith("at com.sun.kvem.environment.Debug.") || line.startsWith("at com.sun.kvem.environment.Debug$")) {
                line = br.readLine().trim();
            }
        } catch (IOException ie) {
            return "";
        }

        line = line.substring(3); // skip "at "

        // skip leading lower-case components
        while (Character.isLowerCase(line.charAt(0))) {
            line = line.substring(line.indexOf(".") + 1);
        }

        String name = line.substring(0, line.indexOf("(")).trim();

        // the full path
        if (fullName) {
            name = name.replace('$', '.');
        } else {
            // strip the method name and any inner class suffix
            name = name.substring(0, name.lastIndexOf("."));

            int pos = -1;

            if ((pos = name.indexOf("$")) != -1) {
                name = name.substring(0, pos);
            }
        }

        // get line number
        String lineno = line.substring(line.lastIndexOf(":") + 1);
        lineno = lineno.substring(0, lineno.indexOf(")"));

        return name + ":" + lineno;
    }

    /**
     * Return the current time as a string.
     *
     * @return the current time formatted as "HH:mm:ss.SSS".
     */
    private static String currentTime() {
        // A new SimpleDateFormat is made per call because instances of that class are not
        // thread-safe to share.
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
        Date date = new Date();

        return format.format(date);
    }
}
