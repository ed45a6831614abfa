/*
 * Scene-graph node holding children on the native side. addChild validates the child, adds it
 * natively, then records it in refC under its handle p and in the inherited local references.
 * removeChild drops the child's local reference and any other local reference the native side
 * reports the child as referring to, then removes it natively. getChild maps the native handle
 * back to the Java object through those local references, and the two pick methods map native
 * failures to TTYPE_Arithmetic or TTYPE_State.
 */
package javax.microedition.m3g;

import java.util.Enumeration;
import java.util.Hashtable;

public class Group extends Node {

    private native int makeI();
    native void closeI();
    private native void finalize_2();

    /**
     * Maps each child's handle p (as Integer) to the child Node, added by addChild and removed by
     * removeChild.
     */
    Hashtable refC;
    Group(int p) {
        super(p);
    }
    Group(boolean b) {
    }
/**
 * Creates a native group and registers it with Util3D as CTYPE_Group.
 */
public Group() {
      int m=0;
    m=makeI();
    Util3D.addObj(Util3D.CTYPE_Group, m, this);
}
    private native int NTVaddChild(Node p1);
/**
 * Rejects, in this order, a null child, the group itself, a World and a child that already has a
 * parent. A native failure, such as adding an ancestor, is reported as TTYPE_Argument, and then
 * neither refC nor the local references are updated.
 */
public void addChild(Node child){
    
      if(child==null){
            Util3D.throwEx(Util3D.TTYPE_Null,
            null);
        }
      if(child==this){
        Util3D.throwEx(Util3D.TTYPE_Argument,"child is this Group");
      }
        if(child instanceof World){
            Util3D.throwEx(Util3D.TTYPE_Argument,"child is a World node");
        }
        if(child.getParent()!=null){
        Util3D.throwEx(Util3D.TTYPE_Argument,"already has a parent");
        }
        try{
            NTVaddChild(child);
            if (refC == null) {
                refC = new Hashtable();
            }
            refC.put(new Integer(child.p), child);
            
        }catch(java.lang.Exception e){
            Util3D.throwEx(Util3D.TTYPE_Argument,"child is an ancestor of this Group (in v4-engine)");
        }
        addLocalRef(child);
    }private native int NTVremoveChild(Node p1);
    private native boolean NTVisRefObj(Node p1,Object3D p2);
    /**
     * For a non-null child, its own local reference is removed first; then every remaining local
     * reference that NTVisRefObj reports the child as referring to is removed as well. Any
     * exception in this method becomes TTYPE_Argument.
     */
    public void removeChild(Node child){
        try{
           if(child!=null){
                removeLocalRef(child.p);
                Enumeration e=localRefs.keys();
                while(e.hasMoreElements()){
                    Object key=e.nextElement();
                    Object3D o=(Object3D)localRefs.get(key);
                    if(o!=null){
                        boolean ret=NTVisRefObj(child,o);
                        if(ret){
                            removeLocalRef(o.p);//Find it, delete it
                        }
                    }
                }
            }
           
        // A null child still reaches the native call, and any exception it throws is turned into
        // error TTYPE_Argument.
        NTVremoveChild(child);
        if (child != null && refC != null) {
        refC.remove(new Integer(child.p));
        }       

    }catch(java.lang.Exception e){
        Util3D.throwEx(Util3D.TTYPE_Argument,"(in v4-engine)");
        }
    }private native int NTVgetChildCount();
    public int getChildCount(){

        return NTVgetChildCount();
    }private native int NTVgetChild(int p1);
    public Node getChild(int index){
    // Valid indices are 0..getChildCount()-1; with 3 children, index 3 throws TTYPE_Index.
    if((index<0||index>=getChildCount())){
            Util3D.throwEx(Util3D.TTYPE_Index,
            "Illegal index value");
    }
        int p=NTVgetChild(index);
        // A zero native handle means there is no child, so null is returned.
        if(p==0){
            return null;
        }
        return (Node)getLocalRef(p);
    }private native boolean NTVpick1(int p1,float p2,float p3,float p4,float p5,float p6,float p7,RayIntersection p8);
    public boolean pick(int scope,float ox,float oy,float oz,float dx,float dy,float dz,RayIntersection ri){
    // Only the all-zero direction is rejected; the direction is not otherwise checked here.
    if (dx == 0 && dy == 0 && dz == 0) {
        Util3D.throwEx(Util3D.TTYPE_Argument,"dx = dy = dz = 0");//the ray direction must not be a zero vector
    }
    boolean r=false;
    try{
       r=NTVpick1(scope,ox,oy,oz,dx,dy,dz,ri);
    }catch(java.lang.Exception e){
        // A native message starting with 'A' maps to TTYPE_Arithmetic and anything else to TTYPE_State.
        char c = e.getMessage().charAt(0);
        if ( c=='A') {
            Util3D.throwEx(Util3D.TTYPE_Arithmetic,null);
        }
        Util3D.throwEx(Util3D.TTYPE_State,null);
    }
    return r;
    }private native boolean NTVpick2(int p1,float p2,float p3,Camera p4,RayIntersection p5);
    /**
     * A null camera throws TTYPE_Null; native failures are mapped to TTYPE_Arithmetic or
     * TTYPE_State as in the other pick.
     */
    public boolean pick(int scope,float x,float y,Camera camera,RayIntersection ri){
    if (camera==null) {
        Util3D.throwEx(Util3D.TTYPE_Null,"no camera");
    }
    boolean r=false;
    try{
       r=NTVpick2(scope,x,y,camera,ri);
    }catch(java.lang.Exception e){
        char c = e.getMessage().charAt(0);
        if ( c=='A') {
            Util3D.throwEx(Util3D.TTYPE_Arithmetic,null);
        }
        Util3D.throwEx(Util3D.TTYPE_State,null);
    }
    return r;
}
}
