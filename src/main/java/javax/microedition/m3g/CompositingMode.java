/*
 * Wraps a native compositing mode that holds the blending mode, the alpha threshold, write and
 * test enables for alpha, color and depth, and a depth offset. Setters that take a restricted
 * value check it in Java before forwarding. Every getter reads straight from the native object, so
 * this class keeps no state of its own.
 */
package javax.microedition.m3g;

public class CompositingMode extends Object3D
{
    private native int makeI();
    native void closeI();
    private native void finalize_2();

    /* package private */ CompositingMode(int p){ 
        super(p);
    }

    /**
     * Blending codes 64 to 68; setBlending accepts exactly these five.
     */
    public static final int ALPHA       = 64;
    public static final int ALPHA_ADD   = 65;
    public static final int MODULATE    = 66;
    public static final int MODULATE_X2 = 67;
    public static final int REPLACE     = 68;

    /**
     * Constructor.
     */
    public CompositingMode()
    {
	// Registers the new native object under CTYPE_CompositingMode.
	int m = makeI();
	Util3D.addObj( Util3D.CTYPE_CompositingMode, m, this);

    }

    private native void NTVsetBlending(int mode);
    public void setBlending(int mode)
    {
	// Values outside the five constants, e.g. 63 or 69, are rejected with TTYPE_Argument.
	switch(mode){
	    case ALPHA:
        	    case ALPHA_ADD:
            	    case MODULATE:
            	    case MODULATE_X2:
            	    case REPLACE:
            	    	    break;
	    default:Util3D.throwEx( Util3D.TTYPE_Argument, "Illegal type/mode value");
	}
	NTVsetBlending(mode);
    }

    private native int NTVgetBlending();
    public int getBlending()
    {
	return NTVgetBlending();
    }

    private native void NTVsetAlphaThreshold( float threshold );
    public void setAlphaThreshold(float threshold)
    {
	// Both bounds are inclusive: 0.0 and 1.0 pass, while 1.01 or -0.1 are rejected.
	if(threshold<0.0f||threshold>1.0f)
        	Util3D.throwEx(Util3D.TTYPE_Argument, "negative or greater than 1.0");
        NTVsetAlphaThreshold(threshold);
    }

    private native float NTVgetAlphaThreshold();
    public float getAlphaThreshold()
    {
	return NTVgetAlphaThreshold();
    }

    private native void NTVsetAlphaWriteEnable(boolean enable);
    public void setAlphaWriteEnable(boolean enable)
    {
	NTVsetAlphaWriteEnable(enable);
    }

    private native boolean NTVisAlphaWriteEnabled();
    public boolean isAlphaWriteEnabled()
    {
	return NTVisAlphaWriteEnabled();
    }

    private native void NTVsetColorWriteEnable(boolean enable);
    public void setColorWriteEnable(boolean enable)
    {
	NTVsetColorWriteEnable(enable);
    }

    private native boolean NTVisColorWriteEnabled();
    public boolean isColorWriteEnabled()
    {
	return NTVisColorWriteEnabled();
    }

    /**
     * Each enable flag has its own native setter and getter pair, and none is validated because
     * any boolean is a valid value.
     */
    private native void NTVsetDepthWriteEnable(boolean enable);
    public void setDepthWriteEnable(boolean enable)
    {
	NTVsetDepthWriteEnable(enable);
    }

    private native boolean NTVisDepthWriteEnabled();
    public boolean isDepthWriteEnabled()
    {
	return NTVisDepthWriteEnabled();
    }

    private native void NTVsetDepthTestEnable(boolean enable);
    public void setDepthTestEnable(boolean enable)
    {
	NTVsetDepthTestEnable(enable);
    }

    private native boolean NTVisDepthTestEnabled();
    public boolean isDepthTestEnabled()
    {
	return NTVisDepthTestEnabled();
    }

    private native void NTVsetDepthOffset( float factor, float units );
    public void setDepthOffset( float factor, float units )
    {
	// Factor and units are forwarded without checks, so negative values reach the native side.
	NTVsetDepthOffset( factor, units );
    }

    /**
     * Reads back only the factor half of the pair set by setDepthOffset; the units half comes from
     * getDepthOffsetUnits.
     */
    private native float NTVgetDepthOffsetFactor();
    public float getDepthOffsetFactor()
    {
	return NTVgetDepthOffsetFactor();
    }

    private native float NTVgetDepthOffsetUnits();
    public float getDepthOffsetUnits()
    {
	return NTVgetDepthOffsetUnits();
    }
    
}
