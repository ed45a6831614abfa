/*
 * Turns mouse events over the emulated screen into pen down, move and up calls on the event
 * manager, with coordinates clamped to the screen area. A press starts a drag that keeps events
 * coming even after the pointer leaves the screen, until the release. Key events are never
 * claimed.
 */
package com.sun.kvem;

import com.sun.jme.emulator.events.spi.EventManagerSpi;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.apache.log4j.Logger;

public class ScreenDevice implements DeviceInput {
    private static final Logger LOGGER = Logger.getLogger(ScreenDevice.class);

    private boolean eventOnMouseMove;
    /**
     * Set on press and cleared on release. While it is set, events outside the screen are still
     * taken, so the pen-up reaches the event manager.
     */
    private transient boolean dragging;
    private EventManagerSpi eventManager;
    private Screen screen;

    public void setEventOnMouseMove(boolean eventOnMouseMove) {
        this.eventOnMouseMove = eventOnMouseMove;
    }

    public void setEventManager(EventManagerSpi eventManager) {
        this.eventManager = eventManager;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
    }

    public boolean accept(MouseEvent e, int mx, int my) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Processing mouse event at " + mx + ':'+ my);
        }

        if (dragging || screen.isIn(mx, my)) {
            // The caller has already divided these coordinates by the state's scale. A point
            // outside the screen is moved to the nearest point inside it.
            Point pt = screen.getNearestLocationInScreen(mx, my);
            mx = pt.x;
            my = pt.y;
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Translated mouse event to " + mx + ':'+ my);
            }

            switch (e.getID()) {
                case MouseEvent.MOUSE_PRESSED:
                    dragging = true;
                    eventManager.penDown(mx, my, e);
                    return true;
                case MouseEvent.MOUSE_RELEASED:
                    dragging = false;
                    eventManager.penUp(mx, my, e);
                    return true;
                case MouseEvent.MOUSE_DRAGGED:
                    break;
                case MouseEvent.MOUSE_MOVED:
                    // Moves with no button held become pen moves only when eventOnMouseMove is on.
                    // Otherwise later controls get a chance at them.
                    if (!eventOnMouseMove) {
                        return false;
                    }
                    break;
                default:
                    // Other event kinds, such as clicks or enter and exit, are left to later
                    // controls.
                    return false;
            }

            eventManager.penMove(mx, my, e);
            return true;
        }

        return false;
    }

    public boolean accept(KeyEvent e) {
        return false;
    }

    public void reposition(PositionTranslator positionTranslator) {}

    public Cursor getActiveCursor() {
        return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public void paint(Graphics g) {}
}
