/*
 * Maps native handles to Java wrappers and turns error codes into Java exceptions for the package.
 * addObj stamps an Object3D with its class id and handle, then caches it in allObject3D under that
 * handle through a WeakReference. On a cache miss, getObj asks native code for the class id,
 * builds the matching wrapper through makeObj and caches it. Transform, Graphics3D and
 * RayIntersection get their handle through addExtObj instead and are not cached. throwEx is the
 * exit for validation failures, and callers rely on it never returning.
 */
package javax.microedition.m3g;

class Util3D {

    static final boolean IS_CACHE_OBJECT=true;
    private static final boolean IS_CACHE_WEAKREF=true;
    private static final boolean IS_CLEAN_WEAKREF=true;
    static final boolean IS_REF_OBJECT=true;
    static final boolean IS_REF_ALLROOT=true;
    private static final boolean IS_CACHE_EXT_OBJECT=false;
static final boolean IS_DEBUG_INVOKE=false;
    static final boolean IS_DEBUG=false;

    static final int CTYPE_AnimationController=2;
    static final int CTYPE_AnimationTrack=3;
    static final int CTYPE_Appearance=4;
    static final int CTYPE_Background=5;
    static final int CTYPE_Camera=6;
    static final int CTYPE_CompositingMode=7;
    static final int CTYPE_Fog=8;
    static final int CTYPE_Group=10;
    static final int CTYPE_Image2D=11;
    static final int CTYPE_KeyframeSequence=12;
    static final int CTYPE_Light=13;
    static final int CTYPE_Material=14;
    static final int CTYPE_Mesh=15;
    static final int CTYPE_MorphingMesh=16;
    static final int CTYPE_PolygonMode=19;
    static final int CTYPE_SkinnedMesh=20;
    static final int CTYPE_Sprite3D=21;
    static final int CTYPE_Texture2D=22;
    static final int CTYPE_TriangleStripArray=24;
    static final int CTYPE_VertexArray=25;
    static final int CTYPE_VertexBuffer=26;
    static final int CTYPE_World=27;
    static final int CTYPE_Transform=100;
    static final int CTYPE_RayIntersection=101;

    /**
     * Codes read by throwEx; a code without its own case falls to the default branch and yields a
     * RuntimeException.
     */
    static final int TTYPE_Runtime=0;
    static final int TTYPE_Null=1;
    static final int TTYPE_Argument=2;
    static final int TTYPE_ArrayIndex=3;
    static final int TTYPE_Index=4;
    static final int TTYPE_State=5;
    static final int TTYPE_Arithmetic=6;
    static final int TTYPE_Security=7;
    static final int TTYPE_OutOfMemory=8;

    static final String TMESG_BAD_TYPE="Illegal type/mode value";
    static final String TMESG_BAD_INDEX="Illegal index value";

    /**
     * Counts calls and runs System.gc on every fifth one: calls 1 to 4 only increment, and call 5
     * collects and resets the count to 0.
     */
    static int debugCount;
    static void debugCheck(){
        debugCount++;
        if(debugCount>=5){
            debugCount=0;
            System.gc();
        }
    }

    static void debug(String s){
    }

    static native void NTVdebugM(String func, String mesg);
    static native void NTVdebugB(int p, boolean q);
    static native void NTVdebugI(int p, int q);
    static native void NTVdebugIH(int p, int q);
    static native void NTVdebugF(int p, float q);
    static native void NTVdebugO(int p, Object q);
    static native void NTVdebugAF(int p, float[] q);
    static native void NTVdebugOX(int p, String q, boolean r, boolean s, Object t);

    static void inv(int n, Object p){
    }
    static void inv(int n, float[] p){
    }
    static void inv(int n, boolean p){
    }
    static void inv_hex(int n, int p){
    }
    static void inv(int n, int p){
    }
    static void inv(int n, float p){
    }
    static void inv(String p){
    }

    static void throwIOE(String mesg) throws java.io.IOException{
        if(mesg==null||mesg.length()==0){
            throw ioe;
        }else{
            throw new java.io.IOException(mesg);
        }
    }

