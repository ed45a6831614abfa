/*
 * Forwards key presses and releases to an event manager and synthesizes repeat events while a key
 * is held. Device keys and host keyboard events both funnel into two private methods. A press
 * injects once and schedules a fixed-rate repeat task, stored by VM key code, and the matching
 * release cancels it. The event manager and both delays must be set before the first press, since
 * the press reads them.
 */
package com.sun.kvem.cdc;

import com.sun.jme.emulator.events.spi.EventManagerSpi;
import com.sun.kvem.KeyEventHandler;

import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DefaultKeyboardHandler implements KeyEventHandler {
    
    /**
     * One timer thread runs the repeat tasks of all held keys.
     */
    Timer keyRepeatTimer = new Timer();

    int initialKeyRepeatDelay;

    int keyRepeatDelay;

    /**
     * Holds at most one task per VM key code, and an entry means that key counts as held.
     */
    Map<Integer, TimerTask> vmKeyCodesToRepeatTasks = new HashMap<Integer, TimerTask>();

    private EventManagerSpi eventManager;

    public void setEventManager(
            EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void setKeyRepeatDelay(int keyRepeatDelay) {
        this.keyRepeatDelay = keyRepeatDelay;
    }

    public void setInitialKeyRepeatDelay(int initialKeyRepeatDelay) {
        this.initialKeyRepeatDelay = initialKeyRepeatDelay;
    }

    public void keyPressed(boolean isDeviceKey, int vmKeyCode, int keyChar) {
        injectKeyPressedEvent(isDeviceKey, vmKeyCode, keyChar, KeyEvent.KEY_PRESSED, 0);
    }

    public void keyboardKeyPressed(KeyEvent event) {
        // The old and extended modifier masks are OR-ed so the manager receives both.
        injectKeyPressedEvent(false, event.getKeyCode(), event.getKeyChar(), event.getID(), event.getModifiers() | event.getModifiersEx());
    }

    private void injectKeyPressedEvent(final boolean isDeviceKey, final int vmKeyCode, final int keyChar, final int id, final int modifiers) {
        final TimerTask timerTask = vmKeyCodesToRepeatTasks.get(vmKeyCode);
        if (timerTask != null) {
            // until we get a key release event for VM key code, ignore key strokes
            return;
        }

        eventManager.injectKeyPressedEvent(isDeviceKey, vmKeyCode, keyChar, id, modifiers);

        TimerTask repeatTask = new TimerTask() {
            public void run() {
                eventManager.injectKeyRepeatedEvent(isDeviceKey, vmKeyCode, keyChar, id, modifiers);
            }
        };
        vmKeyCodesToRepeatTasks.put(vmKeyCode, repeatTask);

        // With an initial delay of 500 and a repeat delay of 100, repeats come about 500, 600 and
        // 700 ms after the press; a non-positive repeat delay makes this call throw.
        keyRepeatTimer.scheduleAtFixedRate(repeatTask, initialKeyRepeatDelay, keyRepeatDelay);
    }

    public void keyReleased(boolean isDeviceKey, int vmKeyCode, int keyChar) {
        injectKeyReleasedEvent(isDeviceKey, vmKeyCode, keyChar, KeyEvent.KEY_RELEASED, 0);
    }

    /**
     * Typed events are dropped, so characters reach the manager only through presses and releases.
     */
    public void keyboardKeyTyped(KeyEvent event) {
    }

    public void keyboardKeyReleased(KeyEvent event) {
        injectKeyReleasedEvent(false, event.getKeyCode(), event.getKeyChar(), event.getID(), event.getModifiers() | event.getModifiersEx());
    }

    private void injectKeyReleasedEvent(final boolean isDeviceKey, final int vmKeyCode, final int keyChar, final int id, final int modifiers) {
        // Removing the entry lets the next press start a fresh task, and a release with no
        // recorded press is still forwarded.
        TimerTask task = vmKeyCodesToRepeatTasks.remove(vmKeyCode);
        if (task != null) {
            task.cancel();
        }
        eventManager.injectKeyReleasedEvent(isDeviceKey, vmKeyCode, keyChar, id, modifiers);
    }

}
