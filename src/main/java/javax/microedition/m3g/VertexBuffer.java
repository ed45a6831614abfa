/*
 * Groups per-vertex arrays held on the native side: positions, normals, colors and one
 * texture-coordinate array per texture unit. Each array's shape and vertex count is checked in
 * Java before it is stored natively. Every setter follows the same order: validate the new array,
 * read the current native handle, call removeLocalRef on it, store the new array natively, then
 * record it in a ref field and call addLocalRef. Getters turn the native handle back into the Java
 * object through getLocalRef, with handle 0 meaning no array is set. The number of texture units
 * comes from Graphics3D.AUXnumTextureUnits.
 */
package javax.microedition.m3g;

public class VertexBuffer extends Object3D
{
    /**
     * Java-side references to the arrays last passed to the setters, one per attribute, with one
     * refT entry per texture unit.
     */
    VertexArray refP;
    VertexArray[] refT;
    VertexArray refN;
    VertexArray refC;

    private native int makeI();

    native void closeI();

    private native void finalize_2();

    VertexBuffer(int nat) {

        super(nat);
    }

    public VertexBuffer() {
        int nat = makeI();
        Util3D.addObj(Util3D.CTYPE_VertexBuffer, nat, this);
    }

    private native int NTVgetVertexCount();

    public int getVertexCount() {
        return NTVgetVertexCount();
    }

    private native void NTVsetPositions(VertexArray positions, float scale,
                                        float[] bias);

    public void setPositions(VertexArray positions, float scale, float[] bias) {

        if (positions != null) {

            if (positions.AUXgetnumComponents() != 3) Util3D.throwEx(Util3D.TTYPE_Argument, "positions.numComponents != 3");

            if (bias != null && bias.length < 3) Util3D.throwEx(Util3D.TTYPE_Argument, "bias.length < 3");

            // The vertex count only has to match when another attribute is already set and the
            // buffer reports a nonzero count. The loop stops at the first texture unit that has
            // coordinates, since one is enough to require a match.
            VertexArray n = getNormals();
            VertexArray c = getColors();

            VertexArray t = null;
            for (int i = 0; i < Graphics3D.AUXnumTextureUnits(); i++) {
                VertexArray new_t = getTexCoords(i, null);
                if (new_t != null) {
                    t = new_t;
                    break;
                }
            }

            if (n != null || c != null || t != null) {
                if (positions.AUXgetnumVertices() != getVertexCount() && getVertexCount() > 0)
                    Util3D.throwEx(Util3D.TTYPE_Argument, "p.numVertices != getVC && getVC > 0");
            }
        }

        // The previous array's local reference is released before it is replaced; positions may be
        // null here, because the checks above run only for a non-null array.
        int nat = NTVgetPositions(null);
        removeLocalRef(nat);
        NTVsetPositions(positions, scale, bias);
        refP = positions;
        addLocalRef(positions);

    }

    private native void NTVsetTexCoords(int index, VertexArray texCoords,
                                        float scale,
                                        float[] bias);

    public void setTexCoords(int index, VertexArray texCoords, float scale,
                             float[] bias) {

        if (texCoords != null) {
            // Texture coordinates take 2 or 3 components, and bias needs one entry per component,
            // e.g. 2 entries for a 2-component array.
            if (texCoords.AUXgetnumComponents() < 2 || texCoords.AUXgetnumComponents() > 3) Util3D.throwEx(Util3D.TTYPE_Argument, "texCoords.numComponents != [2,3]");

            if (bias != null && bias.length < texCoords.AUXgetnumComponents())
                Util3D.throwEx(Util3D.TTYPE_Argument, "bias.length < texCoords.numComponents");

            VertexArray p = getPositions(null);
            VertexArray n = getNormals();
            VertexArray c = getColors();
            VertexArray t = null;
            // The unit being replaced is skipped, so its own old array does not count as another
            // attribute when the vertex count is checked.
            for (int i = 0; i < Graphics3D.AUXnumTextureUnits(); i++) {
                if (i != index && getTexCoords(i, null) != null) {
                    t = getTexCoords(i, null);
                    break;
                }
            }

            if (n != null || c != null || p != null || t != null) {
                if (texCoords.AUXgetnumVertices() != getVertexCount() && getVertexCount() > 0)
                    Util3D.throwEx(Util3D.TTYPE_Argument, "texCoords.numV != getVC && getVC > 0");
            }
        }

        // The index is checked only after the array checks, so a bad array is reported before a
        // bad index.
        if (index < 0 || index >= Graphics3D.AUXnumTextureUnits())
            Util3D.throwEx(Util3D.TTYPE_Index, "Illegal index value");

        int nat = NTVgetTexCoords(index, null), oldnat = 0;
        int num = Graphics3D.AUXnumTextureUnits();
        int i = 0;

        // only drop the reference if no other texture unit still uses the same array
        for (i = 0; i < num; i++) {
            if (i != index) {
                oldnat = NTVgetTexCoords(i, null);
                if (oldnat == nat) break;
            }
        }
        // With 2 units both holding the array with handle h, replacing unit 0 finds h at unit 1
        // and breaks with i = 1, so i != num and the reference is kept; only a loop that runs
        // through to num removes it.
        if (i == num) removeLocalRef(nat);

        NTVsetTexCoords(index, texCoords, scale, bias);

        // refT is created on the first texture assignment, sized to the unit count, and indexed by
        // the index already validated above.
        if (refT == null)
            refT = new VertexArray[Graphics3D.AUXnumTextureUnits()];
        refT[index] = texCoords;
        addLocalRef(texCoords);
    }

