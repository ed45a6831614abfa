/*
 * Wraps a native animation controller whose state lives on the native side and is reached through
 * the object's handle. Each public method checks its arguments where needed and then forwards to a
 * private native method. The public constructor creates the native object, while the
 * package-private one wraps a handle that already exists.
 */
package javax.microedition.m3g;

public class AnimationController extends Object3D
{
    private native int makeI();
    native void closeI();
    private native void finalize_2();

    /* package private */ AnimationController(int p){ 
        // Used for a native handle that already exists, so makeI is not called.
        super(p);
    }
    
    /**
     * Constructor.
     */
    public AnimationController()
    {
	// Creates the native object and registers its handle with this wrapper under CTYPE_AnimationController.
	int m = makeI();
	Util3D.addObj(Util3D.CTYPE_AnimationController,m,this);
	
    }

    private native void NTVsetActiveInterval(int start, int end);
    public void setActiveInterval(int start, int end)
    {
	// Only a start greater than the end is rejected; a start equal to the end, e.g. 5 and 5,
	// passes.
	if ( start > end ) {
            Util3D.throwEx(Util3D.TTYPE_Argument,  "start > end");
        }
        NTVsetActiveInterval(start, end);
    }

    private native int NTVgetActiveIntervalStart();
    public int getActiveIntervalStart()
    {
	return NTVgetActiveIntervalStart();
    }

    private native int NTVgetActiveIntervalEnd();
    public int getActiveIntervalEnd()
    {
	return NTVgetActiveIntervalEnd();
    }

    private native void NTVsetSpeed(float speed, int worldTime);
    public void setSpeed(float speed, int worldTime)
    {
	NTVsetSpeed(speed, worldTime);
    }

    private native float NTVgetSpeed();
    public float getSpeed()
    {
	return NTVgetSpeed();
    }

    private native void NTVsetPosition(float sequenceTime, int worldTime);
    public void setPosition(float sequenceTime, int worldTime)
    {
        NTVsetPosition(sequenceTime, worldTime);
    }

    private native float NTVgetPosition(int worldTime) ;
    public float getPosition(int worldTime)
    {
        return NTVgetPosition(worldTime);
    }

    private native void NTVsetWeight(float weight);
    public void setWeight(float weight)
    {
	// Zero is accepted; only negative weights are rejected.
	if(weight<0.0f) Util3D.throwEx(Util3D.TTYPE_Argument, "weight < 0");
        NTVsetWeight(weight);
    }

    private native float NTVgetWeight();
    public float getWeight()
    {
        return NTVgetWeight();
    }
}
