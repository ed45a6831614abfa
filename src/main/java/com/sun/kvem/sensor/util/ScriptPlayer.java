package com.sun.kvem.sensor.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a sensor script (ScriptLoader.Script) on a thread of its own: its
 * actions in turn, the delays waited. tryStop pauses it after the running
 * action; start plays on from there. Each change of state (playing, paused,
 * finished) is told to the property change listeners, with this player as the
 * source; an action that fails ends the play and is told to the failure
 * listeners.
 */
public class ScriptPlayer {

    /**
     * One iterator serves every start, so a resumed play goes on with the next action rather than
     * from the first.
     */
    private final Iterator<Runnable> actions;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private final List<ScriptFailureListener> failureListeners =
        new CopyOnWriteArrayList<ScriptFailureListener>();
    private Thread thread;
    private boolean stopRequested;
    private boolean finished;

    public ScriptPlayer(ScriptLoader.Script script) {
        actions = script.iterator();
    }

    public synchronized void start() {
        if (finished) {
            return;
        }
        // A start that arrives while a stopped action is still running cancels the stop, and the
        // same thread plays on.
        stopRequested = false;
        if (thread == null) { // else the play goes on after the running action
            thread = new Thread("Sensor script") {
                public void run() {
                    play();
                }
            };
            thread.start();
        }
        // Fired on every call, because false to true always differs, even when the thread was
        // already running.
        listeners.firePropertyChange("playing", false, true);
    }

    private void play() {
        try {
            while (true) {
                Runnable action;
                synchronized (this) {
                    if (stopRequested || !actions.hasNext()) {
                        // Finished only when the actions ran out. A stop with actions left leaves
                        // the player paused.
                        finished = !actions.hasNext();
                        // Cleared under the lock, so the next start sees no thread and creates a
                        // new one.
                        thread = null;
                        break;
                    }
                    action = actions.next();
                }
                // Run outside the lock, so tryStop, isPlaying and start need not wait for a long
                // action or delay.
                action.run();
            }
        } catch (RuntimeException e) {
            synchronized (this) {
                finished = true;
                thread = null;
            }
            for (ScriptFailureListener l : failureListeners) {
                l.failure(e);
            }
        }
        listeners.firePropertyChange("playing", true, false);
    }

    /** Pauses the play after the running action. */
    public synchronized void tryStop() {
        stopRequested = true;
    }

    public synchronized boolean isPlaying() {
        // A stop request counts as not playing at once, even while the running action still runs.
        return thread != null && !stopRequested;
    }

    public synchronized boolean isPaused() {
        return !finished && !isPlaying();
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public void addFailureListener(ScriptFailureListener listener) {
        failureListeners.add(listener);
    }

    public void removeFailureListener(ScriptFailureListener listener) {
        failureListeners.remove(listener);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }
}
