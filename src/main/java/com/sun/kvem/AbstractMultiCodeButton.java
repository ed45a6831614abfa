package com.sun.kvem;

import java.util.Arrays;

/**
 * A button whose key code and key character depend on the current input state
 */
public abstract class AbstractMultiCodeButton extends AbstractButton {
    private int[] vmKeyCodes;
    private String keyChars;

    /**
     * Sets the array of keycodes that this button represents
     *
     * @param vmKeyCodes an array of key codes
     */
    public void setVmKeyCodes(int[] vmKeyCodes) {
        this.vmKeyCodes = vmKeyCodes;
    }

    /**
     * Sets the list of key characters that this button represents
     *
     * @param keyChars a string containing all of the key characters
     */
    public void setKeyChars(String keyChars) {
        this.keyChars = keyChars;
    }

    protected char keyChar() {
        // The input state indexes the characters from 0, so keyChars "abc" in state 1 gives 'b'.
        // Without keyChars the character is 0. The string must cover every state.
        return keyChars == null ? 0 : keyChars.charAt(inputState());
    }

    protected int vmKeyCode() {
        // There is no fallback here: the array must be set and cover every input state.
        return vmKeyCodes[inputState()];
    }

    protected boolean isDeviceKey() {
        return false;
    }

    public String toString() {
        return getClass().getName() + "[" + "vmKeyCodes: " + Arrays.toString(vmKeyCodes) + ',' +
               "displayed at " + rect(activeRegion.getBounds()) + ',' + "state=" + state + "]";
    }

    /**
     * Subclasses should implement this to return the current input state
     *
     * @return the current input state
     */
    protected abstract int inputState();
}
