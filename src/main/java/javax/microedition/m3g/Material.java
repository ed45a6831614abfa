package javax.microedition.m3g;

/** 
 * M3G Material provides basic shininess and coloring parameters for the mesh.
 *
 */
public class Material extends Object3D{

  private native int makeI();
  native void closeI();
  private native void finalize_2();
  Material(int ptr) {super(ptr);} /* to allow subclassing */


/**
 * Ambient color target.
 */
	public static final int AMBIENT = 1024;


/**
 * Diffuse color target.
 */
	public static final int DIFFUSE = 2048;
    

/**
 * Emissive color target.
 */
	public static final int EMISSIVE = 4096;


/**
 * Specular color target.
 */
	public static final int SPECULAR = 8192;


//-----------------------------------------------------------------------------

/**
 * Creates a new Material object.
 */

    public Material() {
	// Returns the native handle, which is registered with Util3D.
	int m = makeI();
	Util3D.addObj(Util3D.CTYPE_Material, m, this);
    }


//-----------------------------------------------------------------------------

    // target must be a non-empty combination of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR
    private void checkTarget(int t) {
	// The mask keeps only bits 10 to 13, that is 1024 to 8192. Any other bit, or no bit at all, is
	// rejected. For example, AMBIENT|DIFFUSE = 3072 passes.
	if (t == 0 || (t & 0xFFFFC3FF) != 0) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "Illegal type/mode value");
	}
    }    

    private native void NTVsetColor(int target, int ARGB);
/**
 * Sets the color for the given targets.
 *
 * @param target A combination (logical OR) of AMBIENT, DIFFUSE, EMISSIVE and SPECULAR. 
 * @param ARGB the color and alpha
 * @exception java.lang.IllegalArgumentException if target is invalid 
 */
    public void setColor(int target, int ARGB) {
	// One call may set several targets to the same ARGB.
	checkTarget(target);
	NTVsetColor(target, ARGB);
    }


    //-----------------------------------------------------------------------------

    private native int NTVgetColor(int target);
/**
 * Queries the current color for the given target. The target must be a single color target
 * (AMBIENT, DIFFUSE, EMISSIVE, or SPECULAR).
 *
 * @param target a single color target: one of AMBIENT, DIFFUSE, EMISSIVE or SPECULAR
 * @return the color for the specified target
 * @exception java.lang.IllegalArgumentException if target is not a single, valid target
 * @see #setColor
 */
    public int getColor(int target) {
	// Unlike setColor, only a single target is allowed here; a combination such as 3072 is
	// rejected.
	switch (target) {
	case AMBIENT: case DIFFUSE: case EMISSIVE: case SPECULAR:
	    break;
	default:
	    Util3D.throwEx(Util3D.TTYPE_Argument, "Illegal type/mode value");
	}
	return NTVgetColor(target);
    }


    //-----------------------------------------------------------------------------

    private native void NTVsetShininess(float shininess);
/**
 * Sets the specular exponent.
 *
 * @param shininess the specular exponent (must be within [0, 128])
 * @exception java.lang.IllegalArgumentException if shininess is out of its valid range
 */
    public void setShininess(float shininess) {
	// The range is inclusive; NaN passes both comparisons.
	if (shininess < 0.0f || shininess > 128.0f) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "shininess is not in [0, 128]");
	}
	NTVsetShininess(shininess);
    }


    //-----------------------------------------------------------------------------

    private native float NTVgetShininess();
/**
 * Gets the specular exponent.
 *
 * @return the shininess factor (within [0, 128])
 */
    public float getShininess() {
	return NTVgetShininess();
    }


    //-----------------------------------------------------------------------------

    private native void NTVsetVertexColorTrackingEnable(boolean enable);
/**
 * Enables or disables vertex color tracking.
 *
 * @param enable if true, enable vertex color tracking 
 */
    public void setVertexColorTrackingEnable(boolean enable) {
	NTVsetVertexColorTrackingEnable(enable);
    }


    //-----------------------------------------------------------------------------

    private native boolean NTVisVertexColorTrackingEnabled();
/**
 * Queries vertex color tracking of the Material. See the setter for the semantics of this
 * parameter.
 *
 * @return true if vertex color tracking is enabled
 */
    public boolean isVertexColorTrackingEnabled() {
	return NTVisVertexColorTrackingEnabled();
    }
}
