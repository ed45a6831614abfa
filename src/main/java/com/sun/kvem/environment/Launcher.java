package com.sun.kvem.environment;

import com.sun.kvem.midletsuite.InvalidJadException;
import com.sun.kvem.util.StringArrayUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Start the specified MIDlet in the current environment.
 * 
 */
public class Launcher extends Executor {

    /** The class path of KDP */
    private static final String KDP_CLASS_PATH = ToolkitDirs.LIB + "kdp.jar";
    
    /** The class path of memory monitoring client */
    private static final String MEM_MONITOR_CLASS_PATH = ToolkitDirs.LIB + 
      "memprof_client.jar"; 
        
    /** The KVM options that were used to start the specified MIDlet. */
    private LaunchingOptions options;

    /**
     * Creates a new <code>Launcher</code> class instance to start the MIDlet described
     * by the parameter <code>jadURL</code> under the environment <code>cfg</code> and
     * the launching options <code>options</code>.
     *
     * @param options the KVM options that should be used to start the specified MIDlet.
     * @param cfg the execution environment.
     * @param jadURL the URL pointing to the JAD file of the MIDlet that should be 
     *               started.
     * 
     * @throws MalformedURLException if the jadURL failed to be parsed.
     */
    public Launcher(LaunchingOptions options, EmulatorConfiguration cfg, URL jadURL) 
    throws MalformedURLException {
        this(options, cfg, getFileFromURL(jadURL));
    }
    
    /**
     * Creates a new <code>Launcher</code> class instance to start the MIDlet described
     * by the parameters <code>jadURL</code> under the environment <code>cfg</code>.
     * No options was specified by the user.
     *
     * @param cfg the execution environment.
     * @param jadURL the URL pointing to the JAD file of the MIDlet that should be 
     *               started.
     * 
     * @throws MalformedURLException if the jadURL failed to be parsed.
     */
    public Launcher(EmulatorConfiguration cfg, URL jadURL) 
    throws MalformedURLException {
        this(cfg, getFileFromURL(jadURL));
    }
    

    /**
     * Creates a new <code>Launcher</code> class instance to start the MIDLet 
     * described by the jad file <code>jadFile</code> under the environment 
     * <code>cfg</code>.
     *
     * @param options the KVM options that should be used to start the specified MIDlet. 
     * @param cfg the execution environment.
     * @param jadFile the JAD of the MIDlet that should be started.
     */
    public Launcher(LaunchingOptions options, EmulatorConfiguration cfg, File jadFile) {
        super(cfg, jadFile);
        this.options = options;
    }

     /**
      * Creates a new <code>Launcher</code> class instance to start the MIDLet 
      * described by the jad file <code>jadFile</code> under the environment 
      * <code>cfg</code>. No options was specified by the user.
      *
      * @param cfg the execution environment.
      * @param jadFile the JAD of the MIDlet that should be started.
      */
     public Launcher(EmulatorConfiguration cfg, File jadFile) {
         super(cfg, jadFile);
     }

    /**
     * Starts the emulator as a thread with the specified arguments
     * in the configuration <code>cfg</code>
     * @return return code of virtual machine, or zero if
     * the virtual mashine is run in asynchronous mode.
     */
    public int start() {
        try {
            // The descriptor path is passed in a buffer because makeClassPath may rewrite it, so
            // the command line is built from the buffer after the call, not from jadFile.
            StringBuffer manifest = new StringBuffer(jadFile.toString());
            String cp = makeClassPath(manifest);
            String[] cmdline = {
                "-descriptor",
                manifest.toString(),
                "-classpath",
                cp
            };
            // The options field is null when one of the constructors without options was used, and
            // it is passed on unchanged.
            return start(options, cfg, cmdline);
        } catch (IOException ex) {
            Debug.error(ex.getMessage());
            // A class path that cannot be built is reported and turned into a nonzero return code
            // instead of an exception.
            return 1;
        }
    }

    /**
     * Starts the emulator as a thread with the specified arguments
     * in the configuration <code>cfg</code>
     * @param options launching options
     * @param cfg the execution environment
     * @return return code of virtual machine, or zero if
     * the virtual mashine is run in asynchronous mode.
     */
    public static int start(LaunchingOptions options,
                            EmulatorConfiguration cfg, String args[]) {
        int returnCode = 0;

        // Locking on Executor.class serializes emulator starts across all launchers, so two
        // launches never start a device at the same time.
        synchronized (Executor.class) {
                        
            // The args array is not used here; the device is started from the configuration and
            // options only, and cfg must be a ProfileConfiguration or the cast fails.
            DeviceConnection result = DeviceController.start(((ProfileConfiguration)cfg), options);
			
			returnCode = result.getReturnCode();
        }
        return returnCode;
    }
    
