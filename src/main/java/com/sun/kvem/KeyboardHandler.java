package com.sun.kvem;

public interface KeyboardHandler extends KeyEventHandler {
    /**
     * Names a class with a public no-argument constructor. When absent, DEFAULT_KEYBOARD_HANDLER
     * is loaded instead.
     */
    final String KEYBOARD_HANDLER_PROPERTY = "keyboard.handler";
    final String DEFAULT_KEYBOARD_HANDLER = "com.sun.kvem.midp.QwertyKeyboardHandler";

    String[] getKeyNames();

    /**
     * Map a KEY_ name to its corresponding virtual code constant.
     */
    int getKeyCode(String keyName);

    String getKeyName(int virtualCode);

    /*
     * Event injections
     */

    void injectEndEvent();
}
