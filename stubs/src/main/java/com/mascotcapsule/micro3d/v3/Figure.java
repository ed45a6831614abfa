/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * a model read from a resource, with its texture and current posture.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Figure {
    byte[] data;
    Texture texture;
    ActionTable action;
    int actionNo, frame;

    public Figure(String name) throws IOException {
        data = Resource.read(name);
    }

    public void setTexture(Texture t) {
        texture = t;
    }

    public void setPosture(ActionTable act, int action, int frame) {
        this.action = act;
        this.actionNo = action;
        this.frame = frame;
    }

    public void dispose() {
        data = null;
        texture = null;
        action = null;
    }
}
