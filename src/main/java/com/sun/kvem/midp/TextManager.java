package com.sun.kvem.midp;

import com.sun.kvem.DeviceEventManager;
import com.sun.kvem.environment.Debug;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.Reader;

/**
 * Class which manages text-related behaviour of devices.
 *
 */
public class TextManager {
    /**
     * Eagerly created singleton; the constructor registers a widget listener, so any subclass
     * constructor also registers one.
     */
    private static final TextManager instance = new TextManager();
    
    private boolean textInputActive = false;
    private boolean hasString = false;
    private boolean isCopyPasteNow = false;
    
    private static final Debug debug = Debug.create(TextManager.class);
    private Clipboard clipboard;
    
    private static String copyText;
    private static String pasteText;
    private static Object semaCopy = new Object();    

    protected TextManager() {
        WidgetManager.Listener l = (prevWidget, currentWidget, prevItem,
                                    currentItem) -> {
            // The current widget decides editing: a TextBox screen or a focused TextField item
            // allows typing, cut and paste.
            textInputActive = (currentWidget.equals(WidgetManager.TEXTBOX) ||
                    currentItem.equals(WidgetManager.TEXTFIELD));
            // Copy also works on read-only text, so an Alert or a StringItem makes hasString true
            // even while textInputActive is false.
            hasString = (textInputActive ||
                    currentWidget.equals(WidgetManager.ALERT) ||
                    currentItem.equals(WidgetManager.STRINGITEM));
        };
        // The listener is registered only once, so these flags stay false until the first widget
        // change arrives.
        WidgetManager.getInstance().addListener(l);
        
        // Prefer the system selection, fall back to the system clipboard.
        clipboard = Toolkit.getDefaultToolkit().getSystemSelection();
        // getSystemSelection returns null on platforms without a primary selection, such as
        // Windows.
        if (clipboard == null) {
            clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        }
    }
    
    public static TextManager getInstance() {
        return instance;
    }

