/*
 * Hook called after painting, with the graphics and affected rectangle.
 */
package com.sun.kvem;

import java.awt.Graphics;
import java.awt.Rectangle;

public interface ScreenExtension {

    public void postPaintHook(Graphics g, Rectangle r);
}
