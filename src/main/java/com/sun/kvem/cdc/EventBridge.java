package com.sun.kvem.cdc;

import com.sun.jme.emulator.events.GenericEventManager;
import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.event.MouseEvent;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Bridges UI events to the CVM. Mouse, key and system events are turned into
 * raw int arrays and placed on the event manager's queue; a separate system
 * event queue carries events such as JCOV requests.
 */
public class EventBridge extends GenericEventManager implements EventManagerSpi, EventBridgeMBean {

    /**
     * Static and unbounded, so every EventBridge shares it and put never waits for space. It is
     * separate from the event manager queue that queueEvent feeds.
     */
    private final static LinkedBlockingQueue<int[]> systemEventQueue = new LinkedBlockingQueue<int[]>();

    // Major event codes, stored as the first element of each event
    static final int UI_EVENT_INVALID = -2;
    /**
     * The major code is element 0 of every event on the event manager queue. A consumer switches
     * on it first.
     */
    static final int UI_EVENT_STOP = -1;
    static final int UI_EVENT_KEY = 0;
    static final int UI_EVENT_MOUSE = 1;
    static final int UI_EVENT_MOUSEWHEEL = 2;
    static final int UI_EVENT_SYSTEM = 11;

    // Minor event values that define what actual underlying system-generated event has occured
    static final int UI_EVENT_MOUSE_BUTTON_PRESSED = 0;
    /**
     * Mouse minors (0-2), key minors (3, 4, 23) and device-key minors (7, 8, 27) never overlap.
     */
    static final int UI_EVENT_MOUSE_BUTTON_RELEASED = 1;
    static final int UI_EVENT_MOUSE_MOVED = 2;
    static final int UI_EVENT_KEY_PRESSED = 3;
    static final int UI_EVENT_KEY_RELEASED = 4;
    static final int UI_EVENT_KEY_REPEATED = 23;
    static final int UI_EVENT_DEVICEKEY_PRESSED = 7;
    static final int UI_EVENT_DEVICEKEY_RELEASED = 8;
    static final int UI_EVENT_DEVICEKEY_REPEATED = 27;

    // Codes for the mouse button of a mouse event
    static final int UI_MOUSE_BUTTON_LEFT = 0;
    static final int UI_MOUSE_BUTTON_MIDDLE = 1;
    static final int UI_MOUSE_BUTTON_RIGHT = 2;

    // System event codes
    static final int SHUTDOWN = 3;
    static final int JCOV = 4;

    /**
     * The array most recently queued for a move. It is kept even while optimization is off, so
     * enabling it later compares against the last move.
     */
    private int[] lastPenMoveEvent;
    /**
     * This enables optimization of pen movement events: when a new move event
     * has the same button, id and modifiers as the previous move event, the
     * previous one is deleted from the queue before the new one is queued.
     */
    private boolean optimizePenMoves;

    public void setOptimizePenMoves(boolean optimizePenMoves) {
        this.optimizePenMoves = optimizePenMoves;
    }

    /**
     * Creates the EventBridge and registers it as the shared instance.
     */
    public EventBridge() {
        // The last constructed bridge wins. Static getEvent and the key and system injectors go
        // through this instance, so calling them before any construction throws
        // NullPointerException.
        instance = this;
    }
    public static void initialize() {}

    /**
     * Queue pen-down events for later dispatch
     * @param pointerId the ID of the pen generating this event
     * @param x x coordinate of pen-down
     * @param y y coordinate of pen-down
     * @param mouseEvent the AWT mouse event received from the User
     */
    public void penDown(int pointerId, int x, int y, MouseEvent mouseEvent) {
        LOGGER.debug("Mouse click at (" + x + "," + y + ")");
        injectMouseEvent(x, y, mouseEvent, UI_EVENT_MOUSE_BUTTON_PRESSED);
    }

    /**
     * Queue pen-up events for later dispatch
     * @param pointerId the ID of the pen generating this event
     * @param x x coordinate of pen-up
     * @param y y coordinate of pen-up
     * @param mouseEvent the AWT mouse event received from the User
     */
    public void penUp(int pointerId, int x, int y, MouseEvent mouseEvent) {
        LOGGER.debug("Mouse release at (" + x + "," + y + ")");
        injectMouseEvent(x, y, mouseEvent, UI_EVENT_MOUSE_BUTTON_RELEASED);
    }

    /**
     * Queue pen-move events for later dispatch
     * @param pointerId the ID of the pen generating this event
     * @param x x coordinate of pen-move
     * @param y y coordinate of pen-move
     * @param mouseEvent the AWT mouse event received from the User
     */
    public void penMove(int pointerId, int x, int y, MouseEvent mouseEvent) {
        LOGGER.debug("Mouse move at (" + x + "," + y + ")");
        injectMouseEvent(x,y,mouseEvent, UI_EVENT_MOUSE_MOVED);
   }

