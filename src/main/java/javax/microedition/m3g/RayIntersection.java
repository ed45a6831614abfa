package javax.microedition.m3g;

/**
 * This class is used to hold the results of a pick operation.
 */
public class RayIntersection {
	/**
	 * p is the native handle of the result record.
	 */
	int p,cid;

	private native int makeI();
	private native void closeI();
	private native void finalize_2();

	/**
	 * Creates an empty RayIntersection.
	 */
	public RayIntersection(){
		int m;
		m=makeI();
		// Registered through addExtObj rather than addObj, since this class is not an Object3D.
		Util3D.addExtObj(2,m,this);
	}
	private native int NTVgetIntersected();

	/**
	 * This member returns the intersected Node, if any.
	 * @return The intersected Node, or null if none.
	 */
	public Node getIntersected(){
		int p;
		p=NTVgetIntersected();
		if(p==0)return null;
		// Resolved globally rather than through a local cache, since there is no owning Object3D.
		return (Node)Util3D.getObj(p,true);
	}
	private native void NTVgetRay(float[] ray);

	/**
	 * This member stores the pick ray into the given array, which must have space
	 * for at least six floats.
	 * @param ray An allocated array of floats.
	 */
	public void getRay(float[] ray){
		// A null array throws a NullPointerException here before the length check.
		if (ray.length<6) Util3D.throwEx(Util3D.TTYPE_Argument,"ray.length < 6");
		NTVgetRay(ray);
	}
	private native float NTVgetDistance();

	/**
	 * This member returns the distance to the intersection point along the ray.
	 * @return The distance to the intersection point along the ray.
	 */
	public float getDistance(){return NTVgetDistance();}
	private native int NTVgetSubmeshIndex();

	/**
	 * This member returns the submesh index of the intersected primitive.
	 * @return The submesh index of the intersected primitive.
	 */
	public int getSubmeshIndex(){return NTVgetSubmeshIndex();}
	private native float NTVgetTextureS(int index);

	/**
	 * This member returns the texture S coordinate at the intersection point for the given
	 * texture unit. Parameter index must be at least 0 and less than
	 * Graphics3D.AUXnumTextureUnits().
	 * @param index Texture unit index.
	 * @return texture S coordinate for the texture unit.
	 */
	public float getTextureS(int index){
		// The index must lie in [0, AUXnumTextureUnits()).
		if(index<0||index>=Graphics3D.AUXnumTextureUnits()) Util3D.throwEx(Util3D.TTYPE_Index,"Illegal index value");
		return NTVgetTextureS(index);
	}
	private native float NTVgetTextureT(int index);

	/**
	 * This member returns the texture T coordinate at the intersection point for the given
	 * texture unit.
	 * @param index Texture unit.
	 * @return texture T coordinate for the texture unit. 
	 */
	public float getTextureT(int index){
		// Same bounds as getTextureS.
		if(index<0||index>=Graphics3D.AUXnumTextureUnits()) Util3D.throwEx(Util3D.TTYPE_Index,"Illegal index value");
		return NTVgetTextureT(index);
	}
	private native float NTVgetNormalX();

	/**
	 * This member returns the X coordinate of the normal vector at the point of
	 * intersection.
	 * @return The X coordinate of the normal vector at the point of intersection.
	 */
	public float getNormalX(){return NTVgetNormalX();}
	private native float NTVgetNormalY();

	/**
	 * This member returns the Y coordinate of the normal vector at the point of
	 * intersection.
	 * @return The Y coordinate of the normal vector at the point of intersection.
	 */
	public float getNormalY(){return NTVgetNormalY();}
	private native float NTVgetNormalZ();

	/** 
	 * This member returns the Z coordinate of the normal vector at the point of
	 * intersection.
	 * @return The Z coordinate of the normal vector at the point of intersection.
	 */
	public float getNormalZ(){return NTVgetNormalZ();}
}
