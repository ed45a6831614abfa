/*
 * Parses emulator command-line arguments and turns them into either a device report, a version
 * listing, a Java Application Manager (JAM) run, a MIDlet chooser window, or a direct or debugged
 * emulator launch through ProfileEnvironment. main picks the argument source and hands the result
 * to run, which does nearly all the work. run first scans for -Xprefs, then parses every flag into
 * local variables and the lazily created option holders. It then resolves defaults from the
 * preferences loaded by initializeConfiguration and starts exactly one kind of run. The
 * preferences file location is static state, so run clears it on entry and the first pass sets it
 * before any configuration is built.
 */
package com.sun.kvem.environment;

import com.sun.kvem.security.Policy;
import com.sun.kvem.toolbar.MainWindow;
import com.sun.kvem.util.StringArrayUtils;
import com.sun.kvem.util.ToolkitResources;
import com.sun.kvem.util.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyVetoException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/** A wrapper for the emulator. This parses the command line, resolves any
 * default options from the preferences file, sets options in the
 * ProfileConfiguration, then launches the emulator through ProfileEnvironment.
 */

public class EmulatorWrapper {

    /**
     * Class-level debug logger; the first println argument is a verbosity level, and messages are
     * formatted with {0}-style placeholders.
     */
    private static Debug debug = Debug.create(EmulatorWrapper.class);

    /**
     * Loaded by initializeConfiguration when the first ProfileConfiguration is created; run reads
     * kvem.device and storage.root from it only after getConfiguration has been called, so it is
     * non-null by then.
     */
    PropertiesFile preferences;

    // For colleting various options prior to starting the emulator.
    private RunningOptions runningOptions;
    /**
     * Collects -Xdebug and the parsed -Xrunjdwp settings (server, suspend, host, port); created on
     * first use by getDebuggingOptions.
     */
    private DebuggingOptions debuggingOptions;
    private TracingOptions tracingOptions;
    /**
     * Raw name/value pairs from -Xrunjdwp, keyed only by names in runjdwp_opts; they are validated
     * and copied into debuggingOptions after parsing ends.
     */
    private java.util.Properties debugProperties;

    // Location of properties file, if any (from the -Xprefs: option)
    private static File preferencesLocation;

    /**
     * Run entry point.
     */
    public static void main(String[] rawArgv) throws UnsupportedEncodingException {
        // Either a one-element direct-mode array or the array returned by the keep-alive
        // connection; run only ever sees this, never rawArgv.
        String[] argv;

        /* "-version" and "-Xquery" are run directly, without the
         * keep-alive connection.
         */
        if (rawArgv.length == 2 && rawArgv[0].equals("-version")) {
            // Only the exact two-element form triggers this shortcut; the second raw argument is
            // dropped and run receives just the flag.
            argv = new String[1];
            argv[0] = "-version";
        }
        else if (rawArgv.length == 2 && rawArgv[0].equals("-Xquery")) {
            argv = new String[1];
            argv[0] = "-Xquery";
        }
        else { // run through subprocess
            // Any other shape of argument array must pass the keep-alive validation, otherwise the
            // process exits with status 1 before anything is parsed.
            if (!Utils.validateKeepAliveArgs ("emulator", rawArgv)) {
                System.exit(1);
            }
            // The connection extracts the real emulator arguments from rawArgv, and the exit
            // callback is registered before run() so it is in place while the emulator works.
            KeepAliveConnection s = new KeepAliveConnection();
            argv = s.processArgv(rawArgv);
            s.setCallback(KeepAliveConnection.CALLBACK_EXIT);
            s.run();
        } // "run through subprocess"

        debug.println(1, "Running EmulatorWrapper, argv = {0}", (Object[]) argv);

        EmulatorWrapper ew = new EmulatorWrapper();
        int status= 0;

        // A leading -gui routes through UIExecutor, which strips that flag and shows captured
        // output in a dialog on failure; otherwise run() writes directly to the console.
        if (argv.length>0 && argv[0].equals("-gui")){
            status = UIExecutor.runInGUI(ew, argv);
        }
        else{
            status = ew.run(argv);
        }
        debug.println(1, "run() returned {0}", status);

        // The status from run() becomes the process exit code: 0 for success, and 1 for every
        // parse or setup error in run.
        System.exit(status);
    }

