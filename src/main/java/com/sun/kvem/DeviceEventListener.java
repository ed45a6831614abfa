package com.sun.kvem;

import java.awt.event.InputEvent;

/**
 * A listener for simulator key and pen events.
 */
public interface DeviceEventListener {

    /**
     * Indicates that <code>keyCode</code> was pressed and queues the event
     * to be seen by the application.
     *
     * @param keyCode the pressed key
     * @param inputEvent the high level input at time the key was pressed
     */

    public void keyPressed(int keyCode, InputEvent inputEvent);

    /**
     * Indicates that <code>keyCode</code> was released and queues the event
     * to be seen by the application.
     *
     * @param keyCode the released key
     * @param inputEvent the high level input at the time the key was released
     */
    public void keyReleased(int keyCode, InputEvent inputEvent);

    /**
     * Indicates that <code>keyCode</code> was repeated and queues the event
     * to be seen by the application.
     *
     * @param keyCode the repeated key
     * @param inputEvent the high level input at time the key was repeated
     */
    public void keyRepeated(int keyCode, InputEvent inputEvent);

    /**
     * Indicates that <code>keyChar</code> was produced.
     *
     * @param keyChar the character that was produced
     * @param inputEvent the high level input at the time the key was pressed
     *     and released to produce the key event
     */
    public void keyTyped(char keyChar, InputEvent inputEvent);

    /**
     * Indicates that a pen down event occurred at the given point and queues
     * the event to be seen by the application.
     *
     * @param x the x position
     * @param y the y position
     */
    public void penDown(int x, int y);

    /**
     * Indicates that a pen up event occurred at the given point and queues
     * the event to be seen by the application.
     *
     * @param x the x position
     * @param y the y position
     */
    public void penUp(int x, int y);

    /**
     * Indicates that a pen drag event occurred at the given point and queues
     * the event to be seen by the application.
     *
     * @param x the x position
     * @param y the y position
     */

    public void penMove(int x, int y);

    /**
     * Empty implementations, so a listener can extend this class and override only the events it
     * needs.
     */
    public static class Adapter implements DeviceEventListener {
        public void keyPressed(int keyCode, InputEvent inputEvent) {}
        public void keyReleased(int keyCode, InputEvent inputEvent) {}
        public void keyRepeated(int keyCode, InputEvent inputEvent) {}
        public void keyTyped(char keyChar, InputEvent inputEvent) {}
        public void penDown(int x, int y) {}
        public void penUp(int x, int y) {}
        public void penMove(int x, int y) {}
    }

    /** 
     * Immutable list of device event listeners that forwards each event to
     * every listener in the list.
     */
    static class List implements DeviceEventListener {
        /**
         * head is null only in Nil, and every dispatch loop stops at the first null head. A null
         * passed to cons would therefore hide all listeners added before it.
         */
        private final DeviceEventListener head;
        private final List tail;
        
        private List() { 
            head = null; 
            tail = null; 
        }
        
        private List(DeviceEventListener l, List tail) {
            head = l;
            this.tail = tail;
        }
        
        /**
         * The shared empty list; without compares against it by identity.
         */
        static final List Nil = new List();
        
        /**
         * Adds at the front, so the most recently added listener gets each event first. A new list
         * is returned and the receiver is unchanged, so a dispatch already walking it is
         * unaffected.
         */
        List cons(DeviceEventListener l) {
            return new List(l, this);
        }
        
        /**
         * Removes only the first listener equal to l, copying the nodes before it and sharing the
         * rest. If l is absent the result is an equal copy.
         */
        List without(DeviceEventListener l) {
            if (this == Nil) return Nil;
            if (head.equals(l)) return tail;
            return new List(head, tail.without(l));
        } 
        
        /**
         * Listeners run in order on the caller's thread, and an exception from one stops delivery
         * to the rest.
         */
        public void keyPressed(int keyCode, InputEvent inputEvent) {
            for (List l = this; l.head != null; l = l.tail)
                l.head.keyPressed(keyCode, inputEvent);
        }
        
        public void keyReleased(int keyCode, InputEvent inputEvent) {
            for (List l = this; l.head != null; l = l.tail)
                l.head.keyReleased(keyCode, inputEvent);
        }
        
        public void keyRepeated(int keyCode, InputEvent inputEvent) {
            for (List l = this; l.head != null; l = l.tail)
                l.head.keyRepeated(keyCode, inputEvent);
        }
        
        public void keyTyped(char keyChar, InputEvent inputEvent) {
            for (List l = this; l.head != null; l = l.tail)
                l.head.keyTyped(keyChar, inputEvent);
        }
        
        public void penDown(int x, int y) {
            for (List l = this; l.head != null; l = l.tail)
                l.head.penDown(x, y);
        }
        
        public void penUp(int x, int y) {
            for (List l = this; l.head != null; l = l.tail)
                l.head.penUp(x, y);
        }
        
        public void penMove(int x, int y) {
            for (List l = this; l.head != null; l = l.tail)
                l.head.penMove(x, y);
        }
    }
}
