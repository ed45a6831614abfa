package com.sun.kvem.sublime;

/**
 * A pool of executors for processing Sublime requests.
 * Searches the pool for an executor that is available (not busy
 * processing some command) and sends the request to that executor,
 * creating a new executor if none is available.
 */
public class SublimeExecutorPool {
    private static SublimeExecutor[] executors = {null};

    /**
     * Find an SublimeExecutor that is ready to process the specified request.   
     */
    public static synchronized void processRequest(byte[] request) throws InterruptedException {

        // Find a non-busy SublimeExecutor:
        int i;
        // Executors fill from index 0, so the first null slot ends the search.
        for (i = 0; i < executors.length; i++) {
            if (executors[i] == null) {
                break;
            } else {
                if (executors[i].isAvailable()) {
                    executors[i].processRequest(request);
                    return;
                }
            }
        }
        
        // All slots held busy executors; doubling leaves i as the first new slot.
        if (i == executors.length) {
            // Extend the executors.
            SublimeExecutor[] oldExecutors = executors;
            executors = new SublimeExecutor[oldExecutors.length*2];
            System.arraycopy(oldExecutors, 0, executors, 0, oldExecutors.length);
        }
        // A new executor is started and handed this request.
        executors[i] = new SublimeExecutor();
        executors[i].start();
        executors[i].processRequest(request);
    }
}
