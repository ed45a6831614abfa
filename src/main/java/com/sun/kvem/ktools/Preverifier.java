package com.sun.kvem.ktools;

import com.sun.kvem.environment.Resources;
import com.sun.kvem.environment.StreamCopier;

import java.io.File;

// Requires:
//   Resources object, with entries: kjava.preverifier.command
//

class Preverifier {
    private static final String preverifier;

    static {
        String prop = Resources.getResources().getPathProperty("kjava.preverifier.command");

        // A missing property or a missing file fails class initialization, so every later use of
        // Preverifier in the same JVM throws NoClassDefFoundError instead.
        if (prop == null) {
            throw new ExceptionInInitializerError("Preverifier not found");
        }

        File f = new File(prop);
        if (!f.exists()) {
            throw new ExceptionInInitializerError("Preverifier not found at " + prop);
        }
        preverifier = prop;
    }

    /**
     * Preverifies a list of classes with the Preverifier.
     *
     *
     * @return boolean value telling is interrupted this thread
     */
    public static boolean preverify(String[] argv) throws ExecutionException {
        StringArray sa = new StringArray();
        sa.append(preverifier);
        sa.append(argv);
        try {
            Process prover = Runtime.getRuntime().exec(sa.toStringArray());
            // Each pipe is drained on its own thread, so the child can keep writing while this
            // thread blocks in waitFor.
            Runnable r1 = new StreamCopier(prover.getInputStream(), System.out);
            Runnable r2 = new StreamCopier(prover.getErrorStream(), System.err);
            (new Thread(r1)).start();
            (new Thread(r2)).start();
            try {
                int retval = prover.waitFor();

                if (retval != 0) {
                    // This exception is caught by the outer catch below and wrapped in a second
                    // ExecutionException.
                    throw new ExecutionException("Preverifier returned " + retval);
                }
            }
            catch (InterruptedException e) {
                // waitFor clears the interrupt flag when it throws, so the only sign of the
                // interruption is this return value.
                return true;
            }
        }
        catch (Exception e) {
            throw new ExecutionException(e);
        }

        return false;
    }
}