    /**  returns 0 iff successful */
    public int run(String[] argv) {
        // The saw_* flags only record what was seen; the actions they trigger run after the whole
        // argument list is parsed, in the fixed order help, version, query, then launch.
        boolean saw_help = false;
        boolean saw_version = false;
        boolean saw_query = false;
        boolean saw_jad_chooser = false;
        boolean saw_jam = false;
        boolean shortcut_force = false;
        String deviceName = null;
        String domain = null;
        // otaCmd is the -Xjam sub-command, such as install or list; otaStorage is the text after
        // '='; otaStorage2 is the part after a comma for transient and run.
        String otaCmd = null;
        String otaStorage = null;
        String otaStorage2 = null;
        String autotestUrl = null;

        // Holds the first non-option argument and everything after it; these are appended after
        // the emulator arguments when building emulatorArgv.
        List applicationArguments = new ArrayList();

        // Reset the preferences location left over from a previous invocation.
        setPreferencesLocation(null);

        // Set of valid -Xrunjdwp options
        // -> SHOULD BE ALPHA SORTED!
        final String [] runjdwp_opts =       new String [] {
            "address",
            "server",
            "suspend",
            "transport",
        };
        // Set of valid jamOptions passed in as a command line option
        // (Used when -Xjam:... is processed)
        // -> SHOULD BE ALPHA SORTED!
        final String [] jam_opts =       new String [] {
            "install",
            "list",
            "remove",
            "run",
            "storageNames",
            "transient",
        };
        // Both start null and are created lazily: -Xverbose may force them during parsing;
        // otherwise they are created just after the version check.
        ProfileEnvironment env = null;
        ProfileConfiguration config = null;

        try {

            // First pass through the arguments to set preferences location
            for( int i=0;i < argv.length; i++ ) {
                String pref_opt = "-Xprefs:";
                String arg = argv[i];
                // This pass runs before the main loop because -Xverbose builds the configuration,
                // and initializeConfiguration reads the preferences location at that moment; a
                // blank path after -Xprefs: is ignored.
                if(arg.startsWith(pref_opt)) {
                    String path = arg.substring(pref_opt.length());
                    if(!path.trim().equals("")) {
                        setPreferencesLocation(new File(path));
                        // A path that is not an existing regular file clears the location again,
                        // so no later configuration picks it up, and the SyntaxException is
                        // reported by the catch below.
                        if(!getPreferencesLocation().isFile()){
                            setPreferencesLocation(null);
                            String err = "Invalid preferences file: " + path;
                            throw new SyntaxException(err);
                        }
                    }
                }
            }

            // Branch order matters: exact matches such as -Xverbose come before their prefixed
            // forms, and -Xdescriptor: is tested before the bare -Xdescriptor prefix.
            for( int i=0;i < argv.length; i++ ) {
                String arg = argv[i];
                debug.println(2, "Parsing {0}", arg);
                // Repeated -classpath or -cp values accumulate; for example "-cp a.jar -cp b.jar"
                // on a colon-separated system yields "a.jar:b.jar". The extra i++ skips the
                // consumed value.
                if(arg.equals("-classpath") || arg.equals("-cp")){
                    // the class path is the next argument
                    if( argv.length==i+1) {
                        throw new SyntaxException("Missing value after: "+arg );
                    }
                    String v = argv[i+1];
                    String cp = getRunningOptions().getClassPath();
                    if (cp == null) {
                        cp=v;
                    } else{
                        cp+=File.pathSeparator+v;
                    }
                    getRunningOptions().setClassPath(cp);
                    i++;
                } else if(arg.startsWith("-D")) {
                    // The whole argument, including the -D prefix, is handed over unchanged.
                    getRunningOptions().addPropertyDefinition(arg);
                } else if(arg.equals("-version")) {
                    saw_version=true;
                } else if(arg.equals("-help")) {
                    saw_help=true;
                } else if( arg.equals("-Xverbose") ) {
                    // The configuration is created before tracing is set; initializeConfiguration
                    // applies the preference file's trace settings first, so the command-line
                    // traces set here are applied after them.
                    env = getEnvironment(env);
                    config = getConfiguration(config, env);
                    getTracingOptions().setTrace("all", true);
                } else if( arg.startsWith("-Xverbose:") ) {
                    env = getEnvironment(env);
                    config = getConfiguration(config, env);
                    String opts = arg.substring("-Xverbose:".length());
                    // Each comma-separated name is checked by setTrace; for example
                    // -Xverbose:gc,class enables two traces, while an unknown name aborts parsing
                    // with a message naming that token.
                    StringTokenizer st = new StringTokenizer(
                            opts, ",");
                    while( st.hasMoreTokens() ) {
                        String opt = st.nextToken();
                        try {
                            getTracingOptions().setTrace(opt, true);
                        } catch(IllegalArgumentException ex) {
                            String err = "\"" + opt + "\"" + " is not a valid "
                                    + "option for -Xverbose";
                            throw new SyntaxException(err);
                        }
                    }
                } else if( arg.startsWith("-Xquery") ) {
                    // Matched as a prefix, so any argument beginning with -Xquery sets the flag.
                    saw_query= true;
                } else if( arg.equals("-Xdebug") ){
                    getDebuggingOptions().setDebugMode(true);
                } else if( arg.startsWith("-Xautotest:") ) {
                    // A second -Xautotest is rejected even if it repeats the same URL.
                    if (autotestUrl != null) {
                        throw new SyntaxException("-Xautotest can only be " +
                                "included once");
                    }
                    autotestUrl = arg.substring("-Xautotest:".length());
                    URL url;
                    try {
                        url = new URL(autotestUrl);

                        // The URL must parse and its protocol must be exactly http; for example an
                        // https URL is rejected with the HTTP-only message.
                        if (!url.getProtocol().equals("http")) {
                            throw new SyntaxException("Autotest mode is only " +
                                    "supported over HTTP");
                        }
                    } catch (MalformedURLException ex) {
                        throw new SyntaxException("'" + autotestUrl +
                                "' is not a valid URL");
                    }
                    getRunningOptions().setAutotestMode(true);

                } else if( arg.startsWith("-Xjam") ) {
                    saw_jam=true;
                    // A bare -Xjam only sets saw_jam and leaves otaCmd null, which later starts
                    // the JAM in "empty" mode; anything longer must continue with ':'.
                    if( arg.length() > "-Xjam".length() ) { //option
                        if( arg.charAt("-Xjam".length())!=':' ) {
                            throw new SyntaxException("Unknown option: "+arg );
                        }
                        int ix = arg.indexOf("=");
                        // Without '=', "force" only sets shortcut_force. Any other word becomes
                        // the command with an empty storage string; remove and run are rejected
                        // here because they need a suite.
                        if( ix==-1 ) {
                            String opt = arg.substring("-Xjam:".length());
                            if (opt.equals("force")) {
                                shortcut_force=true;
                            } else {
                                otaCmd=opt;
                                otaStorage="";
                                if( otaCmd.equals("remove") || otaCmd.equals("run") ){
                                    throw new SyntaxException("** You must "
                                            + "supply a MIDlet suite name\n");
                                }
                            }
                        } else {
                            otaCmd=arg.substring("-Xjam:".length(),ix);
                            otaStorage=arg.substring(ix+1);
                            /* For the following options, the storage_name or
                             * index is appended in the form
                             *    -Xjam:transient=http://x/y/z,storage_name
                             * We need to split those apart.
                             */
                            int ix2 = -1;
                            if( otaCmd.equals("transient") || otaCmd.equals("run") ){
                                ix2 = otaStorage.indexOf(",");
                            }
                            if( ix2 != -1 ){
                                otaStorage2= otaStorage.substring(ix2+1);
                                otaStorage= otaStorage.substring(0,ix2);
                            } else {
                                otaStorage2 = null;
                            }

                        }
                        // Arrays.binarySearch is correct only because jam_opts is kept sorted.
                        // otaCmd also survives from an earlier -Xjam, so "-Xjam:install=...
                        // -Xjam:force" keeps "install" and re-validates it.
                        if( otaCmd !=null &&
                                Arrays.binarySearch(jam_opts,otaCmd)<0 ){
                            String msg = "\"" + otaCmd + "\"" + " is not "
                                    + "a valid option for -Xjam";
                            throw new SyntaxException(msg);
                        }
                    }
                } else if( arg.startsWith("-Xrunjdwp:") ) {
                    // For example -Xrunjdwp:transport=dt_socket,address=8000,server=y stores three
                    // pairs. Each token must be name=value with a non-empty name from
                    // runjdwp_opts, which must stay sorted for binarySearch.
                    StringTokenizer st = new StringTokenizer(
                            arg.substring("-Xrunjdwp:".length()), ",");
                    while( st.hasMoreTokens() ) {
                        String opt = st.nextToken();
                        debug.println(3, "Parsing {0}", opt);
                        int ix = opt.indexOf("=");
                        // ix>0 rejects both a token without '=' and one starting with '=', such as
                        // "=8000"; both fall through to the error below.
                        if( ix>0 ) {
                            String opt_name = opt.substring(0,ix);
                            String opt_value = opt.substring(ix+1);
                            if( Arrays.binarySearch(runjdwp_opts,opt_name) >=0 ) {
                                getDebugProperties().put(opt_name,opt_value);
                                continue;
                            }
                        }
                        String err = "\"" + opt + "\"" + " is not "
                                + "a valid option for -Xrunjdwp";
                        throw new SyntaxException(err);
                    }
                } else if( arg.startsWith("-Xdevice:") ) {
                    // A later -Xdevice or -Xdomain simply overwrites an earlier one; both values
                    // are applied only after parsing.
                    deviceName= arg.substring("-Xdevice:".length());
                } else if( arg.startsWith("-Xdomain:") ) {
                    domain=arg.substring("-Xdomain:".length());
                } else if( arg.startsWith("-Xdescriptor:") ) {
                    // An empty value after -Xdescriptor: is allowed and selects the MIDlet
                    // chooser; a non-empty value must end in .jad, compared case-insensitively.
                    String jad= arg.substring("-Xdescriptor:".length());
                    if( jad.length()!=0 ) {
                        if( !jad.toLowerCase().endsWith(".jad") ) {
                            String err = "\"" + jad + "\"" + " does not end "
                                    + "with a \".jad\" extension.";
                            throw new SyntaxException(err);
                        }
                    }
                    saw_jad_chooser = jad.length()==0;
                    getRunningOptions().setJadPath(jad);
                } else if( arg.startsWith("-Xdescriptor") ) {
                    // This form takes the JAD path from the next argument; if none follows, the
                    // array access throws and the general catch below prints the syntax text and
                    // returns 1.
                    i++;
                    String jad = argv[i];
                    if( !jad.toLowerCase().endsWith(".jad") ) {
                        String err = "\"" + jad + "\"" + " does not end with "
                                + "a \".jad\" extension.";
                        throw new SyntaxException(err);
                    }
                    getRunningOptions().setJadPath(jad);
                }
                else if( arg.startsWith("-Xheapsize:") ) {
                    // setHeapSize parses forms such as 65536, 128k or 1M; a NumberFormatException
                    // becomes a syntax error that quotes the value.
                    String value = arg.substring("-Xheapsize:".length());
                    try {
                        getRunningOptions().setHeapSize(value);
                    } catch( NumberFormatException ex ) {
                        String err = "'" + value + "'" + " is not a "
                                + "valid option to -Xheapsize";
                        throw new SyntaxException(err);
                    }
                } else if( arg.equals("-Xnoagent") ||
                        arg.startsWith("-Xprefs:")) {
                    // ignore option for backward compatibility.. or well
                    // already processed
                } else if( arg.startsWith("-") ) {
                    // Reached only by flags that matched no branch above, such as "-Xdevice" with
                    // no colon; this list must stay sorted because it is searched with
                    // binarySearch on the exact argument.
                    String[] needsParam = {
                        "-Xautotest",
                        "-Xdevice",
                        "-Xdomain",
                        "-Xheapsize",
                        "-Xprefs",
                        "-Xrunjdwp",
                    };

                    if( Arrays.binarySearch(needsParam, arg)>=0 ) {
                        throw new SyntaxException(arg + " needs parameters");
                    } else {
                        throw new SyntaxException("Unknown parameter: "+arg );
                    }
                } else {
                    //collect remaining arguments
                    for( int j=i; j<argv.length; j++ ) {
                        // The first argument not starting with '-' ends option parsing; it and
                        // every later argument, including ones starting with '-', go to the
                        // application unchanged.
                        applicationArguments.add(argv[j]);
                    }
                    break;
                }
            }
        } catch(SyntaxException ex) {
            // Parse errors print their own message before the usage text; any other exception,
            // such as a missing value after -Xdescriptor, prints only the usage text. Both return
            // 1.
            System.err.println(ex.getMessage());
            syntax(System.err);
            return 1;
        } catch(Exception ex) {
            syntax(System.err);
            return 1;
        }

        // Did the user enter anything?
        if( argv.length==0 ) {
            // Checked after the parsing loop, so an empty array reaches this point without error
            // and gets the usage text on stderr with status 1.
            syntax(System.err);
            return 1;
        }

        // -help?
        if(saw_help) {
            // -help wins over every other option, including -version, and prints the usage text to
            // stdout with status 0.
            syntax(System.out);
            return 0;
        }

        //-version?
        if( saw_version ) {
            // Prints the title, profile and configuration lines, then an "Optional:" line built
            // from the jars in the toolkit API directory, then returns without creating a
            // configuration.
            System.out.println(getVersionString());

            /* print "Optional:  ...", listing the optional APIs
             * alphabetically
             */

            final FilenameFilter CHOOSER = new FilenameFilter() {
                // Accepts names longer than four characters that end in .jar, ignoring case; a
                // file named just ".jar" is rejected.
                public boolean accept(File file, String name) {
                    final int length = name.length();
                    return length > 4 && name.substring(length-4).equalsIgnoreCase(".jar");
                }
            };

            // listFiles with a filter returns only matching entries; the manifest of each jar is
            // read without signature verification.
            File[] jarFiles = new File(ToolkitDirs.API).listFiles(CHOOSER);
            List apis = new ArrayList();

            for (int i = 0; i < jarFiles.length; i++) {
                try {
                    JarFile jF = new JarFile(jarFiles[i], false);
                    Manifest m = jF.getManifest();
                    Attributes a = m.getMainAttributes();
                    String type = a.getValue("API-Type");
                    String name = a.getValue("API");
                    String version = a.getValue("API-Specification-Version");

                    // Only manifests with API-Type "Optional" and an API name count; for example
                    // API "JSR75" with version "1.0" is listed as "JSR75-1.0", and a missing
                    // version lists the bare name.
                    if (name != null && "Optional".equals(type)) {
                        if (version == null) {
                            apis.add(name);
                        } else {
                            apis.add(name + "-" + version);
                        }
                    }

                } catch (IOException ioe) {
                    debug.exception(1, ioe);
                }
            }

            // Names are sorted as strings and then joined with commas and no spaces, for example
            // "Optional: A-1.0,B".
            Collections.sort(apis);
            StringBuffer optional = new StringBuffer("Optional: ");

            Iterator i = apis.iterator();

            while (i.hasNext()) {
                optional.append(i.next());
                if (i.hasNext()) {
                    optional.append(',');
                }
            }
            System.out.println(optional);
            return 0;
        }

        try {
            // Reuses the environment and configuration if -Xverbose already created them;
            // otherwise loading preferences here can fail with an IOException, reported as status
            // 1.
            env = getEnvironment(env);
            config = getConfiguration(config, env);
            // The -Xprefs file, or null, is passed to the environment as well, so both see the
            // same override location.
            env.setCmdLineProperties(getPreferencesLocation());
        } catch(IOException e) {
            System.err.println(e.getMessage());
            return 1;
        }

        // -Xquery?  Produces properties output describing the devices.
        if( saw_query ) {
            // A final copy is needed because the local class below reads it, and local classes can
            // only capture effectively final locals.
            final ProfileEnvironment finalEnv = env;

            // methods that are too long?  go for classes.
            final class DeviceProperties {

                final String deviceName;
                final Properties deviceProperties;
                final ProfileEnvironment env;

                /**
                 * The device's properties are loaded once per instance, and every write method
                 * below reads from that set.
                 */
                DeviceProperties(String deviceName, ProfileEnvironment env) {
                    this.deviceName = deviceName;
                    this.env = env;
                    deviceProperties = ProfileEnvironment.getDeviceProperties(deviceName);
                }

                private void writeHeader(){
                    System.out.println();
                    System.out.println("# Properties for device "+deviceName);
                }

                /**
                 * Each output line has the form "<device>.<key>: <value>", for example
                 * "DefaultColorPhone.screen.width: 240".
                 */
                private void writePropertyValue(String key, String value){
                    System.out.println(deviceName + "." + key
                        + ": " + value);
                }

                private void writeProperty(String locItemName, String localname) {
                    writeProperty(locItemName, localname, null);
                }

                /**
                 * A device value wins over defaultValue; if both are null, no line is written for
                 * this key.
                 */
                private void writeProperty(String locItemName, String localname, final String defaultValue) {
                    String value = deviceProperties.getProperty(locItemName);
                    if (value == null) {
                        value = defaultValue;
                    }
                    if (value != null) {
                        writePropertyValue(localname, value);
                    }
                    //turn into a no-op if no propery found..
                }

                /**
                 * colorCount is converted to bits as log2 of the count, truncated by the int cast;
                 * for example 1000 gives 9. A missing or non-numeric value makes parseInt throw,
                 * and the default is used instead.
                 */
                private int getBitDepth(String locItemName, int defaultValue){
                    String value = deviceProperties.getProperty(locItemName);
                    int ans;
                    try {
                        ans = (int) (Math.log(Integer.parseInt(value)) / Math.log(2));
                    } catch (Exception e) {
                        ans = defaultValue;
                    }
                    return ans;
                }

                private void writeBitDepth(String locItemName, String localname, int defaultValue) {
                    writePropertyValue(localname,String.valueOf(getBitDepth(locItemName, defaultValue)));
                }

                private void writeBootclasspath(){
                    final String cp = finalEnv.getAPIClassPath(deviceName);
                    // Paths are normalized for the report: file separators become '/' and path
                    // separators become ','; for example lib\a.jar;lib\b.jar becomes
                    // lib/a.jar,lib/b.jar.
                    final String xlatedCp = cp.replace(File.separatorChar, '/').replace(File.pathSeparatorChar, ',');
                    writePropertyValue("bootclasspath", xlatedCp);
                }

                private void writeStubClasspath(){
                    final String cp = env.getStubAPIClassPath(deviceName);
                    final String xlatedCp = cp.replace(File.separatorChar, '/').replace(File.pathSeparatorChar, ',');
                    writePropertyValue("stub.classpath", xlatedCp);
                }

                private void writeAPIs(){
                    final String cp = env.getAPIs(deviceName);
                    final String xlatedCp = cp.replace(File.separatorChar, '/').replace(File.pathSeparatorChar, ',');
                    writePropertyValue("apis", xlatedCp);
                }

                private void writeSecurityDomains(){
                    // The domain names come from the default policy, so every device reports the
                    // same list.
                    final String[] sdNames = Policy.defaultPolicy().domainNames();
                    final StringBuffer sdList = new StringBuffer();
                    for (int i=0; i<sdNames.length; i++) {
                        sdList.append(sdNames[i]);
                        sdList.append(",");
                    }
                    // Drops the trailing comma added after the last name; with no domains the
                    // value is an empty string.
                    if (sdList.length() > 0) {
                        sdList.setLength(sdList.length()-1);
                    }
                    writePropertyValue("security.domains", sdList.toString());
                }

                /**
                 * The order of calls fixes the order of lines in the report; isColor and
                 * touch_screen default to "false", and the bit depth defaults to 8.
                 */
                private void writeProperties() {
                    writePropertyValue("description", deviceName);
                    writeProperty("version.configuration", "version.configuration");
                    writeProperty("version.profile", "version.profile");
                    writeProperty("screen.width", "screen.width");
                    writeProperty("screen.height", "screen.height");
                    writeProperty("isColor", "screen.isColor", "false");
                    writeProperty("touch_screen", "screen.isTouch", "false");
                    writeBitDepth("colorCount", "screen.bitDepth", 8);
                    writeProperty("uei.include", "uei.arguments");
                    writeBootclasspath();
                    writeStubClasspath();
                    writeAPIs();
                    writeSecurityDomains();
                }

                // here's the real classlogic.
                private void write(){
                    writeHeader();
                    writeProperties();
                }
            } // inner class DeviceProperties

            // The report starts with a header listing every device, then the fixed uei.version and
            // supported-argument lines, then one block per device.
            String devices[] = config.getDeviceList();

            System.out.println("# List of supported devices");
            System.out.print("device.list: ");
            for (int i = 0; i < devices.length; i++) {
                if(i!=0){ System.out.print(", "); }
                System.out.print(devices[i]);
            }
            System.out.println("");

            // These are fixed strings written as shown, independent of the device list.
            System.out.println("uei.version: 1.0.1");
            System.out.print("uei.arguments: ");
            System.out.print("Xverbose,Xquery,Xdebug,Xrunjdwp,Xdevice,");
            System.out.println("Xdescriptor,Xjam,Xautotest,Xheapsize");

            for (int i = 0; i<devices.length; i++) {
                // The environment passed in is the same object as finalEnv, so both classpath
                // lookups query one environment.
                final DeviceProperties dpw = new DeviceProperties(devices[i], env);
                dpw.write();
            }
            return 0;
        }
        // else boot the emulator or the JAM.

        // Apply environment options to the configuration
        getTracingOptions().setTraceConfiguration(config);
        // Handle debug options...
        if (getDebuggingOptions().isDebugMode()) {
            // Missing keys come back as null; the checks below turn missing transport, server and
            // suspend into defaults, and a missing address into an error.
            String transport = getDebugProperties().getProperty("transport");
            String address   = getDebugProperties().getProperty("address");
            String server    = getDebugProperties().getProperty("server");
            String suspend   = getDebugProperties().getProperty("suspend");

            // Only dt_socket is accepted; when no transport is given, a notice is printed and
            // dt_socket is used.
            if (transport == null) {
                System.err.println("No debugging transport specified, using dt_socket");
            } else if (!transport.equals("dt_socket")) {
                System.err.println( "The debugging transport \"" + transport + "\"is not supported.\n" +
                        "Use dt_socket instead." );
                return 1;
            }
            String addressHost, addressPort;
            try {
                // yesOrNo(null) throws NullPointerException, which is how a missing server= is
                // detected: the emulator then runs as debug server. A value other than y or n
                // fails the run.
                getDebuggingOptions().setServerMode(yesOrNo(server));
            } catch( NullPointerException ex ) {
                System.err.println("Debugging mode not specified; running the emulator in server mode");
                getDebuggingOptions().setServerMode(true);
            } catch (IllegalArgumentException ex) {
                System.err.println("Debugging parameter 'server="+server+"' " +
                        "not recognized");
                return 1;
            }
            try {
                // A missing suspend= quietly means no suspend; an unrecognized value fails like
                // server=.
                getDebuggingOptions().setSuspendMode(yesOrNo(suspend));
            } catch( NullPointerException ex ) {
                getDebuggingOptions().setSuspendMode(false);
            } catch (IllegalArgumentException ex) {
                System.err.println("Debugging parameter 'suspend="+suspend+"' " +
                        "not recognized");
                return 1;
            }
            // The address is required; it may be "host:port", split at the first colon, or just a
            // port.
            if( address == null ) {
                System.err.println("Debugging address not specified");
                return 1;
            }
            int ix = address.indexOf(":");
            if( ix != -1 ) {
                addressHost = address.substring(0,ix);
                addressPort = address.substring(ix+1);
                // In server mode the emulator listens, so the host must resolve to one of this
                // machine's addresses; for example a remote name is rejected with status 1.
                if(getDebuggingOptions().isServerMode()) {
                    try {
                        if( !isLocalHost(addressHost) ) {
                            System.err.println("You can only specify the local host for debugging in server mode");
                            return 1;
                        }
                    } catch(UnknownHostException ex) {
                        System.err.println("Cannot resolve host name: ");
                        System.err.println(ex);
                        return 1;
                    }
                }
                getDebuggingOptions().setDebuggingHost(addressHost);
            } else {
                addressPort= address;
                getDebuggingOptions().setDebuggingHost("127.0.0.1");
            }
            try {
                // A non-numeric port is reported with the port-range message.
                // NumberFormatException must be caught before IllegalArgumentException, which is
                // its parent and also covers range errors from setDebuggingPort.
                int port = Integer.parseInt(addressPort);
                getDebuggingOptions().setDebuggingPort(port);
            } catch( NumberFormatException ex ) {
                String err = ToolkitResources.format
                        ("UEI_DEBUG_PORT_RANGE", addressPort);
                System.err.println(err);
                return 1;
            } catch(IllegalArgumentException ex) {
                System.err.println(ex.getMessage());
                return 1;
            }
        } // handle debug opts.

        // Determine a valid default device name is not specified
        if (deviceName == null) {
            // Device choice falls back in order: -Xdevice, then the kvem.device preference, then
            // the first device in the configuration's list; an empty list is an error.
            deviceName = preferences.getProperty("kvem.device");
            if (deviceName == null) {
                String[] devices = config.getDeviceList();
                if (devices.length == 0) {
                    String err = ToolkitResources.getString("NO_DEVICE_TEMPLATES");
                    System.err.println(err);
                    return 1;
                }
                deviceName = devices[0];
            }
        }
        // Fetched again here so the error path below can list the valid names.
        String devices[] = config.getDeviceList();
        // Select requested device; trap error so that we can print syntax.
        try {
            // The configuration vetoes unknown device names; the catch prints the name and every
            // valid device, then returns 1.
            config.setDeviceName(deviceName);
        } catch(PropertyVetoException ex) {
            System.err.println("\"" + deviceName + "\" is not a valid " +
                    "device name. The following are valid " +
                    "names:\n");
            for( int i=0; i<devices.length; i++ ) {
                System.err.println(devices[i]);
            }
            return 01;
        }

        // Select requested security policy.
        if( domain != null ) {
            // Applied only when -Xdomain was given; otherwise the configuration keeps its own
            // domain.
            config.setSecurityDomain(domain);
        }

        // Options pertaining to painless Autotest mode.
        if (getRunningOptions().isAutotestMode()) {
            // Autotest is exclusive with -Xdebug and -Xjam; both conflicts print the reason and
            // the usage text and return 1.
            if (getDebuggingOptions().isDebugMode()) {
                System.err.println("-Xautotest cannot be used at the same time " +
                        "as -Xdebug");
                syntax(System.err);
                return 1;
            }
            if (saw_jam) {
                System.err.println("-Xautotest cannot be used at the same time " +
                        "as -Xjam");
                syntax(System.err);
                return 1;
            }

            // Autotest runs through the JAM in "autotest" mode, and the URL is passed to it as
            // application arguments "-autotest <url>".
            config.setJamMode("autotest");

            applicationArguments.add("-autotest");
            applicationArguments.add(autotestUrl);
        }
        // Set related options in the emulator
        getRunningOptions().setClassPath(getRunningOptions().getAbsoluteClassPath());
        // The class path is made absolute first so the emulator arguments carry it; application
        // arguments follow the emulator's own arguments.
        String emulatorArgv[] =
                StringArrayUtils.concatenate(getRunningOptions().getEmulatorArguments(),
                StringArrayUtils.create(applicationArguments));
        // This is the final return code from starting the emulator or JAM.
        int status= 0;
        // Synchronous mode is set before any start or debug call, so the status they return can be
        // used as the run's result.
        ProfileEnvironment.setSynchronousMode(true);

        // Run the emulator in JAM or normal mode...
        if( saw_jam ) {
            // In JAM mode the emulator arguments are not used directly; only the heap size and the
            // OTA command reach jamArgv, so extra arguments trigger this warning.
            if( emulatorArgv.length >1 ) {
                Debug.warning("Running JAM, Ignoring all other options " +
                        "(but \"-Xheapsize\", and OTA flags if provided)" );
            }
            List cmdList = new ArrayList();
            if( otaCmd!=null ) {

                // set the jam mode in the config.
                config.setJamMode(otaCmd);

                // keep ota-command in end of argv list (so that it doesn't get
                // hidden between classpath components)
                cmdList.add(0,"-"+otaCmd);

                // pass in force argument for install commands
                if (shortcut_force && otaCmd.equals("install")) {
                    cmdList.add("-force");
                }

                // add arguments; otaStorage is always set together with otaCmd
                cmdList.add(otaStorage);
                if (otaStorage2 != null) {
                    cmdList.add(otaStorage2);
                }
                // When debugging -Xjam:run, point the class path at the
                // stored suite's jar.
                debug.println(3, "otaCmd = {0}", otaCmd);
                // When debugging -Xjam:run, the class path is built as the storage root
                // (storage.root, else kvem.device) plus a separator, then otaStorage, then
                // "suite.jar"; with neither property set, the path has no directory prefix.
                if (getDebuggingOptions().isDebugMode() && otaCmd.equals("run")) {
                    debug.println(3, "preferences = {0}", preferences);
                    String devRoot = preferences.getProperty("storage.root");
                    if (devRoot == null || devRoot.equals("")) {
                        devRoot = preferences.getProperty("kvem.device");
                    }
                    String devDir;
                    if (devRoot == null) {
                        devDir = "";
                    } else {
                        devDir = devRoot + File.separator;
                    }
                    debug.println(1, "storageRoot = {0}", devDir);
                    String classpath = devDir + otaStorage + "suite.jar";
                    getRunningOptions().setClassPath(classpath);
                }
            } else {
                // no command: start the JAM in "empty" mode.
                config.setJamMode("empty");
            }
            // The JAM's argument array is the emulator arguments, including the class path set
            // just above, followed by cmdList.
            String jamArgv[] =
                    StringArrayUtils.concatenate(getRunningOptions().getEmulatorArguments(),
                    StringArrayUtils.create(cmdList));

            debug.println(1,
                    "Invoking the JAM through ProfileEnvironment, argv = {0}", jamArgv);

            // Run the OTA cmd...
            if( getDebuggingOptions().isDebugMode() && !"run".equals(otaCmd) ){
                // "run".equals(otaCmd) is written this way because otaCmd is null for a bare
                // -Xjam; debug mode is switched off for every command except run, so the check
                // below can call otaCmd.equals safely.
                System.err.println("Debugging not available in OTA mode "
                        + "(Except for -Xjam:run)");
                getDebuggingOptions().setDebugMode(false);
            }

            if( getDebuggingOptions().isDebugMode() ){
                // DEBUGGING OF JAM IN "-Xjam:run" MODE!
                if( otaCmd.equals("run") ){
                    status = ProfileEnvironment.debug(getDebuggingOptions(), config, jamArgv);
                }
            } else {
                // Without debugging, every JAM command, including the empty mode, starts through
                // ProfileEnvironment.start.
                status = ProfileEnvironment.start(config, jamArgv);
            }
        } else if(saw_jad_chooser) {
            // Reached for an empty -Xdescriptor: value; the warning is skipped when the only
            // emulator arguments are a two-element pair starting with -descriptor.
            if( emulatorArgv.length >1 ) {
                if (emulatorArgv.length == 2
                        && emulatorArgv[0].equals("-descriptor")){
                    // do nothing
                } else {
                    Debug.warning("Running Midlet Chooser, Ignoring all other options");
                }
            }

            // The chooser window starts with no arguments, and its return value becomes the run's
            // status.
            status = new MainWindow().run(new String[] { });
        } else {
            // A plain launch needs a class path or a JAD, unless autotest mode supplies the
            // application through its URL.
            if( getRunningOptions().getClassPath()==null &&
                    getRunningOptions().getJadPath()==null &&
                    !getRunningOptions().isAutotestMode() ) {
                System.err.println("No class path or JAD file specified");
                return 1;
            } else {
                // a singleton jar run with a JAD is only logged here
                if(getRunningOptions().isSingletonJar() && getRunningOptions().getJadPath()!=null) {
                    debug.println(1, "Verifying that "
                        + "the jad and the manifest files" + "match the specification");
                }

                debug.println(1,
                    "Invoking the emulator through ProfileEnvironment, argv = {0}", emulatorArgv);

                // Debug launches hand the debugging options over with the same configuration and
                // argument array that a normal start would use.
                if( getDebuggingOptions().isDebugMode() ){
                    status = ProfileEnvironment.
                            debug(getDebuggingOptions(), config, emulatorArgv);
                } else {
                    status = ProfileEnvironment.start(config, emulatorArgv);
                }
            }
        }

        // Wait for all modules to exit before returning.
        ModulesRegistry.waitForExit();

        // Returned only after waitForExit, so main does not call System.exit while modules are
        // still running.
        return status;
    }

