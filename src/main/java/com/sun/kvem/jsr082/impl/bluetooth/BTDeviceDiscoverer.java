/*
 * Runs one device inquiry at a time on a separate thread. startDiscover stores the agent, listener
 * and access code, moves the state from READY to RUNNING and starts the thread. run sends a text
 * command to JSR082Controller, polling until the reply is non-empty or the timeout passes, and
 * passes each "address:class" entry to the listener. Every way out ends in notifyDone, which
 * reports completed, error or terminated, sets the state back to READY so the discoverer can be
 * reused, and tells the agent. cancelDiscover only sets a flag under state_lock, and run checks
 * that flag between polls and between entries.
 */
package com.sun.kvem.jsr082.impl.bluetooth;

import com.sun.kvem.bluetooth.DeviceClass;
import com.sun.kvem.bluetooth.DiscoveryListener;
import com.sun.kvem.jsr082.bluetooth.DiscoveryAgentImpl;
import com.sun.kvem.jsr082.bluetooth.RemoteDeviceImpl;
import com.sun.kvem.jsr082.impl.JSR082Controller;
import com.sun.kvem.jsr082.impl.Utilites;

import java.io.IOException;

/**
 * DeviceDiscoverer implementation.
 */
class BTDeviceDiscoverer implements Runnable {
    private static final boolean DEBUG = false;
    private static final String cn = "BTDeviceDiscoverer";

    /**
     * Pause in milliseconds between polls that return nothing; with a 1000 ms timeout this gives
     * at most about 20 sleeps, fewer when processCommand itself is slow.
     */
    private static final int DISCOVERING_RETRY_TIME = 50;
    
    // possible states {
    private static final int STATE_READY    = 1;
    private static final int STATE_RUNNING  = 2;
    private static final int STATE_CANCELED  = 4;
    // }
    private int state = STATE_READY;
    /**
     * Guards state, which is shared by the caller's thread (start and cancel) and the discovery
     * thread (checks and reset).
     */
    private Object state_lock = new Object();

    private int discoveryTimeout;
    private DiscoveryAgentImpl agent;
    private DiscoveryListener listener;
    private int accessCode;
    
    /*
     * call processCommand("discoverBTDevices\n" + accessCode + "\n")
     */
    public void run() {
            
        String response = null;
        // The loop condition compares elapsed time with discoveryTimeout; because it is a
        // do-while, a timeout of 0 still gives exactly one poll.
        long startTime = System.currentTimeMillis();
        StringBuffer cmd = new StringBuffer("discoverBTDevices");
        cmd.append('\n').append(Integer.toString(accessCode)).append('\n');
        
        // do discovering
        do {
            try { 
                response = JSR082Controller.processCommand(2, cmd.toString());
            } catch (IOException ioe) {
                // A failed command ends the inquiry with INQUIRY_ERROR at once; there is no retry.
                notifyDone(DiscoveryListener.INQUIRY_ERROR);
                return;
            }
            // checkCanceled has already sent INQUIRY_TERMINATED, so the thread just returns.
            if(checkCanceled()) {
                return;
            }
            // A null or empty reply means no result yet; the thread sleeps and polls again until
            // the timeout.
            if (response != null && response.length() > 0) {
                break;
            }
            try { 
                Thread.sleep(DISCOVERING_RETRY_TIME);
            } catch (InterruptedException ie) {
            }
        } while ((System.currentTimeMillis() - startTime) < discoveryTimeout);
        
        //check if there is remote devices info in response
        if (response != null && response.length() > 0) {
            // response entries: "<address>:<device class>" separated by ','
            String[] responseTokens = Utilites.splitString(response, ',');
            
            // Cancellation is checked before each entry, so entries delivered before the cancel
            // stay delivered.
            for(int i=0; i<responseTokens.length; i++) {
                if(checkCanceled()) {
                    return;
                }
                RemoteDeviceImpl remoteDevice = null;
                DeviceClass deviceClass = null;
                
                // parse response
                try {
                    // For the token "X:512", the address is "X" and the class is 512; a token with
                    // no colon makes substring(0, -1) throw, and any parse failure aborts the
                    // whole inquiry with INQUIRY_ERROR.
                    int index = responseTokens[i].indexOf(':');
                    String btAddress = responseTokens[i].substring(0, index);
                    remoteDevice = agent.getRemoteDevice(btAddress);

                    int classInt = Integer.parseInt(responseTokens[i].substring(index + 1));
                    deviceClass = new DeviceClass(classInt);
                } catch(Throwable e) {
                    System.err.println("Internal Error: wrong dev disc information: " + responseTokens[i]);
                    notifyDone(DiscoveryListener.INQUIRY_ERROR);
                    return;
                }

                // An exception thrown by the listener is printed and ignored, so the remaining
                // entries are still delivered.
                try {
                    // deliver event
                    listener.deviceDiscovered(remoteDevice, deviceClass);
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        
        // notify listener that inquire is done
        notifyDone(DiscoveryListener.INQUIRY_COMPLETED);
    }


    /**
     * Initialize discoverer parameters
     */
    void initialize(int discoveryTimeout) {
        // Set this before startDiscover; the value is in milliseconds.
        this.discoveryTimeout = discoveryTimeout;
    }
    
    /**
     * Start discovering devices in a separate thread
     * @param agent the DiscoveryAgent which controlls discovery
     * @param listener the discovery listener that will be used for current inquire
     * @param accessCode LIAC or GIAC
     */
    void startDiscover(DiscoveryAgentImpl agent, DiscoveryListener listener, int accessCode) {
        synchronized(state_lock) {
            // A second start made while an inquiry is still running, or before a cancel has been
            // reported, fails here.
            if (state != STATE_READY) {
                throw new RuntimeException("Internal error: wrong device discoverer state: " + state);
            }
            
            this.agent = agent;
            this.listener = listener;
            this.accessCode = accessCode;
            state = STATE_RUNNING;
            new Thread(this).start();
        }
    }
    
    /**
     * Cancel discovery of devices 
     */
    void cancelDiscover() {
        synchronized(state_lock) {
            // Only marks the inquiry as canceled; the thread notices at its next check, so one
            // more command reply or device event can still occur.
            this.state = STATE_CANCELED;
        }
    }

    private boolean checkCanceled() {
        synchronized(state_lock) {
            if (state != STATE_CANCELED) {
                return false;
            }
        }
        notifyDone(DiscoveryListener.INQUIRY_TERMINATED);
        return true;
    }
    
    /**
     * The state is reset before the listener is called, so the listener can start a new inquiry
     * from inquiryCompleted; the agent is told even if the listener throws.
     */
    private void notifyDone(int response) {
        synchronized(state_lock) {
            state = STATE_READY;
        }
        
        // notify listener that inquire is done
        try {
            listener.inquiryCompleted(response);
        } catch(Throwable e) {
            e.printStackTrace();
        }
        agent.inquiryCompleted();
    }
}
