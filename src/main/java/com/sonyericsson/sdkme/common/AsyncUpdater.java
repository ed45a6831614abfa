package com.sonyericsson.sdkme.common;

import org.eclipse.swt.widgets.Display;

/**
 * Passes data to apply() on the SWT display thread via asyncExec. Updates
 * made while one is still scheduled are coalesced; only the latest data is
 * applied.
 */
public abstract class AsyncUpdater {
    /** The apply handler: implement this to have your method called. */
    public abstract void apply(Object data);

    /** Local data to be passed to handler */
    protected Display display = null;
    private Object data = null;
    private boolean pending;

    /** The actual runnable that is scheduled for execution. */
    private Runnable updateTask = new Runnable() {
        public final void run() {
            flush();
        }
    };

    /** Init the instanced members */
    public AsyncUpdater() {
        data = null;
        pending = false;
    }

    /** Provide data to method */
    public final void update(Display display, Object data) {
        schedule(display, data);
    }

    /** Copy data locally and start/allow task */
    private synchronized final void schedule(Display display, Object data) {
        this.display = display;
        // A newer value overwrites one not yet applied; only the latest reaches apply.
        this.data = data;
        if (!pending) {
            // Set inside the lock so concurrent updates queue only one task.
            pending = true;
            display.asyncExec(updateTask);
        }
    }

    /** Apply at convenience of dispatcher */
    private synchronized final void flush() {
        // Returning here leaves pending true, so later updates schedule nothing more.
        if (display.isDisposed()) {
            return;
        }
        apply(data);
        // Cleared so the next schedule call supplies its own display.
        display = null;
        pending = false;
    }
}
