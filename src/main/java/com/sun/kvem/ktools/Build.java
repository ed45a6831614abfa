package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.PropertiesFile;
import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.ToolkitDirs;
import com.sun.kvem.toolbar.BuildSettings;
import com.sun.kvem.toolbar.EAPI;
import com.sun.kvem.toolbar.MainWindow;
import com.sun.kvem.toolbar.ProjectSettings;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Vector;

class Build {
    /**
     * Directory names are resolved against the project directory, which is the parent of the
     * directory holding the JAD file; lib and tmplib are also resolved one level above it.
     */
    public final String SRC_DIR = "src";
    public final String RES_DIR = "res";
    public final String BIN_DIR = "bin";
    public final String LIB_DIR = "lib";
    public final String EXT_DIR = "ext";
    public final String TMPLIB_DIR = "tmplib";
    /**
     * These are the settings loaded from the JAD and manifest in the constructor; jad() sets the
     * JAR size on them and writes them back.
     */
    private final PropertiesFile jad;
    private final File sourceDir;
    private final File resDir;
    private final File tmpClassDir;
    private final File classDir;
    private final File appDir;
    private final File libDir;
    private final File plgDir;
    private final File extDir;
    private final File tmplibDir;
    private final File genericLibDir;
    private final File genericTmplibDir;
    /**
     * This field is not final because the constructor replaces it when the given name has no
     * extension.
     */
    private File jadFilename;
    private final File jarFilename;
    private final String classPath;
    private final String encoding;
    private File manifestFile;

    private static final Debug debug = Debug.create(Build.class);
    private boolean verbose = Resources.getResources().getBoolean("verbose", false);

    /**
     * The flag is static, so the most recently constructed Build decides it for every instance;
     * the three-argument constructor resets it to false.
     */
    public static boolean obfuscate = false;
    public String emptyAPI;

    /**
     * True only when the system property ktools.batch equals "true"; it suppresses every
     * MainWindow progress update in this class.
     */
    private boolean batch = false;
    private boolean deploy;

    Build(File jadFilename, String classPath, boolean deploy) throws IOException {
        this(jadFilename, classPath, deploy, false, null, null);
    }

    Build(File jadFilename, String classPath, boolean deploy, boolean obfuscate, String emptyAPI, String encoding) throws IOException {
        this.jadFilename = jadFilename;
        this.classPath = classPath;
        this.deploy = deploy;
        Build.obfuscate = obfuscate;
        this.emptyAPI = emptyAPI;
        this.encoding = encoding;

        // For example, /apps/Demo/bin/Demo.jad gives /apps/Demo/src, /apps/Demo/res and
        // /apps/Demo/bin.
        sourceDir = new File(jadFilename.getParentFile().getParent(), SRC_DIR);
        resDir = new File(jadFilename.getParentFile().getParent(), RES_DIR);
        appDir = new File(jadFilename.getParentFile().getParent(), BIN_DIR);

        // Directory where library files are placed
        libDir = new File(jadFilename.getParentFile().getParent(), LIB_DIR);
        plgDir = new File(ToolkitDirs.API);
        extDir = new File(EAPI.DEFAULT_EAPI_DIRECTORY);
        tmplibDir = new File(jadFilename.getParentFile().getParent(), TMPLIB_DIR);
        
        // Generic libraries are stored in libs for both environments.
        // Consequently generic tmplibs are stored for both environments.
        genericLibDir = new File(jadFilename.getParentFile().getParentFile().getParent(), LIB_DIR);
        genericTmplibDir = new File(jadFilename.getParentFile().getParentFile().getParent(), TMPLIB_DIR);
        batch = "true".equals(System.getProperty("ktools.batch"));
        appDir.mkdirs();
        String name = jadFilename.getName();
        int lastIndexOf = name.lastIndexOf(".");

        // If the jadFilename doesn't have an extension, then explicitly
        // add the .jad to its name
        if (lastIndexOf < 0) {
            this.jadFilename = new File(appDir, name + ".jad");
        }

        this.manifestFile = new File(appDir, "MANIFEST.MF");
        jad = BuildSettings.getInstance().load(jadFilename, this.manifestFile);
        // The text before the last dot is kept: Demo.jad gives bin/Demo.jar, and a name with no
        // dot is used whole.
        jarFilename = new File(appDir,
            (lastIndexOf < 0 ? name : name.substring(0, lastIndexOf)) + ".jar");
        // Both output directories are created up front; the compiler writes into tmpclasses and
        // the preverifier writes from there into classes.
        tmpClassDir = new File(jadFilename.getParentFile().getParent(), "tmpclasses");
        classDir = new File(jadFilename.getParentFile().getParent(), "classes");
        tmpClassDir.mkdirs();    
        classDir.mkdirs();
    }

