/*
 * Shows a skin image, rotated by quarter turns into a new image of the size the caller gives.
 * setImage must run before the size or rotate calls.
 */
package com.sun.kvem;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

public class ImageComponent extends JComponent {
    private BufferedImage image;
    private BufferedImage rotatedImage;

    public void setImage(final BufferedImage image) {
        this.image = image;
        // Drops any earlier rotation along with the old image.
        rotatedImage = image;
    }

    public Dimension getPreferredSize() {
        return new Dimension(rotatedImage.getWidth(null), rotatedImage.getHeight(null));
    }

    /**
     * newSize must fit the rotated image. For LEFT and RIGHT, its width and height are swapped
     * from the original.
     */
    public void rotate(final Rectangle newSize, final Orientation rotation) {
        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();

        double theta = 0.0;
        int ax = 0;
        int ay = 0;

        switch (rotation) {
            case NORMAL:
                rotatedImage = image;
                break;
            case RIGHT:
                theta = Math.PI / 2;
                // A quarter turn sends (x, y) to (-y, x), and adding the original height moves it
                // back into view. A 100x200 image lands in 0..200 by 0..100.
                ax = originalHeight;
                break;
            case LEFT:
                theta = -Math.PI / 2;
                // Here (x, y) goes to (y, -x), then is shifted down by the width. For a 100-wide
                // image that gives (y, 100 - x).
                ay = originalWidth;
                break;
            case UPSIDE_DOWN:
                theta = Math.PI;
                ax = originalWidth;
                ay = originalHeight;
                break;
            default:
                break;
        }

        if (theta != 0.0) {
            AffineTransform transform = new AffineTransform();
            transform.translate(ax, ay);
            transform.rotate(theta);
            AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BILINEAR);

            rotatedImage = new BufferedImage(newSize.width, newSize.height, image.getType());
            op.filter(image, rotatedImage);
        }

        setBounds(newSize);
    }

    protected void paintComponent(final Graphics g) {
        // Copies pixels 1:1 from the top-left corner, so nothing is scaled when the component size
        // differs from the image.
        g.drawImage(rotatedImage, 
            0, 0, getWidth(), getHeight(),
            0, 0, getWidth(), getHeight(),
            null);
    }
}
