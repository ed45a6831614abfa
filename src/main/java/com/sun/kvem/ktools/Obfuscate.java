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
import java.lang.reflect.Constructor;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * This class manages the invocation of an obfuscator. It locates the obfuscator
 * (via a property), checks if classpath, jar file, obfuscation
 * scripts and other required information are available and then invokes an
 * obfuscator.
 */
public class Obfuscate {

    private static final Debug debug = Debug.create(Obfuscate.class);

    // Property key for the obfuscator's location
    public static final String OBF_RUNNER_PATH = "obfuscator.runner.classpath";

    // Property key for the obfuscator's classname
    public static final String RUNNER_CLASS    = "obfuscator.runner.class.name";

    static Obfuscator obfuscator = null;

    private        static  File jarFilename;
    public  static  String  jarName;
    private static File jarFileObfuscated;
    private               File    jadFilename;

    public  static File    manifestFile;
    private               boolean batch = false;

    private               File projectDir;

    private static String classPath;
    private               String  emptyAPI;

    private final File tmpClassDir;
    private final File classDir;

    /**
     * Constructor
     *
     * @param batch        true when running without the GUI
     * @param classPath    Classpath. Optional
     * @param emptyAPI     Path to empty api; will only be supplied if classpath
     *                     isn't. Optional
     * @param jadFilename  JAD file
     * @param jarFilename  JAR file
     * @param manifestFile MANIFEST file
     */
    Obfuscate(boolean batch, String classPath, String emptyAPI, File jadFilename, File jarFilename, File manifestFile) throws IOException {
        // The project directory is the parent of the folder holding the JAD file; the script,
        // tmpclasses and classes all live under it.
        this.projectDir = new File(jadFilename.getParentFile().getParent());

        this.manifestFile = manifestFile;

        this.jadFilename = jadFilename;

        // put build's objects (classes and obf script) for preverified
        tmpClassDir = new File(jadFilename.getParentFile().getParent(),"tmpclasses");
        classDir = new File(jadFilename.getParentFile().getParent(),"classes");

        this.jarFilename = jarFilename;
        this.jarName=(jarFilename.getPath()).substring((jarFilename.getPath()).lastIndexOf(File.separator)+1);
        String tempdir=System.getProperty("java.io.tmpdir");
        this.jarFileObfuscated =  new File(tempdir,this.jarName);

        this.batch = batch;

        this.classPath = classPath;

        this.emptyAPI = emptyAPI;

        // Must run last: createScriptFile reads the JAR paths and classpath through the static
        // getters, so those fields have to be set first.
        initObfClass();
    }

