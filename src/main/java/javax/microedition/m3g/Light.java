package javax.microedition.m3g;

/** 
 * M3G Light node defining the lighting parameters of the scene.
 *
 */
public class Light extends Node {

  /**
   * Returns the native handle; the constructor registers it with Util3D.
   */
  private native int makeI();
  native void closeI();
  private native void finalize_2();
  Light(int ptr) {super(ptr);} /* to allow subclassing */


/**
 * Light type. Directional light.
 */
	public static final int DIRECTIONAL = 129;


/**
 * Light type. Spot light.
 */
	public static final int SPOT = 131;

	
/**
 * Light type. Ambient light.
 */
	public static final int AMBIENT = 128;

	
/**
 * Light type. Omnidirectional point light.
 */
	public static final int OMNI = 130;


//-----------------------------------------------------------------------------

/**
 * Creates a new Light object.
 */
    public Light() {
	// The light type is not set here; the native default stays in effect until setMode is called.
	int m = makeI();
	Util3D.addObj(Util3D.CTYPE_Light, m, this);
    }

    //-----------------------------------------------------------------------------

    private native void NTVsetMode(int mode);
/**
 * Sets the lighting mode of this light.
 *
 * @param mode the lighting mode
 * @exception java.lang.IllegalArgumentException if mode is invalid.
 */
    public void setMode(int mode) {
	// Accepts exactly AMBIENT, DIRECTIONAL, OMNI and SPOT (128 to 131).
	switch (mode) {
	case AMBIENT: case DIRECTIONAL: case OMNI: case SPOT:
	    break;
	default:
	    Util3D.throwEx(Util3D.TTYPE_Argument, "Illegal type/mode value");
	}
	NTVsetMode(mode);
    }


    //-----------------------------------------------------------------------------

    private native int NTVgetMode();
/**
 * Gets the lighting mode of this light.
 *
 * @return the lighting mode of this light
 * @see #setMode
 */
    public int getMode() {
	return NTVgetMode();
    }


    //-----------------------------------------------------------------------------

    private native void NTVsetIntensity(float intensity);
/**
 * Sets the intensity of this light.
 *
 * @param intensity the intensity of this light
 */
    public void setIntensity(float intensity) {
	// Intensity has no range check; any float, including negative ones, goes straight to native
	// code.
	NTVsetIntensity(intensity);
    }


    //-----------------------------------------------------------------------------

    private native float NTVgetIntensity();
/**
 * Gets the intensity of this light.
 *
 * @return the intensity of this light
 * @see #setIntensity
 */
    public float getIntensity() {
	return NTVgetIntensity();
    }


    //-----------------------------------------------------------------------------

    private native void NTVsetColor(int RGB);
/**
 * Sets the RGB color of this light.
 *
 * @param RGB the RGB color of this light
 */
    public void setColor(int RGB) {
	// The int is passed unchanged. Any bits above the RGB bytes are left for native code to
	// handle.
	NTVsetColor(RGB);
    }


    //-----------------------------------------------------------------------------

    private native int NTVgetColor();
/**
 * Gets the RGB color of this light.
 *
 * @return the RGB color of this light
 * @see #setColor
 */
    public int getColor() {
	return NTVgetColor();
    }


    //-----------------------------------------------------------------------------

    private native void NTVsetSpotAngle(float angle);
/**
 * Sets the spotlight cutoff angle.
 *
 * @param angle the cutoff angle in degrees, in [0, 90]
 * @exception java.lang.IllegalArgumentException if angle does not lie in [0, 90]
 * @see #setMode
 */
    public void setSpotAngle(float angle) {
	// Both ends are inclusive: 0 and 90 are accepted, 90.0001 is not. A NaN fails both comparisons
	// and is accepted.
	if (angle < 0.0f || angle > 90.0f) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "angle is not in [0, 90]");
	}
	NTVsetSpotAngle(angle);
    }


    //-----------------------------------------------------------------------------

    private native float NTVgetSpotAngle();
/**
 * Queries the (spotlight) cutoff angle.
 *
 * @return the cutoff angle in degrees
 * @see #setSpotAngle
 */
    public float getSpotAngle() {
	return NTVgetSpotAngle();
    }


    //-----------------------------------------------------------------------------

    private native void NTVsetSpotExponent(float exponent);
/**
 * Sets the spotlight falloff exponent. The exponent must be within the range [0, 128].
 *
 * @param exponent the falloff exponent
 * @exception java.lang.IllegalArgumentException if the exponent is outside the valid range
 */
    public void setSpotExponent(float exponent) {
	// The range [0, 128] is inclusive at both ends. As with the spot angle, NaN slips past these
	// comparisons.
	if (exponent < 0.0f || exponent > 128.0f) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "exponent is not in [0, 128]");
	}
	NTVsetSpotExponent(exponent);
    }


    //-----------------------------------------------------------------------------

    private native float NTVgetSpotExponent();
/**
 * Gets the spotlight falloff exponent.
 *
 * @return the falloff exponent
 * @see #setSpotExponent
 */
    public float getSpotExponent() {
	return NTVgetSpotExponent();
    }

  
    //-----------------------------------------------------------------------------

    private native void NTVsetAttenuation(float constant, float linear, float quadratic);

/**
 * Sets the attenuation coefficients.
 * No parameter may be negative, and not all of them may be zero.
 *
 * @param constant the constant attenuation coefficient
 * @param linear the linear attenuation coefficient
 * @param quadratic the quadratic attenuation coefficient
 * @exception java.lang.IllegalArgumentException if the parameter values are invalid 
 * @see #getConstantAttenuation
 * @see #getLinearAttenuation
 * @see #getQuadraticAttenuation
 */

    public void setAttenuation(float constant, float linear, float quadratic) {
	// Negative coefficients are checked first, so (-1, 0, 0) is reported as negative rather than
	// as all-zero.
	if (constant < 0.0f || linear < 0.0f || quadratic < 0.0f) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "any of the parameter values are negative");
	}
	// At least one coefficient must be positive. For example, (0, 0, 0.5) is accepted.
	if (constant == 0.0f && linear == 0.0f && quadratic == 0.0f) {
	    Util3D.throwEx(Util3D.TTYPE_Argument, "all of the parameter values are zero");
	}
	NTVsetAttenuation(constant, linear, quadratic);
    }


    //-----------------------------------------------------------------------------

    private native float NTVgetConstantAttenuation();
/**
 * Gets the constant attenuation coefficient of this light.
 *
 * @return the constant attenuation coefficient
 * @see #setAttenuation
 */
    public float getConstantAttenuation() {
	return NTVgetConstantAttenuation();
    }


    //-----------------------------------------------------------------------------

    private native float NTVgetLinearAttenuation();
/**
 * Gets the linear attenuation coefficient of this light.
 *
 * @return the linear attenuation coefficient
 * @see #setAttenuation
 */
    public float getLinearAttenuation() {
	return NTVgetLinearAttenuation();
    }


    //-----------------------------------------------------------------------------

    private native float NTVgetQuadraticAttenuation();
/**
 * Gets the quadratic attenuation coefficient of this light.
 *
 * @return the quadratic attenuation coefficient
 * @see #setAttenuation
 */
    public float getQuadraticAttenuation() {
	return NTVgetQuadraticAttenuation();
    }
}
