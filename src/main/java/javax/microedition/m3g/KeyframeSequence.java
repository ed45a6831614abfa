package javax.microedition.m3g;

/** 
 * Three-dimensional object holding keyframe data for a single animation track.
 *
 */
public class KeyframeSequence extends Object3D {

  /**
   * Creates the native sequence and returns its handle; the constructor registers that handle with
   * Util3D.
   */
  private native int makeI(int numKeyframes, int numComponents, int interpolation);
  native void closeI();
  private native void finalize_2();
  KeyframeSequence(int ptr) {super(ptr);} /* to allow subclassing */
  KeyframeSequence() {}

	/**
	 * These read counts and the interpolation mode back from the native object so that argument
	 * checks match what was actually allocated.
	 */
	native int AUXgetnumKeyframes();
	native int AUXgetnumComponents();
	native int AUXgetinterpolation();


/**
 * Stepped interpolation between successive keyframes.
 */

	public static final int STEP = 180;


/**
 * Linear interpolation between successive keyframes.
 */

	public static final int LINEAR = 176;


/**
 * Spherical linear interpolation between successive keyframes.
 */

	public static final int SLERP = 177;


/**
 * Spline interpolation between successive keyframes.
 */

	public static final int SPLINE = 178;


/**
 * Quaternion Squad-interpolation between successive keyframes. 
 */

	public static final int SQUAD = 179;


/**
 * Repeat mode: the keyframe sequence is looped.
 */

	public static final int LOOP = 193;


/**
 * Repeat mode: outside the valid range of keyframes, the KeyframeSequence object
 * returns a constant value. 
 */

	public static final int CONSTANT = 192;

    private static boolean IS_DWRITE = false;

    //-----------------------------------------------------------------------------

/**
 * Creates a new KeyframeSequence object. 
 *
 * @param numKeyframes the number of keyframes (>= 1) 
 * @param numComponents the dimensionality of the key values (>= 1)
 * @param interpolation the type of interpolation 
 * @exception java.lang.IllegalArgumentException if any argument is out of its valid range,
 * or the interpolation mode is invalid
 */

    public KeyframeSequence(int numKeyframes, int numComponents, int interpolation) {
	// argument check
	if (numKeyframes < 1) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "numKeyframes < 1");
	}
	if (numComponents < 1) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "numComponents < 1");
	}
	// The accepted values are exactly LINEAR, SLERP, SPLINE, SQUAD and STEP (176 to 180). LOOP and
	// CONSTANT are repeat modes and are rejected here.
	switch (interpolation) {
	case LINEAR: case SLERP: case SPLINE: case SQUAD: case STEP:
	    break;
	default:
	    Util3D.throwEx(Util3D.TTYPE_Argument, "Illegal type/mode value");
	}
	
	// Any exception from native creation or registration is rethrown through Util3D.throwEx(TTYPE_Argument),
	// the same call used for bad arguments.
	try {
	    int m = makeI(numKeyframes, numComponents, interpolation);
	    Util3D.addObj(Util3D.CTYPE_KeyframeSequence, m, this);

	} catch (Exception e) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, null);
	}
    }

    //-----------------------------------------------------------------------------

    private native int NTVsetKeyframe(int index, int time, float[] value);    
/**
 * Sets the key value and time at the specified index in the keyframe array.
 *
 * @param index the index in the keyframe array (0 ... numKeyframes-1)
 * @param time the time of the keyframe (>= 0)
 * @param value an array of numComponents to be used as the key value
 * @exception java.lang.IndexOutOfBoundsException if index is out of its valid range
 * @exception java.lang.IllegalArgumentException if time is negative
 * @exception java.lang.NullPointerException if value is null
 * @exception java.lang.IllegalArgumentException if the length of value is < numComponents
 */

    public void setKeyframe(int index, int time, float[] value) {

	// A null value is rejected before the index and length checks, so a null array never reaches
	// the length test.
	if (value == null) {
	    Util3D.throwEx(Util3D.TTYPE_Null, null);
	}
	if( (index < 0) || (index >= AUXgetnumKeyframes()) )  
	    Util3D.throwEx(Util3D.TTYPE_Index, "Illegal index value");
	// value may be longer than numComponents. For example, with 3 components a float[4] passes.
	if (value.length < AUXgetnumComponents()) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "value.length < numComponents ");
	}
	if (time < 0) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "time < 0");
	}
	// A nonzero native result is treated as failure, even after every Java-side check has passed.
	if (NTVsetKeyframe(index, time, value) != 0)
	    Util3D.throwEx(Util3D.TTYPE_OutOfMemory, "in KeySeq.setKeyframe()");
    }

    //-----------------------------------------------------------------------------

    private native void NTVsetValidRange(int first, int last);    
/**
 * Sets the range of keyframes to be used during animation.
 *
 * @param first the first keyframe to be included in the animated range of keyframes (0 ... numKeyframes-1)
 * @param last the last keyframe to be included in the animated range of keyframes (0 ... numKeyframes-1)
 * @exception java.lang.IndexOutOfBoundsException if first or last are out of their valid range
 */

    public void setValidRange(int first, int last) {
	// Each bound is checked on its own against 0 ... numKeyframes-1. Nothing here requires first
	// <= last.
	if( (first < 0) || (first >= AUXgetnumKeyframes()) )
	    Util3D.throwEx(Util3D.TTYPE_Index, "first < 0 || first >= numKeyframes");
	if( (last < 0) || (last >= AUXgetnumKeyframes()) )
	    Util3D.throwEx(Util3D.TTYPE_Index, "last < 0 || last >= numKeyframes");
	NTVsetValidRange(first, last);
    }


    //-----------------------------------------------------------------------------

    private native void NTVsetDuration(int duration);    
/**
 * Sets the duration of this sequence.
 *
 * @param duration the duration of this sequence (>0) 
 * @exception java.lang.IllegalArgumentException if duration is <= 0
 */

    public void setDuration(int duration) {
	// Zero is rejected as well as negative values, so a stored duration is always at least 1.
	if (duration <= 0) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "duration <= 0");
	}
	NTVsetDuration(duration);
    }


    //-----------------------------------------------------------------------------

    private native int NTVgetDuration();    
/**
 * Gets the duration of this sequence.
 *
 * @return the duration of this sequence
 */

    public int getDuration() {
	return NTVgetDuration();
    }

    //-----------------------------------------------------------------------------

    private native void NTVsetRepeatMode(int mode);    
/**
 * Sets how animation is repeated if its time falls out of the valid range of the sequence.
 *
 * @param mode either CONSTANT or LOOP
 * @exception java.lang.IllegalArgumentException if mode is not either CONSTANT or LOOP
 */

    public void setRepeatMode(int mode) {
	// Only CONSTANT (192) and LOOP (193) are accepted; interpolation constants are rejected.
	switch (mode) {
	case CONSTANT: case LOOP:
	    break;
	default:
	    Util3D.throwEx(Util3D.TTYPE_Argument, "Illegal type/mode value");
	}
	NTVsetRepeatMode(mode);

    }

    //-----------------------------------------------------------------------------

    private native int NTVgetRepeatMode();
/**
 * Gets how animation is repeated if its time falls out of the valid range of the sequence.
 *
 * @return either CONSTANT or LOOP
 */

    public int getRepeatMode() {
	return NTVgetRepeatMode();
    }
}
