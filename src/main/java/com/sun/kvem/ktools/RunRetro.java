package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Obfuscator;
import com.sun.kvem.environment.ProfileConfiguration;
import com.sun.kvem.environment.ProfileEnvironment;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.StreamCopier;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * RunRetro
 */
public class RunRetro implements Obfuscator {
    /** the name of the script */
    private final String SCRIPT_RGS = "script.rgs";
    /** property where the optional user script is written. */
    private static final String USER_SCRIPT = "obfuscate.script.name";

    /** the debug */
    private static final Debug debug = Debug.create(
            RunRetro.runRetroClass != null ? RunRetro.runRetroClass : (runRetroClass =
            classForName("com.sun.kvem.ktools.RunRetro")));
    /** the userScript script */
    private static final String userScript =
        Resources.getResources().getProperty(USER_SCRIPT);
    /** whether it show verbose */
    private static final boolean verbose = Resources.getResources().getBoolean(
            "verbose", false);

    /** the configuration */
    private ProfileConfiguration configuration;
    /** the profileEnvironment */
    private ProfileEnvironment profileEnv;

    /** Cached RunRetro class. */
    static Class runRetroClass;

    /**
     *
     * Creates script.rgs file
     * @param jad jad Filename
     * @param projectDir name of the directory containing the jad
     */
    public void createScriptFile(File jad, File projectDir) {
        try {
            PropertiesFile pFile= new PropertiesFile(jad);
            Properties props = pFile.getProperties();

            // Creates the script file, starting from the user script if any
            FileOutputStream buffer = null;
            File scriptsFile = new File(projectDir, SCRIPT_RGS);
            // This default is named after the property key and is replaced whenever a user script
            // is configured.
            File scriptFile = new File(projectDir, USER_SCRIPT);

            boolean copy = true;
            if (userScript != null) {
                scriptFile = new File(projectDir, userScript);
                if (!scriptFile.exists()) {
                    copy = false;
                }
            } else {
                copy = false;
            }

            // When copying, the generated directives are appended after the user script.
            if (copy) { // Copy the preferred file to the scrip.rgs file
                FileUtils.copyFile(scriptFile, scriptsFile);
                buffer =
                    new FileOutputStream(scriptsFile.toString(),true);
            } else { // Creates an empty scripts.rgs file
                buffer =
                    new FileOutputStream(scriptsFile.toString());
            }

            // There may be any number of midlets, so add one for each
            // MIDlet delivered.
            for (Iterator it = props.keySet().iterator(); it.hasNext(); ) {
                String key = (String) it.next();
                // Keys are iterated in Properties hash order, so the order of .class lines varies.
                if (!key.startsWith("MIDlet-")) {
                    continue;
                }

                // Is the rest of the key (the value after "MIDlet-") an
                // integer?
                String midNum = key.substring(7);
                try {
                    new Integer(midNum);
                } catch (NumberFormatException e) {
                    continue;
                }

                // Got an entry that looks like "MIDlet-#".  Split up into
                // three parts and get the class name.
                String parts = (props.getProperty(key)).substring(
                    (props.getProperty(key)).lastIndexOf(",")+1).trim();
                String className = parts.replace('.', '/');

                // Adds script's directives
                String script = ".class " + className + "\n";
                // A write failure stops adding directives but the file is still closed.
                try {
                    buffer.write(script.getBytes());
                } catch (IOException e) {
                    Debug.warning(
                        ToolkitResources.getString(
                             "WRITE_SCRIPT_PROBLEM")+ "\n"
                             + scriptsFile.toString());
                    debug.exception(1, e);
                    break;
                }
            }
            // An exception thrown before this line leaves buffer open.
            buffer.close();
        } catch(FileNotFoundException e){
            debug.exception(1, e);
            Debug.warning(e.toString());
        } catch(SecurityException e){
            debug.exception(1, e);
            Debug.warning(e.toString());
        } catch(IOException e){
            debug.exception(1, e);
            Debug.warning(e.toString());
        }
    }