    private native void NTVsetNormals(VertexArray normals);

    public void setNormals(VertexArray normals) {

        if (normals != null) {

            if (normals.AUXgetnumComponents() != 3)
                Util3D.throwEx(Util3D.TTYPE_Argument, "normals.numComponents != 3");

            VertexArray p = getPositions(null);
            VertexArray c = getColors();
            VertexArray t = null;
            for (int i = 0; i < Graphics3D.AUXnumTextureUnits(); i++) {
                VertexArray new_t = getTexCoords(i, null);
                if (new_t != null) {
                    t = new_t;
                    break;
                }
            }
            if (p != null || c != null || t != null) {
                if (normals.AUXgetnumVertices() != getVertexCount() && getVertexCount() > 0)
                    Util3D.throwEx(Util3D.TTYPE_Argument, "normals.numVertices != getVC && getVC > 0");
            }
        }

        int nat = NTVgetNormals();
        removeLocalRef(nat);
        NTVsetNormals(normals);
        refN = normals;
        addLocalRef(normals);
    }

    private native void NTVsetColors(VertexArray colors);

    public void setColors(VertexArray colors) {

        if (colors != null) {
            // Colors must be 8-bit (componentSize 1) with 3 or 4 components.
            if (colors.AUXgetcomponentSize() != 1)
                Util3D.throwEx(Util3D.TTYPE_Argument, "colors.componentSize != 1");
            if (colors.AUXgetnumComponents() < 3 || colors.AUXgetnumComponents() > 4)
                Util3D.throwEx(Util3D.TTYPE_Argument, "colors.numComponents != [3,4]");
            VertexArray p = getPositions(null);
            VertexArray n = getNormals();
            VertexArray t = null;
            for (int i = 0; i < Graphics3D.AUXnumTextureUnits(); i++) {
                VertexArray new_t = getTexCoords(i, null);
                if (new_t != null) {
                    t = new_t;
                    break;
                }
            }

            if (n != null || p != null || t != null) {
                if (colors.AUXgetnumVertices() != getVertexCount() && getVertexCount() > 0)
                    Util3D.throwEx(Util3D.TTYPE_Argument, "colors.numVertices != getVC && getVC > 0");
            }
        }

        int nat = NTVgetColors();
        removeLocalRef(nat);
        NTVsetColors(colors);
        refC = colors;
        addLocalRef(colors);
    }

    private native int NTVgetPositions(float[] scaleBias);

    public VertexArray getPositions(float[] scaleBias) {

        if (scaleBias != null && scaleBias.length < 4)
            Util3D.throwEx(Util3D.TTYPE_Argument, "scaleBias.length < 4");

        // The native getter always gets a 4-float buffer (scale plus three bias values), a
        // throwaway one when the caller passes null.
        int nat = NTVgetPositions(scaleBias == null ? new float[4] : scaleBias);
        if (nat == 0) return null;
        return (VertexArray) getLocalRef(nat);
    }

    private native int NTVgetTexCoords(int index, float[] scaleBias);

    public VertexArray getTexCoords(int index, float[] scaleBias) {

        if (index < 0 || index >= Graphics3D.AUXnumTextureUnits())
            Util3D.throwEx(Util3D.TTYPE_Index, "Illegal index value");

        // Scale and bias are read into a private 4-float buffer, then numComponents + 1 values are
        // copied out: a 2-component array yields scale plus 2 biases, 3 values. The length check
        // runs after the lookup, so an empty unit returns null even for a short scaleBias.
        float[] _scaleBias = new float[4];
        int nat = NTVgetTexCoords(index, _scaleBias);
        if (nat == 0) return null;
        VertexArray v = (VertexArray) getLocalRef(nat);

        if (scaleBias != null && scaleBias.length < v.AUXgetnumComponents() + 1)
            Util3D.throwEx(Util3D.TTYPE_Argument, "scaleBias.length < numComponents+1");
        if (scaleBias != null) {
            for (int i = 0; i < v.AUXgetnumComponents() + 1; i++) scaleBias[i] = _scaleBias[i];
        }
        return v;
    }

    private native int NTVgetNormals();

    public VertexArray getNormals() {

        int nat = NTVgetNormals();
        if (nat == 0) return null;
        return (VertexArray) getLocalRef(nat);
    }

    private native int NTVgetColors();

    public VertexArray getColors() {
        int nat = NTVgetColors();
        if (nat == 0) return null;
        return (VertexArray) getLocalRef(nat);
    }

    private native void NTVsetDefaultColor(int ARGB);

    public void setDefaultColor(int ARGB) {
        NTVsetDefaultColor(ARGB);
    }

    private native int NTVgetDefaultColor();

    public int getDefaultColor() {
        return NTVgetDefaultColor();
    }

}
