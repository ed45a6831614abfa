/*
 * Contract for redrawing the face, either one rectangle or all of it.
 */
package com.sun.kvem;

public interface ScreenUpdatePolicy {

    public void updateFace(int x, int y, int width, int height);
    public void updateFace();
}