    /**
     * Prints the fixed usage text line by line to the given stream: stderr for errors and stdout
     * for -help.
     */
    private void syntax( PrintStream s ) {
        String lines[]={
            "Syntax:",
            "",
            "emulator [arguments] <Application>",
            "",
            "Arguments are:",
            "",
            "-classpath, -cp    The class path for the VM",
            "-D<property=value> Property definitions",
            "-version           Display version information about the emulator",
            "-help              Display list of valid arguments",
            "-Xverbose[: allocation | gc | gcverbose | class | classverbose |",
            "         verifier | stackmaps | bytecodes | calls | ",
            "         callsverbose | frames | stackchunks | exceptions | ",
            "         events | threading | monitors | networking | all",
            "                   enable verbose output",
            "-Xquery",
            "                   Query options",
            "-Xdebug            Use a remote debugger",
            "-Xrunjdwp:[transport=<transport>,address=<address>,server=<y/n>",
            "           suspend=<y/n>]",
            "                   Debugging options",

            "-Xdevice:<device name>",
            "                   Name of the device to be emulated",

            "-Xdescriptor:<JAD file name>",
            "                   The JAD file to be executed",

            "-Xjam[:install=<JAD file url> | force | list | storageNames |",
            "           run=[<storage name> | <storage number>] |",
            "           remove=[<storage name> | <storage number> | all] |",
            "           transient=<JAD file url>]",
            "                   Java Application Manager and support",
            "                   for Over The Air provisioning (OTA)",
            "-Xautotest:<JAD file url>",
            "                   Run in autotest mode",
            "-Xheapsize:<size>  (e.g. 65536 or 128k or 1M)",
            "                   specifies the VM heapsize",
            "                   (overrides default value)",
            "-Xprefs:<filename> Override preferences by properties in file",
            "-Xnoagent          Supported for backwards compatibility",
            "-Xdomain:<domain_name>",
            "                   Set the MIDlet suite's security domain"
        };

        for( int i=0; i<lines.length; i++ ) {
            s.println(lines[i]);
        }
    }

