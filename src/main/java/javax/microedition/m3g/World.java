/*
 * Extends a scene group with a background and an active camera held natively. Each setter releases
 * the local reference of the current native object, stores the new one natively, keeps it in a
 * Java field and adds a local reference. Each getter maps the native handle back through
 * getLocalRef, returning null for handle 0.
 */
package javax.microedition.m3g;

public class World extends Group
{
    Background refB;
    Camera refC;

    private native int makeI();

    native void closeI();

    private native void finalize_2();

    World(int nat) {

        super(nat);
    }

    public World() {

        super(false);
        int nat = makeI();
        Util3D.addObj(Util3D.CTYPE_World, nat, this);
    }

    private native void NTVsetBackground(Background background);

    public void setBackground(Background background) {
        int nat = NTVgetBackground();
        removeLocalRef(nat);
        NTVsetBackground(background);
        refB = background;
        addLocalRef(background);
    }

    private native int NTVgetBackground();

    public Background getBackground() {

        int nat = NTVgetBackground();

        if (nat == 0) return null;
        return (Background) getLocalRef(nat);
    }

    private native void NTVsetActiveCamera(Camera camera);

    public void setActiveCamera(Camera camera) {

        // Unlike setBackground, which accepts null, the active camera must be non-null.
        if (camera == null) Util3D.throwEx(Util3D.TTYPE_Null, null);
        int nat = NTVgetActiveCamera();
        removeLocalRef(nat);
        NTVsetActiveCamera(camera);
        refC = camera;
        addLocalRef(camera);
    }

    private native int NTVgetActiveCamera();

    public Camera getActiveCamera() {

        int nat = NTVgetActiveCamera();

        if (nat == 0) return null;
        return (Camera) getLocalRef(nat);
    }


}
