/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * the shading and light settings a figure is rendered with (read by the renderer only, which is not rebuilt).
 */
package com.mascotcapsule.micro3d.v3;

public class Effect3D {
    public void setShadingType(int shading) {
    }

    public void setLight(Light light) {
    }
}
