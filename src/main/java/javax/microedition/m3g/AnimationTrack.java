package javax.microedition.m3g;

/**
 * An object3D that associates a KeyframeSequence with an AnimationController and an animatable
 * property. Object3D and Util3D take it from its native handle.
 */
public class AnimationTrack extends Object3D {
    native void closeI();

    AnimationTrack(int p) { super(p); }
}
