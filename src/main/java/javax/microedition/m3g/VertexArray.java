/*
 * Wraps a natively stored vertex array whose vertex count, component count and component size are
 * fixed when it is built. The public constructor range-checks them, gets a native handle from
 * makeI and passes it with this object to Util3D.addObj. The set overloads write vertex data
 * through native calls after Java-side checks that use the AUXget readers for the stored
 * dimensions.
 */
package javax.microedition.m3g;

public class VertexArray extends Object3D
{
    private native int makeI(int numVertices, int
            numComponents, int componentSize);

    native void closeI();

    private native void finalize_2();

    VertexArray(int nat) {

        super(nat);
    }

    VertexArray() {
    }

    native int AUXgetnumVertices();

    native int AUXgetnumComponents();

    native int AUXgetcomponentSize();

    public VertexArray(int numVertices, int
            numComponents, int componentSize) {

        // Vertex count is limited to 1..65535, component count to 2..4 and component size to 1 or
        // 2 bytes; each failed check goes to Util3D.throwEx before any native object is made.
        if (numVertices < 1 || numVertices > 65535) Util3D.throwEx(Util3D.TTYPE_Argument, "numVertices, out of [1, 65535]");
        if (numComponents < 2 || numComponents > 4) Util3D.throwEx(Util3D.TTYPE_Argument, "numComponents, out of [2, 4]");
        if (componentSize < 1 || componentSize > 2) Util3D.throwEx(Util3D.TTYPE_Argument, "componenetSize, out of [1, 2]");

        int nat = makeI(numVertices,numComponents,componentSize);
        Util3D.addObj(Util3D.CTYPE_VertexArray, nat, this);

    }

    private native void NTVset(int firstVertex,int numVertices,short[] values);

    public void set(int firstVertex, int numVertices, short[] values) {

        if (values == null)
            Util3D.throwEx(Util3D.TTYPE_Null, null);

        if (AUXgetcomponentSize() != 2)
            Util3D.throwEx(Util3D.TTYPE_State, "not an 16-bit VertexArray");

        if (numVertices < 0)
            Util3D.throwEx(Util3D.TTYPE_Argument, "numVertices < 0");

        // The product is taken in long so it cannot wrap: 10 vertices of 3 components need at
        // least 30 shorts, while 1073741824 vertices of 4 components would overflow int to 0 and
        // pass the check.
        if (values.length < (long) numVertices * AUXgetnumComponents())
            Util3D.throwEx(Util3D.TTYPE_Argument, "values.length < numVertices * numComponents");

        if (firstVertex < 0)
            Util3D.throwEx(Util3D.TTYPE_Index, "firstVertex < 0");

        // Also widened to long, so a firstVertex + numVertices sum past Integer.MAX_VALUE cannot
        // wrap negative and slip under the vertex count.
        if ((long) firstVertex + numVertices > AUXgetnumVertices())
            Util3D.throwEx(Util3D.TTYPE_Index, "firstVertex + numVertices > N");

        NTVset(firstVertex,numVertices,values);
    }

    private native void NTVset2(int firstVertex,int numVertices,byte[] values);

    public void set(int firstVertex, int numVertices, byte[] values) {

        if (values == null)
            Util3D.throwEx(Util3D.TTYPE_Null, null);

        if (AUXgetcomponentSize() != 1)
            Util3D.throwEx(Util3D.TTYPE_State, "not an 8-bit VertexArray");

        if (numVertices < 0)
            Util3D.throwEx(Util3D.TTYPE_Argument, "numVertices < 0");

        if (values.length < (long) numVertices * AUXgetnumComponents())
            Util3D.throwEx(Util3D.TTYPE_Argument, "values.length < numVertices * numComponents");

        if (firstVertex < 0)
            Util3D.throwEx(Util3D.TTYPE_Index, "firstVertex < 0");

        if ((long) firstVertex + numVertices > AUXgetnumVertices())
            Util3D.throwEx(Util3D.TTYPE_Index, "firstVertex + numVertices > N");

        NTVset2(firstVertex,numVertices,values);
    }

}
