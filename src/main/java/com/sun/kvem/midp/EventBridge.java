package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.DeviceEventListener;
import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.KeyboardManager;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;

/**
 * Provides mapping between event listeners, such as command & keyboard
 * listeners, and event publishers, such as the DeviceEventManager and
 * the Java event dispatch thread.
 */
public class EventBridge implements DeviceEventListener {
    // ensure the integer constants are in sync with UIstate.h values!
    static final int UI_EVENT_INVALID = -2;
    static final int UI_EVENT_STOP = -1;
    static final int UI_EVENT_KEYDOWN = 0;
    static final int UI_EVENT_KEYUP = 1;
    static final int UI_EVENT_KEYREPEAT = 2;
    static final int UI_EVENT_PENDOWN = 3;
    static final int UI_EVENT_PENUP = 4;
    static final int UI_EVENT_PENMOVE = 5;
    static final int UI_EVENT_TIMER = 6;
    static final int UI_EVENT_COMMAND = 7;
    static final int UI_EVENT_REPAINT = 8;
    static final int UI_EVENT_KEYTYPED = 9;
    static final int UI_EVENT_MMEOM = 10;
    static final int UI_EVENT_SYSTEM = 11;

    /**
     * Every queued event is a record of this many ints: the type, then three payload values. Pen
     * events use type, 0, x, y.
     */
    static final int EVENT_SIZE = 4;   // # of integers for each event

    /**
     * Initial capacity, in events, of the shared buffer used by getEvents. Eight events take 32
     * ints.
     */
    static final int DEFOULT_EVENT_BUFFER_SIZE = 8;

    static final int SUSPEND_ALL = 1;
    static final int RESUME_ALL = 2;
    static final int SHUTDOWN = 3;
    static final int SUSPEND_CURRENT = 4;
    static final int RESUME_PREVIOUS = 5;
    static final int KILL_CURRENT = 6;

    // events to pass data between CLDC layer and J2SE layer
    public static final int SPECIAL_GETTEXT = 10;
    public static final int SPECIAL_PASTETEXT = 11;
    public static final int SPECIAL_CUTTEXT = 12;

    // profiling related events
    public static final int PROFILING_EVENT_RUN_GC = -1000;
    public static final int PROFILING_EVENT_STOP_MONITOR_MEMORY = -1001;
    
    
    private static final Debug debug =
       Debug.create(EventBridge.class);

    
    /**
     * Created eagerly. initialize() must run before device events reach it.
     */
    private static EventBridge instance = new EventBridge();

    
    private EventBridge() {
    }
    
    
    /**
     * Registers the single instance with the DeviceEventManager.
     */
    public static void initialize() {
       // Each run initializes it again; it is registered once.
       DeviceEventManager.getInstance().removeListener(instance);
       DeviceEventManager.getInstance().addListener(instance);
    }

    
    public static EventBridge getInstance() {
        return instance;
    }


    /**
     * Handlers are tried in a fixed order, and the first one that returns true consumes the key:
     * popup choice, text, command, then KeyboardManager as the fallback. Reordering changes which
     * component sees a key first.
     */
    public void keyPressed(int keyCode, InputEvent ie) {
        
        debug.println(2, "Key {0} pressed", keyCode);
        
        if (PopupChoiceGroupManager.getPopupHandler().keyPressed(keyCode, ie)) {
            return;
        }        
        
        TextManager tm = TextManager.getInstance();
        if (tm.keyPressed(keyCode, ie)) {
            return;
        }

        CommandManager cm = CommandManager.getInstance();
        if (cm.keyPressed(keyCode, ie)) {
            return;
        }

        KeyboardManager.getInstance().keyPressed(keyCode, ie);  
    }

    
    /**
     * Unlike press and release, repeats skip the popup handler and start with the text manager.
     */
    public void keyRepeated(int keyCode, InputEvent ie) {
        
        debug.println(2, "Key {0} repeated", keyCode);
                
        TextManager tm = TextManager.getInstance();
        if (tm.keyRepeated(keyCode, ie)) {
            return;
        }

        CommandManager cm = CommandManager.getInstance();
        if (cm.keyRepeated(keyCode, ie)) {
            return;
        }

        KeyboardManager.getInstance().keyRepeated(keyCode, ie);

    }


