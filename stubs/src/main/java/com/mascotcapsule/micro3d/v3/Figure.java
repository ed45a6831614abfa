/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * a model read from a resource; its texture and posture are for the renderer, which is not rebuilt.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    public Figure(String name) throws IOException {
        Resource.read(name);
    }

    public void setTexture(Texture t) {
    }

    public void setPosture(ActionTable act, int action, int frame) {
    }

    public void dispose() {
    }
}
