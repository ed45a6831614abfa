package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Obfuscator;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.StreamCopier;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Concrete class of <code>Obfuscator</code> using ProGuard for obfuscation.
 *
 */
public class RunPro implements Obfuscator {
    /**
     * Extension given to the generated default ProGuard script file.
     */
    private static final String SCRIPT_SUFFIX = ".pro";
    private static final String USER_SCRIPT = "obfuscate.script.name";
    private static final Debug debug = Debug.create(RunPro.class);
    private File proScript;
    private static final String userScript = Resources.getResources().getProperty(USER_SCRIPT);
    private static final String PROGUARD_JAR = "proguard.jar";
    private static final boolean verbose = (Resources.getResources().getBoolean("verbose", false));

    /**
     * Creates a script file with the basic ProGuard options, unless a configured
     * user script exists in <code>proScriptDir</code>.
     *
     * @param baseName not used
     * @param proScriptDir directory where the ProGuard script file is looked up or created
     */
    public void createScriptFile(File baseName,
            File proScriptDir) {
        try {
            // A configured user script is used only when it names an existing file in
            // proScriptDir; otherwise a default script is generated.
            if (userScript != null && !userScript.trim().equals("")) {
                File userProguardScript = new File(proScriptDir, userScript);
                if (userProguardScript.exists()) {
                    proScript = userProguardScript;
                }
            }
            // proScript is an instance field, so a script chosen or generated by an earlier call
            // is kept and not regenerated.
            if (proScript == null) {
                // create the name and location of the proguard
                // script file.  The script file resides in the
                // proScriptDir and is named after its last path
                // element with a SCRIPT_SUFFIX extension.
                String pr = proScriptDir.toString();
                // The script is named after the directory's last path element, e.g. proScriptDir
                // "/tmp/obf" gives "/tmp/obf/obf.pro". With no separator, lastIndexOf returns -1
                // and the whole path is used.
                proScript = new File(proScriptDir ,pr.substring(pr.lastIndexOf(File.separator) + 1) + SCRIPT_SUFFIX);
                // createNewFile returns false for an existing file; the stream opened below
                // truncates it either way, so an old default script is overwritten.
                proScript.createNewFile();
                FileOutputStream out = new FileOutputStream(
                        proScript.toString());
                try {
                    List v = new ArrayList(5);
                    v.add("-libraryjars " + Obfuscate.getClassPath());
                    v.add("-injars " + Obfuscate.getJarFile().toString());
                    v.add("-outjar " + Obfuscate.getjarFileObfuscated().toString());
                    v.add("-keep public class * extends javax.microedition.midlet.MIDlet ");
                    // Mixed-case class names are avoided only on Windows, whose case-insensitive
                    // file system could merge class files that differ only in case.
                    if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
                        v.add("-dontusemixedcaseclassnames");
                    }
                    for (Iterator i = v.iterator(); i.hasNext();) {
                        try {
                            String s = i.next().toString();
                            out.write((s + "\n").getBytes());
                        } catch (IOException ie) {
                            debug.warning(ToolkitResources.getString("WRITE_SCRIPT_PROBLEM") + "\n" + proScript.toString());
                            debug.exception(1, ie);
                            // Writing stops at the first failed line, leaving a partial script in
                            // place.
                            break;
                        }
                    }
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            debug.exception(1, e);
            debug.warning(e.toString());
        }
    }
    
    /**
     * Runs ProGuard with the script file.
     *
     * @param mainDir directory containing the ProGuard jar file
     * @exception IOException if the ProGuard jar file is missing or the obfuscation fails.
     */
    public void run(File buildDir,
            String mainDir,
            String outputFile,
            String xArgs,
            String midletClassName,
            String extraPkgs,
            String proExcludeDir) throws IOException {
        // check for existence of proguard jar file
        File proguardJar = new File(mainDir, PROGUARD_JAR);
        // Without the ProGuard jar, a help page is shown before the call fails.
        if (!proguardJar.exists()) {
            // couldn't find the location of the ProGuard jar file
            showURL(new File(ToolkitDirs.LIB + "ObfuscateProguard.html").getPath());
            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }
        String home = System.getProperty("java.home");
        // ProGuard runs on the same Java runtime that runs this tool.
        String progName = home + File.separator + "bin" + File.separator + "java";
        String[] cmdArgs = new String[]{
                    progName,
                    "-jar",
                    proguardJar.toString(),
                    "@" + proScript.toString()
                };
        debug.println(1, "Obfuscating with arguments {0}", cmdArgs);
        try {
            Process p = Runtime.getRuntime().exec(cmdArgs);
            // Standard output and error are drained on separate threads so the child process
            // cannot stall on a full pipe.
            StreamCopier stout = new StreamCopier(p.getInputStream(), System.out);
            Thread stoutt = new Thread(stout);
            stoutt.start();
            
            ByteArrayOutputStream err = new ByteArrayOutputStream();
            StreamCopier sterr = new StreamCopier(p.getErrorStream(), err);
            Thread sterrt = new Thread(sterr);
            sterrt.start();
            
            p.waitFor();
            if (err.size() > 0) {
                String errMsg = err.toString();
                System.err.print(errMsg);
                // Adds a line break when the error text lacks a trailing one, keeping later
                // console output on its own line.
                if (!errMsg.endsWith("\n")) {
                    System.out.println();
                }
            }
            
            // A nonzero exit code is the only failure signal; error output alone does not fail the
            // run.
            if (p.exitValue() != 0) {
                throw new IOException(ToolkitResources.getString("OBF_FAIL"));
            } else {
                if (verbose) {
                    System.out.println("The obfuscation succeeded !");
                }
            }
        } catch (InterruptedException e) {
            // An interrupted wait is logged and not rethrown, so run returns normally.
            debug.exception(1, e);
            debug.warning(e.toString());
        }
    }
  
    private void showURL(String relPath) {
        String os = System.getProperty("os.name");
        // escape '&' for the Windows command shell
        String path = relPath.replaceAll("&", "^&");
        boolean isWindows = (os != null) && os.startsWith("Windows");
        try {
            if (isWindows) {
                // "start" opens the page with the default Windows handler; other systems only
                // print the path.
                String args = "cmd.exe" + " " + "/c" + " " + "start" + " " + path;
                Runtime.getRuntime().exec(args);
            } else {
                System.out.println("Use your browser to access " + path);
            }
        } catch (IOException e) {
            // ignore - nothing we can do at this point
        }
    }
}
