/*
 * Passes emulator events on to every listener. Listeners are kept in a Vector, and each callback
 * takes a snapshot of it and calls the same method on every listener in the order they were added.
 * dispatchEvent lets a caller that holds only an event choose the callback by the event's type.
 */
package com.sun.kvem.extension;

import java.util.Vector;

/**
 * Passes each emulator event on to all the listeners added to it.
 */
public class EventMulticaster implements EmulatorListener {

    /**
     * Duplicates are allowed: a listener added twice is called twice, and removeEmulatorListener
     * removes only its first entry.
     */
    private final Vector listeners = new Vector();

    public void addEmulatorListener(EmulatorListener listener) {
        listeners.addElement(listener);
    }

    public void removeEmulatorListener(EmulatorListener listener) {
        listeners.removeElement(listener);
    }

    private EmulatorListener[] getListeners() {
        // Vector's own methods lock on the Vector, so holding its lock keeps size and copyInto
        // consistent while another thread adds or removes a listener.
        synchronized (listeners) {
            EmulatorListener[] result = new EmulatorListener[listeners.size()];
            listeners.copyInto(result);
            return result;
        }
    }

    /**
     * Passes the event on by its type, for example EMULATOR_SESSION_STARTED to sessionStarted.
     */
    public void dispatchEvent(EmulatorEvent evt) {
        // Event types other than the six listed are dropped without a call.
        switch (evt.getType()) {
        case EmulatorEvent.EMULATOR_SESSION_STARTED:
            sessionStarted(evt);
            break;
        case EmulatorEvent.EMULATOR_SESSION_ENDED:
            sessionEnded(evt);
            break;
        case EmulatorEvent.EMULATOR_EXECUTION_STARTED:
            executionStarted(evt);
            break;
        case EmulatorEvent.EMULATOR_EXECUTION_ENDED:
            executionEnded(evt);
            break;
        case EmulatorEvent.EMULATOR_MIDLET_STARTED:
            midletStarted(evt);
            break;
        case EmulatorEvent.EMULATOR_MIDLET_ENDED:
            midletEnded(evt);
            break;
        }
    }

    public void sessionStarted(EmulatorEvent evt) {
        // Working on the copy lets a listener add or remove listeners during the call without
        // changing who hears this event.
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