    /**
     * Always throws. With a null or empty message it throws a preallocated shared exception of the
     * matching type, whose stack trace was filled in when the class was initialised rather than at
     * the caller. With a message it throws a fresh exception carrying that message; TTYPE_State is
     * delegated to UtilProf.
     */
    static void throwEx(int type, String mesg) throws RuntimeException{
        if(mesg==null||mesg.length()==0){
            switch(type){
                case TTYPE_Null: throw npe;
                case TTYPE_Argument: throw iae;
                case TTYPE_ArrayIndex: throw aie;
                case TTYPE_Index: throw ibe;
                case TTYPE_State: throw UtilProf.ise;
                case TTYPE_Arithmetic: throw are;
                case TTYPE_Security: throw see;
                case TTYPE_OutOfMemory: throw ome;
                default: throw rue;
            }
        }
        switch(type){
            case TTYPE_Null: throw new NullPointerException(mesg);
            case TTYPE_Argument: throw new IllegalArgumentException(mesg);
            case TTYPE_ArrayIndex: throw new ArrayIndexOutOfBoundsException(mesg);
            case TTYPE_Index: throw new IndexOutOfBoundsException(mesg);
            // UtilProf.throwIllegalStateException always throws, so control never reaches the
            // Arithmetic case.
            case TTYPE_State: UtilProf.throwIllegalStateException(mesg);
            case TTYPE_Arithmetic: throw new ArithmeticException(mesg);
            case TTYPE_Security: throw new SecurityException(mesg);
            case TTYPE_OutOfMemory: throw new OutOfMemoryError(mesg);
            default: throw new RuntimeException(mesg);
        }
    }
        /**
         * Shared instances thrown by throwEx and throwIOE when no message is given; the same
         * object is rethrown each time.
         */
        private static final java.io.IOException ioe=new java.io.IOException();

        private static final NullPointerException npe=new NullPointerException();
        private static final RuntimeException rue=new RuntimeException();
        private static final IllegalArgumentException iae=new IllegalArgumentException();
        private static final ArrayIndexOutOfBoundsException aie=new ArrayIndexOutOfBoundsException();
        private static final IndexOutOfBoundsException ibe=new IndexOutOfBoundsException();
        private static final ArithmeticException are=new ArithmeticException();
        private static final SecurityException see=new SecurityException();
        private static final OutOfMemoryError ome=new OutOfMemoryError();

    private Util3D(){
    }

    /**
     * Maps Integer(handle) to a WeakReference on the wrapper, so this table alone does not keep a
     * wrapper reachable.
     */
    private static java.util.Hashtable allObject3D=new java.util.Hashtable();
    private static java.util.Hashtable extObject;

    // stores a weak reference and drops entries whose object is gone or released
    private static void addRef(java.util.Hashtable h, Object k, Object o){
        java.lang.ref.Reference r=new java.lang.ref.WeakReference(o);
        h.put(k,r);

        // Each put is followed by a sweep of the whole table. Entries that are not a Reference are
        // skipped, and an Object3D whose handle p is 0 is dropped even while still reachable.
        java.util.Enumeration e;
        e=h.keys();
        while(e.hasMoreElements()){
            k=e.nextElement();
            o=h.get(k);
            if(o==null||!(o instanceof java.lang.ref.Reference)) continue;
            r=(java.lang.ref.Reference)o;
            o=r.get();
            if(o==null){
                h.remove(k);
                continue;
            }
            if(o instanceof Object3D){
                if(((Object3D)o).p!=0) continue;
                h.remove(k);
            }
        }
    }

    /**
     * Clears the WeakReference as well as removing the entry; a key with no entry is ignored.
     */
    private static void delRef(java.util.Hashtable h, Object k){
        java.lang.ref.Reference r;
        r=(java.lang.ref.Reference)h.get(k);
        if(r!=null){
            r.clear();
            h.remove(k);
        }
    }

    /**
     * For a WeakReference entry it returns the referent, which is null once the wrapper is
     * collected or cleared. A bare Object3D found in the table is turned into a weak entry by
     * addRef before being returned.
     */
    private static Object getRef(java.util.Hashtable h, Object k){
        Object o=h.get(k);
        if(o==null) return null;
        if(o instanceof java.lang.ref.Reference)
            return ((java.lang.ref.Reference)o).get();
        if(o instanceof Object3D)
            addRef(h,k,o);
        return o;
    }

    /**
     * Type 0 is Transform, 1 is Graphics3D and 2 is RayIntersection; type 1 sets only p, and any
     * other type returns without touching o. A zero handle throws RuntimeException before any
     * cast.
     */
    static void addExtObj(int type, int ptr, Object o){
        if(ptr==0){
            Util3D.throwEx(TTYPE_Runtime,"can not add exObj. ptr==0");
        }
        switch(type){
            case 0:	((Transform)o).p=ptr;((Transform)o).cid=CTYPE_Transform;break;
            case 1:	((Graphics3D)o).p=ptr;break;
            case 2:	((RayIntersection)o).p=ptr;((RayIntersection)o).cid=CTYPE_RayIntersection;break;
            default:	return;
        }
    }