    /**
     * Operations that throw UnsupportedOperationException have no event encoding in this bridge.
     */
    public void injectScreenStateChangedEvent(int major, int minor) {
        throw new UnsupportedOperationException("injectScreenStateChangedEvent");
    }

    public void injectIdleScreenStateChangedEvent(boolean idle) {
        throw new UnsupportedOperationException("injectIdleScreenStateChangedEvent");
    }

    /**
     * Creates mouse event data from the java event and queues it for
     * dispatch, replacing the previous move event if optimization applies.
     * @param x the x co-ordinate
     * @param y the y co-ordinate
     * @param mouseEvent the mouse event 
     * @param mouseEventType the type of mouse event dispatched
     */
    private void injectMouseEvent(
     int x, int y, MouseEvent mouseEvent, int mouseEventType) {

        // Layout is [major, minor, button code, AWT id, modifiers, x, y]. Legacy and extended AWT
        // masks use different bits, so OR keeps both. For example, BUTTON1_MASK 16 |
        // BUTTON1_DOWN_MASK 1024 gives 1040.
        int [] eventData = new int[]{
         UI_EVENT_MOUSE,
         mouseEventType,
         internalMouseEventCode(mouseEvent),
         mouseEvent.getID(),
         mouseEvent.getModifiers() | mouseEvent.getModifiersEx(),
         x,
         y
        };

        if(UI_EVENT_MOUSE_MOVED == mouseEventType) {
            // Elements 0 to 4 must match, but x and y are ignored. A drag with unchanged buttons
            // and modifiers then leaves only its latest position queued.
            if(optimizePenMoves && lastPenMoveEvent != null &&
             lastPenMoveEvent[0] == UI_EVENT_MOUSE &&
             lastPenMoveEvent[1] == UI_EVENT_MOUSE_MOVED &&
             lastPenMoveEvent[2] == internalMouseEventCode(mouseEvent) &&
             lastPenMoveEvent[3] == mouseEvent.getID() &&
             lastPenMoveEvent[4] == (mouseEvent.getModifiers() | mouseEvent.getModifiersEx())) {
                // We delete last move event.
                deleteEvent(lastPenMoveEvent);
            }
            // Remembered before queueing so the next move compares against this exact array.
            lastPenMoveEvent = eventData;
        }
        queueEvent(eventData);
    }

    /**
     * Converts the button of the java event into an internal button code.
     * @param event the mouse event to convert
     * @return 0, 1, or 2, indicating whether the button is the left, middle or right button, respectively
     */
    private static int internalMouseEventCode(MouseEvent event) {
        // Any button other than BUTTON2 or BUTTON3 maps to left, including NOBUTTON on a plain
        // move.
        int code = UI_MOUSE_BUTTON_LEFT;

        int javaButton = event.getButton();
        switch (javaButton) {
           case MouseEvent.BUTTON2:
                code = UI_MOUSE_BUTTON_MIDDLE;
                break;
            case MouseEvent.BUTTON3:
                code = UI_MOUSE_BUTTON_RIGHT;
                break;
        }
        return code;
    }


    /**
     * Injects a key-pressed event into the event queue.
     * @param device true if the event should be sent with a device event id
     */
    public void injectKeyPressedEvent(
     boolean device, int major, int platformKey, int state, int modifiers) {
        // Arguments are passed by position, so major lands in keyCode, platformKey in keyChar and
        // state in keyLocation.
        injectKeyEvent(device ? UI_EVENT_DEVICEKEY_PRESSED : UI_EVENT_KEY_PRESSED,
         major, platformKey, state, modifiers);
    }

    /**
     * Injects a key-repeated event into the event queue.
     * @param device true if the event should be sent with a device event id
     */
    public void injectKeyRepeatedEvent(
     boolean device, int major, int platformKey, int state, int modifiers) {
        injectKeyEvent(device ? UI_EVENT_DEVICEKEY_REPEATED : UI_EVENT_KEY_REPEATED,
         major, platformKey, state, modifiers);
    }

    /**
     * Injects a key-released event into the event queue.
     * @param device true if the event should be sent with a device event id
     */
    public void injectKeyReleasedEvent(
     boolean device, int keyCode, int keyChar, int keyId, int javaModifiers) {
        injectKeyEvent( device ? UI_EVENT_DEVICEKEY_RELEASED : UI_EVENT_KEY_RELEASED,
         keyCode, keyChar, keyId, javaModifiers);
    }

