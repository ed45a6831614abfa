package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.Obfuscator;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.toolbar.MainWindow;
import com.sun.kvem.toolbar.ProjectSettings;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class allows for a generic obfuscation process of an already built jar file.
 *
 * The obfuscator runner is configured by the following properties:
 *  obfuscator.runner.class.name (the runner class, implementing Obfuscator)
 *  obfuscator.runner.classpath (path to the runner classes)
 */
public class Obfuscate {

    private static final Debug debug = Debug.create(Obfuscate.class);

    /**
     * Property that define the path of the runner object
     */
    public static final String OBF_RUNNER_PATH = "obfuscator.runner.classpath";
    public static final String RUNNER_CLASS = "obfuscator.runner.class.name";

    // This is the obfuscator instance used to obfuscate the jarFile
    static Obfuscator obfuscator = null;

    // The Jar file to obfuscate
    private static File jarFilename;

    // the jar file name
    public static String jarName;

    // The obfuscated jar path in the java temp directory
    private static File jarFileObfuscated;

    //The name of the jad file for the application
    private File jadFilename;

    // The name of the manifest file containing the jar's original manifest
    public static File manifestFile;

    // batch mode: no build progress updates in the main window
     private boolean batch = false;

    // Project directory
    private  File projectDir;

    // The class path used
    private static String classPath;

    // the empty API path passed to the obfuscator
    private String emptyAPI;

    // Temp class directory
    private final File tmpClassDir;
    // preverified class directory
    private final File classDir;

    /**
     * Instantiate the class with the lib files to add, the jad file to get the MIDlets as
     * keep classes, the jar file to extract the resources and the jar file to obfuscate.
     */
    Obfuscate(boolean batch, String classPath, String emptyAPI, File jadFilename, File jarFilename, File manifestFile) throws IOException {
        // The project directory is two levels above the jad file, e.g. "/p/bin/app.jad" gives
        // "/p"; the jad must sit inside a subdirectory or getParentFile().getParent() yields null.
        this.projectDir     = new File(jadFilename.getParentFile().getParent());
        // These fields are static although assigned through this, so a second instance overwrites
        // the jar, manifest and class path seen by every other instance and by RunRetro.
        this.manifestFile   = manifestFile;
        this.jadFilename    = jadFilename;
        this.tmpClassDir    = new File(jadFilename.getParentFile().getParent(), "tmpclasses");
        this.classDir      = new File(jadFilename.getParentFile().getParent(), "classes");
        this.jarFilename    = jarFilename;
        // The jar name is the last path segment, e.g. "/p/bin/app.jar" gives "app.jar"; only
        // File.separator is searched, so a path using the other separator keeps its directories.
        this.jarName        = jarFilename.getPath().substring(jarFilename.getPath().lastIndexOf(File.separator)+1);
        String p = System.getProperty("java.io.tmpdir");
        this.jarFileObfuscated = new File(p, jarName);

        // true if no build progress updates should be shown
        this.batch = batch;
        // the class path used
        this.classPath = classPath;
        // the emptyAPI path
        this.emptyAPI = emptyAPI;
        // Must run last: it calls createScriptFile with jadFilename and projectDir, which are only
        // set above.
        initObfClass();
    }


    /**
     * Main obfuscator method
     * Updates the build progress and runs the obfuscation.
     */
    void obfuscation() throws ExecutionException, InterruptedException, IOException{
        // Progress 60 here, then 75 and 85 in preverify; batch mode skips the main window
        // entirely.
        if ( !batch )
            MainWindow.updateBuildProgress(ToolkitResources.getString("OBFUSCATING"),60);
        run();
    }


    /**
     * Init the ObfClasse Object to be used to obfuscate the jarFile
     * obfuscator.runner.classpath is the Path of the lib used
     */
    public void initObfClass() throws IOException{
        // Both properties are required; either one missing stops the build with an IOException
        // before any class is loaded.
        String classname  = Resources.getResources().getProperty(RUNNER_CLASS);
        if (classname == null) {
            System.out.println(ToolkitResources.getString("SPECIFIED_OBFCLASS"));
            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }
        String cpt = Resources.getResources().getProperty(OBF_RUNNER_PATH);
            if (cpt == null) {
                System.out.println(ToolkitResources.getString("SPECIFIED_OBFCLASS"));
                throw new IOException(ToolkitResources.getString("OBF_FAIL"));
            }
            File f = new File(cpt);
            if (!f.isAbsolute()) {
                f = new File(ToolkitDirs.HOME, cpt);
            }
            // A missing runner path is only reported, not fatal; loadClass will then fail with its
            // own error.
            if (!f.exists()) {
                System.out.println(ToolkitResources.getString("CANOT_FIND_PATH") +
                                   "\n" + cpt);
            }
        // Loading resolves a relative path against the toolkit home, as checked above.
        this.obfuscator = loadClass(classname);

        //Creates the script file used by the obfuscator
        // @projectDir: Projet path
        // @jadFile: The file containing the manifest attributes of that application
        this.obfuscator.createScriptFile(jadFilename, projectDir);
    }

