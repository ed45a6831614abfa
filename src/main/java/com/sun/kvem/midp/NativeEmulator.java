package com.sun.kvem.midp;

import com.sun.kvem.environment.Emulator;
import com.sun.kvem.environment.StreamCopier;

import java.io.IOException;
import java.util.Properties;

/**
 * An Emulator for starting the native KVM.
 */

public class NativeEmulator implements Emulator {

    /**
     * Default no-arg constructor
     */
    public NativeEmulator() {
    }
    
    /**
     *  Execute the native KVM
     * @param props     the properties describing the
     *                  running environment, such as
     *                  'kvm.executable.path'
     * @param argv      command-line arguments to send to the emulator
     * @return          the return value of the emulator
     */
    public int run(Properties props, String[] argv) {
        return run(props, argv, null);
    }

    /**
     * Execute the native Java 2 ME Wireless Toolkit KVM
     * @param props     the properties describing the
     *                  running environment, such as
     *                  'kvm.executable.path'
     * @param argv      command-line arguments to send to the emulator
     * @param envp      environment settings for the emulator process
     * @return          the return value of the emulator
     */
    protected int run(Properties props, String[] argv, String[] envp) {

        try {
            String emu_execname = props.getProperty("kvm.executable.path");

            // Exec the command line, each argument passed as it is
            String[] cmdarray = new String[argv.length + 1];
            cmdarray[0] = emu_execname;
            System.arraycopy(argv, 0, cmdarray, 1, argv.length);
            Process cmd_prc = Runtime.getRuntime().exec(cmdarray, envp);

            /* Start threads to route both the standard and error streams
             * from the cmd_prc through the regular and error streams
             * of this JVM. */
            Thread t1 = new Thread(new StreamCopier(cmd_prc.getInputStream(), System.out));
            Thread t2 = new Thread(new StreamCopier(cmd_prc.getErrorStream(), System.err));
            t1.start();
            t2.start();

            // return when the spawned process stops, return its return code
            return cmd_prc.waitFor();
        }
        catch (InterruptedException ie) {
            System.out.println("Emulator interrupted");
            return 1;
        }
        catch (IOException ioe) {
            System.out.println(ioe);
            return 1;
        }
    }
}
