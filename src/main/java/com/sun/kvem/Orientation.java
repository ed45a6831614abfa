/*
 * Four device orientations, each pairing a rotation angle in degrees with an integer used on the
 * MIDP side. The rotate methods step around the cycle NORMAL, RIGHT, UPSIDE_DOWN, LEFT in either
 * direction.
 */
package com.sun.kvem;

public enum Orientation {
    NORMAL(0, 0),
    RIGHT(90, 3),
    UPSIDE_DOWN(180, 2),
    LEFT(270, 1);
    
    private int angle;
    private int midpValue;
    
    Orientation(final int angle, final int midpValue) {
        this.angle = angle;
        this.midpValue = midpValue;
    }
    
    public Orientation rotateClockwise() {
        switch (this) {
        case NORMAL: return RIGHT;
        case RIGHT: return UPSIDE_DOWN;
        case UPSIDE_DOWN: return LEFT;
        case LEFT: return NORMAL;
        default: return NORMAL;
        }
    }
    
    public Orientation rotateCounterclockwise() {
        switch (this) {
        case NORMAL: return LEFT;
        case RIGHT: return NORMAL;
        case UPSIDE_DOWN: return RIGHT;
        case LEFT: return UPSIDE_DOWN;
        default: return NORMAL;
        }
    }
    
    /**
     * MIDP values do not follow angle order: RIGHT gives 3 and LEFT gives 1.
     */
    public int toMidpOrientation() {
        return midpValue;
    }
    
    public int toAngle() {
        return angle;
    }
    
    /**
     * Linear search over the constants; an unmatched value such as 7 falls back to NORMAL instead
     * of failing.
     */
    public static Orientation fromMidpOrientation(final int midpValue) {
        for (Orientation orientation : Orientation.values()) {
            if (orientation.midpValue == midpValue) {
                return orientation;
            }
        }
        return NORMAL;
    }
}
