/*
 * Keeps the device icons drawn. A state change is painted at once onto the screen's face graphics,
 * and the changed area is then pushed to the component. paint redraws every icon with the
 * configured background. create must run before either, since both use the icon table it builds.
 */
package com.sun.kvem;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Enumeration;

import org.apache.log4j.Logger;

/**
 * The IconManager manages an array of all Icons in the 
 * "phone" emulator.
 */
public class IconManagerImpl implements IconManager,
        ScreenBorderPainter {
    
    private static final Logger LOGGER = Logger.getLogger(IconManagerImpl.class);

    private IconTable icons;
    private Color iconBackground;
    private ScreenSpi screen;
    
    public IconManagerImpl() {
    }
    
    public void setIconBackground(Color color) {
        this.iconBackground = color;
    }
    
    public void setScreen(ScreenSpi screen) {
        this.screen = screen;
    }
    
    public void create() {
        icons = IconTable.create();
        LOGGER.debug("Created icons");
    }

    public void setIconState(String iconName, String stateName) {
        Icon icon = icons.getIcon(iconName);
        if (icon == null) {
            System.err.println("Warning: no icon named '"+iconName+"'");
            return;
        }
        // Icon.setState clears, switches and repaints only when the new state differs from the
        // current one.
        icon.setState(stateName, 
            screen.getFaceGraphics());
        Rectangle bounds = icon.getBounds();
        screen.updateComponent(bounds.x, bounds.y, bounds.width, bounds.height);
    }
    
    public void paint(Graphics graphics) {
        for (Enumeration ii = icons.icons(); ii.hasMoreElements(); ) {
            Icon icon = (Icon) ii.nextElement();
            // The background is reassigned on each paint, so a later clear uses the current color.
            icon.setBackground(iconBackground);
            icon.paint(graphics);
        }
    }
}