    /**
     * Signals a command-line error; its message is printed before the usage text, and run returns
     * 1.
     */
    public static class SyntaxException extends Exception {
        SyntaxException(String  s){
            super(s);
        }
    }
    /**
     * Builds the preferences from the toolkit's emulator properties file, with the -Xprefs file's
     * list applied on top, then copies trace, heap, update-check and proxy settings into the
     * configuration and system properties.
     */
    private void initializeConfiguration(ProfileConfiguration config) throws IOException {
        try {
            preferences = new PropertiesFile(
                    new File(ToolkitFiles.EMULATOR_PROPERTIES_PATH));

            // The preferences location is read here, which is why run's first pass must set it
            // before any configuration is created.
            if(getPreferencesLocation() != null){
                PropertiesFile cmdlineprop = new PropertiesFile(getPreferencesLocation());
                preferences.setPropertiesList(cmdlineprop.getPropertiesList());
            }

            // Trace flags from preferences are loaded and applied first; command-line traces set
            // later in run, and the final setTraceConfiguration call there, take effect after
            // these.
            getTracingOptions().setFromProperties(preferences);
            getTracingOptions().setTraceConfiguration(config);

            // heap.size from preferences is applied to the configuration directly; it is a
            // separate path from -Xheapsize, which goes through RunningOptions.
            String heapSizeString = preferences.getProperty("heap.size");
            if( heapSizeString!=null ) {
                config.setHeapSize(heapSizeString);
            }

            // set uc properties
            String value;
            // uc.url and uc.delay are copied to JVM system properties only when present; absent
            // keys leave any existing system value untouched.
            if (null != (value = preferences.getProperty("uc.url"))) {
                System.setProperty("uc.url", value);
            }
            if (null != (value = preferences.getProperty("uc.delay"))) {
                System.setProperty("uc.delay", value);
            }

            // set proxy hosts
            boolean useProxy = "true".equalsIgnoreCase(preferences.getProperty("proxy.use"));
            // proxy.use must equal "true", ignoring case; any other value or a missing key skips
            // both the HTTP and the HTTPS proxy settings.
            if (useProxy) {
                // set http proxy host
                String host = preferences.getProperty("http.proxyHost");
                // An empty or missing HTTP host skips HTTP proxying even when a port is set; for
                // example host "proxy" and port "8080" give "proxy:8080".
                if (host != null && !host.equals("")) {
                    System.setProperty("http.proxyHost", host);
                    // only set http proxy port, if http proxy host exists
                    String port = preferences.getProperty("http.proxyPort");
                    if (port != null && !port.equals("")) {
                        System.setProperty("http.proxyPort", port);
                        config.setHttpProxy(host + ":" + port);
                    } else {
                        // With a host but no port, any earlier http.proxyPort system property is
                        // removed, and only the host is given to the configuration.
                        System.clearProperty("http.proxyPort");
                        config.setHttpProxy(host);
                    }
                }
            }

            // HTTPS proxy settings go only to the configuration, not to system properties, using
            // the same host-or-host:port rule as HTTP.
            if (useProxy) {
                // set https proxy setting
                String host = preferences.getProperty("https.proxyHost");
                if (host != null && !host.equals("")) {
                    String port = preferences.getProperty("https.proxyPort");
                    if (port != null && !port.equals("")) {
                        config.setHttpsProxy(host + ":" + port);
                    } else {
                        config.setHttpsProxy(host);
                    }
                }
            }
        } catch(java.io.IOException ioe) {
            String err = ToolkitResources.format
                    ("ERROR_PREFERENCES", getPreferencesLocation() );
            // Every IOException is replaced by one localized message naming the -Xprefs location,
            // which is null when only the default file failed to load.
            throw new java.io.IOException(err);
        }
    }

