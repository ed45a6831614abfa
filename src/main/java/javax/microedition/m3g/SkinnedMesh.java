package javax.microedition.m3g;

/**
 * This class is a triangle mesh with vertices skinned to a <em>skeleton</em> of transformation hierarchy.
 * Each vertex undergoes a geometric transformation that is a weighted composition of bone transformations.
 */
public class SkinnedMesh extends Mesh {
	
	/**
	 * Keeps the skeleton reachable from Java while the mesh exists.
	 */
	Group refG;
	
	private native int makeI(VertexBuffer vb,IndexBuffer[]ib,Appearance[]ap,Group g);
	native void closeI();
	private native void finalize_2();
	
	SkinnedMesh(int p){super(p);}
	SkinnedMesh(){}
	
	/**
	 * Shared by both public constructors; the Java references are recorded only if the native
	 * creation succeeds.
	 */
	private void getup(VertexBuffer vb,IndexBuffer[]ib,Appearance[]ap,Group g){
		int m;
		try{
			m=makeI(vb,ib,ap,g);
			Util3D.addObj(Util3D.CTYPE_SkinnedMesh,m,this);
			refA=ap;refI=ib;refV=vb;refG=g;
		}catch(NullPointerException e){
			// Native null failures are mapped to null-argument errors; all other failures become
			// illegal-argument errors.
			Util3D.throwEx(Util3D.TTYPE_Null,"NullPointerException in v4-engine");
		}catch(Exception e){
			Util3D.throwEx(Util3D.TTYPE_Argument,"unknown error in v4-engine");
		}
	}
	
	/**
	 * Constructs a SkinnedMesh object using the given
	 * VertexBuffer, submesh IndexBuffer, Appearance, and
	 * skeletal Group.
	 * 
	 * @param vertices The mesh vertices.
	 * @param submesh The source submesh IndexBuffer.
	 * @param appearance Appearance for the submesh, or null.
	 * @param skeleton The root of the skeleton for this model.
	 */
	public SkinnedMesh(VertexBuffer vertices,IndexBuffer submesh,Appearance appearance,Group skeleton){
		if(vertices==null||submesh==null||skeleton==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		// The skeleton must not be a World and must not already have a parent.
		if(skeleton instanceof World) Util3D.throwEx(Util3D.TTYPE_Argument,"skeleton is a World node");
		if(skeleton.getParent()!=null) Util3D.throwEx(Util3D.TTYPE_Argument,"skeleton already has a parent");
		// A null appearance is passed as a null array rather than as a one-element array holding
		// null.
		getup(vertices,new IndexBuffer[]{submesh},(appearance==null)?null:new Appearance[]{appearance},skeleton);
	}
	
	/**
	 * Constructs a SkinnedMesh object using the given
	 * VertexBuffer, submesh IndexBuffer array, Appearance array, and
	 * skeletal Group. If appearances is non-null, it must be at least as long
	 * as submeshes.
	 * 
	 * @param vertices The mesh vertices.
	 * @param submeshes An array of source submesh IndexBuffers.
	 * @param appearances An array of Appearances for each submesh, or null.
	 * @param skeleton The root of the skeleton for this model.
	 */
	public SkinnedMesh(VertexBuffer vertices,IndexBuffer[]submeshes,Appearance[]appearances,Group skeleton){
		if(vertices==null||submeshes==null||skeleton==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		// Elements are checked after the empty test; an appearances array longer than submeshes is
		// allowed.
		if(submeshes.length==0) Util3D.throwEx(Util3D.TTYPE_Argument,"submeshes is empty");
		for(int i=0;i<submeshes.length;i++) if(submeshes[i]==null) Util3D.throwEx(Util3D.TTYPE_Null,"any element in submeshes is null");
		if(appearances!=null&&appearances.length<submeshes.length) Util3D.throwEx(Util3D.TTYPE_Argument,"appearances.length < submeshes.length");
		if(skeleton instanceof World) Util3D.throwEx(Util3D.TTYPE_Argument,"skeleton is a World node");
		if(skeleton.getParent()!=null) Util3D.throwEx(Util3D.TTYPE_Argument,"skeleton already has a parent");
		getup(vertices,submeshes,appearances,skeleton);
	}
	// method ----------------------------------------------------------------------------
	private native int NTVgetSkeleton();

	/**
	 * This method returns the skeleton Group of this SkinnedMesh.
	 * @return The skeleton of this SkinnedMesh, or null if there is none.
	 */
	public Group getSkeleton(){
		int p=NTVgetSkeleton();
		if(p==0)return null;
		return (Group)getLocalRef(p);
	}
	// method ----------------------------------------------------------------------------
	private native void NTVaddTransform(Node bone,int weight,int firstVertex,int numVertices);

	/**
	 * Adds a bone transformation to this SkinnedMesh for a range of vertices.
	 * @param bone The bone to apply.
	 * @param weight This bone's weight for the vertices it modifies; must be positive.
	 * @param firstVertex The index of the first vertex.
	 * @param numVertices The number of vertices affected by this bone; must be positive.
	 */
	public void addTransform(Node bone,int weight,int firstVertex,int numVertices){
		// Checks run in order: null bone, non-positive weight or count, negative start, then range
		// end.
		if(bone==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		if(weight<=0) Util3D.throwEx(Util3D.TTYPE_Argument,"weight <= 0");
		if(numVertices<=0) Util3D.throwEx(Util3D.TTYPE_Argument,"numVertices <= 0");
		if(firstVertex<0) Util3D.throwEx(Util3D.TTYPE_Index,"firstVertex < 0");
		// The end of the range is capped at 65535; for example, 65000 + 600 = 65600 is rejected.
		if(firstVertex+numVertices>0xffff) Util3D.throwEx(Util3D.TTYPE_Index,"firstVertex + numVertices > 65535");
		try{
			NTVaddTransform(bone,weight,firstVertex,numVertices);
		}catch(Exception e){
			// the native layer reports the kind of failure in the first character of the message
			char c=e.getMessage().charAt(0);
			// An 'A' message maps to code 6; everything else maps to the illegal-argument code.
			if(c=='A') Util3D.throwEx(Util3D.TTYPE_Arithmetic,"in SkinnedMesh.addT(OIII)");
			Util3D.throwEx(Util3D.TTYPE_Argument,"in SkinnedMesh.addT(OIII)");
		}
	}
}