    public void keyReleased(int keyCode, InputEvent ie) {
        
        debug.println(2, "Key {0} released", keyCode);

        if (PopupChoiceGroupManager.getPopupHandler().keyReleased(keyCode, ie)) {
            return;
        }        
        
        TextManager tm = TextManager.getInstance();
        if (tm.keyReleased(keyCode, ie)) {
            return;
        }

        CommandManager cm = CommandManager.getInstance();
        if (cm.keyReleased(keyCode, ie)) {
            return;
        }

        KeyboardManager.getInstance().keyReleased(keyCode, ie);

    }

    
    /**
     * For typed characters the command manager is asked before the text manager, the reverse of
     * press and release.
     */
    public void keyTyped(char keyChar, InputEvent ie) {
        
        debug.println(2, "Key {0} typed", keyChar);

        if (PopupChoiceGroupManager.getPopupHandler().keyTyped(keyChar, ie)) {
            return;
        }        

        CommandManager cm = CommandManager.getInstance();
        if (cm.keyTyped(keyChar, ie)) {
            return;
        }
        
        TextManager tm = TextManager.getInstance();
        if (tm.keyTyped(keyChar, ie)) {
            return;
        }
        
        KeyboardManager.getInstance().keyTyped(keyChar, ie);

    }


    public void penDown(int x, int y) {
        
        debug.println(2, "Mouse click at ({0},{1})", x, y);
        
        // transform EVENT
        int event[] = new int[4];
        // The record follows the EVENT_SIZE layout (type, 0, x, y), which getEvents copies field
        // by field.
        event[0] = UI_EVENT_PENDOWN;
        event[1] = 0;
        event[2] = x;
        event[3] = y;

        // queue event
        DeviceEventManager.getInstance().queueEvent(event);
    }


    public void penUp(int x, int y) {
        
        debug.println(2, "Mouse release at ({0},{1})", x, y);
        
        // transform EVENT
        int event[] = new int[4];
        event[0] = UI_EVENT_PENUP;
        event[1] = 0;
        event[2] = x;
        event[3] = y;

        // queue event
        DeviceEventManager.getInstance().queueEvent(event);
    }


    public void penMove(int x, int y) {
        
        debug.println(2, "Mouse move at ({0},{1})", x, y);
        
        // transform EVENT
        int event[] = new int[4];
        event[0] = UI_EVENT_PENMOVE;
        event[1] = 0;
        event[2] = x;
        event[3] = y;

        // queue event
        DeviceEventManager.getInstance().queueEvent(event);
    }


    /**
     * Returns the data of the next queued event, or null if none arrives
     * before the timeout.
     * <p>
     * If forever == false and waitFor < 0, then it acts as if waitFor == 0
     * and looks once for events.
     *
     * @param forever is true if the caller is willing to wait until an
     * event happens.  If this is true then waitFor is irrelevant.
     * @param waitFor The number of millis from now to time out.
     * This parameter is ignored if forever is true.  This is changed to
     * the absolute value of the time by adding it to the current system
     * time.
     * @return Array of ints containing:
     *                  Event (int), 0 (int), x (int), y (int)
     */
    public static int[] getEvent(boolean forever, long waitFor) {

        if (debug.level(5)) {
            debug.println(5, "Get Event: forever = {0}, waitFor = {1}",
                    String.valueOf(forever), String.valueOf(waitFor));
        }

        long now = System.currentTimeMillis();
        // The deadline is absolute. With now = 1000 and waitFor = 250 it is 1250.
        long stopTimer = now + waitFor;
        
        if (forever) {
            // Zero is passed as the no-deadline value, so dequeueEvent waits until an event
            // arrives.
            stopTimer = 0;
        }
        else if (waitFor < 0) {
            // A deadline equal to now makes dequeueEvent look once without waiting.
            stopTimer = now;
        }
        
        int[] event = (int[])DeviceEventManager.getInstance().dequeueEvent(stopTimer);
        
        return event;
    }


    /**
     * Shared across calls and grown when a caller asks for more events. It never shrinks. Only
     * getEvents touches it, and that method is synchronized.
     */
    private static int[] events = new int[(DEFOULT_EVENT_BUFFER_SIZE * EVENT_SIZE)];

    public static final int TEXT_CONSTRAINTS_ANY = 0;
    public static final int TEXT_CONSTRAINTS_EMAILADDR = 1;
    public static final int TEXT_CONSTRAINTS_NUMERIC = 2;
    public static final int TEXT_CONSTRAINTS_PHONENUMBER = 3;
    public static final int TEXT_CONSTRAINTS_URL = 4;
    public static final int TEXT_CONSTRAINTS_PASSWORD = 65536;
    
