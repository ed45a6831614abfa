package javax.microedition.m3g;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class Loader {
    private static final boolean IS_CHECKSUM = true;
    private static final int BUF_SIZE = 512;
    private static final int FT_M3G = 0;
    private static final int FT_PNG = 2;
    private static final int FT_H3G = 3;
    private static final int INFINITE = Integer.MAX_VALUE;
    private static final int MAX_SECTION_SIZE = INFINITE;
    private static final int MAX_SECTION_UNC_SIZE = INFINITE;
    private static final int MAX_M3G_SIZE = INFINITE;
    private static final int MAX_PNG_SIZE = INFINITE;
    private static final int MAX_OBJ_ROOT = 1024;
    private int p;

    private native int makeI();
    private native void closeI();

    private native int NTVparseSection(byte[] data, int[] info, int[] ssize, int max_sec_size);
    private native int NTVparseObjChunk(byte[] b, int type);

    private native int NTVgetRoots(int[] ids, int[] rids, boolean isSo);
    private native int NTVgetRootObjs(int[] ids);
    private native int NTVdecomp(byte[] dest, byte[] src);
    private native void NTVsetExtRefObj(int ptr);
    private native int NTVgetChecksum(int st, byte[] b, int index, int len);
    private native void NTVsetFileType(int t);
    private native void finalize_2();

    Loader() {
    }

    // releases any previous native loader and creates a new one
    private void kickOff() {
	// Releases any native loader left from an earlier call before a new one is created, so only
	// one handle is held in p.
	if(p != 0) { finalize_2(); }
	p = makeI();
	if(p == 0) { Util3D.throwEx(8, "cannot create Loader object"); }
    }

    public static Object3D[] load(String name) throws IOException {
	// A fresh Loader is used for each call, so native parser state is never shared between loads.
	Object3D[] obj = new Loader().xload(name);
	if(obj == null) {
	    Util3D.throwIOE("result: null; cannot create root objects' array.");}
	if(obj.length == 0) {
	    Util3D.throwIOE("result: empty; no root objects."); }
	return obj;
    }
	
    public static Object3D[] load(byte[] data, int offset) throws IOException {
	Object3D[] obj = new Loader().xload(data, offset);
	if(obj == null) {
	    Util3D.throwIOE("result: null; cannot create root objects' array."); }
	if(obj.length == 0) {
	    Util3D.throwIOE("result: empty; no root objects."); }
	return obj;
    }
    
    private Object3D[] xload(String name) throws IOException {
	if(name == null) {	Util3D.throwEx(1, null);  }
	return xload(name, null, 0);
    }

    private Object3D[] xload(byte[] data, int offset) throws IOException {

        if(data == null) { Util3D.throwEx(1, null); }
	// An offset equal to data.length is rejected as well, so at least one byte is always left to
	// parse.
	if(data.length <= offset) { Util3D.throwIOE("offset value is too big."); }
	if(offset < 0) { Util3D.throwIOE("offset value is negative."); }
	if((data.length - offset) > Integer.MAX_VALUE) {Util3D.throwIOE("[LIMIT]data is too big.");}

	return xload(null, data, offset);
    }

    private Object3D[] xload(String name, byte[] data, int offset) throws IOException {
	// Native loader state must exist before DataParser uses it.
	kickOff();
        Object3D[] r = null;
	DataParser par = new DataParser(this);
	boolean isFin = false;
	Vector v = null;
	try {
	    if(name == null) { v = par.start(data, offset); }
	    else { v = par.start(name); }
	    // Set once parsing is done, so the finally block knows whether partially built roots still
	    // need to be collected.
	    isFin = true;
	    r = par.finish(v, false, true);
	    // Caches each root's reference list in tmpRefs. The first call returns only the count,
	    // used to size the array.
	    for (int i = 0; i < r.length; i++) {
	        int len = r[i].getReferences(null); // 参照オブジェクト配列をキャッシュする
		Object3D[] ary = new Object3D[len];
		r[i].getReferences(ary);
		r[i].tmpRefs = ary;
	    }
       
	} catch(EOFException e) {
	    String m = e.getMessage();
	    Util3D.throwIOE((m == null)?"(NONE-EOF)":m);
	} catch(IOException e) {
	    String m = e.getMessage();
	    Util3D.throwIOE((m == null)?"(NONE-IO)":m);
	} catch(SecurityException e) {
	    throw e;
	} catch(Error e) {
	    Util3D.throwEx(8, "out of memory error");
	} catch(Throwable e) {
	    Util3D.throwIOE("throw dummy IOException."+e.getMessage());
	} finally {
	    // After a failed parse, each native root pointer is looked up through Util3D.getObj,
	    // skipping zero pointers.
	    if(!isFin) {
		int[] ptrs = new int[MAX_OBJ_ROOT];
		int ret = NTVgetRootObjs(ptrs);
		Object3D trash = null;
		for(int i = 0; i < ret; i++) {
		    if(ptrs[i] == 0) { continue; }
		    trash = Util3D.getObj(ptrs[i], false);
		}
	    }
	    // The native loader is released on every path, success or failure.
	    finalize_2();
	}
	return r;
    }

    /**
     * Accepts 1-byte, 2-byte (110xxxxx) and 3-byte (1110xxxx) sequences whose continuation bytes
     * are 10xxxxxx. Any other lead byte, including 4-byte leads, returns false. A sequence cut off
     * at the end of the array throws an index exception, which is caught and returns false.
     */
    static boolean isUTF8(byte[] b) {
	int p = 0;
	boolean r = true;
	try {
	    for(int i = 0; i < b.length; i++) {
		int b1 = b[i] & 0xFF;

		if((b1&0x80) != 0) {
		    if((b1 &(0x07<<5)) == (0x07<<5) && (b1 &(0x01<<4)) == 0) {
			i++; int b2 = b[i] & 0xFF;
			i++; int b3 = b[i] & 0xFF;
			if((b2&0x80) != 0x80 || (b2&(0x01<<6)) != 0x0 ||
			    (b3&0x80) != 0x80 || (b3&(0x01<<6)) != 0x0) {
			    p = 1; r = false; break;
			}
			continue;
		    }
		    if((b1 &(0x03<<6)) == (0x03<<6) && (b1 &(0x01<<5)) == 0) {
			i++; int b2 = b[i] & 0xFF;
			if((b2 &0x80) != 0x80 || (b2&(0x01<<6)) != 0x0) {
			    p = 2; r = false; break;
			}
			continue;
		    }
		    p = 3; r = false; break;
		}
	    }
	}catch(Exception e) {
	    p = 4; r = false;
	}
	return r;
    }

    /**
     * Reads 4 bytes little-endian: bytes 01 02 03 04 give 0x04030201. Only the last read is
     * checked for EOF.
     */
    static int readInt(InputStream is) throws IOException {
	int a0 = is.read(), a1 = is.read(), a2 = is.read(), a3 = is.read();
	if(a3 == -1){ Util3D.throwIOE("unexpected EOF"); }
	return ((a3 << 24) | (a2 << 16) | (a1<<8) | a0); // little-endian
    }
    
}
