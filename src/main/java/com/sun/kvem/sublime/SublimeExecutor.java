package com.sun.kvem.sublime;

import com.sun.kvem.Sublime;
import com.sun.kvem.lime.LimeConstants;

import java.io.IOException;

/**
 * Execute a command in another thread.
 */
public class SublimeExecutor extends Thread {
    /**
     * Non-null while a request is pending or being processed. Guarded by lock.
     */
    private byte[] request;
    private Object lock = new Object();
    
    public void run() {
        while (true) {
            try {
                synchronized(lock) {
                    // Wait until the request is non-null.
                    while (request == null) {
                        lock.wait();
                    }
                    
                    try {
                        processRequest();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                    // Cleared even after an IOException, so the loop can accept the next request.
                    request = null;
                    // Wakes threads waiting on lock for the request to be taken.
                    lock.notifyAll();
                }
            } catch (InterruptedException ie) {
                // Interruption ends the executor thread.
                break;
            }
        }
    }
    
    /**
     * Sending a command to the SublimeExecutor involves
     * synchronizing on the SublimeExecutor's lock.  The
     * command is stored in the request field.
     */
    public void processRequest(byte[] request) throws InterruptedException {
        synchronized(lock) {
            // Wait while the given request is null
            while (request == null) {
                lock.wait();
            }
            
            this.request = request;
            // Wakes the executor thread that is waiting in run.
            lock.notifyAll();
        }
    }

    /**
     * Is this executor ready to process a command?
     * It is if request is null.
     */
    synchronized boolean isAvailable() {
        return request == null;
    }
    
    private void processRequest() throws IOException {
        // Index 11 is the last byte of the third int (bytes 8 to 11), so the type travels in that
        // int's low byte.
        int lengthIndex = 4 + 4 + 3;
        byte type = request[lengthIndex];
        
        switch (type) {
          case LimeConstants.COMMAND: {
              // Invoke command
              byte[] result = MethodExecution.process(request);
              
              BufferPool.freeBuffer(request);
              if (result != null) {
                  Sublime.returnResult(result);
              }
              break;
          }
          case LimeConstants.LOOKUP: {
              // Lookup command
              byte[] result = MethodLookup.process(request);
              
              BufferPool.freeBuffer(request);
              Sublime.returnResult(result);
              break;
          }
          default: {
              // This leaves run and ends the thread, with request still set.
              throw new RuntimeException("LIME Protocol Error: " + "cannot process request type" + type);
          }
        }
    }
}
