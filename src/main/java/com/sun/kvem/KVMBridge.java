package com.sun.kvem;

import com.sun.kvem.environment.ChildProcess;
import com.sun.kvem.environment.Debug;
import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.IOException;

public class KVMBridge {

    private static final Debug debug =
      Debug.create(KVMBridge.class);
    
    private static KVMBridge instance;
    
    private KVMDeviceInterface deviceInterface;
    
    private KVMBridge() {
        
    }
    
    /**
     * The bridge is created lazily on first request; later calls return the same object.
     */
    public static KVMBridge getBridge() {
        if (null == instance) {
            synchronized (KVMBridge.class) {
                if (null == instance) {
                    instance = new KVMBridge();
                }
            }
        }
        return instance;
    }
    
    private Lime lime = Lime.createLime();
    private Process kvmProcess;

    public KVMDeviceInterface getKVMDeviceInterface(){
        return instance.deviceInterface;
    }
    
    public void setKVMDeviceInterface(KVMDeviceInterface kdi) {
        instance.deviceInterface = kdi;
        // A run set up after an earlier one in this VM ended gets a new Lime.
        if (lime == null) {
            lime = Lime.createLime();
        }
    }
    
    public int runKVM(String emulation, String[] envSystem) {
        return runKVM(emulation, envSystem, null);
    }

    public int runKVM(String emulation,
		      String[] envSystem,
		      String[] envArgs)
    {
        try {
	    File ToolkitHome = new File(ToolkitDirs.HOME);
	    ToolkitHome.mkdirs();
	    
            // Starting the KVM process
	    Process process = lime.runClient(emulation, envSystem, envArgs, ToolkitHome);
	    // Kept in a field so stopKVM can destroy the process while runKVM is still waiting on it.
	    kvmProcess = new ChildProcess(process);
            // Blocks until the KVM exits. A KVM that stopKVM destroyed (and nulled the field of)
            // is reported as a normal exit with 0, as is a waitFor call after that, which throws
            // NullPointerException.
            while (true) {
                try {
                    int exitValue = kvmProcess.waitFor();
                    synchronized (this) {
                        return kvmProcess == null ? 0 : exitValue;
                    }
                } catch (InterruptedException ie) {
                    // If the KVM thread is interrupted, retry the waitFor.
                } catch (NullPointerException npe) {
                    // If the kvmProcess is nulled out while we are waiting,
                    // then the KVM has been stopped.
                    return 0;
                }
            }
        } catch (IOException ioe) {
            System.err.println("Error running executable " + emulation);
            ioe.printStackTrace();
            // 1 signals that the executable could not be started.
            return 1;
        } finally {
	    // Disconnecting Lime
	    disconnectLime();
        }
    }

    /**
     * Runs at most once, since lime is nulled afterwards; both runKVM and stopKVM call it.
     * setKVMDeviceInterface must have been called first.
     */
    private synchronized void disconnectLime() {
        if (lime != null) {
	    debug.println(1, "Disconnecting Lime");
	    lime.disconnect();
	    // Deactivate window system
	    synchronized (lime.getLock()) {
		deviceInterface.finalizeWindowSystem();
	    }
	    lime = null;
        }
    }

    public synchronized void stopKVM(){
        if (kvmProcess != null){
            debug.println(1, "Destroying KVM process");
            kvmProcess.destroy();
            kvmProcess = null;
        }
	disconnectLime();
    }
    
    protected synchronized void finalize() {
    	stopKVM();
    }

    /**
     * Any failure is only logged, including a call after Lime has been disconnected.
     */
    public void incrementEventCount() {
        try {
            lime.incrementEventCount();
        } catch (Exception e) {
            debug.exception(1, e);
        }
    }

    public Object getLimeLock() {
	// Valid only until Lime is disconnected; after that lime is null.
	return lime.getLock();
    }

}
