/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * a vector in the renderer's fixed point (read by the renderer only, which is not rebuilt).
 */
package com.mascotcapsule.micro3d.v3;

public class Vector3D {
    public Vector3D(int x, int y, int z) {
    }
}
