/*
 * Runs the preverifier executable named by the kjava.preverifier.command property, which is
 * checked once when the class loads, with the caller's arguments appended. The child's output and
 * error streams are copied to the console on two threads. A non-zero exit or a launch failure
 * becomes an ExecutionException, and an interrupted wait returns true.
 */
package com.sun.kvem.ktools;

import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.StreamCopier;

import java.io.File;
import java.io.InputStream;

class Preverifier {
    private static final String preverifier;

    static {
        preverifier = Resources.getResources()
            .getPathProperty("kjava.preverifier.command");

        // A missing property or a path that does not exist makes class initialization fail, so no
        // preverify call can run.
        if (preverifier == null) {
            throw new ExceptionInInitializerError("Preverifier not found");
        }

        File f = new File(preverifier);
        if (!f.exists()) {
            throw new ExceptionInInitializerError("Preverifier not found at " +
                                                  preverifier);
        }
    }

    /**
     * runs the preverify command with the given arguments
     * @param args the command-line args to use
     * @return true if the wait for the preverifier was interrupted
     */
    public static boolean preverify(String[] args) throws ExecutionException {
        StringArray list = new StringArray();
        list.append(preverifier);
        list.append(args);

        try {
            Process process = Runtime.getRuntime().exec(list.toStringArray());

            InputStream inputStream = process.getInputStream();
            InputStream outputStream = process.getErrorStream();
            StreamCopier inputStreamCopier = new StreamCopier(inputStream, System.out);
            StreamCopier outputStreamCopier = new StreamCopier(outputStream, System.err);
            // Both pipes are drained at the same time so the child cannot stall on a full output
            // buffer while waitFor blocks.
            new Thread(inputStreamCopier).start();
            new Thread(outputStreamCopier).start();


            try {
                int exit = process.waitFor();
                if (exit != 0) {
                    throw new ExecutionException("Preverifier returned " +
                                                 exit);
                }
            } catch (InterruptedException e) {
                // pass the interruption on to the caller
                return true;
            }
        } catch (Exception e) {
            throw new ExecutionException(e);
        }

        return false;
    }
}
