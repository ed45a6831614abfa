package javax.microedition.m3g;

/** 
 * MorphingMesh is a special type of a mesh, whose shape is defined by a set of morph targets
 * rather than a single base-mesh.
 *
 */
public class MorphingMesh extends Mesh {

  private native int makeI(VertexBuffer b, VertexBuffer[] t, IndexBuffer[] i, Appearance[] a);
  native void closeI();
  private native void finalize_2();
  MorphingMesh(int ptr) {super(ptr);} /* to allow subclassing */
  MorphingMesh() {}

    VertexBuffer[] refT;


//-----------------------------------------------------------------------------

/*
 * Creates the native morphing mesh and keeps references to the given objects.
 */
    private void getup(VertexBuffer base, VertexBuffer[] targets, 
	IndexBuffer[] submeshes, Appearance[] appearances) {

	// The same array fields as Mesh are filled, plus refT, so the target buffers stay reachable.
	int m = makeI(base, targets, submeshes, appearances);
	Util3D.addObj(Util3D.CTYPE_MorphingMesh, m, this);
	refA = appearances;
	refI = submeshes;
	refT = targets;
	refV = base;
    }
    
/**
 * Creates a new Morphing Mesh object with a single submesh.
 *
 * @param base the VertexBuffer to be used as the base mesh for the Morphing Mesh
 * @param targets the target VertexBuffers for Morphing
 * @param submesh the IndexBuffer for the single submesh
 * @param appearance the Appearance for the submesh, or null to omit
 * @exception java.lang.NullPointerException if base, targets, submesh or any element of targets is null
 * @exception java.lang.IllegalArgumentException if targets is empty
 */
    public MorphingMesh(VertexBuffer base, VertexBuffer[] targets,
			IndexBuffer submesh, Appearance appearance)
    {
	if(base == null || targets == null || submesh == null) { Util3D.throwEx(Util3D.TTYPE_Null, null); }
	// At least one morph target is required. Each element is then checked for null.
	if(targets.length == 0) { Util3D.throwEx(Util3D.TTYPE_Argument, "targets is empty"); }
	for(int i = 0; i< targets.length; i++) {
	    if(targets[i] == null) { Util3D.throwEx(Util3D.TTYPE_Null, "any element in targets is null"); }
	}
	// As in Mesh, a null appearance means no appearance array.
	getup(base, targets, new IndexBuffer[] {submesh}, 
	    (appearance==null?null:new Appearance[] {appearance}));
    }

//-----------------------------------------------------------------------------

/**
 * Creates a new Morphing Mesh object with multiple submeshes.
 *
 * @param base the VertexBuffer to be used as the base mesh for the Morphing Mesh
 * @param targets the target VertexBuffers for Morphing
 * @param submeshes the IndexBuffers for the submeshes
 * @param appearances the Appearances for the submeshes, or null to omit all Appearances
 * @exception java.lang.NullPointerException if base, targets, submeshes or any element of targets or submeshes is null
 * @exception java.lang.IllegalArgumentException if targets or submeshes is empty, or appearances is shorter than submeshes
 */
    public MorphingMesh(VertexBuffer base, VertexBuffer[] targets,
			IndexBuffer[] submeshes, Appearance[] appearances)
    {
	if(base == null || targets == null || submeshes == null) {Util3D.throwEx(Util3D.TTYPE_Null, null); }
	if(targets.length == 0) {Util3D.throwEx(Util3D.TTYPE_Argument, "targets is empty"); }
	for(int i = 0; i< targets.length; i++) {
	    if(targets[i] == null) {Util3D.throwEx(Util3D.TTYPE_Null, null); }
	}
	// Checks run in order: targets first, then submeshes, then the appearances length. The first
	// failure decides which exception is thrown.
	if(submeshes.length == 0) { Util3D.throwEx(Util3D.TTYPE_Argument, "submeshes is empty");}
	for(int i = 0; i < submeshes.length; i++) {
	    if(submeshes[i] == null) { Util3D.throwEx(Util3D.TTYPE_Null, null); }
	}
	if(appearances != null && appearances.length < submeshes.length) {
	     Util3D.throwEx(Util3D.TTYPE_Argument, "appearances.length < submeshes.length");
	}
	getup(base,targets, submeshes, appearances);
    }

//-----------------------------------------------------------------------------

    private native int NTVgetMorphTarget(int index);
/**
 * Returns the VertexBuffer object for the indicated morphing target.
 *
 * @param index the index of the target (0 ... numMorphTargets-1)
 * @exception java.lang.IndexOutOfBoundsException if index is out of its valid range
 */
    public VertexBuffer getMorphTarget(int index) {
	// The index must lie in 0 ... getMorphTargetCount()-1.
	if(index < 0 || index >= getMorphTargetCount()) {
	    Util3D.throwEx(Util3D.TTYPE_Index, "Illegal index value");
	}
	int p = NTVgetMorphTarget(index);
	if(p == 0) {return null;}
	return (VertexBuffer)getLocalRef(p);
    }    

    //-----------------------------------------------------------------------------

    private native int NTVgetMorphTargetCount();
/**
 * Returns the number of morphing targets.
 */
    public int getMorphTargetCount() {
	return NTVgetMorphTargetCount();
    }


    //-----------------------------------------------------------------------------

    private native void NTVsetWeights(float[] weights);

/**
 * Sets the weight factors for the morph targets. At least getMorphTargetCount weights must be
 * present in the array.
 *
 * @param weights the weights 
 * @exception java.lang.NullPointerException if weights is null
 * @exception java.lang.IllegalArgumentException if the length of weights is smaller than numMorphTargets
 */

    public void setWeights(float[] weights) {
	if(weights == null) {Util3D.throwEx(Util3D.TTYPE_Null, null); } 
	// Longer arrays are allowed. For example, with 2 targets a float[3] passes, and it is passed
	// whole to native code.
	if(weights.length < getMorphTargetCount()) {Util3D.throwEx(Util3D.TTYPE_Argument, 
	    "weights.length < getMorphTargetCount");}
	NTVsetWeights(weights);
    }


    //-----------------------------------------------------------------------------

    private native void NTVgetWeights(float[] weights);
/**
 * Copies the current weight factors of the morph targets into the given array.
 * @param weights the array to receive the weights 
 * @exception java.lang.NullPointerException if weights is null
 * @exception java.lang.IllegalArgumentException if the length of weights is smaller than numMorphTargets
 */

    public void getWeights(float[] weights) {
	if(weights == null) {Util3D.throwEx(Util3D.TTYPE_Null, null); } 
	// The array must hold at least one slot per target. Any extra entries are passed along with
	// the rest.
	if(weights.length < getMorphTargetCount()) {Util3D.throwEx(Util3D.TTYPE_Argument, 
	    "weights.length < getMorphTargetCount");}
	NTVgetWeights(weights);
    }  
}
