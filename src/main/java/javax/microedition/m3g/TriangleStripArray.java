/*
 * Builds triangle-strip index buffers, either from consecutive indices starting at firstIndex or
 * from an explicit index array. Each argument is checked in Java before the native makeI or makeI2
 * allocates the buffer, and the returned handle is registered through Util3D.addObj under
 * CTYPE_TriangleStripArray. The int-handle constructor instead wraps an existing native buffer, as
 * Util3D.makeObj does.
 */
package javax.microedition.m3g;

/** This class is used to specify the connectivity of vertices between strips of
 * connected triangles.
 */
public class TriangleStripArray extends IndexBuffer{

    private native int makeI(int firstIndex, int[] stripLengths);
    private native int makeI2(int[] indices, int[] stripLengths);
    native void closeI();
    private native void finalize_2();

    //  constructors
    TriangleStripArray(int ptr){
	    super(ptr);
    }

    TriangleStripArray(){
        super();
    }

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        if(stripLengths==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        if(firstIndex<0){
            Util3D.throwEx(Util3D.TTYPE_Index,"firstIndex < 0");
        }
        if(stripLengths.length==0){
            Util3D.throwEx(Util3D.TTYPE_Argument,"stripLengths is empty");
        }
        // The running total is checked inside the loop, so the error comes at the first strip that
        // crosses 65535: firstIndex 65530 with lengths {3,3} reaches 65533, then 65536, and throws
        // IndexOutOfBoundsException.
        int sum=firstIndex;
        for(int i=0;i<stripLengths.length;i++){
            if(stripLengths[i]<3){
                Util3D.throwEx(Util3D.TTYPE_Argument,"any element in stripLengths is less than 3");
            }
            sum+=stripLengths[i];
            if(sum>65535){
                Util3D.throwEx(Util3D.TTYPE_Index,"firstIndex + sum(stripLengths) > 65535");
            }
        }
        int ptr=makeI(firstIndex,stripLengths);
        Util3D.addObj(Util3D.CTYPE_TriangleStripArray,ptr,this);
    }

    public TriangleStripArray(int[] indices, int[] stripLengths){
        if(indices==null||stripLengths==null){
            Util3D.throwEx(Util3D.TTYPE_Null,null);
        }
        if(stripLengths.length==0){
            Util3D.throwEx(Util3D.TTYPE_Argument,"stripLengths is empty");
        }
        // Only the range of each index is checked; entries past sum(stripLengths) are allowed but
        // must still lie in 0..65535.
        for(int i=0;i<indices.length;i++){
            if(indices[i]<0){
                Util3D.throwEx(Util3D.TTYPE_Index,"any element in indices is negative");
            }
            if(indices[i]>65535){
                Util3D.throwEx(Util3D.TTYPE_Index,"any element in indices is greater than 65535");
            }
        }
        int sum=0;
        for(int i=0;i<stripLengths.length;i++){
            if(stripLengths[i]<3){
                Util3D.throwEx(Util3D.TTYPE_Argument,"any element in stripLengths is less than 3");
            }
            sum+=stripLengths[i];
        }
        // An empty indices array passes the range loop and fails here, because every strip adds at
        // least 3.
        if(indices.length<sum){
            Util3D.throwEx(Util3D.TTYPE_Argument,"indices.length < sum(stripLengths)");
        }
        int ptr=makeI2(indices,stripLengths);
        Util3D.addObj(Util3D.CTYPE_TriangleStripArray,ptr,this);
    }

}
