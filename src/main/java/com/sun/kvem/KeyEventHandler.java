package com.sun.kvem;

import java.awt.event.InputEvent;

/**
 * Every method returns false to leave the event unconsumed. keyTyped receives a character, while
 * the other three receive a device key code.
 */
public interface KeyEventHandler {

    /**
     * Handle the effect of a key press.
     * 
     * @param keyCode The device-dependent key code for the event.
     *
     * @return true IFF the event was consumed.
     */
    public boolean keyPressed(int keyCode, InputEvent inputEvent);

    /**
     * Handle the effect of a repeat key press (key held down.)
     * 
     * @param keyCode The device-dependent key code for the event.
     *
     * @return true IFF the event was consumed.
     */
    public boolean keyRepeated(int keyCode, InputEvent inputEvent);

    /**
     * Handle the effect of a key release.
     * 
     * @param keyCode The device-dependent key code for the event.
     *
     * @return true IFF the event was consumed.
     */
    public boolean keyReleased(int keyCode, InputEvent inputEvent);

    /**
     * Handle the typing of a Unicode character.
     * 
     * @param ch The Unicode value of this key.
     *
     * @return true IFF the event was consumed.
     */
    public boolean keyTyped(char ch, InputEvent inputEvent);
}
