/*
 * Provides the command-line entry point for kjavac. Loading the class checks that every element of
 * the kjava.class.path property exists. run then reads the options and the project file name, runs
 * a Build, and turns the outcome into an exit code.
 */
package com.sun.kvem.ktools;

import com.sun.kvem.environment.JavaVersionTester;
import com.sun.kvem.environment.Resources;

import java.io.File;
import java.util.StringTokenizer;

public class Main {

    private final String programName;
    
    private static final String defaultKVMClassPath =
        Resources.getResources().getPathProperty("kjava.class.path");

    static {
        // A missing property, or any path element that does not exist, makes class loading fail,
        // so no Main can be created.
        if (defaultKVMClassPath == null) {
            throw new ExceptionInInitializerError("KVM API classes not found");
        }
        StringTokenizer st = new StringTokenizer(defaultKVMClassPath,
            File.pathSeparator);
        while (st.hasMoreTokens()) {
            String path = st.nextToken();
            File f = new File(path);
            if (!f.exists()) {
                String message = "KVM API classes not found at " + path;
                throw new ExceptionInInitializerError(message);
            }
        }
    }

    public Main(String programName) {
        this.programName = programName;
    }

    /**
     * Returns 0 on success, 1 on usage or build errors, and -1 when the build is interrupted.
     */
    public int run(String[] args) {
        if (!JavaVersionTester.test()) {
            System.err.println("kjavac requires Java 2 to run.");
            return 1;
        }
        if (args.length == 0) {
            syntax();
            return 1;
        }
        
        String filename      = null;
        String clpath        = defaultKVMClassPath;
        String encoding      = null;
        boolean deploy       = false;
        boolean obfuscate    = false;
        String optimize      = null;
        
        // process settings
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-classpath")) {
                clpath = args[++i];
            } else if (args[i].equals("-encoding")) {
                encoding = args[++i];
            } else if (args[i].equals("-deploy")) {
                deploy = true;
            } else if (args[i].equals("-obfuscate")) {
                obfuscate = true;
                optimize = args[++i];
            } else if ((filename == null) && (!args[i].equals(""))) {
                filename = args[i];
            }
        }
        
        try {
            Build build =
                new Build(new File(filename), clpath, deploy, obfuscate, optimize, encoding);
            build.build();
            return 0;
        } catch (ExceptionInInitializerError ex) {
            System.err.println(ex.getMessage());
            return 1;
        } catch (ExecutionException ex) {
            String msg = ex.getMessage();
            // Messages that are null or blank are not printed, so the caller sees only the exit
            // code.
            if ((msg != null) && (msg.trim().length() != 0)) {
                System.err.println(msg);
            }
            return 1;
        } catch (InterruptedException ex) {
            return -1;
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
            return 1;
        }
    }

    public static void main(String[] args) {
        // The process exit status is run's return value.
        System.exit(new Main("kjavac").run(args));
    }

    /**
     * Prints the usage message.
     */
    private void syntax() {
        String message = "Syntax: " + programName + " <project file>";
        System.err.println(message);
    }
}