    /**
     * Load a class by string
     * @param name The class name
     * @return The loaded class
     */
    private Obfuscator loadClass(String name) throws IOException {
        try {
            return (Obfuscator)makeClassLoader().loadClass(name).getConstructors()[0].newInstance();
        } catch (Exception e) {
            System.out.println(ToolkitResources.getString("CANOT_LOAD_OBF_CLASS") +
                               "\n" + name);
            debug.exception(1, e);
            debug.warning(e.toString());
            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }
    }

    /**
     * Make a class loader that loads from the class path specified.
     */
    private ClassLoader makeClassLoader() throws IOException {
        try {
            String property = Resources.getResources().getProperty(OBF_RUNNER_PATH);
            URL classpath[] = new URL[1];
            // A directory URL only loads classes when it ends in a slash, which File.toURL adds
            // only for an existing directory.
            File runnerPath = new File(property);
            if (!runnerPath.isAbsolute()) {
                runnerPath = new File(ToolkitDirs.HOME, property);
            }
            classpath[0] = runnerPath.toURL();

            return new URLClassLoader(classpath);
        } catch (MalformedURLException mue) {
            System.err.println(mue);
            debug.exception(1, mue);
            debug.warning(mue.toString());
            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }
    }


    /**
     * preverify the obfuscated jar file
     */
    private void preverify(File jar) throws ExecutionException, InterruptedException {
        if (!jar.exists()) {
            return;
        }

        if ( !batch )
            MainWindow.updateBuildProgress(ToolkitResources.getString("PREVERIFYING"),75);

        // Both directories are emptied first so stale classes from an earlier build are not
        // preverified or packed.
        FileUtils.deleteDir(tmpClassDir);
        tmpClassDir.mkdir();
        FileUtils.deleteDir(classDir);
        classDir.mkdir();
        try {
            // An extraction failure is only logged; preverification then runs on whatever was
            // extracted.
            Jar.extract(jar, tmpClassDir);
        } catch (java.io.IOException exception) {
            debug.exception(1, exception);
        }


        // prepare preverifier commands
        String configuration = ProjectSettings.getInstance().getConfiguration();
        // The input directory must be the last argument.
        String[] args = new String[] { "-nofinalize", "-nonative",
                                       "-classpath", classPath, "-target", configuration, "-d", 
                                       classDir.toString(), tmpClassDir.toString() };
        // if CLDC1.0 is specified the options should be different!!!!!
        if ("CLDC1.0".equals(configuration) )  {
            String[] tmp = args;
            args = new String[ 1 + tmp.length ];
            args[ 0 ] = "-nofp";
            System.arraycopy(tmp , 0, args, 1, tmp.length);
        }
        debug.println(1, "Preverifying with arguments {0}", args);
        if (Preverifier.preverify(args)) {
            // A true result means the wait was interrupted; the flag is restored so the caller can
            // still see it.
            Thread.currentThread().interrupt();
        }

     
        if ( !batch )
            MainWindow.updateBuildProgress(ToolkitResources.getString("FINISHED_PREVERIFYING"),85);

      
        // Add the preverified class to the jar by using the
        // Jar funtion 
        String[] argsJarring = new String[] { "uf", jar.toString(), "-C",classDir.toString(), "." };
        debug.println(1, "Jarring with arguments {0}", argsJarring);
        Jar.jar(argsJarring);
            
        // Finally copy from the jarFileObfuscated to the jarFileName
        jarFilename.delete();
        // The original jar is already deleted, so a failed copy leaves no jar at jarFilename; the
        // failure is only logged.
        try{
            FileUtils.copyFile(jar, jarFilename);
        }catch(java.io.IOException e){
               debug.warning("The copy of: "+jar.toString()+"failed.");
               debug.exception(1, e);
               debug.warning(e.toString());
        }

        jar.delete();


        // tmpClassDir is recreated empty, while classDir keeps the preverified classes.
        FileUtils.deleteDir(tmpClassDir);
        tmpClassDir.mkdir();
    }

    /**
     * runs the jar obfuscation process
     */
    void run() throws ExecutionException, InterruptedException, IOException {
        // obfuscate using the obfuscator runner
        obfuscator.run(jarFileObfuscated, 
                       ToolkitDirs.BIN,
                       ToolkitDirs.LIB,
                       jarFilename.toString(),
                       projectDir.toString(),
                       classPath,
                       emptyAPI
                       );
        // now preverify the obfuscated jar file
        preverify(jarFileObfuscated);
        // Now the jar is obfuscated and preverified and stored under jarFilename
        System.out.println(ToolkitResources.getString("WROTE")+" "+jarFilename);
    }

    /**
     * These static getters return whatever the most recently constructed instance set; they stay
     * null before any construction.
     */
    public static String getClassPath(){
        return classPath;
    }

    public static File getJarFile(){
        return jarFilename;
    }

    public static File getjarFileObfuscated(){
        return jarFileObfuscated;
    }

    public static Obfuscator getObfuscator(){
        return obfuscator;
    }

}