    /**
     * Reads and zeroes the handle field of the given kind; an unknown type leaves p at 0.
     */
    static void delExtObj(int type, Object o){
        int p=0;
        switch(type){
            case 0:	p=((Transform)o).p;((Transform)o).p=0;break;
            case 1:	p=((Graphics3D)o).p;((Graphics3D)o).p=0;break;
            case 2:	p=((RayIntersection)o).p;((RayIntersection)o).p=0;break;
            default:	break;
        }
        if(p==0) return;
    }

    /**
     * A zero handle or a null wrapper throws OutOfMemoryError. Otherwise cid and p are set before
     * the entry is stored, so the sweep inside addRef sees a nonzero p and keeps the new entry.
     */
    static void addObj(int classId, int ptr, Object3D o){
        if(ptr==0){
            Util3D.throwEx(TTYPE_OutOfMemory,"can not add obj. ptr==0");
        }
        if(o==null){
            Util3D.throwEx(TTYPE_OutOfMemory,"can not add obj. obj==null");
        }
        o.cid=classId;
        o.p=ptr;
        addRef(allObject3D,new Integer(ptr),o);
    }

    /**
     * Null or already released wrappers (p == 0) are ignored; only the cache entry is removed, and
     * p itself is left as is.
     */
    static void delObj(Object3D o){
        if(o==null||o.p==0) return;
        delRef(allObject3D,new Integer(o.p));
    }

    private static native int NTVgetClassId(int ptr);
    static int getClassId(int ptr){
        return NTVgetClassId(ptr);
    }

    /**
     * A cache hit returns the existing wrapper, so a handle maps to one Java object while it stays
     * reachable. On a miss the native class id picks the wrapper built by makeObj, which is then
     * cached. Object3D.ref(ptr) is called only for a newly built wrapper and only when increaseRef
     * is true.
     */
    static Object3D getObj(int ptr, boolean increaseRef){
        if(ptr==0) return null;

        Integer k=new Integer(ptr);
        Object3D o=(Object3D)getRef(allObject3D,k);
        if(o!=null){
            return o;
        }
        o=makeObj(ptr,getClassId(ptr));
        if(o==null) return o;

        addRef(allObject3D,k,o);

        if(increaseRef){
            Object3D.ref(ptr);
        }
        return o;
    }

    /**
     * Dispatches on the class id to each wrapper's handle constructor. An id without a case, such
     * as CTYPE_Transform, throws RuntimeException before cid is assigned.
     */
    static Object3D makeObj(int ptr, int cid){
        if(ptr==0) return null;
        Object3D obj=null;
        switch(cid){
            case CTYPE_AnimationController: obj=new AnimationController(ptr);break;
            case CTYPE_AnimationTrack: obj=new AnimationTrack(ptr);break;
            case CTYPE_Appearance: obj=new Appearance(ptr);break;
            case CTYPE_Background: obj=new Background(ptr);break;
            case CTYPE_Camera: obj=new Camera(ptr);break;
            case CTYPE_CompositingMode: obj=new CompositingMode(ptr);break;
            case CTYPE_Fog: obj=new Fog(ptr);break;
            case CTYPE_Group: obj=new Group(ptr);break;
            case CTYPE_Image2D: obj=new Image2D(ptr);break;
            case CTYPE_KeyframeSequence: obj=new KeyframeSequence(ptr);break;
            case CTYPE_Light: obj=new Light(ptr);break;
            case CTYPE_Material: obj=new Material(ptr);break;
            case CTYPE_Mesh: obj=new Mesh(ptr);break;
            case CTYPE_MorphingMesh: obj=new MorphingMesh(ptr);break;
            case CTYPE_PolygonMode: obj=new PolygonMode(ptr);break;
            case CTYPE_SkinnedMesh: obj=new SkinnedMesh(ptr);break;
            case CTYPE_Sprite3D: obj=new Sprite3D(ptr);break;
            case CTYPE_Texture2D: obj=new Texture2D(ptr);break;
            case CTYPE_TriangleStripArray: obj=new TriangleStripArray(ptr);break;
            case CTYPE_VertexArray: obj=new VertexArray(ptr);break;
            case CTYPE_VertexBuffer: obj=new VertexBuffer(ptr);break;
            case CTYPE_World: obj=new World(ptr);break;
            default: break;
        }
        if(obj==null){
            throwEx(TTYPE_Runtime,"not match classId");
        }
        obj.cid=cid;
        return obj;
    }

}
