package com.sun.kvem.midp;

import com.sun.kvem.KeyboardHandler;

/**
 *  MIDP-specific Keyboard Handler Interface.
 *  All keyboard handlers must implement this interface.  Any, and all,
 *  methods can be a no-op.
 */
public interface MIDPKeyboardHandler extends KeyboardHandler {

    /**
     * Get the name of the input method handler class to use with this
     * keyboard handler.
     * @return - the name of the handler class
     */
    String getInputMethodHandlerClassName();

    /**
     * Get the virtual machine keyCode that matches
     * a particular MIDP gameAction.  The MIDP gameAction is
     * one of the following: UP, DOWN, LEFT, RIGHT, FIRE,
     * GAME_A, GAME_B, GAME_C, GAME_D
     * @param gameAction MIDP gameAction code
     * @return the VM keyCode
     */
    int getKeyCodeForGameAction(int gameAction);

    /**
     * Get the MIDP gameAction that matches
     * a particular VM keyCode.  The MIDP gameAction is
     * one of the following: UP, DOWN, LEFT, RIGHT, FIRE,
     * GAME_A, GAME_B, GAME_C, GAME_D
     * @param keyCode VM keyCode
     * @return the MIDP gameAction
     */
    int getGameActionForKeyCode(int keyCode);

    /**
     * Get the system keyCode, partially a VM keyCode and partially a MIDP
     * keyCode, corresponding to the given VM keyCode.
     * @param vmCode the virtual machine key code
     * @return the corresponding system key code.
     */
    public int getSystemKeyForKeyCode(int vmCode);

    /**
     * Translate a handler-specific key code into a MIDP key code.
     * Convert from the constants defined by the handler's keyboard
     * implementation to the key codes as defined by the MIDP Canvas
     * implementation.  This allows the Event Queue Manager to use handler
     * keyCodes internally and thus avoid some loss of information from
     * translation to and from the awt KeyEvent keycodes.
     * @param handlerCode the code provided in the handler KeyEvent
     * @return the corresponding code defined by MIDP
     */
    public int getMIDPCodeForHandlerCode(int handlerCode);

    /**
     * Translate a key code as defined by the MIDP Canvas implementation
     * into the corresponding handler-specific key code.
     * @param midpCode the code provided in the Midlet KeyEvent
     * @return the corresponding code defined by the handler
     */
    public int getHandlerCodeForMIDPCode(int midpCode);

    /**
     * Get the external action (such as opening or closing the device) that a
     * VM keyCode triggers on this keyboard.
     * @param keyCode VM keyCode
     * @return the external action, or 0 if the key triggers none
     */
    default int getExternalActionForKeyCode(int keyCode) {
        return 0;
    }
}
