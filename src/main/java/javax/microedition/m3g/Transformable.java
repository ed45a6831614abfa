package javax.microedition.m3g;

/**<p>
 * Describes objects that have transformation information.
 * e.g. position, orientation, scale.
 * this class will be inherited by other class.
 * </p>
 */
public abstract class Transformable extends Object3D{

    //  constructors
    Transformable(int ptr){
        super(ptr);
    }

    Transformable(){
        super();
    }

    /**
     * True when v1 lies strictly inside (v0-0.0001, v0+0.0001). For example, 0.99995 counts as 1,
     * but 1.0002 does not.
     */
    private static boolean nearEq(float v0, float v1){
        float com=0.0001f;
        return (v0-com<v1)&&(v0+com>v1);
    }

    private native void NTVsetOrientation(float angle, float ax, float ay, float az);
    /** Sets the local orientation of the Transformable.
     * A non-zero angle combined with a zero axis vector causes an exception.
     * @param angle rotation angle
     * @param ax x-component of the rotation axis
     * @param ay y-component of the rotation axis
     * @param az z-component of the rotation axis
     */
    public void setOrientation(float angle, float ax, float ay, float az){
        // A zero axis is accepted when the angle is also 0, for example setOrientation(0,0,0,0).
        if(ax==0&&ay==0&&az==0&&angle!=0){
            Util3D.throwEx(Util3D.TTYPE_Argument,"rotation axis is zero and angle is nonzero");
        }
        NTVsetOrientation(angle,ax,ay,az);
    }

    private native void NTVpreRotate(float angle, float ax, float ay, float az);
    /** prerotate Transformable with accumulated rotation.
     * rotation_parameter is same as (post|set)Rotate method.
     */
    public void preRotate(float angle, float ax, float ay, float az){
        // Same axis/angle rule as setOrientation. Only a zero axis with a nonzero angle throws.
        if(ax==0&&ay==0&&az==0&&angle!=0){
            Util3D.throwEx(Util3D.TTYPE_Argument,"rotation axis is zero and angle is nonzero");
        }
        NTVpreRotate(angle,ax,ay,az);
    }

    private native void NTVpostRotate(float angle, float ax, float ay, float az);
    /** postrotate Transformable with accumulated rotation.
     * rotation_parameter is same as (pre|set)Rotate method.
     */
    public void postRotate(float angle, float ax, float ay, float az){
        // Same axis/angle rule as setOrientation and preRotate.
        if(ax==0&&ay==0&&az==0&&angle!=0){
            Util3D.throwEx(Util3D.TTYPE_Argument,"rotation axis is zero and angle is nonzero");
        }
        NTVpostRotate(angle,ax,ay,az);
    }

    private native void NTVgetOrientation(float[] angleAxis);
    /** Returns the local orientation.
     * @param angleAxis float[4]: angleAxis[0]:angle, angleAxis[(1,2,3)]:(x,y,z)
     */
    public void getOrientation(float[] angleAxis){
        if(angleAxis==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        // Index 0 receives the angle and indices 1 to 3 receive the axis, so at least 4 slots are
        // required.
        if(angleAxis.length<4){
            Util3D.throwEx(Util3D.TTYPE_Argument,"angleAxis.length < 4");
        }
        NTVgetOrientation(angleAxis);
    }

    private native void NTVsetScale(float sx, float sy, float sz);
    /** Sets the local scale.
     * @param sx x-component of the scale vector
     * @param sy y-component of the scale vector
     * @param sz z-component of the scale vector
     */
    public void setScale(float sx, float sy, float sz){
        NTVsetScale(sx,sy,sz);
    }

    private native void NTVscale(float sx, float sy, float sz);
    /** Applies the given scale factors to the existing local scale.
     * @param sx x-component of the scale vector
     * @param sy y-component of the scale vector
     * @param sz z-component of the scale vector
     */
    public void scale(float sx, float sy, float sz){
        NTVscale(sx,sy,sz);
    }

    private native void NTVgetScale(float[] xyz);
    /** Returns the local scale.
     * @param xyz float[3] receiving the x, y and z components of the scale
     */
    public void getScale(float[] xyz){
        if(xyz==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        // Three slots are needed for x, y and z. Longer arrays are accepted.
        if(xyz.length<3){
            Util3D.throwEx(Util3D.TTYPE_Argument,"xyz.length < 3");
        }
        NTVgetScale(xyz);
    }

    private native void NTVsetTranslation(float tx, float ty, float tz);
    /** Sets the local translation.
     * @param tx x-component of the translation vector
     * @param ty y-component of the translation vector
     * @param tz z-component of the translation vector
     */
    public void setTranslation(float tx, float ty, float tz){
        NTVsetTranslation(tx,ty,tz);
    }

    private native void NTVtranslate(float tx, float ty, float tz);
    /** Adds the given translation vector to the existing translation.
     * @param tx x-component of the translation vector
     * @param ty y-component of the translation vector
     * @param tz z-component of the translation vector
     */
    public void translate(float tx, float ty, float tz){
        NTVtranslate(tx,ty,tz);
    }

    private native void NTVgetTranslation(float[] xyz);
    /** Returns the local translation.
     * @param xyz float[3] receiving the x, y and z components of the translation
     */
    public void getTranslation(float[] xyz){
        if(xyz==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        if(xyz.length<3){
            Util3D.throwEx(Util3D.TTYPE_Argument,"xyz.length < 3");
        }
        NTVgetTranslation(xyz);
    }

    private native void NTVsetTransform(Transform transform);
    /** Sets the local transformation matrix.
     * @param transform a transformation matrix or null for the identity matrix
     * @exception IllegalArgumentException when this is a Node and the bottom row of transform is not (0 0 0 1)
     */
    public void setTransform(Transform transform){
        // A null argument is replaced by a newly made Transform, so the native call never gets
        // null and the Node check is skipped.
        if(transform==null){
            transform=new Transform();
        }else{
            // get fills 16 floats. Indices 12 to 15 are read as the bottom row.
            float[] ary=new float[16];
            transform.get(ary);
            // The bottom-row rule applies only to Node subclasses. Other Transformables accept any
            // matrix.
            if(this instanceof Node){
                // Entries 12 to 14 must be exactly 0, while entry 15 only needs to be within
                // 0.0001 of 1.
                if(ary[12]!=0||ary[13]!=0||ary[14]!=0||nearEq(ary[15],1)==false){
                    Util3D.throwEx(Util3D.TTYPE_Argument,"the bottom row of transform is not (0 0 0 1)");
                }
            }
        }
        NTVsetTransform(transform);
    }

    private native void NTVgetTransform(Transform transform);
    /** Copy the local transform to Transform.
     */
    public void getTransform(Transform transform){
        // The argument is overwritten by the native copy, so it must be an existing Transform.
        if(transform==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        NTVgetTransform(transform);
    }

    private native void NTVgetCompositeTransform(Transform transform);
    /** Returns the composite local transformation matrix for this object.
     * @param transform Transform object which will receive the result of this query
     */
    public void getCompositeTransform(Transform transform){
        if(transform==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        NTVgetCompositeTransform(transform);
    }


}
