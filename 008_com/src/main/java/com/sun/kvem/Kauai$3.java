package com.sun.kvem;

class Kauai$3 extends Thread {
    private final String phoneExecutable;
    private final String[] argv;
    private final Kauai kauai;
    
    Kauai$3(Kauai kauai1, String exe, String[] argVector) {
	kauai = kauai1;
	phoneExecutable = exe;
	argv = argVector;
    }
    
    /**
     * Stores the exit code before signalling, so run() reads rc only after it is set.
     */
    public void run() {
	Kauai.rc = KVMBridge.getBridge().runKVM(phoneExecutable, argv);
	Kauai.done.signal();
    }
}
