package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Obfuscator;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.StreamCopier;
import com.sun.kvem.util.ToolkitResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RunPro implements Obfuscator {

    private final static String SCRIPT_SUFFIX = ".pro";

    private final static String USER_SCRIPT = "obfuscate.script.name";
    private static final Debug debug = Debug.create(RunPro.class);

    // the obfuscation script
    private File proScript ;


    /**
     * This is read once, when the class loads, and resolved against the project directory passed
     * to createScriptFile.
     */
    private static final String userScript   = Resources.getResources().getProperty(USER_SCRIPT);
    private static final String PROGUARD_JAR = "proguard.jar";
    private static final boolean verbose =
        Resources.getResources().getBoolean("verbose", false);

    // ~ Methods
    // ////////////////////////////////////////////////////////////////////////

    /**
     * @see com.sun.kvem.environment.Obfuscator#createScriptFile
     */
    //the following method is open
    //for FileNotFoundException -- dealt with
    //for IOException -- dealt with
    public void createScriptFile(File jadFilename, File dir) {
        try {

            // A blank or whitespace-only name is ignored. A name whose file does not exist falls
            // through to the generated default script.
            if(userScript != null && !userScript.trim().equals("")) {
                File fileUserScript = new File(dir, userScript);

                if(fileUserScript.exists()) {
                    proScript = fileUserScript;
                }
            }

            // If proScript is already set on this instance, nothing is regenerated.
            if(proScript == null) {
                // The script is named after the last path element of dir, so /work/Demo gives
                // /work/Demo/Demo.pro. createNewFile does nothing if the file exists, and
                // FileOutputStream truncates it, so the default script is rewritten on every
                // build.
                proScript = new File(dir,dir.toString().substring(dir.toString().lastIndexOf(File.separator)+1)+ ".pro");
                proScript.createNewFile();

                FileOutputStream outputStreamProScript = new FileOutputStream(proScript.toString());
                try {
                    List scriptLines = new ArrayList(5);
                    scriptLines.add("-libraryjars " + Obfuscate.getClassPath());

                    scriptLines.add("-injars " + Obfuscate.getJarFile().toString());

                    scriptLines.add("-outjar " + Obfuscate.getjarFileObfuscated().toString());

                    // Public MIDlet subclasses keep their names, so the class names listed for the
                    // application still resolve after renaming.
                    scriptLines.add("-keep public class * extends javax.microedition.midlet.MIDlet ");
                    if (System.getProperty("os.name").toLowerCase().startsWith("windows")) { // case-sensitive file names are not available on all OSes
                        scriptLines.add("-dontusemixedcaseclassnames");
                    }

                    Iterator scriptLinesIterator = scriptLines.iterator();

                    while (scriptLinesIterator.hasNext() == true) {
                        try {
                            String s = (String) scriptLinesIterator.next();
                            // The bytes use the platform default charset, with one option per
                            // line.
                            outputStreamProScript.write((s+"\n").getBytes());

                        }
                        catch (IOException e) {
                            // The first failed write stops the loop and leaves a partial script.
                            // The finally block still closes the stream.
                            debug.warning(ToolkitResources.getString("WRITE_SCRIPT_PROBLEM") + "\n" + proScript.toString());
                            debug.exception(1, e);
                            break;
                        }
                    }
                }
                finally {
                    outputStreamProScript.close();
                }
            }

        }
        catch (Exception ex) {
            // Failures are only logged, never rethrown, so run proceeds with whatever proScript
            // holds.
            debug.exception(1, ex);
            debug.warning(ex.toString());
        }
    }

    /**
     * @see com.sun.kvem.environment.Obfuscator#run
     */
    public void run(File outJarName, String binPath, String jarLibPath, String jarPath, String dirName, String classPath, String emptyAPIPath)
        throws IOException {

        File proguardJarFile = new File(binPath, PROGUARD_JAR);
        if (!proguardJarFile.exists()){
            System.out.println(ToolkitResources.getString("PROGUARD_JAR_MISSING"));
            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }

        String javaPath = System.getProperty("java.home");

        // This uses the java launcher of the JVM that is currently running.
        String java = javaPath + File.separator + "bin" + File.separator + "java" ;

        // java -jar proguard.jar @project.pro
        String[] args = {java ,
                         "-jar",
                         proguardJarFile.toString(),
                         "@" + proScript.toString()
                        };
        debug.println(1, "Obfuscating with arguments {0}", args);
        try
        {
            Process emulator = Runtime.getRuntime().exec(args);

            (new Thread(new StreamCopier(emulator.getInputStream(), System.out))).start();

            // Standard error is buffered rather than streamed, so it can be printed as a single
            // block after the process ends.
            ByteArrayOutputStream error = new ByteArrayOutputStream();

            (new Thread(new StreamCopier(emulator.getErrorStream(), error))).start();

            // The return value is ignored here; exitValue below supplies the exit code instead.
            emulator.waitFor();

            if (error.size() > 0)
            {
                String stringError = error.toString();
                System.err.print(stringError);

                if (!stringError.endsWith("\n")) {
                    System.out.println(); // to soften the impact.
                }
            }

            if (emulator.exitValue() != 0)
            {
                throw new IOException(ToolkitResources.getString("OBF_FAIL"));
            }
            else {
                if (verbose) {
                    System.out.println("The obfuscation succeeded !");
                }
            }
        }
        catch (InterruptedException e)
        {
            debug.exception(1, e);
            debug.warning(e.toString());
        }

    }
}
