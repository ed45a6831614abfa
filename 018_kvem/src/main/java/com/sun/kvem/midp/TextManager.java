/*
 * Tracks whether a text-entry widget is on screen and decides which AWT key events the emulator
 * treats as text. The single shared instance registers a listener with WidgetManager during class
 * initialization, and each widget change sets a flag that keyPressed and keyReleased read to
 * consume keys that carry a character. keyTyped turns every typed character except Enter into a
 * four-slot int event queued on DeviceEventManager.
 */
package com.sun.kvem.midp;

import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.environment.Debug;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

public class TextManager {

    /**
     * This is created before debug is assigned during class initialization, so the constructor
     * must not use debug.
     */
    private static final TextManager instance = new TextManager();
    // TextBox or TextField
    private boolean textInputActive = false;
    static Class textManagerClass;
    private static final Debug debug =
            Debug.create(textManagerClass == null ?
                (textManagerClass = loadClass("com.sun.kvem.midp.TextManager")) :
                textManagerClass);

    protected TextManager() {
        WidgetManager.Listener l = new WidgetManager.Listener() {
            public void widgetChanged(String oldWidgetName, String newWidgetName, String oldItemName, String newItemName) {
                // The flag is true when the new screen is a text box or the focused item is a text
                // field. Both names must be non-null, because equals is called on them.
                textInputActive = newWidgetName.equals(WidgetManager.TEXTBOX) ||
                                  newItemName.equals(WidgetManager.TEXTFIELD);
            }
        };
        WidgetManager.getInstance().addListener(l);
    }

    public static TextManager getInstance() {
        return instance;
    }

    public boolean keyPressed(int keyCode, InputEvent evt) {
        if (!CommandManager.canUseScreen()) {
            return false;
        }
        debug.println(2, "Key {0} pressed, AWT event is {1}", keyCode, evt);

        if (evt instanceof KeyEvent) {
            KeyEvent e = (KeyEvent)evt;
            // While text input is active, keys with a real character are consumed. Keys such as
            // arrows and function keys report CHAR_UNDEFINED and fall through to false.
            if (textInputActive) {
                if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                    debug.println(3, "Consuming {0}", e);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean keyReleased(int keyCode, InputEvent evt) {
        if (!CommandManager.canUseScreen()) {
            return false;
        }
        debug.println(2, "Key {0} released, AWT event is {1}", keyCode, evt);

        if (evt instanceof KeyEvent) {
            KeyEvent e = (KeyEvent)evt;
            if (textInputActive) {
                if (e.getKeyChar() != KeyEvent.CHAR_UNDEFINED) {
                    debug.println(3, "Consuming {0}", e);
                    return true;
                }
            }
        }
        return false;
    }

    public boolean keyTyped(char keyChar, InputEvent evt) {
        KeyEvent e   = (KeyEvent)evt;
        int keyCode = e.getKeyCode();

        debug.println(2, "Key {0} typed, AWT event is {1}",
                      new Integer(keyCode), e);

        // Enter (VK_ENTER, the newline character) returns false and queues nothing, so it is not
        // consumed.
        if (keyChar != KeyEvent.VK_ENTER) {
            // ignore ENTER
            debug.println(3, "Sending key-typed event for {0}",
                          new Character(keyChar));
            int[] keyEvent = new int[4];
            // key-typed event type
            keyEvent[0] = 9;
            keyEvent[1] = keyChar;
            DeviceEventManager.getInstance().queueEvent(keyEvent);
            return true;
        }
        return false;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cnfe);
        }
    }
}