    /** returns true if the hostname given resolves to one of the
     *  addresses of the local host. */
    private boolean isLocalHost(String hostname) throws java.net.UnknownHostException {
        // The given name is resolved once and compared against every address registered for the
        // local host's name; a name that cannot be resolved throws UnknownHostException to the
        // caller.
        InetAddress a = InetAddress.getByName(hostname);
        List hostAddresses = Arrays.asList(InetAddress.getAllByName(
                InetAddress.getLocalHost().getHostName()));
        return hostAddresses.contains(a);
    }

    /**
     * Accepts only "y" or "n" in any case; null makes equalsIgnoreCase throw NullPointerException,
     * which run relies on to detect a missing value.
     */
    private boolean yesOrNo(String arg) {
        if(arg.equalsIgnoreCase("y")){
            return true;
        } else if(arg.equalsIgnoreCase("n")){
            return false;
        }

        throw new IllegalArgumentException("''"
                +" is not a valid option ");
    }

    /**
     * The profile and configuration versions are fixed strings; only the title line comes from the
     * resource bundle.
     */
    private static String getVersionString() {
        return ToolkitResources.getString("TITLE_VERSIONED")
                + "\n" + "Profile: " + "MIDP-2.1"
                + "\n" + "Configuration: " + "CLDC-1.1";
    }

