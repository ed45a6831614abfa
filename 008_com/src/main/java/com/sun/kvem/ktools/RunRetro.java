package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Obfuscator;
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
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

/**
 * A simple concrete retroguard implementation. This class 
 * use the kvem retroguard.jar to run the obfuscation process and
 * support the customization of a retroguard script file using a user 
 * defined one named by the obfuscate.script.name property.
 */
public class RunRetro implements Obfuscator {

    /**
     * This string denote the name of the retroguard script file
     */
    private static final String SCRIPT_RGS = "script.rgs";

    /**
     * This string represent the key for a retroguard script file
     * The user can specify a different name for this file ( in the properties)
     */
    private static final String USER_SCRIPT = "obfuscate.script.name";

    /**
     * Debug attr
     */
    private static final Debug debug = Debug.create(RunRetro.class);

    /**
     * User retroguad script file
     */
    private static final String userScript = Resources.getResources().getProperty(USER_SCRIPT);

    // print a success message after obfuscation
    private static final boolean verbose =
        Resources.getResources().getBoolean("verbose", false);

    /**
     * creates the script.rgs file to be used by the JAR_OBFUSCATOR.
     * The user can define a non default name to the retroguard script file
     * using the properties
     * @param jadFile the jad file listing the MIDlets
     * @param projectDir the project directory
     */
    public void createScriptFile(File jadFile, File projectDir) {
        FileOutputStream out = null;
        try {
            PropertiesFile app = new PropertiesFile(jadFile);
            Properties props = app.getProperties();
            // create the script file
            File scriptFile = new File(projectDir, SCRIPT_RGS);
            // init with the user script if provided
            if (userScript!=null && userScript.trim().length()!=0 ){
                // A user script is looked up relative to the project directory; if it is missing
                // the default empty script is used without warning.
                File f = new File(projectDir, userScript);
                if ( f.exists() ){
                    FileUtils.copyFile(f,scriptFile);
                    // Opened in append mode so the keep statements follow the copied user script
                    // instead of replacing it.
                    out = new FileOutputStream(scriptFile.toString(), true);
                }
            }
            if ( out==null )
               out = new FileOutputStream(scriptFile.toString());
            for (Iterator i = props.keySet().iterator(); i.hasNext(); ) {
                String name = (String)i.next();
                // if the attribute is a MIDlet-<n> entry add a keep statement
                // for its class in the script file
                if ( name.startsWith("MIDlet-")){
                    try {
                        // only numbered MIDlet attributes are accepted
                        Integer.parseInt(name.substring("MIDlet-".length()), 10);
                        // The class is taken from after the last comma plus one space, e.g. "App,
                        // /i.png, com.x.Main" gives "com/x/Main"; without that space the first
                        // character is lost.
                        String code = props.getProperty(name).substring(props.getProperty(name).lastIndexOf(",")+2).replace('.','/');
                        try {

                            out.write((".class "+code+ "\n").getBytes());
                            
                        }catch (IOException ioe) {
                            debug.warning(ToolkitResources.getString("WRITE_SCRIPT_PROBLEM") +
                                          "\n" + scriptFile.toString());
                            debug.exception(1, ioe);
                            // Stops at the first write failure; the finally block still closes the
                            // file and the script stays partial.
                            return ;
                        }
                    }catch (NumberFormatException e) {}
                    
                }
            }            
        } catch (FileNotFoundException fnfe) {
            debug.exception(1, fnfe);
            debug.warning(fnfe.toString());
        } catch (SecurityException se) {
            debug.exception(1, se);
            debug.warning(se.toString());
        }catch (IOException ioe) {
            debug.exception(1, ioe);
            debug.warning(ioe.toString());
        } finally {
            try {
               if (out != null) {
                   out.close();
               }
            } catch (IOException ioe) {
               debug.exception(1, ioe);
               debug.warning(ioe.toString());
            }
        }
    }

