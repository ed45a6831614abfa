/*
 * Wraps a native 3D renderer behind one lazily created shared instance. bindTarget attaches either
 * an Image2D or another target object checked by UtilProf, clear and the render methods draw into
 * it, and releaseTarget detaches it so a new target can be bound. The fields bind and org record
 * the current target: org is non-null only for a non-Image2D target, and endDraw, setViewport and
 * releaseTarget branch on that. The render variants taking a node or vertex buffer also need a
 * camera, recorded by setCamera or by rendering a World that has an active camera. Lights passed
 * to setLight and addLight are kept in refL, and getProperties caches the native capability
 * queries in a static table.
 */
package javax.microedition.m3g;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public class Graphics3D {
    private int pDC;
    private int pBMP;
    /**
     * Hash code of a non-Image2D target taken at bind time; it is 0 while an Image2D is bound and
     * after releaseTarget.
     */
    private int hashcode_current_graphics;                    //graphics target
    /**
     * Non-null only while the bound target is not an Image2D; it then holds the same object as
     * bind.
     */
    private Object org=null;
    /**
     * Current rendering target of either kind; null means unbound, which bindTarget requires and
     * clear, the render methods and releaseTarget reject.
     */
    private Object bind=null;
    /**
     * Camera last passed to setCamera, or the active camera of the last rendered World that had
     * one; the node and buffer render methods fail while it is null.
     */
    private Camera myCam=null;
    /**
     * Scratch transform for the invertibility check in render(World); it is set back to null after
     * each check, so every such render allocates a new one.
     */
    private Transform g_ct=null;//Get camera `Transform
    /**
     * Transform last passed to setCamera, or a newly built Transform when that call got null.
     */
    private Transform myTra=null;//Get`Camera`Transform
    /**
     * Maps a light index (as Integer) to the Light given for it, so the Java side keeps a
     * reference to every non-null light passed to setLight or addLight; resetLights drops the
     * whole map.
     */
    Hashtable refL;
    int p;
    private int pBufferInfo;
    private static final String ERR_NOTHAVE_R="Graphics3D does not have a rendering target";
    private static final String ERR_NOTHAVE_C="Graphics3D does not have a current camera";
    /**
     * The three hint flags combine to at most 2|4|8 = 14, the upper bound bindTarget accepts for
     * its hints argument.
     */
    public static final int ANTIALIAS=2;
    public static final int DITHER=4;
    public static final int TRUE_COLOR=8;
    private native int makeI(int p1,int p2,int p3,int p4);
     private native void closeI();
    /**
     * Package-private; callers outside the package obtain the shared instance through getInstance.
     * The native object is created with all-zero arguments and registered with Util3D under kind
     * 1.
     */
    Graphics3D(){
        int m=0;
        m=makeI(0,0,0,0);
        Util3D.addExtObj(1,m,this);
    }private void beginDraw(){
      
    }private void endDraw(){
        // Only a non-Image2D target is flushed through NTVflushG after a draw; an Image2D target
        // needs no flush here.
        if(org!=null){
            NTVflushG();
        }
        
    }private void touch(boolean isSetCam){
        
    }private void start(int type,int hints,int w,int h){
        
    }private native void finalize_2();


private static Graphics3D g3d;
/**
 * The first call creates the instance; every later call returns that same object.
 */
public static final Graphics3D getInstance() {
    if(g3d==null){
    g3d=new Graphics3D();
    }
    return g3d;
}
    public void bindTarget(Object target){
    // Binds with a depth buffer and the hint value 8, which equals TRUE_COLOR.
    bindTarget(target,true,8);
    }
    private native void NTVbindTargetI(int p1, int p2, Image2D p3, int p4, int p5);
    private native void NTVbackupG(int p1,int p2,int p3,int p4,int p5,int p6,int p7,int p8);
    private native void NTVflushG();
    /**
     * Checks run in a fixed order: null target (TTYPE_Null), an already bound target
     * (TTYPE_State), then the hints range (TTYPE_Argument). The depth-buffer choice reaches the
     * native calls as 2 when enabled and 0 when not.
     */
    public void bindTarget(Object target,boolean depthBuffer,int hints){
        if(target==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        if(bind!=null){
            Util3D.throwEx(Util3D.TTYPE_State,"Graphics3D already has a rendering target");
        }
        // Accepts 0 or any value from 2 to 14: for example 6 (ANTIALIAS|DITHER) passes, while 1
        // and 16 are rejected.
        if((hints!=0)&&((hints<2)||(hints>14))){
            Util3D.throwEx(Util3D.TTYPE_Argument,"Illegal type/mode value");
        }
         if (target instanceof Image2D) {
        Image2D img = (Image2D)target;

        // Only RGB and RGBA images can be render targets
        switch (img.getFormat()) {
        case Image2D.RGB:
        case Image2D.RGBA:
            break;
        default:
            Util3D.throwEx(Util3D.TTYPE_Argument,
                        "Image2D format other than RGB or RGBA");
        }

        int w = img.getWidth();
        int h = img.getHeight();

        start(depthBuffer?2:0,hints,w,h);
        // Any exception from the native bind is reported as TTYPE_Argument with the mutability
        // message, whatever the native cause was.
        try {
            NTVbindTargetI(w,h,img,depthBuffer?2:0,hints);
        }catch (Exception e) {
        Util3D.throwEx(Util3D.TTYPE_Argument,
            "not a mutable Image2D object");
        }
        bind = img;
        // A null org is what later marks this target as an Image2D for endDraw, setViewport and
        // releaseTarget.
        org = null;
        hashcode_current_graphics=0;

    } else {

        // Any other target must pass UtilProf's check; its size and clip rectangle are then read
        // through UtilProf.
        UtilProf.checkTargetObject(target);

        int w = UtilProf.getWidthFromTargetObject(target);
        int h = UtilProf.getHeightFromTargetObject(target);

        start(depthBuffer?2:0,hints,w,h);

        bind = target;
        //Get `graphics object`s hash code,Differentiate objects !
        hashcode_current_graphics=target.hashCode();
        
        org = target;
        int cx=UtilProf.getClipXFromTargetObject(target,0);
        int cy=UtilProf.getClipYFromTargetObject(target,0);
        int cw=UtilProf.getClipWidthFromTargetObject(target,w);
        int ch=UtilProf.getClipHeightFromTargetObject(target,h);
        // Clip rectangle, full size, depth flag and hints reach the native side together in one
        // call.
        NTVbackupG(cx,cy,cw,ch,w,h,depthBuffer?2:0,hints);
    }
    }
private native void NTVreleaseG();
private native void NTVreleaseTargetI(Object target);

/**
 * Fails with TTYPE_State when nothing is bound. It picks the native release by target kind, then
 * clears org, bind and the hash code so that bindTarget can be called again.
 */
public void releaseTarget(){
    
        if(bind==null){
            Util3D.throwEx(Util3D.TTYPE_State,"Graphics3D does not have a rendering target");
        }
        if(org==null){
            Image2D im=(Image2D)bind;
            NTVreleaseTargetI(im);
        }else{
             NTVreleaseG();
        }
        
       org=null;
       hashcode_current_graphics=0;
       bind=null;
    }private native void NTVsetViewport(int p1,int p2,int p3,int p4);
    /**
     * Width and height must each be in 1..AUXmaxViewportDimension(), which is queried from native
     * on every call. For a non-Image2D target, org is cast to Graphics and its translation is
     * added. For example, with the translation at (10, 20), setViewport(5, 5, 100, 100) passes
     * (15, 25, 100, 100) to native.
     */
    public void setViewport(int x,int y,int width,int height){
    if((width<=0)||(height<=0)){
       Util3D.throwEx(Util3D.TTYPE_Argument,"width or height is negative or zero");
    }
    if((width>AUXmaxViewportDimension())||(height>AUXmaxViewportDimension())){
       Util3D.throwEx(Util3D.TTYPE_Argument,"too big size");
    }
    int dx0=0;
    int dy0=0;
    if(org!=null){
    //Get the offset coordinates of the `Graphics` object
         final Graphics g=(Graphics)org;
         dx0=g.getTranslateX();
         dy0=g.getTranslateY();
    }
    NTVsetViewport(x+dx0,y+dy0, width, height);
    }private native void NTVsetDepthRange(float p1,float p2);
    /**
     * Near and far are each checked on their own against the closed range 0..1; both 0 and 1 are
     * accepted.
     */
    public void setDepthRange(float near,float far){
    if((near<0.0f)||(near>1.0f)){
       Util3D.throwEx(Util3D.TTYPE_Argument,"near < 0 || near > 1");
    }
    if((far<0.0f)||(far>1.0f)){
       Util3D.throwEx(Util3D.TTYPE_Argument,"far < 0 || far > 1");
    }
    NTVsetDepthRange(near,far);
    }
    private native void NTVclear(Background p1);

    
/**
 * Needs a bound target, else TTYPE_State. For an Image2D target, a background image must have the
 * same format as the target; for example, an RGB background on an RGBA target throws
 * TTYPE_Argument. A null background is passed to native unchanged.
 */
public void clear(Background background) {
    if (bind == null) {
        Util3D.throwEx(Util3D.TTYPE_State,
            null);
    }

    if (bind instanceof Image2D &&
        background != null && background.getImage() != null) { 
        if (!(background.getImage().getFormat() ==  
        ((Image2D)bind).getFormat()) ) 
            Util3D.throwEx(  
                Util3D.TTYPE_Argument,  
                "format correct");
    }
    beginDraw();
    touch(true);

    NTVclear(background);

    endDraw();
    }private native void NTVrender(World p1);

    /**
     * Needs a bound target and a non-null world. For an Image2D target, a background image whose
     * format differs from the target's throws TTYPE_State here, while clear throws TTYPE_Argument
     * for the same case.
     */
    public void render(World world) {
    
    if (bind == null) {
        Util3D.throwEx(Util3D.TTYPE_State, ERR_NOTHAVE_R);
    }

    if (world == null) {
         Util3D.throwEx(Util3D.TTYPE_Null,null);
    }


   if (bind instanceof Image2D) {
        Background bg = world.getBackground();
        if (bg != null)
            if (bg.getImage() != null &&
            bg.getImage().getFormat() != ((Image2D)bind).getFormat()) {
                Util3D.throwEx(Util3D.TTYPE_State,
            "format correct");
            }
    }
   // An active camera becomes myCam, so later node and buffer renders use it; a World with no
   // active camera leaves myCam as it was.
   Camera c = world.getActiveCamera();
    if (c != null) {
        myCam = c;
        // Check that the active camera's transform is invertible
        if(g_ct == null)    g_ct = new Transform();
        c.getTransform(g_ct);
        try{
        // invert is called only for its exception when the camera transform cannot be inverted;
        // the inverted result is thrown away.
        g_ct.invert();
        } finally{
            g_ct = null;
        }
    }

   try{
    beginDraw();
    touch(false);
    NTVrender(world);
    endDraw();
    }catch (Exception e) {
    // A native message starting with 'A' maps to TTYPE_Arithmetic and anything else to TTYPE_State; a null
    // or empty message would fail on charAt here.
    if ( e.getMessage().charAt(0)=='A') {
        Util3D.throwEx(
    Util3D.TTYPE_Arithmetic,null);
    }
    Util3D.throwEx(
    Util3D.TTYPE_State,null);
    }
    }private native void NTVrender2(Node p1,Transform p2);
    /**
     * Needs a bound target, a non-null node of type Sprite3D, Mesh or Group, and a current camera,
     * checked in that order. The transform is passed to native without a null check, and any
     * native exception becomes TTYPE_State.
     */
    public void render(Node node,Transform transform) {
    if(bind==null){
        Util3D.throwEx(Util3D.TTYPE_State,ERR_NOTHAVE_R);//"Graphics3D does not have a rendering target"
    }
    if(node==null){
       Util3D.throwEx(Util3D.TTYPE_Null,null);
    }
    if(!(node instanceof Sprite3D||node instanceof Mesh||node instanceof Group)){
       Util3D.throwEx(Util3D.TTYPE_Argument,"node is not a Sprite, Mesh, or Group");
    }
    if(myCam==null){
       Util3D.throwEx(Util3D.TTYPE_State,ERR_NOTHAVE_C);//"Graphics3D does not have a current camera"
    }

       try{

    beginDraw();
    touch(true);
    NTVrender2(node,transform);
    endDraw();
    }catch (Exception e) {
    Util3D.throwEx(
    Util3D.TTYPE_State,null);
    }
    }private native void NTVrender4(VertexBuffer p1,IndexBuffer p2,Appearance p3,Transform p4,int p5);
    /**
     * Needs a bound target, non-null vertices, triangles and appearance, and a current camera. The
     * triangles must be a TriangleStripArray, otherwise TTYPE_State is thrown. Transform and scope
     * go to native as given, and native exceptions become TTYPE_State.
     */
    public void render(VertexBuffer vertices,IndexBuffer triangles,Appearance appearance,Transform transform,int scope){
       if(bind==null){
         Util3D.throwEx(Util3D.TTYPE_State,ERR_NOTHAVE_R);//"Graphics3D does not have a rendering target"
       }
        if((vertices==null)||(triangles==null)||(appearance==null)){
         Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        if(myCam==null){
         Util3D.throwEx(Util3D.TTYPE_State,ERR_NOTHAVE_C);//"Graphics3D does not have a current camera"
         }
        if(!(triangles instanceof TriangleStripArray)){
        Util3D.throwEx(
            Util3D.TTYPE_State,null);
        }

        try{

    beginDraw();
    touch(true);
    NTVrender4(vertices,triangles,appearance,transform,scope);
    endDraw();
    }catch (Exception e) {
    Util3D.throwEx(
    Util3D.TTYPE_State,null);
    }
    }private native void NTVrender3(VertexBuffer p1,IndexBuffer p2,Appearance p3,Transform p4);
/**
 * Same checks and error mapping as the overload with scope, but calls NTVrender3 without a scope
 * argument.
 */
public void render(VertexBuffer vertices,IndexBuffer triangles,Appearance appearance,Transform transform) {
    if(bind==null){
       Util3D.throwEx(Util3D.TTYPE_State,ERR_NOTHAVE_R);//"Graphics3D does not have a rendering target"
    }
    if((vertices==null)||(triangles==null)||(appearance==null)){
       Util3D.throwEx(Util3D.TTYPE_Null,null);
    }
    if(myCam==null){
    Util3D.throwEx(Util3D.TTYPE_State,ERR_NOTHAVE_C);//"Graphics3D does not have a current camera"
    }
    if(!(triangles instanceof TriangleStripArray)){
        Util3D.throwEx(
            Util3D.TTYPE_State,null);
    }    
    try{

    beginDraw();
    touch(true);
    NTVrender3(vertices,triangles,appearance,transform);
    endDraw();
    }catch (Exception e) {
    Util3D.throwEx(
    Util3D.TTYPE_State,null);
    }
    }private native void NTVsetCamera(Camera p1,Transform p2);

    /**
     * A null transform is replaced by a new Transform. A non-null one is copied and the copy
     * inverted, so a non-invertible transform fails before anything is stored and the caller's
     * transform is left untouched. The camera itself is not checked for null before it becomes
     * myCam.
     */
    public void setCamera(final Camera camera,Transform transform) {
    if(transform==null){
         transform=new Transform();
    }else{
         // Fails if the given transform is not invertible
         Transform test=new Transform(transform);
         try{test.invert();test=null;
         }finally{
         test=null;
         }
    }
        
     myCam = camera;
     myTra = transform;
    NTVsetCamera(camera, transform);
     }private native void NTVsetLight(int p1,Light p2,Transform p3);
        /**
         * A negative index throws TTYPE_Index, and so does any exception from the native call.
         * Only after native success is a non-null light stored in refL under its index; a null
         * light goes only to native.
         */
        public void setLight(int index,Light light,Transform transform){
        if(index<0){
          Util3D.throwEx(Util3D.TTYPE_Index,"Illegal index value");
        }
        
        try {
            NTVsetLight(index, light, transform);
        
            if (light != null) {
            if (refL == null) {
                refL = new Hashtable();
            }
            refL.put(new Integer(index), light);
            }
        }catch(java.lang.Exception e){
            Util3D.throwEx(Util3D.TTYPE_Index,"Illegal index value");
        }
        }private native int NTVaddLight(Light p1,Transform p2);
    /**
     * A null light throws TTYPE_Null. The index returned by native is used both as the result and
     * as the key in refL.
     */
    public int addLight(Light light,Transform transform){
         if(light==null){
           Util3D.throwEx(Util3D.TTYPE_Null,null);
         }
        int ret=NTVaddLight(light,transform);
            if (light != null) {
            if (refL == null) {
                refL = new Hashtable();
            }
            refL.put(new Integer(ret), light);
            }
        return ret;
    }private native void NTVresetLights();
    public void resetLights(){
        // The Java-side references are dropped before the native lights are reset.
        refL=null;
        NTVresetLights();
    }

    private static Hashtable table;
    /**
     * The first call fills a static table from the native queries; every later call returns that
     * same Hashtable object, so changes a caller makes to it are seen by every later caller.
     */
    public static final Hashtable getProperties()
    {
        if (table == null) {
            table = new Hashtable();

            // adding values ...
            table.put(
                "supportAntialiasing",
                new Boolean(AUXsupportAntialiasing()));
            table.put(
                "supportTrueColor",
                new Boolean(AUXsupportTrueColor()));
            table.put(
                "supportDithering",
                new Boolean(AUXsupportDithering()));
            table.put(
                "supportMipmapping",
                new Boolean(AUXsupportMipmapping()));
            table.put(
                "supportPerspectiveCorrection",
                new Boolean(AUXsupportPerspectiveCorrection()));
            table.put(
                "supportLocalCameraLighting",
                new Boolean(AUXsupportLocalCameraLighting()));
            table.put(
                "maxLights",
                new Integer(AUXmaxLights()));
            table.put(
                "maxViewportDimension",
                new Integer(AUXmaxViewportDimension()));
            table.put(
                "maxTextureDimension",
                new Integer(AUXmaxTextureDimension()));
            table.put(
                "maxSpriteCropDimension",
                new Integer(AUXmaxSpriteCropDimension()));
            table.put(
                "numTextureUnits",
                new Integer(AUXnumTextureUnits()));
            table.put(
                "maxTransformsPerVertex",
                new Integer(AUXmaxTransformsPerVertex()));

        }
        return table;
    }

    private static native boolean NTVsupportAntialiasing();
    private static native boolean NTVsupportTrueColor();
    private static native boolean NTVsupportDithering();
    private static native boolean NTVsupportMipmapping();
    private static native boolean NTVsupportPerspectiveCorrection();
    private static native boolean NTVsupportLocalCameraLighting();
    private static native int     NTVmaxLights();
    private static native int     NTVmaxViewportDimension();
    private static native int     NTVmaxTextureDimension();
    private static native int     NTVmaxSpriteCropDimension();
    private static native int NTVmaxTransformsPerVertex();
    private static native int     NTVnumTextureUnits();										

    /**
     * Package-visible wrappers over the native capability queries; setViewport calls
     * AUXmaxViewportDimension directly on every call, not the cached table.
     */
    static boolean AUXsupportAntialiasing() {     return NTVsupportAntialiasing();  }
    static boolean AUXsupportTrueColor() {    return NTVsupportTrueColor();  }
    static boolean AUXsupportDithering() {    return NTVsupportDithering(); }
    static boolean AUXsupportMipmapping() {   return NTVsupportMipmapping();  }
    static boolean AUXsupportPerspectiveCorrection() {    return NTVsupportPerspectiveCorrection();  }
    static boolean AUXsupportLocalCameraLighting() {     return NTVsupportLocalCameraLighting();  }
    static int AUXmaxLights() {   return NTVmaxLights();   }
    static int AUXmaxViewportDimension() {        return NTVmaxViewportDimension();   }
    static int AUXmaxTextureDimension() { return NTVmaxTextureDimension();   }
    static int AUXmaxSpriteCropDimension() {      return NTVmaxSpriteCropDimension();   }
    static int AUXmaxTransformsPerVertex() {     return NTVmaxTransformsPerVertex();   }
    static int AUXnumTextureUnits() {    return NTVnumTextureUnits();   }											
															  
}
