/*
 * Maps mouse activity inside the emulated device screen to pen events for the event dispatcher,
 * with coordinates measured from the display's top-left corner rather than the face's. Key events
 * are never taken, nothing is painted, and the pointer over the screen is a crosshair.
 */
package com.sun.kvem;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class ScreenDevice implements DeviceInput {
    private EMDevice device;
    
    ScreenDevice(EMDevice c) {
	device = c;
    }
    
    public boolean accept(KeyEvent e) {
	return false;
    }
    
    public boolean accept(MouseEvent e, int x, int y) {
	if (!device.isInScreen(x, y)) {
	    return false;
	}
	Point p = device.getLocationInScreen(x, y);
	Rectangle dispRect = Screen.getInstance().getDisplayBoundsInFace();
	
	// Shifts the point by the display's origin: a point p of (50, 80) with the display at (10, 20)
	// becomes (40, 60).
	x = p.x - dispRect.x;
	y = p.y - dispRect.y;
	
	// Only press, drag and release produce pen events and return true; moves, clicks and any other
	// ids return false.
	int id = e.getID();
	if (id == MouseEvent.MOUSE_DRAGGED) {
	    DeviceEventManager.getInstance().getEventDispatcher().penMove(x, y);
	} else if (id == MouseEvent.MOUSE_PRESSED) {
	    DeviceEventManager.getInstance().getEventDispatcher().penDown(x, y);
	} else if (id == MouseEvent.MOUSE_RELEASED) {
	    DeviceEventManager.getInstance().getEventDispatcher().penUp(x, y);
	} else {
	    // Ignore all other mouse moves
	    return false;
	}
	return true;
    }

    public boolean inActiveRegion(int x, int y) {
	return device.isInScreen(x, y);
    }

    public void paint(Graphics g) {
    }

    public Cursor getActiveCursor() {
	return Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }
}
