/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * a directional light with an ambient part (intensities: 4096 = 1.0).
 */
package com.mascotcapsule.micro3d.v3;

public class Light {
    Vector3D direction;
    int directionIntensity, ambientIntensity;

    public Light(Vector3D direction, int directionIntensity, int ambientIntensity) {
        this.direction = direction;
        this.directionIntensity = directionIntensity;
        this.ambientIntensity = ambientIntensity;
    }
}
