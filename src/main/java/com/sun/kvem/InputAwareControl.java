/*
 * Marks a device input control that also receives button events.
 */
package com.sun.kvem;

public interface InputAwareControl extends DeviceInput, ButtonsListener {
}