    /**
     * Injects the specified key event into the event queue.
     * @param minor one of the UI_EVENT_KEY_* or UI_EVENT_DEVICEKEY_* values
     * @param keyCode the keyCode associated with the event 
     * @param keyChar the keyChar associated with the event
     * @param keyLocation the id associated with the event
     * @param modifiers the modifiers associated with the event.
     */
    private void injectKeyEvent( int minor,
     int keyCode, int keyChar, int keyLocation, int modifiers) {
        // The guard skips building the message string when debug logging is off.
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug(
             "injectKeyEvent minor:" + minor +
             " keyCode:" + keyCode +
             " keyChar:" + keyChar +
             " id:" + keyLocation +
             " modifiers:" + modifiers);
        }

        // Key events have six elements, [UI_EVENT_KEY, minor, keyCode, keyChar, keyLocation,
        // modifiers].
        instance.queueEvent(
         new int[]{UI_EVENT_KEY, minor, keyCode, keyChar, keyLocation, modifiers});
    }

    public void injectShutdownEvent() {
        LOGGER.debug("Injecting SHUTDOWN event");
        injectSystemEvent(SHUTDOWN);
    }

    public void injectSwitchStateEvent(int major) {
        throw new UnsupportedOperationException("injectSwitchStateEvent");
    }

    /**
     * Rotate axis event
     */
    public void injectRotateEvent(int connectorId, int rotateState) {
        throw new UnsupportedOperationException("injectRotateEvent");
    }

    /**
     * Multi touch event
     */
    public void injectMTAEvent(int pointerId, int pointerInfo) {
        throw new UnsupportedOperationException("injectMTAEvent");
    }

    /**
     * Nfc event
     */
    public void injectNfcEvent(boolean send, int dataSize) {
        throw new UnsupportedOperationException("injectNfcEvent");
    }

    /**
     * Access point event
     */
    public void injectAccessPointEvent(int apType, int apNumber) {
        throw new UnsupportedOperationException("injectAccessPointEvent");
    }

    /**
     * Subscriber event
     */
    public void injectSubscriberEvent(int primary, int oldVal) {
        throw new UnsupportedOperationException("injectSubscriberEvent");
    }

    /**
     * Clipboard event
     */
    public void injectClipboardEvent(int primary, int oldVal) {
        throw new UnsupportedOperationException("injectNfcEvent");
    }

    /**
     * Analog to digital converter event; not supported.
     */
    public void injectAdcEvent(int reference, int value, int targetTime) {
        throw new UnsupportedOperationException("injectAdcEvent");
    }

    /**
     * Device access event; not supported.
     */
    public void injectDeviceAccessEvent(int deviceAccessMode, int deviceAccessType, int deviceId) {
        throw new UnsupportedOperationException("injectDeviceAccessEvent");
    }

    /**
     * Injects a system event. This event has the major UI_EVENT_SYSTEM
     * code.
     * @param minor the system event code, e.g. SHUTDOWN
     */
    public void injectSystemEvent(int minor) {
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("injectSystemEvent " + minor);
        }
        // Zero-padded to six elements, the same length as a key event.
        instance.queueEvent(new int[]{UI_EVENT_SYSTEM, minor, 0, 0, 0, 0});
    }

    /**
     * Blocking and timeout behaviour is whatever takeEvent does with wait and timeout.
     */
    public static int[] getEvent(boolean wait, long timeout) {
        return instance.takeEvent(wait, timeout);
    }

    /**
     * Resume requests are accepted and ignored.
     */
    public void injectResumeEvent() {}

    /**
     * Queues a JCOV event on the system event queue.
     */
    public void injectJcovEvent() {
        // This goes to the system event queue as a one-element array, not through
        // injectSystemEvent.
        injectSystemQueueEvent(new int[]{JCOV});
    }

    /** Adds an event to the system event queue. */
    public static void injectSystemQueueEvent(int[] uiEvent) {
        try {
            systemEventQueue.put(uiEvent);
        } catch (InterruptedException ex) {
            LOGGER.warn(ex, ex);
            // initCause returns Throwable, hence the cast back to RuntimeException.
            throw (RuntimeException) new RuntimeException().initCause(ex);
        }
    }

    /** Waits for the next system event; returns null if interrupted. */
    public static int[] getSystemEvent() {
        try {
            return systemEventQueue.take();
        } catch (InterruptedException ex) {
            LOGGER.warn(ex, ex);
            // Callers must handle null, which means the wait was interrupted rather than that an
            // event arrived.
            return null;
        }
    }

    private static EventBridge instance;
}
