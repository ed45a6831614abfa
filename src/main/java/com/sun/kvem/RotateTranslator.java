/*
 * Maps coordinates through a quarter turn or half turn within a width by height area, and can
 * build the translator that undoes the mapping; translateRect reuses translatePoint on two
 * opposite corners.
 */
package com.sun.kvem;

import java.awt.Point;
import java.awt.Rectangle;

public class RotateTranslator implements PositionTranslator {
    
    Orientation rotation;
    int width;
    int height;
    
    public RotateTranslator(final Orientation rotation, final int width,
            final int height) {
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }
    
    /**
     * LEFT and RIGHT undo each other and swap the dimensions; NORMAL and UPSIDE_DOWN are their own
     * inverses. With 240x320, LEFT sends (10,20) to (20,230), and its RIGHT reverse, 320 by 240,
     * gives (240-230,20) = (10,20).
     */
    public PositionTranslator getReverseTranslator() {
        Orientation rev = rotation;
        int revWidth = width;
        int revHeight = height;
        
        switch (rotation) {
        case LEFT:
            rev = Orientation.RIGHT;
            revWidth = height;
            revHeight = width;
            break;
        case RIGHT:
            rev = Orientation.LEFT;
            revWidth = height;
            revHeight = width;
            break;
        }
        
        return new RotateTranslator(rev, revWidth, revHeight);
    }
    
    public Point translatePoint(final Point point) {
        Point transform = new Point();
        
        switch (rotation) {
        case LEFT:
            transform.x = point.y;
            transform.y = width - point.x;
            break;
        case RIGHT:
            transform.x = height - point.y;
            transform.y = point.x;
            break;
        case NORMAL:
            transform.x = point.x;
            transform.y = point.y;
            break;
        case UPSIDE_DOWN:
            transform.x = width - point.x;
            transform.y = height - point.y;
            break;
        }
        
        return transform;
    }
    
    /**
     * Rotation can change which corner is top-left, so min and abs rebuild the box: (0,0,10,20)
     * under LEFT with width 240 gives corners (0,240) and (20,230), so the result is
     * (0,230,20,10).
     */
    public Rectangle translateRect(final Rectangle rect) {
        Point tP1 = translatePoint(new Point(rect.x, rect.y));
        Point tP2 = translatePoint(new Point(rect.x+rect.width,
            rect.y+rect.height));
        
        return new Rectangle(Math.min(tP1.x, tP2.x), Math.min(tP1.y, tP2.y),
            Math.abs(tP2.x - tP1.x), Math.abs(tP2.y - tP1.y));
    }
}
