/*
 * Picks codes and trigger keys by the current device orientation. There is one key trigger per
 * orientation, indexed by its ordinal, and with no triggers set no key fires.
 */
package com.sun.kvem;

public class OrientationSensitiveButton extends AbstractMultiCodeButton {
    @Override
    protected int inputState() {
        return deviceState.getOrientation().ordinal();
    }

    @Override
    protected boolean triggeredBy(final int keyCode) {
        assert keyTriggers == null || keyTriggers.length == Orientation.values().length;

        return keyTriggers != null && keyTriggers[deviceState.getOrientation().ordinal()] == keyCode;
    }
}