    /**
     * Handles multiple events. 
     * The functionality of this call is similar to getEvent, except that
     * it can return up to maxEvents in the returned array. 
     * 
     * @param maxEvents Maximum number of events to be returned in the array
     * @param forever is true if the caller is willing to wait until an
     * event happens.  If this is true then waitFor is irrelevant.
     * @param waitFor The number of millis from now to time out.
     * This parameter is ignored if forever is true.  This is changed to
     * the absolute value of the time by adding it to the current system
     * time.
     * @return Array of ints of all available events in the queue within
     * the given limitations of the maxEvents and the timeout, or null if
     * there are none. Each event occupies 4 consecutive ints:
     *  Event (int), 0 (int), x (int), y (int)
     */
    public static synchronized int[] getEvents(int maxEvents, boolean forever, long waitFor) {
  
        int[] retEvents = null;
        // For example, maxEvents = 10 gives 40 ints, so the 32-int default buffer is replaced.
        int totalSize = maxEvents * EVENT_SIZE;
        int offset = 0;
        
        // Do some check on the value of preallocated array
        if (events.length < totalSize) {
            events = new int[totalSize];
        }
        
        // Zero or negative maxEvents returns null without touching the queue.
        if (totalSize <= 0)
            return null;
        
        if (debug.level(5)) {
            debug.println(5, "Get Event: forever = {0}, waitFor = {1}",
                    String.valueOf(forever), String.valueOf(waitFor));
        }

        long now = System.currentTimeMillis();
        long stopTimer = now + waitFor;
        
        if (forever) {
            stopTimer = 0;
        }
        else if (waitFor < 0) {
            stopTimer = now;
        }
        
        // Get all the events within the time limit and put them in
        // the preallocated buffer. 
        int[] event = null;
        do {   
            event = (int[])DeviceEventManager.getInstance().dequeueEvent(stopTimer);
            if (event != null) {
                events[offset] = event[0];
                events[offset+1] = event[1];
                events[offset+2] = event[2];
                events[offset+3] = event[3];
                // Make sure that we don't wait forever for the next event
                stopTimer = now;
                offset += EVENT_SIZE;
            }
        } while (event != null && offset < totalSize);
    
        // Copy the collected events into the return array
        if (offset > 0) {
            // A fresh array of exactly offset ints is returned, so callers never hold the shared
            // buffer.
            retEvents = new int[offset];
            System.arraycopy(events, 0, retEvents, 0, offset);
        }

        return retEvents;
    }
    
    
    private static MIDPKeyboardHandler getKeyboardHandler() {
        return (MIDPKeyboardHandler)KeyboardManager.getInstance().getKeyboardHandler();
    }
    
    
    /**
     * Maps through the handler's own key codes. A game action with no mapping yields 0.
     */
    public static int getKeyCodeForGameAction(int gameAction) {

        debug.println(3, "getKeyCodeForGameAction {0}", gameAction);

        MIDPKeyboardHandler keyboardHandler = getKeyboardHandler();

        try {
            return keyboardHandler.getMIDPCodeForHandlerCode(
                keyboardHandler.getKeyCodeForGameAction(gameAction));
        }
        catch (IllegalArgumentException x) {
            return 0;
        }
        
    }
    
    
    /**
     * An unmapped key code gives 0 for digits, '*' and '#', and -1 for any other key.
     */
    public static int getGameActionForKeyCode(int keyCode) {
        
        debug.println(3, "getGameActionForKeyCode {0}", keyCode);
        
        MIDPKeyboardHandler keyboardHandler = getKeyboardHandler();

        try {
            return keyboardHandler.getGameActionForKeyCode(
                keyboardHandler.getHandlerCodeForMIDPCode(keyCode));
        }
        catch (IllegalArgumentException x) {
            // implicitly define the mapping of keyCode to gameAction
            // for the standard MIDP keys
            return isStandardMIDPKey(keyCode) ? 0 : -1;
        }
        
    }


