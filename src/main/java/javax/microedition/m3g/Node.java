package javax.microedition.m3g;

/**
 * This is the abstract base class of all scene graph objects.
 */
public abstract class Node extends Transformable {
	/**
	 * Alignment target constant: no alignment for the axis.
	 */
	public static final int NONE = 0x90;
	/**
	 * Alignment target constant: the origin of the reference node.
	 */
	public static final int ORIGIN = 0x91;
	/**
	 * Alignment target constant: the X axis of the reference node.
	 */
	public static final int X_AXIS = 0x92;
	/**
	 * Alignment target constant: the Y axis of the reference node.
	 */
	public static final int Y_AXIS = 0x93;
	/**
	 * Alignment target constant: the Z axis of the reference node.
	 */
	public static final int Z_AXIS = 0x94;

	/**
	 * Wraps an existing native handle; the handle and class id are recorded by Object3D.
	 */
	Node(int p){super(p);}
	Node(){}
	private native void NTVsetRenderingEnable(boolean b);

	/**
	 * This member enables or disables rendering of this node.
	 * @param enable
	 * The flag denoting whether to enable or disable the node for rendering.
	 */
	public void setRenderingEnable(boolean enable){NTVsetRenderingEnable(enable);}
	private native void NTVsetPickingEnable(boolean b);

	/**
	 * This member enables or disables this node for picking.
	 * @param enable
	 * The flag denoting whether to enable or disable the node for picking.
	 */
	public void setPickingEnable(boolean enable){NTVsetPickingEnable(enable);}
	private native void NTVsetScope(int s);

	/** This member sets the scope mask value (bit mask) of the node.
	 * @param scope
	 * The value of scope mask value.
	 */
	public void setScope(int scope){NTVsetScope(scope);}
	private native void NTVsetAlphaFactor(float a);

	/**
	 * This member sets the alpha factor for this node.
	 * @param alphaFactor
	 * The value of alpha factor, in the range [0, 1].
	 */
	public void setAlphaFactor(float alphaFactor){
		// Rejects values outside [0, 1] before the native call, so the node's alpha factor stays
		// unchanged on error.
		if(alphaFactor<0||alphaFactor>1) Util3D.throwEx(Util3D.TTYPE_Argument,"alphaFactor is negative or greater than 1.0");
		NTVsetAlphaFactor(alphaFactor);
	}
	private native boolean NTVisRenderingEnabled();

	/**
	 * This member queries whether rendering is enabled for this node.
	 * @return True if rendering is enabled, false if disabled. 
	 */
	public boolean isRenderingEnabled(){return NTVisRenderingEnabled();}
	private native boolean NTVisPickingEnabled();

	/**
	 * This member returns true if the node is enabled for picking, false otherwise.
	 * @return True if the node is enabled for picking, false otherwise.
	 */
	public boolean isPickingEnabled(){return NTVisPickingEnabled();}
	private native int NTVgetScope();

	/**
	 * This member returns the scope mask value (bit mask) of the node.
	 * @return The value of scope mask value.
	 */
	public int getScope(){return NTVgetScope();}
	private native float NTVgetAlphaFactor();

	/**
	 * This member returns the alpha factor of this node.
	 * @return The value of alpha factor. 
	 */
	public float getAlphaFactor(){return NTVgetAlphaFactor();}
	private native int NTVgetParent();

	/**
	 * This method returns the parent of this Node in the scene graph hierarchy.
	 * @return The parent Node, or null if there is none.
	 */
	public Node getParent(){
		// A native handle of 0 means the node has no parent.
		int p=NTVgetParent();
		if(p==0)return null;
		// Goes through the local reference cache, so repeated calls return the same Java wrapper
		// for the same native parent.
		return (Node)getLocalRef(p);
	}
	private native boolean NTVgetTransformTo(Node target,Transform transform);
/**
 * Retrieve the composite transformation from this node to the given node, and store the result in 
 * the given Transform object.
 * 
 * @param target
 * @param transform
 * @return true if the transformation was successful.
 */
	public boolean getTransformTo(Node target, Transform transform){
		// Both arguments are checked up front so the native call never sees null.
		if(target==null||transform==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		boolean b=false;
		try{
			// b stays false if the native call throws with any message other than one starting
			// with 'A'; that case yields false rather than an exception.
			b=NTVgetTransformTo(target,transform);
		}catch(Exception e){
			// the native layer reports the kind of failure in the first character of the message
			char c=e.getMessage().charAt(0);
			if(c=='A'){ Util3D.throwEx(Util3D.TTYPE_Arithmetic,"in Node.getTransfomTo(N,T)"); }
		}
		return b;
	}
	private native void NTValign(Node node);
	/**
	 * Aligns this Node with respect to the given reference Node, or to itself if the
	 * reference is null, using the alignment set with setAlignment.
	 * @param reference The reference Node, or null.
	 */
	public final void align(Node reference){
		try{
			// A null reference means the node aligns against itself.
			NTValign(reference==null?this:reference);
		}catch(Exception e){
			char c=e.getMessage().charAt(0);
			// Order matters: 'A' and 'I' are mapped first, and any other failure falls through to
			// the generic code.
			if(c=='A')Util3D.throwEx(Util3D.TTYPE_Arithmetic,"in Node.align()");
			else if(c=='I') Util3D.throwEx(Util3D.TTYPE_Argument,"in Node.align()");
			// Reached only if the preceding throwEx calls return, so each of them is expected to
			// throw.
			Util3D.throwEx(Util3D.TTYPE_State,"in Node.align()");
		}
	}
	
	/**
	 * Accepts only the five alignment targets, NONE through Z_AXIS (0x90 to 0x94).
	 */
	private void checkT(int t){
		switch(t){ case NONE: case ORIGIN: case X_AXIS: case Y_AXIS: case Z_AXIS:break; default:Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value"); }
	}
	private native void NTVsetAlignment(Node zRef,int zTarget,Node yRef,int yTarget);
	/**
	 * Specifies the alignment reference nodes zRef and yRef and the targets
	 * zTarget and yTarget used by align.
	 * 
	 * @param zRef null, or the node specifying the alignment for the Z axis
	 * @param zTarget 	The target for this node's Z axis alignment, one of
	 * 					NONE, ORIGIN, X_AXIS, Y_AXIS, and Z_AXIS
	 * @param yRef null, or the node specifying the alignment for the Y axis
	 * @param yTarget The target for this node's Y axis alignment.
	 */
	public void setAlignment(Node zRef,int zTarget,Node yRef,int yTarget){
		// Both targets are validated before the reference nodes are compared.
		checkT(zTarget);checkT(yTarget);
		// The same reference with the same non-NONE target on both axes is rejected; NONE on both
		// is allowed.
		if(zRef!=null&&yRef!=null&&zRef.equals(yRef)&&zTarget==yTarget&&zTarget!=NONE)Util3D.throwEx(Util3D.TTYPE_Argument,"zRef==yRef && zTarget==yTarget!=NONE");
		// A node may not be its own alignment reference; equals compares native handles, not Java
		// identity.
		if(zRef!=null&&zRef.equals(this)||yRef!=null&&yRef.equals(this))Util3D.throwEx(Util3D.TTYPE_Argument,"if zRef or yRef is this Node");
		NTVsetAlignment(zRef,zTarget,yRef,yTarget);
	}
}