    /**
     * runs the obfuscation RGS process
     * @param jar the obfuscated jar file path to be created
     * @param projectDir project Sources directory
     * @param inputJarName The unobfuscated jar file name
     * @param classPath the class path to use
     */
    public void run(File jar, String binDir, String libDir, String inputJarName,
            String projectDir, String classPath, String emptyApiLocation) throws IOException {
        // retrieve the java tmpdir
        String tmpDir = System.getProperty("java.io.tmpdir");
        // get thr basemost name of the file
        String name = inputJarName.substring(inputJarName.lastIndexOf(File.separator)+1);
        // now make the stripped name of file in the tmp dir
        File inputJar = new File(tmpDir, name);
        //Deletes the manifiest form the inputJar file
        deleteManifest(inputJarName, inputJar);
        // output obfuscated jar file path
        File outputJar = new File(tmpDir, "AfterObf.jar");
        // get the retroguard java process
        String java = System.getProperty("java.home") +
            File.separator + "bin" + File.separator + "java";
        // the retroguard command line
        String[] args = { java, "-classpath", binDir + "retroguard.jar" +
                          File.pathSeparator + 
                          emptyApiLocation,
                          "RetroGuard", inputJar.toString(),
                          outputJar.toString(), projectDir + File.separator + SCRIPT_RGS,
                          projectDir  + File.separator + "retroguard.log" };
        // The script and log paths are inside the project directory; createScriptFile must have
        // written script.rgs there first.
        debug.println(1, "Obfuscating with arguments {0}", args);
        // make few checks
        if (!(new File(binDir, "retroguard.jar")).exists()) {
            System.out.println(ToolkitResources.getString("RETROGUARD_JAR_MISSING"));
        }
        StringTokenizer st = new StringTokenizer(emptyApiLocation, File.pathSeparator);
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            if ( !(new File(token).exists())) {
                System.out.println(ToolkitResources.getString("FILE_MISSING") +
                                   token);
            }
        }
        try {
            Process process = Runtime.getRuntime().exec(args);
            InputStream inputStream = process.getInputStream();
            StreamCopier inputCopier = new StreamCopier(inputStream,
                    System.out);
            Thread inputThread = new Thread(inputCopier);
            inputThread.start();

            ByteArrayOutputStream outputStream =
                new ByteArrayOutputStream();

            StreamCopier outputCopier =
                new StreamCopier(process.getErrorStream(), outputStream);
            Thread outputThread = new Thread(outputCopier);
            outputThread.start();

            // wait for the retroguard.jar process to finish
            process.waitFor();
            // Any text on standard error counts as failure even when the exit code is 0.
            if (outputStream.size() > 0) {
                String text = outputStream.toString();
                System.err.print(text);
                if (!text.endsWith("\n")) {
                    System.out.println();
                }
                // This throw still passes through finally, which may write the jar from a partial
                // output.
                throw new IOException(ToolkitResources.getString("OBF_FAIL"));
            } else {
                if (process.exitValue() != 0) {
                    throw new IOException(ToolkitResources.getString("OBF_FAIL"));
                }
                else {
                    if (verbose) System.out.println("The obfuscation succeeded !");
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is only logged, so the method returns without an error even
            // though the outcome is unknown.
            debug.exception(1, e);
            debug.warning(e.toString());
        } finally {
            // put back the manifest in the output obfuscated file.
            if (outputJar.exists()){
                // Only after fixManifest does the jar given by the caller exist; without outputJar
                // it is never created and preverify skips it.
                fixManifest(jar, outputJar);
                // get rid of the obfuscated outputfile
                outputJar.delete();
            }
        }

    }


    /**
     * Creates a clone of the input jar file but without
     * a manifest file
     */
    void deleteManifest(String inputJar, File tempJar) throws IOException{
        JarFile jar = null;
        JarOutputStream jout = null;
        byte[] buf = new byte[1024];

        try{
            jar = new JarFile(new File(inputJar));
            jout = new JarOutputStream(new FileOutputStream(tempJar));

            Enumeration e = jar.entries();
            while (e.hasMoreElements()) {
                String name = e.nextElement().toString();
                if (name.equals(JarFile.MANIFEST_NAME))
                    continue;
                jout.putNextEntry(new JarEntry(name));
                InputStream in = jar.getInputStream(jar.getEntry(name));
                int l;
                // A read of 0 also ends the copy, which for stream input only happens at end of
                // data.
                while ((l = in.read(buf)) > 0)
                    jout.write(buf, 0, l);
                in.close();
                jout.closeEntry();
            }
        }catch(IOException ioe){
            debug.exception(1, ioe);
            debug.warning(ioe.toString());
            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        } finally{
            try{
                if (jout != null)
                    jout.close();
            } finally {
                if (jar != null)
                    jar.close();
            }
        }
    }
    /**
     * fixes the manifest form the original one.
     * @param ouputJar the jar file to be written
     * @param inputJar the obfuscated jar file without manifest
     */
    private void fixManifest(File ouputJar, File inputJar)
        throws IOException {
        // write the original manifest, then copy the other entries of the input
        JarOutputStream jout = null;
        JarFile jar = null;
        InputStream in = null;
        try {

            byte[] buf = new byte[1024];
            jar = new JarFile(inputJar);

            // retrieve the manifest from the original file
            InputStream imf = new FileInputStream(Obfuscate.manifestFile);

            jout = new JarOutputStream(new FileOutputStream(ouputJar));

            // The manifest is written as the first entry, as JarInputStream expects.
            jout.putNextEntry(new JarEntry(JarFile.MANIFEST_NAME));
            int l;
            while ((l = imf.read(buf)) > 0)
                jout.write(buf, 0, l);
            imf.close();
            jout.closeEntry();

            Enumeration e = jar.entries();
            while (e.hasMoreElements()) {
                String name = e.nextElement().toString();
                if (name.equals(JarFile.MANIFEST_NAME))
                    continue;
                jout.putNextEntry(new JarEntry(name));
                in = jar.getInputStream(jar.getEntry(name));
                while ((l = in.read(buf)) > 0)
                    jout.write(buf, 0, l);
                in.close();
                jout.closeEntry();
            }
        } catch (IOException e) {
            debug.exception(1, e);
            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }finally {
            try {
                if (jout != null) {
                    jout.close();
                }
            } finally {
                if (jar != null) {
                    jar.close();
                }
            }
        }
    }

}
