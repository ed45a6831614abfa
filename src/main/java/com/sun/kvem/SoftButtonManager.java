/*
 * Maps soft-button indexes to keyboard key codes and back, through one shared instance. The table
 * is built once, when the class initialises, from Screen's soft-button count and the keyboard
 * handler's codes for "SOFT1", "SOFT2" and so on. Screen and KeyboardManager must therefore be
 * usable before this class is first touched.
 */
package com.sun.kvem;

import com.sun.kvem.environment.Debug;

public class SoftButtonManager {

    private static final Debug debug = Debug.create(SoftButtonManager.class);

    /**
     * Created eagerly at class initialisation, so getSoftKeys runs then.
     */
    private static SoftButtonManager instance = new SoftButtonManager();

    private final int[] softButtonKeys;

    private SoftButtonManager() {
        softButtonKeys = getSoftKeys();
    }

    public static SoftButtonManager getInstance() {
        return instance;
    }

    /**
     * An out-of-range index is logged and rethrown as IllegalArgumentException.
     */
    public int getKeyForIndex(int index) {
        try {
            return softButtonKeys[index];
        } catch (ArrayIndexOutOfBoundsException e) {
            debug.exception(1, e);
            throw new IllegalArgumentException("No such soft key: " + index);
        }
    }

    /**
     * Linear search; if two indexes share a key code, the lowest index is returned.
     */
    public int getIndexForKey(int key) {
        for (int i = 0; i < softButtonKeys.length; i++) {
            if (softButtonKeys[i] == key) {
                return i;
            }
        }
        throw new IllegalArgumentException("Not a soft key: " + key);
    }

    public boolean isSoftKey(int key) {
        for (int i = 0; i < softButtonKeys.length; i++) {
            if (softButtonKeys[i] == key) {
                return true;
            }
        }
        return false;
    }

    private int[] getSoftKeys() {
        int[] softKeys = new int[Screen.getInstance().getSoftButtonCount()];
        KeyboardHandler keyb = KeyboardManager.getInstance().getKeyboardHandler();
        for (int i = 0; i < softKeys.length; i++) {
            // Index i maps to the key named SOFT(i+1), so index 0 is "SOFT1".
            softKeys[i] = keyb.getKeyCode("SOFT" + (i + 1));
        }
        return softKeys;
    }
}
