package javax.microedition.m3g;

/** 
 * Mesh node in the M3G scene graph.
 *
 */
public class Mesh extends Node {

  private native int makeI(VertexBuffer v, IndexBuffer[] i, Appearance[] a);
  native void closeI();
  private native void finalize_2();
  Mesh(int ptr) {super(ptr);} /* to allow subclassing */
  Mesh() {}

    Appearance[] refA;
    VertexBuffer refV;
    IndexBuffer[] refI;



//-----------------------------------------------------------------------------


/**
 * Checks that every submesh is a TriangleStripArray, creates the native mesh
 * and keeps references to the given objects.
 *
 * @exception java.lang.IllegalArgumentException if any element in submeshes is not a TriangleStripArray
 */
    private void getup(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
	// Only TriangleStripArray submeshes are accepted. The native mesh is built only after every
	// element has passed this check.
	for(int i=0; i < submeshes.length; i++) {
	    if(!(submeshes[i] instanceof TriangleStripArray)) {
		Util3D.throwEx(Util3D.TTYPE_Argument, "any element in submeshes is illegal");
	    }
	}
	int m = makeI(vertices, submeshes, appearances);
	// The Java references are kept after registration so the buffers and appearances stay
	// reachable while the native mesh uses them.
	Util3D.addObj(Util3D.CTYPE_Mesh, m, this);

	refA = appearances;
	refV = vertices;
	refI = submeshes;
    }

/**
 * Creates a mesh containing only one submesh.
 *
 * @param vertices the VertexBuffer to be used by the mesh.
 * @param submesh the IndexBuffer to be used by the mesh in the single submesh.
 * @param appearance the Appearance to be used by the mesh in the single submesh, or null to omit 
 * @exception java.lang.NullPointerException if vertices or submesh is null
 */
    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
	// A null appearance becomes a null array rather than an array holding null.
	if(vertices == null || submesh == null) {Util3D.throwEx(Util3D.TTYPE_Null, null);}
	getup(vertices, new IndexBuffer[] {submesh}, 
	    (appearance==null?null:new Appearance[] {appearance}));
    }


//-----------------------------------------------------------------------------

/**
 * Creates a mesh with any number of submeshes.
 *
 * @param vertices the VertexBuffer to be used by the mesh
 * @param submeshes the IndexBuffers to be used by the mesh
 * @param appearances the Appearances to be used by the mesh, or null to omit
 * @exception java.lang.NullPointerException if vertices, submeshes or any of the elements in submeshes are null.
 * @exception java.lang.IllegalArgumentException if submeshes is empty or appearances is shorter than submeshes
 */

    public Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
	if(vertices == null || submeshes == null) {Util3D.throwEx(Util3D.TTYPE_Null, null);}
	// An empty submesh array is rejected before the element null checks.
	if(submeshes.length == 0) {Util3D.throwEx(Util3D.TTYPE_Argument, "submeshes is empty"); }
	for(int i = 0; i < submeshes.length; i++) {
	  if(submeshes[i] == null) {Util3D.throwEx(Util3D.TTYPE_Null, null);}
	}
	// Extra appearances beyond submeshes.length are allowed; a null array means no appearances at
	// all.
	if(appearances != null && appearances.length < submeshes.length)
	    { Util3D.throwEx(Util3D.TTYPE_Argument, "appearances.length < submeshes.length"); }
	getup(vertices, submeshes, appearances);
    }

    //-----------------------------------------------------------------------------

    private native void NTVsetAppearance(int index, Appearance appearance);

/**
 * Sets the Appearance of the indicated submesh.
 *
 * @param index the index of the submesh (0 ... n-1).
 * @param appearance the Appearance for the submesh, or null
 * @exception java.lang.IndexOutOfBoundsException if index is out of its valid range
 */
    public void setAppearance(int index, Appearance appearance) {
	if(index < 0 || index >= getSubmeshCount()) {
	    Util3D.throwEx(Util3D.TTYPE_Index, "Illegal index value");
	}
	// The old appearance's local reference is dropped only when no other submesh shares the same
	// native pointer.
	int p = NTVgetAppearance(index);
	int p1 = 0;
	int maxNum = NTVgetSubmeshCount();
	int i = 0;
	for(i=0; i<maxNum; i++) {
	    if(i == index) { continue; }
	    p1 = NTVgetAppearance(i);
	    if(p1 == p) { break; }
	}
	if(i == maxNum) { removeLocalRef(p); }//旧Appearanceの参照を消去
	NTVsetAppearance(index, appearance);	
	// refA is null when the mesh was built without appearances, so it is created on first use,
	// sized to the submesh count.
	if(refA == null) {
	    refA = new Appearance[getSubmeshCount() ];
	}
	refA[index] = appearance;
	addLocalRef(appearance);
    }
    //-----------------------------------------------------------------------------

    private native int NTVgetAppearance(int index);
/**
 * Gets the Appearance of the indicated submesh of this Mesh object.
 *
 * @param index the index of the submesh (0 ... n-1).
 * @return the Appearance for this submesh, or null if not set
 * @exception java.lang.IndexOutOfBoundsException if index is out of its valid range
 * @see #setAppearance
 */
    public Appearance getAppearance(int index) {
	if(index < 0 || index >= getSubmeshCount()) {
	    Util3D.throwEx(Util3D.TTYPE_Index, "Illegal index value");
	}
	int p = NTVgetAppearance(index);
	// A zero native pointer means nothing is set. Otherwise the Java object is looked up from the
	// local references.
	if(p == 0) {return null;}
	return (Appearance)getLocalRef(p);
    }

    //-----------------------------------------------------------------------------

    private native int NTVgetIndexBuffer(int index);

/**
 * Queries the IndexBuffer a particular submesh uses.
 *
 * @param index the index of the submesh
 * @return the IndexBuffer of the indicated submesh
 * @exception java.lang.IndexOutOfBoundsException if index is out of its valid range
 */
    public IndexBuffer getIndexBuffer(int index) {
	if(index < 0 || index >= getSubmeshCount()) {
	    Util3D.throwEx(Util3D.TTYPE_Index, "Illegal index value");
	}
	int p = NTVgetIndexBuffer(index);
	if(p == 0) {return null;}
	return (IndexBuffer)getLocalRef(p);
    }

    //-----------------------------------------------------------------------------

    private native int NTVgetVertexBuffer();
/**
 * Queries the VertexBuffer this mesh uses.
 *
 * @return the VertexBuffer this mesh uses
 */
    public VertexBuffer getVertexBuffer() {
	int p = NTVgetVertexBuffer();
	if(p == 0) { return null; }
	return (VertexBuffer)getLocalRef(p);
    }

    //-----------------------------------------------------------------------------

/**
 * Gets the number of submeshes of this Mesh instance. 
 *
 * @return the number of submeshes for this Mesh 
 */

    private native int NTVgetSubmeshCount();
    public int getSubmeshCount() {
	return NTVgetSubmeshCount();
    }
}
