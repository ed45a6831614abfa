package com.sonyericsson.sdkme.proxy;

import javax.swing.SwingUtilities;

/**
 * Does work in a background thread and then posts a completion task to the
 * Swing event thread.
 */
public abstract class BackgroundTask {

    /**
     * This is the default constructor.
     */
    public BackgroundTask() {
    }

    /**
     * This method should contain code that should run in a background thread.
     *
     * @return  an optional result.
     */
    public abstract Object doWork();

    // This helper class is used to clear the thread reference after the work
    // is completed.
    private class ThreadHolder {
        private Thread thread;

        ThreadHolder(Thread thread) {
            this.thread = thread;
        }

        synchronized Thread getThread() {
            return thread;
        }

        synchronized void clear() {
            thread = null;
        }
    }

    private ThreadHolder threadHolder;

    {
        Runnable guiTask = new Runnable() {
            public void run() {
                // Do nothing.
            }
        };

        final Runnable completion = guiTask;

        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    doWork();
                }
                finally {
                    threadHolder.clear();
                }
                SwingUtilities.invokeLater(completion);
            }
        };

        Thread thread = new Thread(runnable);
        threadHolder = new ThreadHolder(thread);
    }

    /**
     * Starts executing this task, unless its work has already completed.
     */
    public final void start() {
        Thread thread = threadHolder.getThread();
        if (thread != null) {
            thread.start();
        }
    }
}
