/*
 * Callback that draws a screen border onto the given Graphics.
 */
package com.sun.kvem;

import java.awt.Graphics;

public interface ScreenBorderPainter {

    public void paint(Graphics g);
}
