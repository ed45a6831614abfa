/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * a directional light with an ambient part (read by the renderer only, which is not rebuilt).
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    public Light(Vector3D direction, int directionIntensity, int ambientIntensity) {
    }
}
