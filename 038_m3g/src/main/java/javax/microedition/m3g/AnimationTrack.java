package javax.microedition.m3g;

/**
 * An object3D that associates a KeyframeSequence with an AnimationController and an animatable
 * property.
 */
public class AnimationTrack extends Object3D {
    public static final int ALPHA = 256;
    public static final int AMBIENT_COLOR = 257;
    public static final int COLOR = 258;
    public static final int CROP = 259;
    public static final int DENSITY = 260;
    public static final int DIFFUSE_COLOR = 261;
    public static final int EMISSIVE_COLOR = 262;
    public static final int FAR_DISTANCE = 263;
    public static final int FIELD_OF_VIEW = 264;
    public static final int INTENSITY = 265;
    public static final int MORPH_WEIGHTS = 266;
    public static final int NEAR_DISTANCE = 267;
    public static final int ORIENTATION = 268;
    public static final int PICKABILITY = 269;
    public static final int SCALE = 270;
    public static final int SHININESS = 271;
    public static final int SPECULAR_COLOR = 272;
    public static final int SPOT_ANGLE = 273;
    public static final int SPOT_EXPONENT = 274;
    public static final int TRANSLATION = 275;
    public static final int VISIBILITY = 276;

    /**
     * Keep the sequence and the controller reachable from Java.
     */
    KeyframeSequence refK;
    AnimationController refC;

    private native int makeI(KeyframeSequence sequence, int property);
    native void closeI();
    private native void finalize_2();

    AnimationTrack(int p) { super(p); }

    /**
     * Creates an animation track with the given keyframe sequence targeting the given property.
     */
    public AnimationTrack(KeyframeSequence sequence, int property) {
	if (sequence == null) {
	    Util3D.throwEx(1, null);
	}
	if (property < ALPHA || property > VISIBILITY) {
	    Util3D.throwEx(2, "Illegal type/mode value");
	}
	// A sequence whose component count does not fit the property is refused by the native side.
	try {
	    int m = makeI(sequence, property);
	    Util3D.addObj(Util3D.CTYPE_AnimationTrack, m, this);
	} catch (Exception e) {
	    Util3D.throwEx(2, null);
	}
	refK = sequence;
	addLocalRef(sequence);
    }

    private native int NTVgetController();
    public AnimationController getController() {
	int p = NTVgetController();
	if (p == 0) return null;
	return (AnimationController) getLocalRef(p);
    }

    private native int NTVgetKeyframeSequence();
    public KeyframeSequence getKeyframeSequence() {
	int p = NTVgetKeyframeSequence();
	if (p == 0) return null;
	return (KeyframeSequence) getLocalRef(p);
    }

    private native int NTVgetTargetProperty();
    public int getTargetProperty() {
	return NTVgetTargetProperty();
    }

    private native void NTVsetController(AnimationController controller);
    public void setController(AnimationController controller) {
	int p = NTVgetController();
	removeLocalRef(p);
	NTVsetController(controller);
	refC = controller;
	addLocalRef(controller);
    }
}