    public static int getSystemKeyForKeyCode(int keyCode) {
        
        debug.println(3, "getSystemKeyForKeyCode {0}", keyCode);
        
        MIDPKeyboardHandler keyboardHandler = getKeyboardHandler();

        try {
            return keyboardHandler.getSystemKeyForKeyCode(
                keyboardHandler.getHandlerCodeForMIDPCode(keyCode));
        }
        catch (IllegalArgumentException x) {
            // Same fallback as getGameActionForKeyCode.
            return isStandardMIDPKey(keyCode) ? 0 : -1;
        }
        
    }

    
    // digits, '*' and '#'
    private static boolean isStandardMIDPKey(int keyCode) {
        // Character.isDigit accepts any Unicode decimal digit, not only '0' to '9'.
        return Character.isDigit((char)keyCode) || 
               keyCode == 42 || 
               keyCode == 35;
    }
    
    
    public static String getKeyNameForKeyCode(int keyCode) {

        debug.println(3, "getKeyNameForKeyCode {0}", keyCode);
        
        MIDPKeyboardHandler keyboardHandler = getKeyboardHandler();
        
        try {
            return keyboardHandler.getKeyName(
                keyboardHandler.getHandlerCodeForMIDPCode(keyCode));
        }
        catch (IllegalArgumentException x) {
            // Null means the key code has no name in the current handler.
            return null;
        }
        
    }    
    
    
    public static void setConstraints(int constraints) {
        // ignore the request
    }
    
    
    public static void startTextInput() {
        // ignore the request
    }


    public static void endTextInput() {
        // ignore the request
    }


    /**
     * Returns four ints: [0]/[1] is the VM speed ratio, [2] is an index into Device.netSpeedList
     * or -1, and [3] is the RMS bytecodes per millisecond. Disabled VM or RMS emulation leaves
     * those slots at zero.
     */
    public static int[] getSpeedParams() {

        int[] params = {0, 0, 0, 0};

        if (Device.getBooleanProperty("vmspeed.enableEmulation", false)) {
            String val = "vmspeed.bytecodespermilli";
            int bytesPerMil = Device.getIntegerProperty(val, 0);
            
            // the VM speed is passed as the ratio params[0] / params[1]
            params[1] = 50;
            // For example, 100 bytecodes per millisecond gives 5000/50.
            params[0] = bytesPerMil * params[1];
            
            debug.println(1, "Setting VM speed to be {0}/{1} (bytecode/milli", 
                            params[0], params[1]);
        }
        if (Device.getBooleanProperty("netspeed.enableSpeedEmulation", false)) 
        {
            int index = 0;
            String val = "netspeed.bitpersecond";
            String speed = Device.getProperty(val);
            for (index = 0; index < Device.netSpeedList.length; index++) {
                if (Device.netSpeedList[index].equals(speed)) {
                    break;
                }
            }
            // The loop reaches the list length only when no entry matched. That includes an absent
            // property, since equals(null) is false.
            if (index == Device.netSpeedList.length) {
                params[2] = -1;
                Debug.warning("Unknown netwotk speed value: " + speed + 
                              ", disabling network speed emulation.");
            } else {
                params[2] = index;
            }
        } else {
            params[2] = -1;
        }
        if (Device.getBooleanProperty("rmsspeed.enableEmulation", false)) {
            String val = "rmsspeed.bytecodespermilli";
            int bytesPerMil = Device.getIntegerProperty(val, 0);
            params[3] = bytesPerMil;
        }
        return params;
    }

    /**
     * Checks if network traffic is being currently monitored by the
     * NetworkMonitor.
     *
     * @return true if the network traffic is being monitored by
     *         NetworkMonitor, false otherwise
     */
    public static boolean isNetworkMonitorActive() {
        return Device.getBooleanProperty("kvem.netmon.enable",false);
    }

    /**
     * Queues an event built from the given four values.
     */
    public static void injectEvent(int type, int intKey, int stringIDType, int stringIDKey) {
        if (debug.level(2)) {
            debug.println(2, "Sending event  {0}, {1}", type, intKey);
            debug.println(2, "               {0}, {1}", stringIDType, stringIDKey);
        }
        
        // transform EVENT
        int event[] = new int[4];
        event[0] = type;
        event[1] = intKey;
        event[2] = stringIDType;
        event[3] = stringIDKey;

        // queue event
        DeviceEventManager.getInstance().queueEvent(event);
    }

    public static String getExternalEventData(String message) {
        ExternalEventGeneratorWin win = ExternalEventGeneratorWin.getWindow();
        // Without an event window this returns an empty string, not null. With a window, null
        // means no panel knew the message.
        return (win == null ? new String() : win.getEventData(message));
    }

}
