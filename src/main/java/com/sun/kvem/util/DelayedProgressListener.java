package com.sun.kvem.util;

import com.sun.kvem.environment.Debug;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * A DelayedProgressListener is a wrapper around a ProgressListener.
 * It specifically ensures that all of the states are called from
 * the AWT thread.
 */
public class DelayedProgressListener implements FileUtils.ProgressListener {

    /**
     * The debug settings.
     */
    private static final Debug debug = Debug.create(DelayedProgressListener.class);

    /**
     * The inner listener.
     */
    private FileUtils.ProgressListener inner;

    /**
     * Create a delayed progress listener.
     *
     * @param listener the inner listener
     */
    public DelayedProgressListener(FileUtils.ProgressListener listener) {
        this.inner = listener;
    }

    /**
     * Mark as done.
     */
    public void done() {
	try {
            // invokeAndWait makes the worker wait until the UI has handled each update, so updates
            // arrive in order. Calling it from the event dispatch thread throws an Error.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    inner.done();
                }
            });

	} catch (InterruptedException e) {

        } catch (InvocationTargetException e) {
            debug.exception(1, e);
        }
    }

    /**
     * Set the maximum value.
     *
     * @param max the maximum value
     */
    public void setMaximum(int max) {
	try {
            // The Runnable holds a copy of the values, because the parameters are not final and so
            // the anonymous form used in done cannot capture them.
            EventQueue.invokeAndWait(new SetMaxThread(inner, max));

	} catch (InterruptedException e) {

        } catch (InvocationTargetException e) {
            debug.exception(1, e);
        }
    }

    /**
     * Set the new status.
     *
     * @param string the new resource string for the status
     * @param value the new value
     */
    public void setStatus(String string, int value) {
	try {
            EventQueue.invokeAndWait(new SetStatusThread(inner, string, value));

	} catch (InterruptedException e) {

        } catch (InvocationTargetException e) {
            debug.exception(1, e);
        }
    }

    /**
     * The thread used to set the maximum value.
     */
    class SetMaxThread implements Runnable {

        FileUtils.ProgressListener inner;
        int newMax;

        public SetMaxThread(FileUtils.ProgressListener listener, int max) {
            this.inner = listener;
            this.newMax = max;
        }

        public void run() {
            inner.setMaximum(newMax);
        }

    }

    /**
     * The thread used to set the status.
     */
    class SetStatusThread implements Runnable {

        FileUtils.ProgressListener inner;
        int newState;
        String newDesc;

        public SetStatusThread(FileUtils.ProgressListener listener, String desc, int state) {
            this.inner = listener;
            this.newState = state;
            this.newDesc = desc;
        }

        public void run() {
            inner.setStatus(newDesc, newState);
        }

    }

}
