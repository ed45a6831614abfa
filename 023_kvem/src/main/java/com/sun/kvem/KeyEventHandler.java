/*
 * Declares keyboard callbacks that take either AWT key events or a raw key code and modifier mask.
 */
package com.sun.kvem;

import java.awt.event.KeyEvent;

public interface KeyEventHandler {
    public void keyboardKeyPressed(KeyEvent e);
    
    public void keyboardKeyReleased(KeyEvent e);
    
    public void keyboardKeyTyped(KeyEvent e);
    
    /**
     * These take the key code and modifiers directly instead of an event, and have no typed
     * counterpart.
     */
    public void keyPressed(boolean flag, int keyCode, int modifiers);
    
    public void keyReleased(boolean flag, int keyCode, int modifiers);    
}