    /**
     * Called by <code>KeyboardEventManager</code> some key was pressed 
     * 
     * @param code key code
     * @param evt AWT event
     * @return true to prevent subsequent keyTyped event got generated  
     */
    public boolean keyPressed(final int code, final InputEvent evt) {
        // While the screen can't be used, the method consumes nothing and leaves the key to the
        // normal path.
        if (!CommandManager.canUseScreen()) {
            return false;
        }
        
        debug.println(2, "Key {0} pressed, AWT event is {1}",
                code, evt);

        if (evt instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) evt;
            // Copy is tried before paste, so Ctrl+C or Ctrl+X blocks here until the MIDP side
            // supplies text.
            if (copy(keyEvent)) {
                // Prevent sending a Ctrl+C, Ctrl+X, Ctrl+V key combination to
                // MIDP.
                isCopyPasteNow = true;
                return true;
            }
            if (paste(keyEvent)) {
                // Prevent sending a Ctrl+C, Ctrl+X, Ctrl+V key combination to
                // MIDP.
                isCopyPasteNow = true;
                return true;                    
            }
            
            // Consume PRESSED event for "Input" MIDP events if corresponding
            // TYPED event will be consumed
            if (textInputActive && (int)keyEvent.getKeyChar() != 0xffff) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Called by <code>KeyboardEventManager</code> a key was released
     * 
     * @param code key code
     * @param evt AWT event
     * @return true if the event is consumed
     */
    public boolean keyReleased(final int code, final InputEvent evt) {
        if (!CommandManager.canUseScreen()) {
            return false;
        }
        
        debug.println(2, "Key {0} released, AWT event is {1}",
                code, evt);

        if (evt instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) evt;
            // Consume RELEASED event for "Input" MIDP events if corresponding
            // TYPED event will be consumed
            if (textInputActive && (int)keyEvent.getKeyChar() != 0xffff) {
                debug.println(3, "Consuming {0}", keyEvent);
                return true;
            }
            // Releases of Ctrl+C/X/V are consumed only while the matching can* check still passes
            // at release time.
            if (canCopy(keyEvent) || canCut(keyEvent) || canPaste(keyEvent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called by <code>KeyboardEventManager</code> when repeated event
     * occured
     * 
     * @param code key code
     * @param evt AWT event
     * @return true if the event is consumed
     */
    public boolean keyRepeated(final int code, final InputEvent evt) {
        if (!CommandManager.canUseScreen()) {
            return false;
        }
        if (evt instanceof KeyEvent) {
            KeyEvent keyEvent = (KeyEvent) evt;
            // Consume REPEAT event for "Input" MIDP events if corresponding
            // TYPED event will be consumed
            if (textInputActive && (int)keyEvent.getKeyChar() != 0xffff) {
                debug.println(3, "Consuming {0}", keyEvent);
                return true;
            }
        }
        return false;
    }

    /**
     * Called by <code>KeyboardEventManager</code> when key was typed.
     *
     * @param c typed character
     * @param evt AWT event
     * @return true if the event is consumed
     */
    public boolean keyTyped(final char c, final InputEvent evt) {
        // This assumes evt is a KeyEvent; a null or other event type throws here, before the
        // isCopyPasteNow check.
        int key = ((KeyEvent)evt).getKeyCode();            
        debug.println(2, "Key {0} typed, AWT event is {1}", key,
                evt);

        // The flag set in keyPressed swallows exactly one following TYPED event and is then
        // cleared.
        if (isCopyPasteNow) {
            // Prevent sending a Ctrl+C, Ctrl+X, Ctrl+V key combination to
            // MIDP.
            if (evt != null) {
                isCopyPasteNow = false;
            }
            return true;                
        }

        // Newline is not queued and is left unconsumed, so Enter goes through the normal key path.
        if (c != '\n') {
            debug.println(3, "Sending key-typed event for {0}", c);
            // Send TYPED event right now
            int[] ev = new int[] {
                    9,
                    c,
                    0, 0};
            DeviceEventManager.getInstance().queueEvent(ev);
            return true;
        }
        
        return false;
    }
    
    /**
     * Called from the MIDP side to answer a copy request; null becomes "" so the waiting loop in
     * copy() still ends.
     */
    public static void setCopyText(String text) {
        if (text == null) {
            text = "";
        }
        synchronized (semaCopy) {
            copyText = text;
            // Wakes the thread blocked in copy(); notify() is enough because only one copy waits
            // at a time while the monitor is held.
            semaCopy.notify();
        }
    }

    /**
     * Read by the MIDP side after the paste event is injected; it stays set until the next paste.
     */
    public static String getPasteText() {
        return pasteText;
    }

    /**
     * @return true if the keystroke indicates a paste operation
     */
    private boolean canPaste(KeyEvent keyevt) {
        return (textInputActive && keyevt.isControlDown()
                && keyevt.getKeyCode() == KeyEvent.VK_V);
    }

    /**
     * @return true if the keystroke indicates a copy operation
     */
    private boolean canCopy(KeyEvent keyevt) {
        return (hasString && keyevt.isControlDown()
                && keyevt.getKeyCode() == KeyEvent.VK_C);
    }
    
    /**
     * @return true if the keystroke indicates a cut operation
     */
    private boolean canCut(KeyEvent keyevt) {
        return (textInputActive && keyevt.isControlDown()
                && keyevt.getKeyCode() == KeyEvent.VK_X);
    }

    /**
     * Call MIDP code with paste event if key matches. 
     * @return true if key if consumed
     */
    private boolean paste(KeyEvent keyevt) {
        if (!canPaste(keyevt)) {
            return false;
        }

        // The owner argument is required by the Clipboard API but does not affect reading.
        Transferable transferable = clipboard.getContents(this);
        debug.println(2, "Paste event");

        if (transferable == null) {
            return false;
        }

        // Plain-text Unicode is preferred; otherwise the best text flavor on offer is picked, or
        // null if there is none.
        DataFlavor pastFlavor = DataFlavor.getTextPlainUnicodeFlavor();
        
        if (!transferable.isDataFlavorSupported(pastFlavor)) {
            pastFlavor = DataFlavor.selectBestTextFlavor(
                    transferable.getTransferDataFlavors());
        }

        try {
            if (pastFlavor == null) {
                return false;
            }
            
            Reader reader = pastFlavor.getReaderForText(transferable);
            int nextChar;
            StringBuffer sb = new StringBuffer();
            // The whole clipboard text is read into memory before the event goes out, so pasteText
            // is complete when MIDP reads it.
            while ((nextChar = reader.read()) != -1) {
                sb.append((char) nextChar);
            }
            pasteText = sb.toString();
            // text event, paste action
            EventBridge.injectEvent(11, 11, 0, 0);
            return true;
        } catch (UnsupportedFlavorException e) {
            debug.exception(1, e);
        } catch (Exception e) {
            debug.exception(1, e);
        }
        return false;
    }

    /** 
     * Copy/Cut data to the clipboard. If the operation is successful then
     * true is returned.
     */
    private boolean copy(KeyEvent keyevt) {
        int action = 0;
        if (canCopy(keyevt)) {
            action = 10;
        } else if (canCut(keyevt)) {
            action = 12;
        } else {
            return false;
        }

        // wait for text
        synchronized (semaCopy) {
            // set to null
            copyText = null;
            EventBridge.injectEvent(11, action, 0, 0);
            // the MIDP side calls TextManager.setCopyText() to set
            // copyText, which wakes up this thread
            while (copyText == null) {
                try {
                    semaCopy.wait();
                } catch (InterruptedException ignore) {
                }
            }
        }

        // We have the text, try to put the data in the clipboard
        clipboard.setContents(new StringSelection(copyText), null);
        return true;
    }
}
