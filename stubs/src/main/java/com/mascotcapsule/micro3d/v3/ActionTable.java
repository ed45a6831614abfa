/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * an action (animation) table read from a resource. Its format is the renderer's and is not decoded here, so it
 * holds no frames.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class ActionTable {
    public ActionTable(String name) throws IOException {
        Resource.read(name);
    }

    /**
     * Always 0 in this stub; the real class gives the action's frame count.
     */
    public int getNumFrames(int action) {
        return 0;
    }

    public void dispose() {
    }
}
