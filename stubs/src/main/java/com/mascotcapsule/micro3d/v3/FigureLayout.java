/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * where and how a figure is projected (read by the renderer only, which is not rebuilt).
 */
package com.mascotcapsule.micro3d.v3;

public class FigureLayout {
    public void setAffineTrans(AffineTrans trans) {
    }

    public void setPerspective(int zNear, int zFar, int width) {
    }

    public void setCenter(int cx, int cy) {
    }
}
