package javax.microedition.m3g;

/**
 * The Sprite3D class represents a rectangular image that is always parallel to the camera's view plane.
 */
public class Sprite3D extends Node {
	
	/**
	 * Java-side references that keep the current image and appearance reachable.
	 */
	Appearance refA;
	Image2D refI;

	private native int makeI(boolean isScaled,Image2D image,Appearance appearance);
	native void closeI();
	private native void finalize_2();
	
	Sprite3D(int p){super(p);}
	Sprite3D(){}
	/**
	 * Constructs a Sprite3D object.
	 * @param scaled Specifies whether the sprite is scaled according to the viewer distance (true)
	 * 					or is kept unscaled in terms of raster pixel size (false).
	 * @param image Source Image2D.
	 * @param appearance Source Appearance .
	 */
	public Sprite3D(boolean scaled,Image2D image,Appearance appearance){
		int m;
		if(image==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		// A null appearance is allowed; only the image is required.
		m=makeI(scaled,image,appearance);
		Util3D.addObj(Util3D.CTYPE_Sprite3D,m,this);
		refI=image;
		refA=appearance;
	}
	// method ----------------------------------------------------------------------------
	private native boolean NTVisScaled();
	/**
	 * True if this sprite is scaled according to the viewer distance,
	 * false if it is kept fixed in terms of raster pixel size.
	 * @return True if this sprite is scaled according to the viewer distance,
	*          false if it is kept fixed in terms of raster pixel size.
	 */
	public boolean isScaled(){return NTVisScaled();}
	// method ----------------------------------------------------------------------------
	private native void NTVsetAppearance(Appearance appearance);
	/**
	 * This member sets the Appearance of this Sprite3D to the specified Appearance.
	 * @param appearance
	 * The Appearance to be used, or null for none.
	 */
	public void setAppearance(Appearance appearance){
		// The old cache entry is found through its native handle before the replacement.
		int p=NTVgetAppearance();
		removeLocalRef(p);
		NTVsetAppearance(appearance);
		refA=appearance;
		// A null appearance is ignored by addLocalRef.
		addLocalRef(appearance);
	}
	// method ----------------------------------------------------------------------------
	private native int NTVgetAppearance();
	/**
	 * This member returns the Appearance of this Sprite3D.
	 * @return The current Appearance, or null for none.
	 */
	public Appearance getAppearance(){
		int p=NTVgetAppearance();
		if(p==0)return null;
		return (Appearance)getLocalRef(p);
	}
	// method ----------------------------------------------------------------------------
	private native void NTVsetImage(Image2D image);
	/**
	 * Sets the source Image2D of the sprite.
	 * @param image Source Image2D; must not be null.
	 */
	public void setImage(Image2D image){
		if(image==null) Util3D.throwEx(Util3D.TTYPE_Null,null);
		// The check runs before the old reference is removed, so a null argument leaves state
		// unchanged.
		int p=NTVgetImage();
		removeLocalRef(p);
		NTVsetImage(image);
		refI=image;
		addLocalRef(image);
	}
	// method ----------------------------------------------------------------------------
	private native int NTVgetImage();
	/**
	 * This member returns the Image2D of this Sprite3D
	 * @return The current Image2D of this Sprite3D.
	 */
	public Image2D getImage(){
		int p=NTVgetImage();
		if(p==0)return null;
		return (Image2D)getLocalRef(p);
	}
	// method ----------------------------------------------------------------------------
	private native void NTVsetCrop(int cropX,int cropY,int width,int height);
	/**
	 * This member sets the cropping rectangle, which specifies the portion of the source image that
	 * will be used in representing this sprite. The width and height may be negative; their absolute
	 * values must not exceed Graphics3D.AUXmaxViewportDimension().
	 * @param cropX The x coordinate of the cropping rectangle
	 * @param cropY The y coordinate of the cropping rectangle
	 * @param width The width of the cropping rectangle
	 * @param height The height of the cropping rectangle
	 */
	public void setCrop(int cropX,int cropY,int width,int height){
		// Width and height are checked by absolute value, so negative sizes are allowed; for
		// example, a width of -64 passes when the maximum is 64 or more.
		if(Math.abs(width)>Graphics3D.AUXmaxViewportDimension()||Math.abs(height)>Graphics3D.AUXmaxViewportDimension()) Util3D.throwEx(Util3D.TTYPE_Argument,null);
		NTVsetCrop(cropX,cropY,width,height);
	}
	// method ----------------------------------------------------------------------------
	private native int NTVgetCropX();
	/** 
	 * This member returns the x coordinate of the cropping rectangle.
	 * @return The x coordinate of the cropping rectangle.
	 */
	public int getCropX(){return NTVgetCropX();}
	// method ----------------------------------------------------------------------------
	private native int NTVgetCropY();
	/**
	 * This member returns the y coordinate of the cropping rectangle.
	 * @return The y coordinate of the cropping rectangle.
	 */
	public int getCropY(){return NTVgetCropY();}
	// method ----------------------------------------------------------------------------
	private native int NTVgetCropWidth();
	/**
	 * This member returns the width of the cropping rectangle.
	 * @return The width of the cropping rectangle.
	 */
	public int getCropWidth(){return NTVgetCropWidth();}
	// method ----------------------------------------------------------------------------
	private native int NTVgetCropHeight();
	/**
	 * This member returns the height of the cropping rectangle.
	 * @return The height of the cropping rectangle.
	 */
	public int getCropHeight(){return NTVgetCropHeight();}
}
