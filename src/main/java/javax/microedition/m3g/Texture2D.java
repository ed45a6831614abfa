package javax.microedition.m3g;

/**
 * This class defines a texture map and its properties. It extends Transformable to hold
 * the texture coordinate transformation.
 */
public class Texture2D extends Transformable {
	/**
	 * Keeps the current image reachable from Java.
	 */
	Image2D refI;
	/**
	 * This constant specifies that only the base level image should be used.
	 */
	public static final int FILTER_BASE_LEVEL=208;

	/**
	 * This constant specifies linear filtering.
	 */
	public static final int FILTER_LINEAR=209;

	/**
	 * This constant specifies nearest-neighbour filtering.
	 */
	public static final int FILTER_NEAREST=210;

	/**
	 * This constant specifies the additive texture blending function.
	 */
	public static final int FUNC_ADD=224;

	/**
	 * This constant specifies the blend texture blending function, which uses the blend color.
	 */
	public static final int FUNC_BLEND=225;
	/**
	 * This constant specifies the decal texture blending function.
	 */
	public static final int FUNC_DECAL=226;
	/**
	 * This constant specifies the modulating texture blending function.
	 */
	public static final int FUNC_MODULATE=227;
	/**
	 * This constant specifies the replacing texture blending function.
	 */
	public static final int FUNC_REPLACE=228;
	/**
	 * This constant specifies that the texture should be clamped at the edges.
	 */
	public static final int WRAP_CLAMP=240;
	/**
	 * This constant specifies that the texture should be repeated at the edges.
	 */
	public static final int WRAP_REPEAT=241;

	private native int makeI(Image2D image);
	native void closeI();
	private native void finalize_2();
	
	Texture2D(int p){super(p);}
	Texture2D(){}
	
	// texture dimensions must be powers of two
	private void checkSize(int s){
		switch(s){case 1:case 2:case 4:case 8:case 16:case 32:case 64:
			case 128:case 256:case 512:case 1024:case 2048:case 4096:break;
		default:Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal size");
		}
	}
	
	private void checkImg(Image2D image){
		// Both dimensions are checked against the device limit first, then for a power of two.
		int w=image.getWidth();
		int h=image.getHeight();
		int m=Graphics3D.AUXmaxTextureDimension();
		if(w>m||h>m) Util3D.throwEx(Util3D.TTYPE_Argument,"too big size");
		checkSize(w);checkSize(h);
	}
	
