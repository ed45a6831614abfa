/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * the shading and light settings a figure is rendered with.
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    int shadingType;
    Light light;

    public void setShadingType(int shading) {
        shadingType = shading;
    }

    public void setLight(Light light) {
        this.light = light;
    }
}
