package com.sun.kvem.environment;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class models a child process.
 */
public class ChildProcess extends Process {
    /** The underlying Process Java object */
    private final Process process;

    /** The list of processes to destroy on App termination */
    private static ArrayList processList;

    /**
     * The shutdown hook. This ensures that we tear down any children we've
     * spawned if the app is abruptly terminated (such as by a kill signal).
     */
    private static class ShutdownHook implements Runnable {
        /**
         * Destroy all spawned children
         */
        public void run() {
            // The hook takes the same lock as the constructor's add and the reaper's remove, so
            // the list cannot change while it is being iterated.
            synchronized (processList) {
                Iterator it = processList.iterator();

                while (it.hasNext()) {
                    Process child = (Process) it.next();

                    try {
                        // A RuntimeException from one child is swallowed so that the remaining
                        // children are still destroyed.
                        child.destroy();
                    } catch (RuntimeException re) {
                        // there's not a lot we can do here.
                    }
                }
            }
        }
    }

    /**
     * Create a ChildProcess wrapper for a running child process.
     *
     * @param process  process to wrap.
     */
    public ChildProcess(final Process process) {
        this.process = process;

        final ChildProcess self = this;

        // NOTE: setup the shutdown hook here. This ensures that the
        // processList object is safe for use by the shutdown hook any
        // time after we've created a ChildProcess.
        synchronized (ChildProcess.class) {
            // The list and the shutdown hook are created once, by the first ChildProcess, under
            // the class lock. The hook therefore never runs while processList is still null.
            if (processList == null) {
                processList = new ArrayList();

                // Register the shutdown hook
                Thread hook = new Thread(new ShutdownHook());
                Runtime.getRuntime().addShutdownHook(hook);
            }
        }

        // add the process to the list so that it can be destroyed later
        // if the app gets abruptly terminated
        synchronized (processList) {
            processList.add(this.process);
        }

        Thread reaper = new Thread(new Runnable() {
            public void run() {
                // wait for the process to be no longer running and then remove it
                // from the list of processes to reap
                while (true) {
                    try {
                        // An interrupt is ignored and the wait is retried, so the entry leaves the
                        // list only after the child has really exited.
                        self.process.waitFor();

                        synchronized (processList) {
                            processList.remove(self.process);
                        }

                        return;
                    } catch (InterruptedException ie) {
                        ;
                    }
                }
            }
        }, "Child process shutdown hook");
        reaper.start();

        // make connections between the streams
        StreamCopier out = new StreamCopier(process.getInputStream(), System.out);
        StreamCopier err = new StreamCopier(process.getErrorStream(), System.err);

        Thread outThread = new Thread(out, "Child process stdout copier");
        outThread.start();

        Thread errThread = new Thread(err, "Child process stderr copier");
        errThread.start();
    }

    /**
     * Gets the error stream.
     *
     * @return the error <code>InputStream</code> of the subprocess.
     */
    public InputStream getErrorStream() {
        return process.getErrorStream();
    }

    /**
     * Gets the input stream.
     *
     * @return the <code>InputStream</code> from which to read
     *          output from the subprocess.
     */
    public InputStream getInputStream() {
        return process.getInputStream();
    }

    /**
     * Gets the output stream.
     *
     * @return the <code>OutputStream</code> from which to write
     *          input to the subprocess.
     */
    public OutputStream getOutputStream() {
        return process.getOutputStream();
    }

    /**
     * Destroys the subprocess.
     */
    public void destroy() {
        process.destroy();
    }

    /**
     * Returns the exit value for the subprocess.
    */
    public int exitValue() {
        return process.exitValue();
    }

    /**
     * Causes the current thread to wait, if necessary, until the
     * process represented by this <code>Process</code> object has
     * terminated. If the subprocess represented by this
     * <code>Process</code> object has already terminated, then
     * this method returns immediately.
     *
     * @return     the exit value of the process represented by this
     *             <code>Process</code> object. By convention, the value
     *             <code>0</code> indicates normal termination.
     * @throws     InterruptedException  if the current thread is
     *             {@link Thread#interrupt() interrupted} by
     *             another thread while it is waiting, then the wait
     *             is ended and an {@link InterruptedException} is
     *             thrown.
     */
    public int waitFor() throws InterruptedException {
        return process.waitFor();
    }
}