	/**
	 * Constructs a Texture2D object with a texture map specified as an image. Image width
	 * and height must be powers of two and must not exceed Graphics3D.AUXmaxTextureDimension().
	 * @param image The texture map.
	 */
	public Texture2D(Image2D image){
		if(image==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		checkImg(image);
		// The image is validated before any native object is created.
		int m=makeI(image);
		Util3D.addObj(Util3D.CTYPE_Texture2D,m,this);
		refI=image;
		addLocalRef(image);
	}
	// method ----------------------------------------------------------------------------
	private native void NTVsetImage(Image2D image);
	/**
	 * This member assigns a new image for this Texture2D.
	 * @param image
	 * The Image2D to be set; must not be null.
	 */
	public void setImage(Image2D image){
		if(image==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		// The image is validated before the old reference is dropped, so a rejected image leaves
		// the texture unchanged.
		checkImg(image);
		int p=NTVgetImage();
		removeLocalRef(p);
		NTVsetImage(image);
		refI=image;
		addLocalRef(image);
	}
	// method ----------------------------------------------------------------------------
	private native int NTVgetImage();
	/**
	 * This member returns the Image2D of this Texture2D.
	 * @return the current Image2D of this Texture2D.
	 */
	public Image2D getImage(){
		int p=NTVgetImage();
		if(p==0)return null;
		return (Image2D)getLocalRef(p);
	}
	// method ----------------------------------------------------------------------------
	private native void NTVsetFiltering(int levelFilter,int imageFilter);
	/**
	 * This member sets the filtering modes for this texture.
	 * @param levelFilter The filter used for choosing the mipmap level. One of the constants
	 * 						FILTER_BASE_LEVEL, FILTER_NEAREST, and FILTER_LINEAR.
	 * @param imageFilter The filter used within the mipmap level. One of the constants
	 * 						FILTER_NEAREST and FILTER_LINEAR.
	 */
	public void setFiltering(int levelFilter,int imageFilter){
		// The level filter may also be FILTER_BASE_LEVEL; the image filter may not.
		switch(levelFilter){case FILTER_BASE_LEVEL: case FILTER_LINEAR: case FILTER_NEAREST:break;
		default: Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value");}
		switch(imageFilter){case FILTER_LINEAR: case FILTER_NEAREST:break;
		default: Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value");}
		NTVsetFiltering(levelFilter,imageFilter);
	}
	// method ----------------------------------------------------------------------------
	private native void NTVsetWrapping(int wrapS,int wrapT);
	/**
	 * This member sets the wrapping modes for this texture.
	 * @param wrapS The wrapping mode to use for the S coordinate. One of the constants WRAP_CLAMP and WRAP_REPEAT.
	 * @param wrapT The wrapping mode to use for the T coordinate. One of the constants WRAP_CLAMP and WRAP_REPEAT.
	 */
	public void setWrapping(int wrapS,int wrapT){
		// S and T are validated independently before a single native call.
		switch(wrapS){case WRAP_CLAMP: case WRAP_REPEAT:break;
		default: Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value");}
		switch(wrapT){case WRAP_CLAMP: case WRAP_REPEAT:break;
		default: Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value");}
		NTVsetWrapping(wrapS,wrapT);
	}
	// method ----------------------------------------------------------------------------
	private native int NTVgetWrappingS();
	/**
	 * This member returns the wrapping parameter of the S coordinate.
	 * @return The wrapping parameter of the S coordinate.
	 */
	public int getWrappingS(){return NTVgetWrappingS();}
	// method ----------------------------------------------------------------------------
	private native int NTVgetWrappingT();
	/**
	 * This member returns the wrapping parameter of the T coordinate.
	 * @return The wrapping parameter of the t coordinate.
	 */
	public int getWrappingT(){return NTVgetWrappingT();}
	// method ----------------------------------------------------------------------------
	private native void NTVsetBlending(int func);
	/**
	 * This member sets the texture blending function.
	 * @param func The blending function. One of the constants
	 * 				FUNC_MODULATE, FUNC_DECAL, FUNC_BLEND, FUNC_REPLACE, and FUNC_ADD.
	 */
	public void setBlending(int func){
		switch(func){
		// Only the five FUNC constants (224 to 228) are accepted.
		case FUNC_ADD: case FUNC_BLEND: case FUNC_DECAL: case FUNC_MODULATE: case FUNC_REPLACE:break;
		default: Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value");
		}
		NTVsetBlending(func);
	}
	// method ----------------------------------------------------------------------------
	private native int NTVgetBlending();
	/**
	 * This member returns the texture blending mode. 
	 * This is one of the constants FUNC_MODULATE, FUNC_DECAL, FUNC_BLEND, FUNC_REPLACE, and FUNC_ADD.
	 * @return The texture blending mode, one of FUNC_XXX
	 */
	public int getBlending(){return NTVgetBlending();}
	// method ----------------------------------------------------------------------------
	private native void NTVsetBlendColor(int RGB);
	/** 
	 * This member sets the texture blend color.
	 * @param RGB An RGB color specified as 0x00RRGGBB.
	 */
	public void setBlendColor(int RGB){NTVsetBlendColor(RGB);}
	// method ----------------------------------------------------------------------------
	private native int NTVgetBlendColor();
	/** 
	 * This member returns the current texture blend color.
	 * @return an RGB color specified as 0x00RRGGBB
	 */
	public int getBlendColor(){return NTVgetBlendColor();}
}