    /**
     * The location is static, so it is shared by all instances and outlives a single run call.
     */
    private static File getPreferencesLocation() {
        return preferencesLocation;
    }

    private static void setPreferencesLocation(File preferencesLocation) {
        EmulatorWrapper.preferencesLocation = preferencesLocation;
    }

    /**
     * This getter and the three below create their holder on first use, so parse branches and
     * later checks share one instance per EmulatorWrapper.
     */
    private RunningOptions getRunningOptions() {
        if (runningOptions == null){
            runningOptions = new RunningOptions();
        }
        return runningOptions;
    }

    private DebuggingOptions getDebuggingOptions() {
        if (debuggingOptions == null){
            debuggingOptions = new DebuggingOptions();
        }
        return debuggingOptions;
    }

    /**
     * Unlike the other lazy getters, this one is synchronized, so concurrent first calls still
     * create a single TracingOptions.
     */
    private synchronized TracingOptions getTracingOptions() {
        if (tracingOptions == null){
            tracingOptions = new TracingOptions();
        }
        return tracingOptions;
    }

    private Properties getDebugProperties() {
        if (debugProperties == null){
            debugProperties = new Properties();
        }
        return debugProperties;
    }

    /**
     * Returns the given environment unchanged if one exists, so repeated calls in run keep a
     * single instance.
     */
    private ProfileEnvironment getEnvironment(ProfileEnvironment env){
        if (env != null){
            return env;
        }
        return new ProfileEnvironment();
    }

