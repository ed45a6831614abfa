/*
 * Pressing this button counts down the shutdown latch, releasing whatever waits on it. Release
 * does nothing.
 */
package com.sun.kvem;

import java.awt.event.InputEvent;
import java.util.concurrent.CountDownLatch;

public class PowerButton extends Button {
    private CountDownLatch shutdownLatch;

    public void setShutdownLatch(CountDownLatch shutdownLatch) {
        this.shutdownLatch = shutdownLatch;
    }

    protected void handleKeyPressed(InputEvent e) {
        // The latch must be set first. Presses after it reaches zero have no effect.
        shutdownLatch.countDown();
    }
    
    protected void handleKeyReleased(InputEvent e) {
        // nothing to do on release, the press already triggers shutdown
    }

    public String toString() {
        return getClass().getName() + ", displayed at " + rect(activeRegion.getBounds()) + ", state=" + state + "]";
    }
}
