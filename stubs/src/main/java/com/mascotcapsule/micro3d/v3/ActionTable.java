/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * an action (animation) table read from a resource. Its format is the renderer's and is not decoded here, so it
 * holds no frames.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
    byte[] data;

    public ActionTable(String name) throws IOException {
        data = Resource.read(name);
    }

    public int getNumFrames(int action) {
        if (data == null) {
            throw new IllegalStateException("disposed");
        }
        return 0;
    }

    public void dispose() {
        data = null;
    }
}
