package com.sun.kvem.environment;

import com.sun.kvem.midletsuite.InvalidJadException;
import com.sun.kvem.util.StringArrayUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Launches the emulator in debug mode together with a KDP debugger thread that connects to it.
 */
public class Debugger extends Executor {
    private static final String KDP_CLASS_PATH = ToolkitDirs.LIB + "kdp.jar";
    private DebuggingOptions options;

    public Debugger(final DebuggingOptions options,
                    final EmulatorConfiguration cfg,
                    final URL jadUrl) throws MalformedURLException {
        this(options, cfg, getFileFromURL(jadUrl));
    }

    public Debugger(final DebuggingOptions options,
                    final EmulatorConfiguration cfg,
                    final File jadFile) {
        super(cfg, jadFile);
        this.options = options;
    }

    public int start() {
        try {
            // Compute the classpath and append it to the arguments
            StringBuffer jad = new StringBuffer(jadFile.toString());
            // The buffer is read only after makeClassPath, so whatever the call leaves in it
            // becomes the -descriptor value.
            String classpath = makeClassPath(jad);

            String[] args = {"-descriptor", jad.toString(),
                             "-classpath",  classpath};

            return start(options, cfg, args);
        } catch (IOException e) {
            Debug.error(e.getMessage());

            return 1;
        }
    }

    public static int start(final DebuggingOptions options,
                            final EmulatorConfiguration cfg,
                            final String[] args) {
        // The Executor class lock serialises launches, covering port selection, the emulator start
        // and, in synchronous mode, the whole debugging session.
        synchronized (Executor.class) {
            String[] theArgs;

            try {
                // Finalize the default settings for the profile and arguments
                // passed
                theArgs = fixEmulatorArgv(args, cfg);
            } catch (InvalidJadException ie) {
                System.out.println(ie.toString());
                System.out.println(ie.getExtraData());

                return 1;
            } catch (IOException ie) {
                Debug.error(ie.getMessage());

                return 1;
            }

            // The port must be stored before getEmulatorArguments, which reads kvmPort for
            // "-port". KDP is given the same port.
            int port = new SocketLocator().findFreePort(ProfileEnvironment.getDefaultDebuggingPort());
            options.setKvmPort(port);

            String[] emArgs = options.getEmulatorArguments();
            emArgs = StringArrayUtils.concatenate(emArgs, theArgs);

            String classpath = null;

            // The first "-classpath" wins, and its value is the following element. If none is
            // found, assertValid exits the JVM with status 1.
            for (int i = 0; i < emArgs.length; i++) {
                if (emArgs[i].equals("-classpath")) {
                    classpath = emArgs[i + 1];

                    break;
                }
            }

            Debug.assertValid(classpath);

            ProfileEnvironment pe = new ProfileEnvironment();
            // The debug API entries come first, followed by the application classpath.
            String debugClasspath = pe.getDebugAPIClassPath(cfg) + File.pathSeparator + classpath;

            Runnable r = new KDP(new File(KDP_CLASS_PATH)).create(options, port, debugClasspath);
            Thread debugger = new Thread(r);

            /** Start the emulator in another thread using the parameters passed to this
             * class */
            Thread app = ProfileEnvironment.getEmulatorThread(cfg, emArgs);

            // Start the threads and wait for them to complete
            app.start();
            // The emulator thread is started before the debugger thread.
            debugger.start();

            // Wait for the debugger to complete before terminating the runner.  We
            // keep the runner from terminating before the debugger to allow the
            // debugger access to the terminal while talking to KVM.  If the
            // emulator terminates, then the debugger will also terminate (since it
            // can no longer talk to KVM).
            int result = 0;

            // Outside synchronous mode this returns 0 at once while both threads keep running.
            if (ProfileEnvironment.isSynchronousMode()) {
                boolean done = false;

                while (!done) {
                    try {
                        // After the debugger ends, the emulator is terminated and joined for its
                        // exit value. An interrupt restarts the sequence, and joining a thread
                        // that has already finished returns immediately.
                        debugger.join();
                        ((ProfileEnvironment.KVMThread) app).terminate();
                        app.join();

                        result = ((ProfileEnvironment.KVMThread) app).exitValue();
                        done = true;
                    } catch (InterruptedException ie) {
                    }
                }
            }

            return result;
        }
    }
}
