/*
 * Stand-in for the MascotCapsule V3 API (com.mascotcapsule.micro3d.v3, a phone's native 3D renderer, not served):
 * a texture read from a resource; the renderer that would decode it is not here.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.IOException;

public class Texture {
    public Texture(String name, boolean isForModel) throws IOException {
        Resource.read(name);
    }

    public void dispose() {
    }
}
