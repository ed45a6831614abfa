/*
 * Wraps a native fog object with an EXPONENTIAL or LINEAR mode, linear near and far distances, a
 * density and a color. Mode and density are checked in Java, while distances and color are
 * forwarded unchecked. Every getter reads from the native side.
 */
package javax.microedition.m3g;

public class Fog extends Object3D
{
    private native int makeI();
    native void closeI();
    private native void finalize_2();

    /* package private */ Fog(int p){ 
        super(p);
    }

    /**
     * Mode codes; setMode accepts only these two.
     */
    public static final int EXPONENTIAL =80;
    public static final int LINEAR      =81;
    

    /**
     * Constructor.
     */
    public Fog()
    {
	int m = makeI();
	Util3D.addObj(Util3D.CTYPE_Fog,m,this); 

    }

    private native void NTVsetMode(int mode);
    public void setMode(int mode)
    {
	// Only EXPONENTIAL and LINEAR are accepted; anything else raises an error TTYPE_Argument with no
	// message.
	switch (mode){
	    case EXPONENTIAL:
	    case LINEAR: break;
	    default: Util3D.throwEx( Util3D.TTYPE_Argument, null);
	}
	NTVsetMode(mode);
    }

    private native int NTVgetMode();
    public int getMode()
    {
	return NTVgetMode();
    }

    private native void NTVsetLinear(float near, float far);
    public void setLinear(float near, float far)
    {
	// near and far are not compared or range-checked here.
	NTVsetLinear(near, far);
    }

    private native float NTVgetNearDistance();
    public float getNearDistance()
    {
	return NTVgetNearDistance();
    }

    private native float NTVgetFarDistance();
    public float getFarDistance()
    {
	return NTVgetFarDistance();
    }

    private native void NTVsetDensity( float density );
    public void setDensity(float density)
    {
	// Zero density passes; only negative values are rejected, with no message.
	if(density<0.0f) Util3D.throwEx( Util3D.TTYPE_Argument, null);
	NTVsetDensity(density);
    }

    private native float NTVgetDensity();
    public float getDensity()
    {
	return NTVgetDensity();
    }

    private native void NTVsetColor(int RGB);
    public void setColor(int RGB)
    {
	NTVsetColor(RGB);
    }

    private native int NTVgetColor();
    public int getColor() 
    {
	return NTVgetColor();
    }
    
}
