package com.sun.kvem.environment;

import com.sun.kvem.midletsuite.InvalidJadException;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Starts an application within an emulator skin specified by EmulatorConfiguration.
 * 
 * <p>
 * This class, unlike <code>Executor</code>, also accepts URL-s for JAD input.
 * </p>
 */
public class Runner extends Executor {

    /**
     * Create Runner object by specifying configuration for emulation and
     * URL to read JAD from.
     * 
     * @param cfg emulator configuration: configuration of KVM, debugging parameters,
     *                               list of platform specific attributes,
     *                               specifies heapsize, etc.
     * @param urlJADFile URL of the JADfile
     * 
     * @throws MalformedURLException if the JAD file cannot be obtained from the URL.
     */
    public Runner(EmulatorConfiguration cfg, URL urlJADFile) throws MalformedURLException {
        // Converts the URL to a local file before delegating, and the conversion may throw
        // MalformedURLException.
        this(cfg, getFileFromURL(urlJADFile));
    }

    /*
     * @param cfg emulator configuration: configuration of KVM, debugging parameters,
     *                               list of platform specific attributes,
     *                               specifies heapsize, etc.
     * @param jadFile original JAD descriptor used as an input to runner.
     * 
     */
    public Runner(EmulatorConfiguration cfg, File jadFile) {
        super(cfg, jadFile);
    }

	/**
     * Replacement for start() method of parent class.
     * 
     * <p>
     * Builds the descriptor and classpath arguments from the JAD file and
     * starts the emulator with them.
     * </p>
	 */
    @Override
    public int start() {
        try {
            // The descriptor argument is read from the buffer after makeClassPath runs, so
            // whatever that call leaves in the buffer is what the emulator receives.
            StringBuffer jadFileBuffer = new StringBuffer(jadFile.toString());
            String classPath = makeClassPath(jadFileBuffer);

            String[] emulatorArgv = { "-descriptor", jadFileBuffer.toString(),
                    "-classpath", classPath
            };

            return start(cfg, emulatorArgv);
        } catch (IOException ioe) {
            Debug.error(ioe.getMessage());
            return 1;
        }
    }

   /**
     * Runs the emulator with the given arguments.
     * 
     * <p>
     * In the synchronous mode waits for the emulator thread to finish and
     * returns its exit value; otherwise returns 0 right after starting it.
     * </p>
     * 
     * @param  cfg the emulator configuration to be used
     * @param  argv the command line arguments for the emulator.
     * @return the exit code of the emulator, or 1 if the arguments
     *         could not be prepared.
     */

    public static int start(EmulatorConfiguration cfg, String[] argv) {
        // Holding the Executor.class lock serializes argument fixing and launching with any other
        // code that locks that class. In synchronous mode the lock stays held until the emulator
        // exits.
        int retval = 0;

        synchronized (Executor.class) {
            try {
                // On a bad JAD or an I/O failure, 1 is returned before any emulator thread starts.
                argv = fixEmulatorArgv(argv, cfg);
            } catch (InvalidJadException ije) {

                System.out.println(ije.toString());

                System.out.println(ije.getExtraData());
                return 1;
            } catch (IOException ioe) {

                Debug.error(ioe.getMessage());
                return 1;
            }

            Thread thread = ProfileEnvironment.getEmulatorThread(cfg, argv);
            thread.start();

            if (ProfileEnvironment.isSynchronousMode()) {
                boolean processTerminated = false;

                // Interrupts are swallowed and the join is retried, so this returns only after the
                // emulator thread ends.
                while (!processTerminated) {
                    try {
                        thread.join();
                        processTerminated = true;
                        // Assumes getEmulatorThread returned a KVMThread.
                        retval = ((ProfileEnvironment.KVMThread) thread).exitValue();
                    } catch (InterruptedException e) {
                        // Do nothing
                    }
                }
            }
        }
        // Asynchronous mode always returns 0.
        return retval;
    }

}