    /**
     * Does the obfuscation
     *
     * @throws ExecutionException
     * @throws InterruptedException
     */
    void obfuscation() throws ExecutionException, InterruptedException, IOException {

        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString("OBFUSCATING"), 60);
        }

        run();

    }

    /**
     * There are really two ways we can setup to run the program. Given the path
     * to the location and the classname of the program we will run; we can use
     * a URLClassLoader and instantiate the class or we can use the runtime.
     */
    public void initObfClass()
        throws IOException {

        String classname =

            Resources.getResources().getProperty(RUNNER_CLASS);

        if (classname == null) {
            System.out.println(ToolkitResources.getString("SPECIFIED_OBFCLASS"));

            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }

        // get the path from resources...
        String path = Resources.getResources().getProperty(OBF_RUNNER_PATH);

        if (path == null) {
            System.out.println(ToolkitResources.getString("SPECIFIED_OBFCLASS"));

            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }

        File classpath = new File(path);

        if (!classpath.isAbsolute()) {
            classpath = new File(ToolkitDirs.HOME, path);
        }

        // A missing path only prints a message; loading then fails in loadClass and raises the
        // IOException there.
        if (!classpath.exists()) {
            System.out.println(ToolkitResources.getString("CANOT_FIND_PATH") + "\n" + path);
        }

        // load the obfuscator runner class
        obfuscator = loadClass(classname);

        // create the script file
        obfuscator.createScriptFile(jadFilename, projectDir);
    }

    /**
     * Takes the first public constructor and calls it with no arguments, so the runner class needs
     * exactly one public no-argument constructor.
     */
    private Obfuscator loadClass(String classname)
        throws IOException {

        try {
            ClassLoader loader = makeClassLoader();
            Class cl = loader.loadClass(classname);

            Constructor ct = cl.getConstructors()[0]; // assume only one.

            return (Obfuscator) ct.newInstance();
        }
        catch (Exception e) {
            System.out.println(ToolkitResources.getString("CANOT_LOAD_OBF_CLASS") + "\n" + classname);
            debug.exception(1, e);
            debug.warning(e.toString());

            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }
    }

    private ClassLoader makeClassLoader()
        throws IOException {
        try {

            // A relative value is resolved against ToolkitDirs.HOME, as in initObfClass.
            String path = Resources.getResources().getProperty(OBF_RUNNER_PATH);
            URL[]  urls = new URL[1];

            File classpath = new File(path);

            if (!classpath.isAbsolute()) {
                classpath = new File(ToolkitDirs.HOME, path);
            }

            urls[0] = classpath.toURL();

            return new URLClassLoader(urls);
        }
        catch (MalformedURLException e) {
            System.err.println(e);
            debug.exception(1, e);
            debug.warning(e.toString());

            throw new IOException(ToolkitResources.getString("OBF_FAIL"));
        }
    }

    /**
     * Preverifies the classes of a jar and copies the result over the
     * original jar file.
     *
     * @param inputJar The obfuscated jar file
     */
    private void preverify(File inputJar) throws ExecutionException, InterruptedException {
        if (!inputJar.exists()) {
            return;
        }

        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString("PREVERIFYING"), 75);
        }

        // Both directories are wiped and recreated so stale classes from an earlier build cannot
        // end up in the updated JAR.
        FileUtils.deleteDir(tmpClassDir);
        tmpClassDir.mkdir();
        FileUtils.deleteDir(classDir);
        classDir.mkdir();

        try {
            Jar.extract(inputJar, tmpClassDir);
        }
        catch (IOException e) {
            debug.exception(1, e);
        }

        String configuration = ProjectSettings.getInstance().getConfiguration();
        String[] preverifyArgs = {
            "-nofinalize",
            "-nonative",
            "-classpath",
            classPath,
            "-target",
            configuration,
            "-d",
            classDir.toString(),
            tmpClassDir.toString()
        };
        // For CLDC1.0 "-nofp" is put first, ahead of every other argument, giving ten arguments
        // instead of nine.
        if ( "CLDC1.0".equals( configuration ) )
        {
            String[] orig = preverifyArgs;
            preverifyArgs = new String[ 1 + orig.length ];
            preverifyArgs[ 0 ] = "-nofp";
            System.arraycopy( orig, 0, preverifyArgs, 1, orig.length );
        }

        debug.println(1, "Preverifying with arguments {0}", preverifyArgs);
        boolean threadInterrupted = Preverifier.preverify(preverifyArgs);

        // Preverifier swallows the interrupt, so the flag is set again here for callers further up
        // the stack.
        if ( threadInterrupted )
        {
            Thread.currentThread().interrupt();
        }

        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString("FINISHED_PREVERIFYING"), 85);
        }

        String[] jarArgs = {"uf", inputJar.toString(), "-C", classDir.toString(), "."};
        debug.println(1, "Jarring with arguments {0}", jarArgs);
        Jar.jar(jarArgs);
        // The original JAR is deleted before the copy, so a failed copy leaves no JAR at
        // jarFilename.
        jarFilename.delete();
        try {
            FileUtils.copyFile(inputJar, jarFilename);
        }
        catch (IOException e) {
            debug.warning("The copy of: " + inputJar.toString() + "failed.");
            debug.exception(1, e);
            debug.warning(e.toString());
        }

        inputJar.delete();

        // clean objects built by build
        FileUtils.deleteDir(tmpClassDir);
        tmpClassDir.mkdir();
    }

    // /////////////////////////////////////////////////////////////
    //
    // Obfuscator control methods
    //
    // ////////////////////////////////////////////////////////////
    void run() throws ExecutionException, InterruptedException, IOException {
        obfuscator.run(jarFileObfuscated, ToolkitDirs.BIN, ToolkitDirs.LIB, jarFilename.toString(),
            projectDir.toString(), classPath, emptyAPI);
        preverify(jarFileObfuscated);
        System.out.println(ToolkitResources.getString("WROTE") + " " + jarFilename);


    }


    public static String getClassPath() {
        return classPath;
    }

    public static File getJarFile() {return jarFilename; }

    public static File getjarFileObfuscated() { return jarFileObfuscated; }

    public static Obfuscator getObfuscator() { return obfuscator; }
}
