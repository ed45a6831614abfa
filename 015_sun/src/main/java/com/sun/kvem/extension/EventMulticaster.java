package com.sun.kvem.extension;

import java.util.Vector;

/**
 * Passes each emulator event on to all the listeners added to it.
 */
public class EventMulticaster implements EmulatorListener {

    private final Vector listeners = new Vector();

    public void addEmulatorListener(EmulatorListener listener) {
        listeners.addElement(listener);
    }

    public void removeEmulatorListener(EmulatorListener listener) {
        listeners.removeElement(listener);
    }

    private EmulatorListener[] getListeners() {
        synchronized (listeners) {
            EmulatorListener[] result = new EmulatorListener[listeners.size()];
            listeners.copyInto(result);
            return result;
        }
    }

    public void sessionStarted(EmulatorEvent evt) {
        EmulatorListener[] l = getListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].sessionStarted(evt);
        }
    }

    public void sessionEnded(EmulatorEvent evt) {
        EmulatorListener[] l = getListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].sessionEnded(evt);
        }
    }

    public void executionStarted(EmulatorEvent evt) {
        EmulatorListener[] l = getListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].executionStarted(evt);
        }
    }

    public void executionEnded(EmulatorEvent evt) {
        EmulatorListener[] l = getListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].executionEnded(evt);
        }
    }

    public void midletStarted(EmulatorEvent evt) {
        EmulatorListener[] l = getListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].midletStarted(evt);
        }
    }

    public void midletEnded(EmulatorEvent evt) {
        EmulatorListener[] l = getListeners();
        for (int i = 0; i < l.length; i++) {
            l[i].midletEnded(evt);
        }
    }
}
