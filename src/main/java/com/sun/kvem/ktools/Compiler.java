/*
 * Runs the Eclipse batch Java compiler, resolved once by reflection, on an argument list Build
 * prepares, and turns every failure into an ExecutionException. The static initializer looks up
 * the Main class and its compile(String[]) method; if that fails, both stay null and compile()
 * shows an error dialog and stops. For deploy builds, compile() first empties the classes
 * directory and its sibling tmpclasses.
 */
package com.sun.kvem.ktools;

import com.sun.kvem.environment.Debug;
import com.sun.kvem.toolbar.MainWindow;
import com.sun.kvem.util.FileUtils;
import com.sun.kvem.util.ToolkitResources;

import java.io.File;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Invokes <code>compile(String[])</code> in the Eclipse compiler's batch <code>Main</code> class
 * through reflection.
 */
public class Compiler extends ToolLoader {
    private static final Debug debug = Debug.create(Compiler.class);

    private static final Class javac;
    private static final Method compilerMethod;

    static {
        Class c;
        Method m;

        try {
            // The class is loaded through the toolLoader inherited from ToolLoader; any failure is
            // swallowed, so this class still initializes.
            c = toolLoader.loadClass("org.eclipse.jdt.internal.compiler.batch.Main");
            m = c.getMethod("compile", new Class[]{String[].class});
        } catch (Exception e) {
            c = null;
            m = null;
        } 

        javac = c;
        compilerMethod = m;
    }

    public static void compile(String[] argv, boolean deploy, File classes)
        throws ExecutionException {
        // The build progress indicator is closed before a modal error dialog is shown on the first
        // frame, and the build then fails with no message.
        if (javac == null) {
            MainWindow.DisposeBuildIndicator();
            JOptionPane.showMessageDialog(
                JFrame.getFrames()[0], 
                ToolkitResources.getString("JDK_NEEDED_ERROR_MESSAGE"),
                ToolkitResources.getString("JDK_NEEDED_ERROR_TITLE"),
                JOptionPane.ERROR_MESSAGE);
            throw new ExecutionException();
        }

        // If deployment build then delete the tmpclasses dir and classes dir. 
        if (deploy) {
            // tmpclasses is resolved as a sibling of classes, matching the layout Build creates.
            // Both are recreated empty, so no class from an earlier build remains.
            File tmpclasses = new File(classes.getParent(), "tmpclasses");
            FileUtils.deleteDir(tmpclasses);
            FileUtils.deleteDir(classes);

            debug.println(1, ToolkitResources.getString("DELETE_THE_DIRS") + "\n" + " 1. " +
                tmpclasses.toString() + "\n" + " 2. " + classes.toString() + "\n");

            tmpclasses.mkdir();
            classes.mkdir();
        }
        
        try {
            // A new compiler instance is created for each call, writing to System.out and
            // System.err, with false as its third constructor argument.
            Object instance = javac.getConstructor(new Class[]{PrintWriter.class, PrintWriter.class,
                boolean.class}).newInstance(new Object[]{new PrintWriter(System.out),
                new PrintWriter(System.err), Boolean.FALSE});
            debug.println(1, "Invoking compilation, argv = {0}", argv);
            
            // A false result from the compiler means compilation failed; any diagnostics are its
            // own output.
            Object rc = compilerMethod.invoke(instance,
                    new Object[]{argv});
            
            // Anything other than Boolean.TRUE, including null, counts as failure.
            if (!Boolean.TRUE.equals(rc)) {
                debug.println(1, "Compilation failed, rc = {0}", rc);
                throw new ExecutionException();
            }
        } catch (ExecutionException e) {
            // It is rethrown as is, so the Throwable handler below does not wrap it a second time.
            throw e;
        } catch (InvocationTargetException e) {
            debug.println(1, "Compilation failed (InvocationTargetException)");
            // The exception thrown inside the compiler is unwrapped from the reflection wrapper.
            throw new ExecutionException(e.getTargetException());
        } catch (Throwable e) {
            debug.println(1, "Compilation failed ({0})", e);
            throw new ExecutionException(e);
        }
    }

}
