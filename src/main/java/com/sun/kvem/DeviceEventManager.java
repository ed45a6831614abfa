package com.sun.kvem;

import com.sun.kvem.environment.Debug;

/**
 * A simulator event queue. Provides a single entry for all key and pen events. 
 * <p>
 * The manager implements a singleton pattern. The single instance is
 * retrieved using <code>DeviceEventManager.getInstance()</code> method.
 */
public class DeviceEventManager {

    public static final int NO_KEY = -32768;

    private static DeviceEventManager instance = new DeviceEventManager();
    private static final Debug debug = Debug.create(DeviceEventManager.class);
    
    /** Returns an instance of this singleton. */
    public static DeviceEventManager getInstance() {
        return instance;
    }

    private DeviceEventManager() {}
    
    /**
     * Replaced, never mutated, on add and remove. getEventDispatcher returns the list current at
     * that moment, and later changes do not alter it.
     */
    private DeviceEventListener.List listeners = DeviceEventListener.List.Nil;
    private Queue queue = new Queue();
    
    public void addListener(DeviceEventListener l) {
        listeners = listeners.cons(l);
    }
    
    public void removeListener(DeviceEventListener l) {
        listeners = listeners.without(l);
    }
    
    public DeviceEventListener getEventDispatcher() {
        return listeners;
    }
    
    /** Queues the event so that the mobile application can later retrieve it. */
    public void queueEvent(Object event) {
        queue.queue(event);
        debug.println(3, "Queuing event {0}", event);
        KVMBridge.getBridge().incrementEventCount();
    }

    /** 
     * Returns the next event, waiting for incoming events until the current
     * time in milliseconds reaches <code>timeoutMillis</code> (a value of
     * zero or less waits indefinitely). Returns the event or
     * <code>null</code> if the timeout has elapsed.
     */
    public Object dequeueEvent(long timeoutMillis) {
        Object event = queue.dequeue(timeoutMillis, true);
        if (event != null) {
            debug.println(3, "Serving event {0}", event);      
        }
        return event;
    }

    /** 
     * Returns the next event without dequeueing it, waiting for incoming
     * events until the current time in milliseconds reaches
     * <code>timeoutMillis</code>. Returns the event or 
     * <code>null</code> if the timeout has elapsed.
     */
    public Object peekEvent(long timeoutMillis) {
        return queue.dequeue(timeoutMillis, false);
    }

    /**
     * Circular buffer where start is the oldest element and end is the next free slot. count tells
     * full from empty when start equals end. It grows by doubling and never shrinks.
     */
    private static class Queue {

        int start = 0, end = 0, count = 0;
        Object buffer[] = new Object[4];

        synchronized void queue(Object obj) {
            // Unwraps into the new array in order. With length 4 and start 2, slots 2 and 3 move
            // to 0 and 1 and slots 0 and 1 to 2 and 3, and end then points just past them.
            if (count == buffer.length) { // out of room
                Object newBuffer[] = new Object[buffer.length*2];
                System.arraycopy(buffer, start, 
                    newBuffer, 0, buffer.length-start);
                System.arraycopy(buffer, 0, 
                    newBuffer, buffer.length-start, start);
                start = 0;
                end = buffer.length;
                buffer = newBuffer;
            }
            buffer[end++] = obj;
            end %= buffer.length;
            count++;
            // Wakes every waiter in dequeue, peekers included.
            notifyAll();
        }

        /**
         * timeoutMillis is an absolute time from currentTimeMillis, not a duration.
         */
        synchronized Object dequeue(long timeoutMillis, boolean removeOnRead) {
            long nowMillis = System.currentTimeMillis();
            if (timeoutMillis <= 0) {
                // A deadline of Long.MAX_VALUE means no limit, and wait gets a huge positive
                // duration.
                timeoutMillis = Long.MAX_VALUE;
            }
            while (count == 0 && nowMillis < timeoutMillis) {
                // Interrupts and spurious wakeups only loop back to recheck count and the clock.
                try {
                    wait(timeoutMillis - nowMillis);
                } catch (InterruptedException exception) {
                }
                nowMillis = System.currentTimeMillis();
            }

            if (count == 0) {
                return null;
            }
            Object value = buffer[start];
            if (removeOnRead) { // remove the event when it is read
                start = ++start % buffer.length;
                count--;    
            }
            return value;
        }
    }
}
