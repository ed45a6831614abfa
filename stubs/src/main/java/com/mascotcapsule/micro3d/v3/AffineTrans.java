/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * a 3x4 affine matrix in the renderer's fixed point (4096 = 1.0; angles: 4096 = a full turn).
 */
package com.mascotcapsule.micro3d.v3;

public class AffineTrans {
    public int m00, m01, m02, m03;
    public int m10, m11, m12, m13;
    public int m20, m21, m22, m23;

    public AffineTrans() {
        setIdentity();
    }

    public void setIdentity() {
        set(4096, 0, 0, 0, 0, 4096, 0, 0, 0, 0, 4096, 0);
    }

    private void set(int a00, int a01, int a02, int a03, int a10, int a11, int a12, int a13,
                     int a20, int a21, int a22, int a23) {
        m00 = a00; m01 = a01; m02 = a02; m03 = a03;
        m10 = a10; m11 = a11; m12 = a12; m13 = a13;
        m20 = a20; m21 = a21; m22 = a22; m23 = a23;
    }

    private static int sin(int a) {
        return (int) Math.round(Math.sin(a * Math.PI * 2 / 4096) * 4096);
    }

    private static int cos(int a) {
        return (int) Math.round(Math.cos(a * Math.PI * 2 / 4096) * 4096);
    }

    public void rotationX(int a) {
        int s = sin(a), c = cos(a);
        set(4096, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0);
    }

    public void rotationY(int a) {
        int s = sin(a), c = cos(a);
        set(c, 0, s, 0, 0, 4096, 0, 0, -s, 0, c, 0);
    }

    public void rotationZ(int a) {
        int s = sin(a), c = cos(a);
        set(c, -s, 0, 0, s, c, 0, 0, 0, 0, 4096, 0);
    }

    /** this = this * t */
    public void mul(AffineTrans t) {
        mul(this, t);
    }

    /** this = a * b */
    public void mul(AffineTrans a, AffineTrans b) {
        set(r(a.m00, a.m01, a.m02, b.m00, b.m10, b.m20), r(a.m00, a.m01, a.m02, b.m01, b.m11, b.m21),
            r(a.m00, a.m01, a.m02, b.m02, b.m12, b.m22), r(a.m00, a.m01, a.m02, b.m03, b.m13, b.m23) + a.m03,
            r(a.m10, a.m11, a.m12, b.m00, b.m10, b.m20), r(a.m10, a.m11, a.m12, b.m01, b.m11, b.m21),
            r(a.m10, a.m11, a.m12, b.m02, b.m12, b.m22), r(a.m10, a.m11, a.m12, b.m03, b.m13, b.m23) + a.m13,
            r(a.m20, a.m21, a.m22, b.m00, b.m10, b.m20), r(a.m20, a.m21, a.m22, b.m01, b.m11, b.m21),
            r(a.m20, a.m21, a.m22, b.m02, b.m12, b.m22), r(a.m20, a.m21, a.m22, b.m03, b.m13, b.m23) + a.m23);
    }

    private static int r(int a0, int a1, int a2, int b0, int b1, int b2) {
        return (int) (((long) a0 * b0 + (long) a1 * b1 + (long) a2 * b2) >> 12);
    }

    /** A view transform: camera at pos looking along look, with up as its up direction. */
    public void lookAt(Vector3D pos, Vector3D look, Vector3D up) {
        double[] z = unit(-look.x, -look.y, -look.z);
        double[] x = unit(up.y * z[2] - up.z * z[1], up.z * z[0] - up.x * z[2], up.x * z[1] - up.y * z[0]);
        double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
        set(f(x[0]), f(x[1]), f(x[2]), (int) -Math.round(x[0] * pos.x + x[1] * pos.y + x[2] * pos.z),
            f(y[0]), f(y[1]), f(y[2]), (int) -Math.round(y[0] * pos.x + y[1] * pos.y + y[2] * pos.z),
            f(z[0]), f(z[1]), f(z[2]), (int) -Math.round(z[0] * pos.x + z[1] * pos.y + z[2] * pos.z));
    }

    private static double[] unit(double x, double y, double z) {
        double l = Math.sqrt(x * x + y * y + z * z);
        return new double[] {x / l, y / l, z / l};
    }

    private static int f(double v) {
        return (int) Math.round(v * 4096);
    }
}
