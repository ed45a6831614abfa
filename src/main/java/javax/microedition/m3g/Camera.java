/*
 * Wraps a native camera node whose projection is set as parallel, perspective or a generic
 * transform after Java-side argument checks. The projection is read back either into a Transform
 * or into a float array.
 */
package javax.microedition.m3g;

public class Camera extends Node
{
    private native int makeI();
    native void closeI();
    private native void finalize_2();

    /* package private */ Camera(int p){ 
        super(p);
    }
    
    public static final int GENERIC=48;
    public static final int PARALLEL=49;
    public static final int PERSPECTIVE=50;
    

    /**
     * Constructor.
     */
    public Camera()
    {
	int m = makeI();
	Util3D.addObj(Util3D.CTYPE_Camera,m,this);
	
    }

    private native void NTVsetParallel(float height, float aspectRatio, float near, float far);
    public void setParallel(float height, float aspectRatio, float near, float far)
    {
	// Only height and aspectRatio must be positive here; near and far are forwarded unchecked.
	if(height<=0.0f)      Util3D.throwEx(Util3D.TTYPE_Argument, "height <= 0");
	if(aspectRatio<=0.0f) Util3D.throwEx(Util3D.TTYPE_Argument, "aspectRatio <= 0");
	NTVsetParallel(height, aspectRatio, near, far);
    }

    private native void NTVsetPerspective(float fovy, float aspectRatio, float near, float far);
    public void setPerspective(float fovy, float aspectRatio, float near, float far)
    {
	// All four values must be positive and fovy must be below 180, so fovy 179.9 passes and 180
	// fails.
	if(fovy<=0.0f||aspectRatio<=0.0f||near<=0.0f||far<=0.0f)
		Util3D.throwEx(Util3D.TTYPE_Argument,"any argument is <= 0");
	if(fovy>=180.0f)  Util3D.throwEx(Util3D.TTYPE_Argument,"fovy >= 180");
	NTVsetPerspective(fovy, aspectRatio, near, far);
    }

    private native void NTVsetGeneric(Transform transform);
    public void setGeneric(Transform transform)
    {
	// A null transform is reported as TTYPE_Null.
	if(transform==null) Util3D.throwEx(Util3D.TTYPE_Null, null);
	NTVsetGeneric(transform);
    }

    private native int NTVgetProjection(Transform transform);
    public int getProjection( Transform transform ) 
    {
	int r=0;
	// Any exception from native code is turned into the error TTYPE_Arithmetic.
	try{
	r= NTVgetProjection(transform);
	}catch(Exception e){ Util3D.throwEx(Util3D.TTYPE_Arithmetic, null);}
	return r;
    }

    private native int NTVgetProjection2( float[] params);
    public int getProjection( float[] params )
    {
	// A null array is not rejected here and goes to the native method; a non-null array needs at
	// least four slots, so length 3 fails.
	if(params!=null && params.length<4)  Util3D.throwEx(Util3D.TTYPE_Argument, "length < 4");
	return NTVgetProjection2( params );
    }

    
    
}
