/*
 * Part of the MascotCapsule V3 stand-in (com.mascotcapsule.micro3d.v3, not served): reads the data a figure,
 * texture or action table is made from out of the MIDlet's resources.
 */
package com.mascotcapsule.micro3d.v3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

class Resource {
    static byte[] read(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        // Names without a leading slash resolve inside this package.
        InputStream in = Resource.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
