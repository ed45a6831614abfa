/*
 * Abstract base for index data whose constructors are package-private.
 */
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
    // package visibility
    IndexBuffer(int p) {
        super(p);
    }
    IndexBuffer() {
    }
}
