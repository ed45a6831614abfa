/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * a 3x4 affine matrix in the renderer's fixed point. Only the renderer, which is not rebuilt, reads it, so the
 * operations set nothing.
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public void setIdentity() {
    }

    public void rotationX(int a) {
    }

    public void rotationY(int a) {
    }

    public void rotationZ(int a) {
    }

    public void mul(AffineTrans t) {
    }

    public void mul(AffineTrans a, AffineTrans b) {
    }

    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
    }
}