    /**
     * Starts the emulator as a thread with the specified arguments
     * in the configuration <code>cfg</code> to run under debugger.
     * @param options launching options
     * @param cfg the execution environment
     * @param args arguments to pass
     * @return return code of virtual machine.
     */
    public static int startDebug(LaunchingOptions options,
                                 EmulatorConfiguration cfg, String args[]) {
        int returnCode = 0;
        synchronized (Executor.class) {

            String[] argv;
            try {
                // A bad JAD or an unreadable file ends the launch with return code 1 before any
                // port is taken or thread started.
                argv = fixEmulatorArgv(args, cfg);
            } catch (InvalidJadException e) {
                System.out.println(e.toString());
                System.out.println(e.getExtraData());
                return 1;
            } catch (IOException ex) {
                Debug.error(ex.getMessage());
                return 1;
            }

            // find free port number for KDP
            SocketLocator sl = new SocketLocator();
            int kdpPort = 
              sl.findFreePort(ProfileEnvironment.getDefaultDebuggingPort());
            // The chosen port is stored in the options before getEmulatorArguments is called,
            // because in debug mode that method emits this port as the emulator's listening port.
            options.setKvmPort(kdpPort);
            argv = StringArrayUtils.concatenate(options.getEmulatorArguments(), 
                                                argv);
            String cp = null;
            // find class path argument
            for (int i = 0; i < argv.length; i++) {
                // This assumes "-classpath" is always followed by its value; a trailing
                // "-classpath" would index past the end of the array.
                if (argv[i].equals("-classpath")) {
                    cp = argv[i + 1];
                    break;
                }
            }
            Debug.assertValid(cp);
            // The debug API classes are placed ahead of the MIDlet class path so the KDP sees them
            // first.
            String classpath = new ProfileEnvironment().
                                    getDebugAPIClassPath(cfg) +
                               File.pathSeparator +
                               cp;            

            Runnable kdpCreator = (Runnable) (new KDP(new File(KDP_CLASS_PATH))).
                                    create(options, kdpPort, "127.0.0.1", classpath);
            Thread t = new Thread(kdpCreator);
            Thread emulator = ProfileEnvironment.getEmulatorThread(cfg, argv);
            // The emulator is started before the KDP thread so that it is already listening when
            // the KDP connects to kdpPort.
            emulator.start();
            t.start();            
            
            if (options.isMemoryMonitor()) {

                // The memory monitor client runs in a separate JVM taken from java.home and
                // connects to the debugging port chosen by setMemoryMonitor.
                String[] monprofCommand = new String[] { 
                    System.getProperty("java.home") + 
                    File.separator + "bin" + 
                    File.separator + "java", 
                    "-classpath", MEM_MONITOR_CLASS_PATH,
                    "view.Client", "-port", 
                    String.valueOf(options.getDebuggingPort())
                };
            
                try {
                    new ChildProcess(Runtime.getRuntime().exec(monprofCommand));
                } catch (Exception ex) {
                    // A failure to start the monitor is only printed; the emulator and KDP keep
                    // running.
                    ex.printStackTrace();
                }
            }            
            // wait for the emulator
            if (ProfileEnvironment.isSynchronousMode()) {
                boolean done = false;
                // Interrupts are swallowed and the whole wait is retried, so in synchronous mode
                // this method returns only after both threads have finished.
                while (!done) {
                    try {
                        t.join();
                        ((ProfileEnvironment.KVMThread)emulator).terminate();
                        emulator.join();
                        returnCode = ((ProfileEnvironment.KVMThread)emulator).exitValue();
                        done = true;
                    } catch (InterruptedException ex) {
                    }
                }
            }
        }      
        // In asynchronous mode this stays zero because the threads are not awaited.
        return returnCode;
    }

    /**
     * Suspends the calling thread for the given number of milliseconds.
     *
     * @param milliseconds the number of milliseconds to suspend the calling thread.
     */
    private static void delay(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

}
