/*
 * Launches a class's main method in a separate Java VM that first takes on this VM's system
 * properties plus extra ones. run writes both property sets to a temporary file and starts the
 * child with this class as its entry point, passing the file path and the target class name ahead
 * of the caller's arguments. main, in the child, loads that file into its system properties,
 * deletes it, and invokes the target's main reflectively.
 */
package com.sun.kvem.environment;

import com.sun.kvem.util.StringArrayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

/**
 * <code>JVM</code> spawns a child Java VM that loads the given system
 * properties and runs the main method of the given class.
 */
public class JVM {
    public Process run(String[] paths, String className, String[] argv, Properties properties) throws IOException {
        Debug debug = Debug.create(JVM.class);
        File props = File.createTempFile("J2MEWTK", ".properties");
        OutputStream os = new FileOutputStream(props);
        // Both property sets go into one file, this VM's first and the extra ones second; the
        // child's Properties.load reads them in order, so an extra property with the same key
        // replaces the inherited value.
        System.getProperties().store(os, "");
        properties.store(os, "");
        os.close();
        String javaHome = System.getProperty("java.home");

        String javaPath = javaHome + File.separator + "bin" + File.separator + "java";

        String CLASSPATH = System.getProperty("java.class.path");
        StringBuffer cp = new StringBuffer();
        // Caller paths come first, each followed by the path separator, then this VM's own class
        // path, so classes in the given paths are found ahead of the parent's; e.g. paths
        // {"a.jar"} with class path "b.jar" gives "a.jar:b.jar" on Unix.
        for (int i = 0; i < paths.length; i++) {
            cp.append(paths[i]);
            cp.append(File.pathSeparator);
        }
        cp.append(CLASSPATH);

        String debugPropName = "debug." + getClass().getName();
        // The debug level for this object's class is forwarded to the child, as "NONE" when it is
        // unset here.
        String debugPropValue = System.getProperty(debugPropName, "NONE");

        argv = StringArrayUtils.concatenate(
                    new String[] {
                        javaPath, "-classpath", cp.toString(),
                        "-D" + debugPropName + "=" + debugPropValue,
                        "-Dkvem.home=" + KvemHome.HOME,
                        "-Djava.library.path=" + System.getProperty("java.library.path", ToolkitDirs.BIN),
                        getClass().getName(), props.toString(), className
                    },
                    argv);
        debug.println(1, "Spawning child process: {0}", argv);
        return new ChildProcess(Runtime.getRuntime().exec(argv));
    }

    public static void main(String[] argv) {
        File props = new File(argv[0]);
        String className = argv[1];
        // Everything after the properties file and the class name becomes the target's argv.
        String[] newArgv = StringArrayUtils.subarray(argv, 2);

        try {
            InputStream is = new FileInputStream(props);
            // Loaded values replace the child's own system properties that have the same key.
            System.getProperties().load(is);
            is.close();
        } catch (IOException e) {
            System.err.println("Cannot read system properties from " + props);
        }

        Debug debug = Debug.create(JVM.class);

        debug.println(1, "Running new VM: {0}", newArgv);
        // The file is deleted whether or not it could be read.
        props.delete();
        try {
            Method method = Class.forName(className).getDeclaredMethod("main", new Class[] { String[].class });
            method.invoke(null, new Object[] { newArgv });
            // Exits with status 0 once the target's main returns, which also ends any threads it
            // left running.
            System.exit(0);
        } catch (ClassNotFoundException e) {
            debug.exception(1, e);
            throw new NoClassDefFoundError(e.getMessage());
        } catch (NoSuchMethodException e) {
            debug.exception(1, e);
            throw new NoSuchMethodError(e.getMessage());
        } catch (IllegalAccessException e) {
            debug.exception(1, e);
            throw new IllegalAccessError(e.getMessage());
        } catch (InvocationTargetException e) {
            e.getTargetException().printStackTrace(System.err);
            System.exit(1);
        }
    }
}