    /**
     * preverifyLibs must run first, because compile and preverify put the jars found in both
     * tmplib directories on their classpaths. jad() runs last, because it records the final JAR
     * length.
     */
    void build() throws ExecutionException,
        InterruptedException {
        preverifyLibs();
        compile();

        // Classes of deploy builds that get obfuscated are not
        // preverified here.
        if (!deploy || !obfuscate) { 
            preverify();
        }

        if (deploy) {
            jar();

            // Obfuscate the deploy target if obfuscation is enabled.
            if (obfuscate) {
                try {
                    new Obfuscate(batch, classPath, emptyAPI,
                        jadFilename, jarFilename, manifestFile).obfuscation();
                } catch (IOException e) {
                    throw new ExecutionException(e.getMessage());
                }
            } 

            jad();
        }
    }

    /**
     * This is parsed from the project property "eapi" by compile() and preverify(). jar() reads
     * it, so jar() depends on compile() having run first in the same instance.
     */
    Vector eapiLibraries = null;
    void compile() throws ExecutionException,
        InterruptedException {
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString( "COMPILING"),
                10);
        }

        // Lists .java files recursively as absolute paths; a missing or empty src directory stops
        // the build here.
        String[] sources = Finder.listSources(sourceDir, true);

        if ((sources == null) || (sources.length == 0)) {
            throw new ExecutionException( ToolkitResources.getString("NO_SOURCES_TO_COMPILE"));
        }

        debug.println(1, ToolkitResources.getString("CLASS_PATH_IS") + " {0}", classPath);

        // Ensure the ProjectSettings are loaded
        if (!ProjectSettings.getInstance().isLoaded()) {
                File projectsettings = new File(tmplibDir.getParentFile(), "project.properties");
                ProjectSettings.getInstance().load(projectsettings.toString());
        }

        eapiLibraries = EAPI.parseEAPIProjectProperty(ProjectSettings.getInstance().
            getProperty("eapi")); 

        File[] libDirs = {tmplibDir, genericTmplibDir}; 
        // Both classpath halves start with classPath. The first half adds every .jar and .zip in
        // tmplib and the generic tmplib. The second adds only those API and EAPI directory
        // libraries whose file names appear in the eapi property. For example, classPath cldc.jar
        // plus tmplib/a.jar gives cldc.jar:/apps/Demo/tmplib/a.jar for the first half on Unix.
        String[] javacArgs = {
            "-bootclasspath",
            classPath,
            "-source",
            "1.3",
            "-target",
            "1.3",
            "-d",
            tmpClassDir.toString(),
            "-classpath",
            getClassPath(libDirs)
            + File.pathSeparator + getClassPath(new File[]{plgDir, extDir},
                EAPI.toStringArray(eapiLibraries))};

        // Arguments are ordered as the debug flag, the optional encoding pair, the fixed options,
        // and then every source path.
        StringArray array = new StringArray();

        // No debug info for "deploy" targets, otherwise include debug info.
        if (deploy) {
            array.append("-g:none");
        } else {
            array.append("-g");
        }

        if (encoding != null) {
            array.append(new String[]{"-encoding", encoding});
        }

        array.append(javacArgs);

        array.append(sources);

        debug.println(1, "javac {0}", array);

        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString( "COMPILING"),
                20);
        }

        // For deploy builds, Compiler.compile empties and recreates tmpclasses and classes before
        // compiling.
        Compiler.compile(array.toStringArray(), deploy, classDir);

        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString("FINISHED_COMPILING"),
                50);
        }
    }

    void preverify() throws ExecutionException,
        InterruptedException {
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString(
                    "PREVERIFYING"), 60);
        }

        File[] libDirs = {tmplibDir, genericTmplibDir};

        // Ensure the ProjectSettings are loaded
        if (!ProjectSettings.getInstance().isLoaded()) {
            File projectsettings = new File(
                tmplibDir.getParentFile(), "project.properties");
            ProjectSettings.getInstance().load(projectsettings.toString());
        }

        String configuration = ProjectSettings.getInstance().getConfiguration();

        eapiLibraries = EAPI.parseEAPIProjectProperty(ProjectSettings.getInstance().
            getProperty("eapi"));

        // The preverifier reads tmpclasses and writes into classes, using the same library
        // classpath as compile() and the configuration as its target.
        String[] args = {"-nofinalize", "-nonative",
            "-classpath",
            getClassPath(libDirs)
            + File.pathSeparator + getClassPath(new File[]{plgDir, extDir},
                EAPI.toStringArray(eapiLibraries)), 
            "-target", configuration, 
            "-d",
            classDir.toString(), tmpClassDir.toString()};

        // If the CLDC version is 1.0, add the -nofp flag
        if  ("CLDC1.0".equals(configuration)) {
            String[] params = args;
            args = new String[params.length + 1];
            args[0] = "-nofp";
            System.arraycopy(params, 0, args, 1, params.length);
        }

        debug.println(1, "Preverifying with arguments {0}", args);

        // A true result sets the current thread's interrupt flag rather than throwing; the
        // progress update below still runs.
        if (Preverifier.preverify(args)) {
            Thread.currentThread().interrupt();
        }
        
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString("FINISHED_PREVERIFYING"),
                70);
        }
    }

    /**
     * Builds jar tool arguments: mode, JAR path, an optional manifest path, then one "-C base
     * entry" triple per entry. baseDirs therefore needs at least as many elements as entries. With
     * mode cfm, the JAR path and manifest path follow in the order of the f and m letters.
     */
    private void doJar(String mode, String jarPath, String[] baseDirs,
        String[] entries, String manifestPath)
        throws ExecutionException {
        StringArray array = new StringArray();
        array.append(mode);
        array.append(jarPath);

        if (manifestPath != null) {
            array.append(manifestPath);
        }

        for (int i = 0; i < entries.length; i++) {
            array.append("-C");
            array.append(baseDirs[i]);
            array.append(entries[i]);
        }

        debug.println(1, "jar {0}", array);

        Jar.jar(array.toStringArray());
    }

    private void findDirs(File dir, LinkedList list) {
        if (!dir.exists()) {
            return;
        }

        File[] subDirs = dir.listFiles();

        for (int i = 0; i < subDirs.length; i++) {
            if (subDirs[i].isDirectory()) {
                list.add(
                    subDirs[i].getAbsolutePath() + File.separator + "*.java");

                // Recurse into each sub-directory to get all the sub-sub-directories
                findDirs(subDirs[i], list);
            }
        }
    }

    void jar() throws ExecutionException,
        InterruptedException {
        if (!batch) {
            if (!obfuscate) {
                MainWindow.updateBuildProgress(ToolkitResources.getString("JARing"), 80);
            } else {
                MainWindow.updateBuildProgress(ToolkitResources.getString("JARing"), 55);
            }
        }

        String[] resources = Finder.listResources(resDir, true);

        // Entry 0, ".", takes the whole class directory; each resource follows as a path relative
        // to resDir.
        String[] entries = new String[resources.length + 1];
        entries[0] = ".";

        // This skips resDir's path plus one separator: with resDir /p/res (6 characters),
        // /p/res/icons/a.png becomes icons/a.png.
        int resIndex = resDir.getAbsolutePath().length() + 1;

        for (int i = 0; i < resources.length; i++) {
            entries[i + 1] = resources[i].substring(resIndex);
        }

        String[] baseDirs = new String[entries.length];
        
        // Obfuscated deploy builds take their classes from tmpClassDir
        if (obfuscate && deploy) {
            baseDirs[0] = tmpClassDir.toString();
        } else {
            baseDirs[0] = classDir.toString();
        }
        // Every resource entry is relative to resDir, so all remaining -C bases point there.
        Arrays.fill(baseDirs, 1, baseDirs.length, resDir.getAbsolutePath());
        
        doJar("cfm", jarFilename.toString(),
            baseDirs, entries,
            manifestFile.getAbsolutePath());

        JarBuffer buf = null;

        try {
            // Library contents are merged in after the JAR is written; an IOException here stops
            // the build.
            buf = new JarBuffer(jarFilename);

            // Include libraries from tmplibDir
            File[] libs = Finder.listLibraryFiles(tmplibDir, false);
            File[] eapilibs = EAPI.toFileArray(extDir, 
                EAPI.getBundledOnly(eapiLibraries));
            
            // Add bundled EAPI libraries.
            if (eapilibs != null) {
                for (int i = 0; i < eapilibs.length; i++) {
                    debug.println(2, "Append eapi lib {0} to {1}",
                        eapilibs[i].getAbsolutePath(),
                        jarFilename.getAbsolutePath());
                    buf.update(eapilibs[i]);
                }
            }

            // Add preverified bundled libraries.
            if (libs != null) {
                for (int i = 0; i < libs.length; i++) {
                    debug.println(2, "Append {0} to {1}",
                        libs[i].getAbsolutePath(), jarFilename.getAbsolutePath());

                    buf.update(libs[i]);
                }
            }

            // Also add generic libraries from tmplibs/ dir.
            libs = Finder.listLibraryFiles(genericTmplibDir, false);

            // Add bundled generic libraries.
            if (libs != null) {
                for (int i = 0; i < libs.length; i++) {
                    debug.println(2, "Append {0} to {1}",
                        libs[i].getAbsolutePath(), jarFilename.getAbsolutePath());

                    buf.update(libs[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new ExecutionException(e.getMessage());
        } finally {
            // An exception from close replaces any ExecutionException already thrown from the try
            // block.
            try {
                if (buf != null) {
                    buf.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                throw new ExecutionException(e.getMessage());
            }
        }

        // Not reported for obfuscated deploy builds.
        if (!obfuscate || !deploy) {
            System.out.println(ToolkitResources.getString("WROTE") + " " + jarFilename);
        }
    }

    void jad() throws ExecutionException, InterruptedException {
        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString("GENERATING_JAD"),
                90);
        }

        BuildSettings.getInstance().setSize(jad, jarFilename.length());

        try {
            BuildSettings.getInstance().save(jad, jadFilename, manifestFile);
            System.out.println(ToolkitResources.getString("WROTE") + " " + jadFilename);
        } catch (IOException e) {
            // The cause is printed to stderr, and the thrown message names only the JAD path.
            System.err.println(e);
            throw new ExecutionException(ToolkitResources.getString( "CANNOT_WRITE_JAD") +
                jadFilename);
        }

        if (!batch) {
            MainWindow.updateBuildProgress(ToolkitResources.getString("DONE"),
                100);
        }
    }

    /**
     * This method handles preverification of libraries intended to be bundled.
     * This includes libraries and their updates in the libs and tmplib directories.
     * The preverfied libraries in the tmplibs directory are what is used in the jar
     * creation phase.
     */
    void preverifyLibs() throws ExecutionException {
        File[] libDirs =
            new File[]{genericLibDir};
        // Generic libraries are processed before project libraries, and each library directory is
        // mirrored into its own tmplib counterpart.
        preverifyLibs(genericLibDir, genericTmplibDir);

        libDirs =
            new File[]{libDir, genericLibDir};
        preverifyLibs(libDir, tmplibDir);
    }

    private void preverifyLibs(File sourceLibDir, File targetDir)
        throws ExecutionException {
        // Create the target dir if it does not exist yet; if it exists
        // but is not a directory throw an exception.
        if (!targetDir.exists()) {
            targetDir.mkdir();
        } else if (!targetDir.isDirectory()) {
            // This is an IllegalArgumentException, not an ExecutionException, so build() callers
            // catching only ExecutionException will not see it.
            throw new IllegalArgumentException(targetDir.getName()
                + ToolkitResources.getString( "IS_NOT_DIR"));
        }

        File[] sourceLibs = Finder.listLibraryFiles(sourceLibDir, false);
        File[] targetLibs = Finder.listLibraryFiles(targetDir, false);

        if ((sourceLibs == null) || (targetLibs == null)) {
            return;
        }

        // Check if pre-verified versions of the source lib files exist
        // in the target dir and if the jars/zips in the tmplibs dir are
        // the latest
        for (int j = 0; j < targetLibs.length; j++) {
            boolean found = false;

            for (int i = 0; i < sourceLibs.length; i++) {
                if (targetLibs[j].getName().equals(sourceLibs[i].getName())) {
                    found = true;
                }
            }

            if (!found) {
                targetLibs[j].delete();
            }
        }

        for (int i = 0; i < sourceLibs.length; i++) {
            boolean preverify = true;

            // A same-named target must be strictly newer to skip the work: a source and a target
            // both modified at time 100 are preverified again.
            for (int j = 0; j < targetLibs.length; j++) {
                if (sourceLibs[i].getName().equals(targetLibs[j].getName())
                        && (sourceLibs[i].lastModified() < targetLibs[j].lastModified())) {
                    preverify = false;
                }
            }

            if (preverify) {
                // The sourceLib is either a new file or the newer version
                createPreverifyToJar(targetDir, sourceLibs[i]);
            }
        }
    }

    /**
     * This method does the actual preverification work
     * and creates and/or updates the jar.
     */
    private void createPreverifyToJar(File targetDir, File sourceLib)
        throws ExecutionException {
        // The library is extracted into tmpBeforePreverify and preverified into tmpAfterPreverify.
        // The original is then copied into targetDir and that copy is updated with the preverified
        // classes, so entries of the same name are replaced and all others are kept.
        File tmpDir1 = new File(targetDir.toString(), "tmpBeforePreverify");
        File tmpDir2 = new File(targetDir.toString(), "tmpAfterPreverify");
        tmpDir1.mkdir();
        tmpDir2.mkdir();

        try {
            // Have to extract the file first from the zip/jar file.
            Jar.extract(sourceLib, tmpDir1);
        } catch (IOException e) {
            // The temporary directories are kept when debug level 1 is enabled, here and on every
            // later exit.
            Build.debug.exception(1, e);
            if (!Build.debug.level(1)) {
                FileUtils.deleteDir(tmpDir2);
                FileUtils.deleteDir(tmpDir1);
            }
            throw new ExecutionException(e.getMessage());
        }

        // Ensure the ProjectSettings are loaded
        if (!ProjectSettings.getInstance().isLoaded()) {
            File projectsettings = new File(tmplibDir.getParentFile(),
                "project.properties");
            ProjectSettings.getInstance().load(projectsettings.toString());
        }

        String configuration = ProjectSettings.getInstance().getConfiguration();

        // Only classPath is on the preverifier classpath for libraries, unlike the application
        // preverify step.
        String[] args =
            {
                "-nofinalize", "-nonative", "-classpath", classPath,
                "-target", configuration, "-d", tmpDir2.toString(),
                tmpDir1.toString()
            };

        // If the CLDC version is 1.0 then add the -nofp flag
        if  ("CLDC1.0".equals(configuration)) {
            String[] params = args;
            args = new String[params.length + 1];
            args[0] = "-nofp";
            System.arraycopy(params, 0, args, 1, params.length);
        }

        debug.println(1, "Preverifying with arguments {0}", args);

        boolean interrupt = false;

        try {
            interrupt = Preverifier.preverify(args);
        } catch (ExecutionException e) {
            if (!Build.debug.level(1)) {
                FileUtils.deleteDir(tmpDir2);
                FileUtils.deleteDir(tmpDir1);
            }

            // The rethrown exception carries no message or cause from the original.
            throw new ExecutionException();
        }

        if (interrupt) {
            Thread.currentThread().interrupt();
        }

        try {
            // The original non-preverified file is copied into the same dir
            // where the preverified files will be located for the jar up phase.      
            FileUtils.copyFile(sourceLib, new File(targetDir,
                    sourceLib.getName()));
        } catch (IOException e) {
            Debug.warning("The copy of: " + sourceLib.toString()
                + "failed.");
            Build.debug.exception(1, e);
            Debug.warning(e.toString());
        }

        // Now create the updated jar
        String[] jarArgs =
            {
                "uf", targetDir.toString() + File.separator
                + sourceLib.getName(), "-C", tmpDir2.toString(), "."
            };

        debug.println(1, "Jarring with arguments {0}", jarArgs);

        Jar.jar(jarArgs);

        if (!Build.debug.level(1)) {
            FileUtils.deleteDir(tmpDir2);
            FileUtils.deleteDir(tmpDir1);
        }
    }
    
    private String getClassPath(File[] libraryDirs) {
        return getClassPath(libraryDirs, null);
    }
    
    /**
     * The result starts with classPath and appends each library's absolute path after a path
     * separator. A null expectedLibraries takes every .jar and .zip; otherwise only files whose
     * names match are taken. For example, classPath cldc.jar plus lib/a.jar gives
     * cldc.jar:/abs/lib/a.jar on Unix.
     */
    private String getClassPath(File[] libraryDirs, String[] expectedLibraries) {
        StringBuffer buf = new StringBuffer(classPath);

        for (int j = 0; j < libraryDirs.length; j++) {
            debug.println(3, "List libraries from {0}", libraryDirs[j]);

            String[] libraries;
            if (expectedLibraries == null) {
                libraries = Finder.listLibraries(libraryDirs[j], false);
            } else {
                libraries = Finder.listLibrariesExpectedOnly(libraryDirs[j], 
                    expectedLibraries, false);
            }

            if (libraries != null) {
                for (int i = 0; i < libraries.length; i++) {
                    buf.append(File.pathSeparator).append(libraries[i]);
                }
            }
        }

        return buf.toString();
    }
}