    /**
     * The first call creates the configuration and loads preferences into it; later calls return
     * the existing one, so preferences are read only once per run.
     */
    private ProfileConfiguration getConfiguration(ProfileConfiguration config,
        ProfileEnvironment env) throws IOException {

        if (config != null){
            return config;
        }
        ProfileConfiguration conf = (ProfileConfiguration) env.createConfiguration();
        initializeConfiguration(conf);
        return conf;
    }

    /** Runs the emulator with the remaining arguments while capturing its
        output; if the run fails, the captured output is shown in a
        scrollable error dialog. */
    private static class UIExecutor{
         /**
          * The first argument, the -gui flag itself, is removed before calling run. A non-zero
          * status shows all captured output in an error dialog, and the status is returned
          * unchanged.
          */
         static int runInGUI(EmulatorWrapper ew, String[] argvArg) throws UnsupportedEncodingException{
            int status = 0;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PrintStream printer = new PrintStream(out);

            // Both streams are redirected before run so every message, including usage text, lands
            // in the buffer; they stay redirected after this method returns.
            System.setOut(printer);
            System.setErr(printer);

            status = ew.run(StringArrayUtils.subarray(argvArg, 1));

            if (status != 0) {
                printer.flush();
                // The buffer is flushed before decoding so nothing pending in the PrintStream is
                // missing from the dialog text.
                final String message = out.toString("UTF-8");

                final JTextArea argTextArea = new JTextArea(message);

                argTextArea.setEditable(false);

                final JScrollPane scrollArea = new JScrollPane(argTextArea);

                final JPanel panel = new JPanel();
                panel.setLayout(new BorderLayout(0, 6));
                panel.add(scrollArea);

                final String errMessage = ToolkitResources.getString("ERROR");

                panel.add(BorderLayout.NORTH, new JLabel(errMessage));
                panel.setPreferredSize(new Dimension(550, 400));

                JOptionPane.showMessageDialog(null, panel,
                                              ToolkitResources.getString("TITLE_BASE"),
                                              JOptionPane.ERROR_MESSAGE);
            }

            // The status is returned whether or not a dialog was shown, so main exits with the
            // same code as a console run.
            return status;
        }
    }
} /* class EmulatorWrapper */

// end of EmulatorWrapper.java
