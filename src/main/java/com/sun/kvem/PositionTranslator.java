/*
 * Maps points and rectangles from one coordinate space into another.
 */
package com.sun.kvem;

import java.awt.Point;
import java.awt.Rectangle;

public interface PositionTranslator {
    
    Point translatePoint(final Point point);
    
    Rectangle translateRect(final Rectangle rect);
    
}