    /**
     * Runs retroguard and merges the result
     *
     * @param lastOne the jar file the result is written to
     * @param binDir the binary dir
     * @param libDir the library dir
     * @param inputJarName the input jar name
     * @param projectDir the project dir
     * @param kvmClassPath the classpath of the kvm
     * @param emptyAPI the empty API
     * @throws IOException
     */
    public void run(File lastOne, String binDir, String libDir,
                    String inputJarName, String projectDir,
                    String kvmClassPath, String emptyAPI)
        throws IOException {
        String tempDirName = System.getProperty("java.io.tmpdir");
        // Only the file name is kept, so the stripped copy lands in the temp directory.
        File inputJar = new File(tempDirName, inputJarName.substring(
                                   inputJarName.lastIndexOf(File.separator)+1));
        // Copies the input jar without its manifest
        deleteManifest(inputJarName, inputJar);
        File outputJar = new File(tempDirName, "AfterObf.jar");

        String[] args = {
            "java",
            "-classpath", binDir+"retroguard.jar" +
                          File.pathSeparator + emptyAPI,
            "RetroGuard",
            inputJar.toString(),
            outputJar.toString(),
            projectDir + File.separator + SCRIPT_RGS,
            projectDir + File.separator + "retroguard.log"
            };

        // Missing tool files only print a warning; the process launch below reports the real
        // failure.
        File retroguardJar = new File(binDir, "retroguard.jar");
        if (!retroguardJar.exists()) {
            System.out.println(
                ToolkitResources.
                getString("RETROGUARD_JAR_MISSING"));
        }
        // Checks that the emptyAPI file exists
        File kemulatorEmptyApi = new File(libDir, "emptyapi.zip");
        if (!kemulatorEmptyApi.exists()) {
            System.out.println(ToolkitResources.
                getString("FILE_MISSING") + kemulatorEmptyApi.toString());

        }

        // Run the obfuscator process
        Process p = null;
        try {
            p = Runtime.getRuntime().exec(args);
            // Copies the output of the child process to the standard output
            StreamCopier errContainer = new StreamCopier(
                p.getInputStream(), System.out);
            new Thread(errContainer).start();
            // Standard error is captured, not passed through, because any error output counts as
            // failure.
            ByteArrayOutputStream errBuffer = new ByteArrayOutputStream();
            StreamCopier errRedirect = new StreamCopier(
                p.getErrorStream(), errBuffer);
            new Thread(errRedirect).start();

            // Waiting for process finish
            int result = p.waitFor();
             // The stream copiers are not joined, so text arriving after waitFor may be missed.
             if( errBuffer.size() > 0) {
                 String output = errBuffer.toString();
                 System.err.print(output);
                 if( !output.endsWith("\n")) {
                     (System.out).println();
                 }
                 throw new IOException(ToolkitResources.
                                       getString("OBF_FAIL"));
             } else if (p.exitValue()!= 0) {
                 throw new IOException(ToolkitResources.
                                       getString("OBF_FAIL"));
             } else if (verbose) {
                 System.out.println("The obfuscation succeeded !");
             }
        } catch(InterruptedException e) {
            debug.exception(1, e);
            Debug.warning(e.toString());
        } finally {
            // Runs even on failure, so a partial output jar can still overwrite lastOne.
            if (outputJar.exists()) {
                fixManifest(lastOne, outputJar);
                outputJar.delete();
            }
        }
    }

    /**
     *  Copies a jar file without its manifest file
     * @param in input jar file name to be fixed
     * @param out fixed jar file
     * @throws IOException
     */
    void deleteManifest(String in, File out) throws IOException {
        JarFile inputJar;
        JarOutputStream outputJar;
        byte buf[] = new byte[1024];
        try {
            inputJar = new JarFile(new File(in));
               outputJar = new JarOutputStream(new FileOutputStream(out));
             Enumeration e = inputJar.entries();
             while (e.hasMoreElements()) {
                String next = e.nextElement().toString();
                // The manifest is dropped and restored afterwards by fixManifest.
                if (next.equals("META-INF/MANIFEST.MF")) {
                    continue;
                } else {
                    // Fresh entries are created, so original timestamps and compression settings
                    // are not carried over.
                    outputJar.putNextEntry(new JarEntry(next));
                    InputStream input =
                        inputJar.getInputStream(inputJar.getEntry(next));
                    int len=0;
                    while ((len=input.read(buf)) > 0) {
                        outputJar.write(buf, 0, len);
                    }
                    input.close();
                    outputJar.closeEntry();
                }
            }
            outputJar.close();
            inputJar.close();
        } catch(IOException e){
            debug.exception(1, e);
            Debug.warning(e.toString());
            throw new IOException(ToolkitResources.
                                  getString("OBF_FAIL"));
        }
    }

    /**
     * Used to return the manifest file which was removed for RetroGuard
     * to do its job
     *
     * @param oldJar the oldJar
     * @param obfJar the obfJar
     * @throws IOException
     */
    private void fixManifest(File oldJar, File obfJar) throws IOException {
        JarFile inputJar = null;
        JarOutputStream outputJar = null;
        FileInputStream manifest = null;
        byte buf[] = new byte[1024];
        try {
            inputJar = new JarFile(obfJar);
            manifest = new FileInputStream(Obfuscate.manifestFile);
            outputJar = new JarOutputStream(new FileOutputStream(oldJar));
            // The manifest is written as the first entry, where JarInputStream looks for it.
            outputJar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            int len=0;
            while ((len=manifest.read(buf)) > 0) {
                outputJar.write(buf, 0, len);
            }
            manifest.close();
            outputJar.closeEntry();
            Enumeration e = inputJar.entries();
            while (e.hasMoreElements()) {
                String next = e.nextElement().toString();
                if (next.equals("META-INF/MANIFEST.MF")) {
                    continue;
                } else {
                    outputJar.putNextEntry(new JarEntry(next));
                    InputStream input =
                        inputJar.getInputStream(inputJar.getEntry(next));
                    len=0;
                    while ((len=input.read(buf)) > 0) {
                        outputJar.write(buf, 0, len);
                    }
                    input.close();
                    outputJar.closeEntry();
                }
            }
            outputJar.close();
            inputJar.close();
        } catch(IOException e){
            debug.exception(1, e);
            // The cause is logged and replaced by the generic OBF_FAIL message; streams opened
            // before the failure stay open.
            throw new IOException(ToolkitResources.
                                  getString("OBF_FAIL"));
        }
   }

    /**
     * Returns a <code>Class</code> object representing the class or interface
     * with the specified name, as specified by Class#forName(String)<br>
     *
     * @param name The fully qualified name of the desired class
     * @return Class a <code>Class</code> object representing the class or
     *         interface with the specified name if so
     * @exception NoClassDefFoundError if the class cannot be located by the
     *            specified class loader
     */
    static Class classForName(String name) {
        try {
           return Class.forName(name);
        } catch(ClassNotFoundException e) {
           throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
