package com.sonyericsson.sdkme.io.sstcp;

/**
 * The transmit thread of one serial socket: each time it is signalled, or its timer runs out, it
 * lets the engine send queued segments, retransmit unacknowledged ones and advance its closing
 * states.
 */
final class SegmentSender extends Thread {

    /** Longest wait when the engine needs no timer. */
    private static final long IDLE_WAIT = 1000;

    private final SerialSocketEngine engine;

    private boolean running = true;

    /**
     * Keeps a signal that arrives while the engine is working, so it is not lost between wait
     * calls.
     */
    private boolean signalled = false;

    SegmentSender(SerialSocketEngine engine) {
        this.engine = engine;
        setDaemon(true);
        setName("SegmentSender " + engine);
    }

    /** Wakes the thread to look at the transmit queue now. */
    final synchronized void signal() {
        signalled = true;
        notify();
    }

    /** Ends the thread. */
    final synchronized void shutdown() {
        running = false;
        notify();
    }

    public final void run() {
        while (true) {
            // A result of 0 or less means there is no retransmit deadline.
            long wait = engine.checkRetransmits();
            long timer = engine.getTimerDelay();
            // The shorter of the two positive delays is used. Example: wait 300 and timer 120 give
            // 120.
            if (timer > 0 && (wait <= 0 || timer < wait)) {
                wait = timer;
            }
            synchronized (this) {
                if (!running) {
                    return;
                }
                // When a signal came in during the engine calls, the loop runs again at once
                // without waiting.
                if (!signalled) {
                    try {
                        // When neither delay is positive, the thread still wakes every second.
                        wait(wait > 0 ? wait : IDLE_WAIT);
                    } catch (InterruptedException e) {
                    }
                }
                signalled = false;
            }
        }
    }
}
