/*
 * Paints the screen's rotated face image onto this component, scaled by the screen's scale and
 * autoScale factors. The display's vertical offset inside the face moves one edge of both the
 * destination and source rectangles, and which edge depends on orientation. setScreen must be
 * called before the first paint.
 */
package com.sun.kvem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The part of the screen which handles the mapping of the screen image to a component
 * handles the screen rotation
 */
public class ScreenComponent extends JComponent {

    ScreenImpl screen;

    public void setScreen(ScreenImpl newScreen) {
        this.screen = newScreen;
    }

    public void paint(final Graphics g) {
        Orientation rotation = screen.getRotation();
        BufferedImage rotatedFaceImage = screen.getRotatedFaceImage();
        Dimension rotatedFaceSize = screen.getCurrentFacePixelSize();
        Rectangle faceBoundsInDevice = screen.getCurrentFaceBounds();

        int ldx = 0;
        int rdx = 0;
        int udy = 0;
        int ddy = 0;

        // Only one offset is set per orientation: NORMAL extends the bottom edge and LEFT the
        // right edge, while RIGHT and UPSIDE_DOWN move the left or top edge back by the offset.
        switch (rotation) {
            case NORMAL:
                ddy = screen.displayBoundsInFace.y;
                break;
            case LEFT:
                ldx = screen.displayBoundsInFace.y;
                break;
            case RIGHT:
                rdx = -screen.displayBoundsInFace.y;
                break;
            case UPSIDE_DOWN:
                udy = -screen.displayBoundsInFace.y;
                break;
            default:
                break;
        }

        // Destination corners are device coordinates times scale times autoScale, truncated to
        // int; source corners divide the same offsets by pixelSize.height using integer division.
        // E.g. NORMAL with face bounds (0,0,100,200), display y 20, scale 1, autoScale 1.5 and
        // pixel height 2 gives a destination bottom of 330 and a source bottom of the face height
        // plus 10.
        g.drawImage(rotatedFaceImage,
                (int) ((faceBoundsInDevice.x + rdx) * screen.scale * screen.autoScale),
                (int) ((faceBoundsInDevice.y + udy) * screen.scale * screen.autoScale),
                (int) ((faceBoundsInDevice.x + ldx + faceBoundsInDevice.width) * screen.scale * screen.autoScale),
                (int) ((faceBoundsInDevice.y + ddy + faceBoundsInDevice.height) * screen.scale * screen.autoScale),
                rdx / screen.pixelSize.height,
                udy / screen.pixelSize.height,
                (ldx / screen.pixelSize.height) + rotatedFaceSize.width,
                (ddy / screen.pixelSize.height) + rotatedFaceSize.height,
                null);
    }

}
