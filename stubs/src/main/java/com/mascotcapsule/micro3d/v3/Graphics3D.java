/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * binds to a MIDP Graphics and takes figures to render. The renderer itself is native and not rebuilt: figures are
 * accepted and nothing is drawn.
 */
package com.mascotcapsule.micro3d.v3;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    public void bind(Graphics graphics) {
    }

    public void renderFigure(Figure figure, int x, int y, FigureLayout layout, Effect3D effect) {
    }

    public void flush() {
    }

    public void release(Graphics graphics) {
    }
}
