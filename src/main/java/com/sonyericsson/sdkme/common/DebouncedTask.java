package com.sonyericsson.sdkme.common;

import java.util.Date;

import org.eclipse.swt.widgets.Display;

/**
 * Simple debounce utility (unregulated rates) that aggregates calls to a specified method
 * and dispatches them at most once per sliding timewindow defined by a request delay.
 * The method gets called when the timewindow expires with the most recent requestArg
 * assuming their are no more requests queued in between.
 * Note that if there are multiple requests made with non-null args then only the
 * most recent request value will be delivered to the UI thread.
 */
public abstract class DebouncedTask {
	protected Display display = null;
	private long delayMillis;
	/**
	 * Null means idle: no request window is open and no waiting thread should be active.
	 */
	private Date lastRequest = null;
	private Object pendingArg = null;
	/**
	 * True while a dispatch() is posted to the UI queue but not yet run; it suppresses duplicate
	 * posts and blocks finish().
	 */
	private boolean queued = false;
	private boolean threadRunning = false;

	/** Override to specify the update to perform on the UI thread with the most recent request argument */
	public abstract void update(Object arg);
	/** Override to specify the task to perform upon completion which needs to be UI safe */
	public abstract void fire();
	
	/**
	 * Initializes this utility with the given delay between un-rate-limited requests
	 * @param delayMillis
	 */
	public DebouncedTask(long delayMillis) {
		this.delayMillis = delayMillis;
	}
	
	/**
	 * Requests execution of a task associated with this utility. The specific work to
	 * perform is specified by sub-classes.  The update method is called on the specified
	 * display thread (UI safe) and the fire method is called when the aggregation passes
	 * by timing out between updates.
	 * @param display
	 */
	public final void request(Display display) {
		schedule(display, null);
	}

	/**
	 * Requests execution of a task associated with this utility. The specific work to
	 * perform is specified by sub-classes.  The update method is called on the specified
	 * display thread (UI safe) with the specified requestArg and the fire method is
	 * called when the aggregation passes by timing out between updates.
	 */
	public final void requestWith(Display display, Object requestArg) {
		schedule(display, requestArg);
	}

	/** Watch for updates within the delay period */
	private final void waitUntilQuiet() {
		while (true) {
			synchronized (this) {
				if (!queued) {
					// The window slides: each schedule() refreshes lastRequest, so fire() only
					// follows delayMillis of silence, checked at most every delayMillis.
					if (new Date().getTime() - lastRequest.getTime() >= delayMillis) {
						// threadRunning = FALSE /should/ mean that no other update requests are coming
						threadRunning = false;
						lastRequest = null;
						pendingArg = null;
						// Finish: send fire() request to the UI thread queue
						if (!display.isDisposed()) {
							// fire() is posted rather than called because this runs on the
							// background thread, not the UI thread.
							display.asyncExec(fireRunnable);
						}
						break;
					}
				}
			}
			try {
				// Sleeping outside the lock lets schedule() and dispatch() proceed while waiting.
				Thread.sleep(delayMillis);
			} catch (Exception e) {}
		}
	}

	private final synchronized void schedule(Display display, Object requestArg)
	{
		this.display = display;
		// A first request or a changed argument is dispatched; otherwise only the time window restarts
		if ((lastRequest == null) ||
		    ((pendingArg != null) && (requestArg == null)) ||
		    ((pendingArg == null) && (requestArg != null)) ||
		    ((pendingArg != null) && (requestArg != null) && !pendingArg.equals(requestArg)))
		{
			lastRequest = new Date();
			pendingArg = requestArg;
			if (!queued) {
				queued = true;
				// dispatch() runs on the UI thread so update() is UI safe.
				display.asyncExec(startRunnable);
			}
		}
		else
		{
			lastRequest = new Date();
		}
	}
	
	/** Delivers the pending update on the UI thread and starts the waiting thread if needed. */
	private final synchronized void dispatch() {
		// Returning here leaves queued true, so later schedule() calls never post again.
		if (display.isDisposed()) return;
		queued = false;
		update(pendingArg);
		// Only one waiting thread runs at a time; it is marked daemon so it cannot keep the JVM
		// alive.
		if (!threadRunning) {
			threadRunning = true;
			Thread t = new Thread(waitRunnable);
			t.setDaemon(true);
			t.start();
		}
	}
		
	/** Finish distributing fire() request on UI thread. UI safe. */	
	private final synchronized void finish() {
		if (display.isDisposed()) return;
		// A request arrived after the quiet period ended; its own cycle will fire later, so this
		// fire is dropped.
		if (queued) return;
		fire();
		display = null;
	}
	
	private Runnable waitRunnable = new Runnable() {
		public void run() { waitUntilQuiet(); }
	};

	private Runnable startRunnable = new Runnable() {
		public void run() { dispatch(); }
	};
	
	private Runnable fireRunnable = new Runnable() {
		public void run() { finish(); }
	};

}
