/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * where and how a figure is projected (transform, perspective, screen center).
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    AffineTrans trans;
    int near, far, width;
    int centerX, centerY;

    public void setAffineTrans(AffineTrans trans) {
        this.trans = trans;
    }

    public void setPerspective(int zNear, int zFar, int width) {
        this.near = zNear;
        this.far = zFar;
        this.width = width;
    }

    public void setCenter(int cx, int cy) {
        centerX = cx;
        centerY = cy;
    }
}
