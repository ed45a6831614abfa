/*
 * Wraps a native background that can clear color and depth, fill with a color, and draw a cropped
 * image in BORDER or REPEAT mode on each axis. Setters validate their arguments and forward to
 * native methods. The image is tracked with a local reference, swapped in the order read old
 * handle, release, set, add, and getImage maps the native handle back to its wrapper.
 */
package javax.microedition.m3g;

public class Background extends Object3D
{
    private native int makeI();
    native void closeI();
    private native void finalize_2();

    /* package private */ Background(int p){ 
        super(p);
    }

    

    /**
     * Image-mode constants that setImageMode accepts for each axis.
     */
    public static final int BORDER  =32;
    public static final int REPEAT  =33;
    

    /**
     * Constructor.
     */
    public Background()
    {
	// Registers the new native object under CTYPE_Background.
	int m = makeI();
	Util3D.addObj(Util3D.CTYPE_Background,m,this); 
    
    }

    private native void NTVsetColorClearEnable(boolean enable);
    public void setColorClearEnable(boolean enable)
    {
	NTVsetColorClearEnable(enable);
    }

    private native boolean NTVisColorClearEnabled();
    public boolean isColorClearEnabled()
    {
	return NTVisColorClearEnabled();
    }

    private native void NTVsetDepthClearEnable(boolean enable);
    public void setDepthClearEnable(boolean enable)
    {
	NTVsetDepthClearEnable(enable);
    }

    private native boolean NTVisDepthClearEnabled();
    public boolean isDepthClearEnabled()
    {
	return NTVisDepthClearEnabled();
    }

    private native void NTVsetColor(int ARGB);
    public void setColor(int ARGB)
    {
	NTVsetColor(ARGB);
    }

    private native int NTVgetColor();
    public int getColor() 
    {
	return NTVgetColor();
    }

    /**
     * Java reference to the image last passed to setImage.
     */
    Image2D refI;
    private native void NTVsetImage( Image2D image);
    public void setImage( Image2D image )
    {
	// A null image skips the format check and is passed on to the native setter; a non-null image
	// must be RGB or RGBA.
	if(image!=null){
	    //check whether image is rgb or rgba.
	    switch(image.getFormat()){
		case Image2D.RGB:
		case Image2D.RGBA: break;
		default: Util3D.throwEx(Util3D.TTYPE_Argument, "image is not in RGB or RGBA format");
        	}
	}
	// Reads the current handle before the native set, so that its local reference can be released.
	int p = NTVgetImage();
	removeLocalRef(p);
	NTVsetImage(image);
	refI = image;
	addLocalRef(image);
    }
    
    private native int NTVgetImage();
    public Image2D getImage()
    {
	int p = NTVgetImage();
	// Handle 0 means no image is set.
	if(p==0) return null;
	return (Image2D) getLocalRef(p);
    }
    
    private native void NTVsetImageMode( int modeX, int modeY);
    public void setImageMode( int modeX, int modeY ) 
    {
	// Each axis is checked on its own; e.g. (BORDER, 7) fails on modeY.
	switch(modeX){
    	    case BORDER:
       	    case REPEAT: break;
    	    default: Util3D.throwEx(Util3D.TTYPE_Argument,  "Illegal type/mode value");
	}
	switch(modeY){
    	    case BORDER:
       	    case REPEAT: break;
    	    default: Util3D.throwEx( Util3D.TTYPE_Argument, "Illegal type/mode value");
	}
	NTVsetImageMode(modeX, modeY);
    }

    private native int NTVgetImageModeX();
    public int getImageModeX()
    {
	return NTVgetImageModeX();
    }

    private native int NTVgetImageModeY();
    public int getImageModeY()
    {
	return NTVgetImageModeY();
    }

    private native void NTVsetCrop(int cropX, int cropY, int width, int height);
    public void setCrop( int cropX, int cropY, int width, int height)
    {
	// Zero sizes pass, and the crop origin is not range-checked, so a negative cropX or cropY is
	// forwarded as given.
	if(width<0)  Util3D.throwEx(Util3D.TTYPE_Argument, "width < 0");
	if(height<0) Util3D.throwEx(Util3D.TTYPE_Argument, "height < 0");
	NTVsetCrop(cropX, cropY, width, height);
    }

    private native int NTVgetCropX();
    public int getCropX()
    {
	return NTVgetCropX();
    }

    private native int NTVgetCropY();
    public int getCropY()
    {
	return NTVgetCropY();
    }

    private native int NTVgetCropWidth();
    public int getCropWidth()
    {
	return NTVgetCropWidth();
    }

    private native int NTVgetCropHeight();
    public int getCropHeight()
    {
	return NTVgetCropHeight();
    }
    
}
