package javax.microedition.m3g;

/** a 4x4 transformation matrix.
 */
public class Transform {

    int p;
    int cid;

    private native int makeI();
    private native int makeI2(Transform o);
    private native void closeI();

    private native void finalize_2();

    /**
     * Gets a native handle from makeI and hands it to addExtObj, which stores it in p and sets cid
     * to CTYPE_Transform. A zero handle raises a RuntimeException there.
     */
    public Transform (){
        int ptr = makeI();
        // ext object type 0 registers a Transform
        Util3D.addExtObj(0, ptr, this);
    }

    public Transform (Transform transform) {
        // The null check comes before makeI2, so no native object is made for a null source.
        if(transform==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        int ptr = makeI2(transform);
        Util3D.addExtObj(0, ptr, this);
    }

    private native void NTVsetIdentity();
    /** Sets this transform to the identity matrix.
     */
    public void setIdentity(){
        NTVsetIdentity();
    }

    private native void NTVset(Transform transform);
    /** Set a value of this transform from other Transform.
     */
    public void set(Transform transform){
        if(transform==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        NTVset(transform);
    }

    private native void NTVset2(float[] matrix);
    /** Sets a value of this transform from the matrix that is specified as an array of floats.
     */
    public void set(float[] matrix){
        if(matrix==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        // Arrays longer than 16 pass this check. Only a shorter array is rejected.
        if(matrix.length<16){
            Util3D.throwEx(Util3D.TTYPE_Argument,"matrix.length < 16");
        }
        NTVset2(matrix);
    }

    private native void NTVget(float[] matrix);
    /** Keeps a value of this transform in the matrix that is specified as an array of floats.
     */
    public void get(float[] matrix){
        if(matrix==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        if(matrix.length<16){
            Util3D.throwEx(Util3D.TTYPE_Argument,"matrix.length < 16");
        }
        NTVget(matrix);
    }

    private native int NTVinvert();
    /** Inverts this transform.
     * Throws ArithmeticException if the matrix is not invertible.
     */
    public void invert(){
        // A nonzero result from NTVinvert is reported as an ArithmeticException with "not
        // invertible".
        if(NTVinvert()!=0){
            Util3D.throwEx(Util3D.TTYPE_Arithmetic,"not invertible");
        }
    }

    private native void NTVtranspose();
    /** transposes this transform.
     */
    public void transpose(){
        NTVtranspose();
    }

    private native void NTVpostMultiply(Transform transform);
    /** Considers this transform as M, and the specified transform as N,
     * and composites in-place;
     * Means M*N. it will be called "this=this*N".
     */
    public void postMultiply(Transform transform){
        if(transform==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        NTVpostMultiply(transform);
    }

    private native void NTVpostScale(float sx, float sy, float sz);
    /** Composite a scale matrix to this matrix.
     */
    public void postScale(float sx, float sy, float sz){
        NTVpostScale(sx,sy,sz);
    }

    private native void NTVpostRotate(float angle, float ax, float ay, float az);
    /** Composite a rotate matrix to this matrix.
     */
    public void postRotate(float angle, float ax, float ay, float az){
        // A zero axis is allowed only together with a zero angle, so postRotate(0,0,0,0) reaches
        // the native call.
        if(ax==0&&ay==0&&az==0&&angle!=0){
            Util3D.throwEx(Util3D.TTYPE_Argument,"axis is zero and angle is nonzero");
        }
        NTVpostRotate(angle,ax,ay,az);
    }

    private native void NTVpostRotateQuat(float qx, float qy, float qz, float qw);
    /** Composite a quaternion matrix to this matrix.
     */
    public void postRotateQuat(float qx, float qy, float qz, float qw){
        // Only the all-zero quaternion is rejected. Any other value, with at least one nonzero
        // component, is passed on.
        if(qx==0&&qy==0&&qz==0&&qw==0){
            Util3D.throwEx(Util3D.TTYPE_Argument,"all components are zero");
        }
        NTVpostRotateQuat(qx,qy,qz,qw);
    }

    private native void NTVpostTranslate(float tx, float ty, float tz);
    /** Composite a translate matrix to this matrix.
     */
    public void postTranslate(float tx, float ty, float tz){
        NTVpostTranslate(tx,ty,tz);
    }

    private native void NTVtransform(VertexArray in, float[] out, boolean w);
    /** transform point (vectors) as VertexArray multiply this matrix.
     * in this method,
     *  out[] = this[] * in[]
     * this calcuration.
     * be caution to elements count of vector.
     */
    public void transform(VertexArray in, float[] out, boolean W){
        if(in==null||out==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        // A 4-component VertexArray is rejected. Arrays with 2 or 3 components are allowed.
        int numComponents=in.AUXgetnumComponents();
        if(numComponents==4){
            Util3D.throwEx(Util3D.TTYPE_Argument,"in.numComponents == 4");
        }
        int numVertices=in.AUXgetnumVertices();
        // out needs 4 floats per vertex whatever numComponents is. For example, 10 vertices need
        // out.length >= 40.
        if(out.length<numVertices*4){
            Util3D.throwEx(Util3D.TTYPE_Argument,"out.length < 4*E");
        }
        NTVtransform(in,out,W);
    }

    private native void NTVtransform2(float[] points) ;
    /** transform point (array) multiply this matrix.
     * in this method,
     *  points[] = this[] * points[]
     * this calcuration.
     * be caution to elements count of vector.
     */
    public void transform(float[] points){
        if(points==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        // points are packed in groups of 4, so 8 floats hold two points. An empty array passes,
        // because 0 % 4 is 0.
        if(points.length%4!=0){
            Util3D.throwEx(Util3D.TTYPE_Argument,"points.length % 4 != 0");
        }
        NTVtransform2(points);
    }

}
