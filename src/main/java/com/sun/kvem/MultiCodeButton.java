/*
 * Picks button codes by the device state's current input state.
 */
package com.sun.kvem;

public class MultiCodeButton extends AbstractMultiCodeButton {
    protected int inputState() {
        return deviceState.getInputState();
    }
}
