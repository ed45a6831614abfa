package javax.microedition.m3g;

/**
 * This class defines polygon-level attributes: culling, winding, shading,
 * two-sided lighting, local camera lighting and perspective correction.
 */
public class PolygonMode extends Object3D {
	/**
	 * This constant specifies that back-facing triangles should be culled.
	 */
	public static final int CULL_BACK=0xA0;

	/**
	 * This constant specifies that front-facing triangles should be culled.
	 */
	public static final int CULL_FRONT=0xA1;

	/**
	 * This constant specifies that no culling should be performed.
	 */
	public static final int CULL_NONE=0xA2;

	/**
	 * This constant specifies that flat shading should be used.
	 */
	public static final int SHADE_FLAT=0xA4;

	/**
	 * This constant specifies that Gouraud shading should be used.
	 */
	public static final int SHADE_SMOOTH=0xA5;

	/**
	 * This constant specifies that counter-clockwise triangles should be front-facing.
	 */
	public static final int WINDING_CCW=0xA8;

	/**
	 * This constant specifies that clockwise triangles should be front-facing.
	 */
	public static final int WINDING_CW=0xA9;

	/**
	 * makeI creates the native object and returns its handle.
	 */
	private native int makeI();
	native void closeI();
	private native void finalize_2();

	/**
	 * Wraps an existing native handle.
	 */
	PolygonMode(int p){super(p);}
	/**
	 * Creates a polygon mode component with default values.
	 */
	public PolygonMode(){
		int m;
		m=makeI();
		// Registers the new handle with CTYPE_PolygonMode so it can be resolved back to this wrapper.
		Util3D.addObj(Util3D.CTYPE_PolygonMode,m,this);
	}
	private native void NTVsetCulling(int c);

	/**
	 * This member sets the culling mode.
	 * If mode is not one of CULL_BACK, CULL_FRONT, or CULL_NONE, an exception is thrown. 
	 * @param mode One of the constants CULL_BACK, CULL_FRONT, or CULL_NONE.
	 */
	public void setCulling(int mode){
		// Only the three culling constants (0xA0 to 0xA2) are accepted; 0xA3 is not valid.
		switch(mode){
			case CULL_BACK: case CULL_FRONT: case CULL_NONE: break;
			default: Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value"); 
		}
		NTVsetCulling(mode);
	}
	private native int NTVgetCulling();

	/**
	 * This member returns the current culling mode; one of CULL_BACK, CULL_FRONT, or CULL_NONE.
	 * @return The currently set culling mode.
	 */
	public int getCulling(){return NTVgetCulling();}
	private native void NTVsetWinding(int w);

	/**
	 * This member sets the winding considered front-facing: WINDING_CW or WINDING_CCW.
	 * If mode is anything else, an exception is thrown.
	 * @param mode One of the constants WINDING_CW and WINDING_CCW.
	 */
	public void setWinding(int mode){
		// Only the two winding constants are accepted.
		switch(mode){
			case WINDING_CW: case WINDING_CCW:break;
			default:Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value");
		}
		NTVsetWinding(mode);
	}
	private native int NTVgetWinding();

	/**
	 * This member returns the current winding mode; one of WINDING_CW, or WINDING_CCW.
	 * @return The currently set winding mode.
	 */
	public int getWinding(){return NTVgetWinding();}
	private native void NTVsetShading(int m);

	/** 
	 * This member sets the Shading mode: SHADE_SMOOTH or SHADE_FLAT.
	 * If mode is not one of the above, an exception is thrown.
	 * @param mode One of the constants SHADE_SMOOTH and SHADE_FLAT.
	 */
	public void setShading(int mode){
		// Only the two shading constants are accepted; 0xA6 and 0xA7 are rejected.
		switch(mode){
			case SHADE_SMOOTH: case SHADE_FLAT:break;
			default:Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value");
		}
		NTVsetShading(mode);
	}
	private native int NTVgetShading();

	/** 
	 * This member returns the current Shading mode; one of SHADE_SMOOTH, or SHADE_FLAT.
	 * @return The currently set Shading mode.
	 */
	public int getShading(){return NTVgetShading();}
	private native void NTVsetTwoSidedLightingEnable(boolean enable);

	/**
	 * If the argument is true, two-sided lighting is enabled, if false, it is disabled.
	 * @param enable
	 */
	public void setTwoSidedLightingEnable(boolean enable){NTVsetTwoSidedLightingEnable(enable);}
	private native boolean NTVisTwoSidedLightingEnabled();

	/**
	 * This member returns true if two-sided-lighting is enabled, otherwise false.
	 * @return True if two-sided-lighting is enabled, false otherwise.
	 */
	public boolean isTwoSidedLightingEnabled(){return NTVisTwoSidedLightingEnabled();}
	private native void NTVsetLocalCameraLightingEnable(boolean enable);

	/**
	 * If the argument is true, local camera lighting is enabled, if false, it is disabled.
	 * @param enable
	 */
	public void setLocalCameraLightingEnable(boolean enable){
		NTVsetLocalCameraLightingEnable(enable);
	}
	private native void NTVsetPerspectiveCorrectionEnable(boolean enable);
	/**
	 * This member enables or disables perspective correction.
	 * @param enable The flag denoting whether to enable or disable perspective correction.
	 */
	public void setPerspectiveCorrectionEnable(boolean enable) {
		NTVsetPerspectiveCorrectionEnable(enable);
	}
}
