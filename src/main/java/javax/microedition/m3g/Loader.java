/*
 * Turns M3G-style scene data, from a URI or a byte array, into native objects and returns the root
 * Object3Ds as Java objects. A static load creates a Loader, and xload gives it a native loader
 * handle through kickOff. DataParser.load then reads the stream one SectionData at a time: the
 * first section carries the FileHeader, and a second section with external references makes load
 * call itself on each referenced URI and collect that file's root pointers. Later sections go to
 * the native chunk parser. A PNG stream becomes a single Image2D instead. Afterwards finish
 * fetches the roots from the native side, and finalize_2 releases the native loader on every path.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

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
    /**
     * Capacity of the root-pointer array used by the cleanup path in xload.
     */
    private static final int MAX_OBJ_ROOT = 1024;
    /**
     * Native loader handle; zero means no native loader exists yet, which kickOff checks before
     * releasing one.
     */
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
	// Each call discards whatever the native loader held. So a nested external file is parsed in
	// fresh native state, and the main file's object sections start afresh, keeping only the root
	// pointers that load links in again.
	if(p != 0) { finalize_2(); }
	p = makeI();
	if(p == 0) { Util3D.throwEx(Util3D.TTYPE_OutOfMemory, "cannot create Loader object"); }
    }

    /**
     * A null or empty result is reported through Util3D.throwIOE, so a normal return carries at
     * least one root object.
     */
    public static Object3D[] load(String name) throws IOException {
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
	if(name == null) {	Util3D.throwEx(Util3D.TTYPE_Null, null);  }
	return xload(name, null, 0);
    }

    private Object3D[] xload(byte[] data, int offset) throws IOException {

        if(data == null) { Util3D.throwEx(Util3D.TTYPE_Null, null); }
	// The size check runs before the sign check. With length 10, offset 10 gives "too big" and
	// offset -1 gives "negative".
	if(data.length <= offset) { Util3D.throwIOE("offset value is too big."); }
	if(offset < 0) { Util3D.throwIOE("offset value is negative."); }
	if((data.length - offset) > Integer.MAX_VALUE) {Util3D.throwIOE("[LIMIT]data is too big.");}

	return xload(null, data, offset);
    }

    private Object3D[] xload(String name, byte[] data, int offset) throws IOException {
	kickOff();
        Object3D[] r = null;
	DataParser par = new DataParser();
	boolean isFin = false;
	Vector v = null;
	try {
	    if(name == null) { v = par.start(data, offset); }
	    else { v = par.start(name); }
	    // Set only once parsing has returned normally; the finally block reads it to tell a failed
	    // parse from a finished one.
	    isFin = true;
	    r = par.finish(v, false, true);
	    // getReferences is called twice: first with null to learn the count, then with an array of
	    // that size to fill it.
	    for (int i = 0; i < r.length; i++) {
	        int len = r[i].getReferences(null); // 参照オブジェクト配列をキャッシュする
		Object3D[] ary = new Object3D[len];
		r[i].getReferences(ary);
		r[i].tmpRefs = ary;
	    }
       
	} catch(EOFException e) {
	    // Exceptions are mapped by kind. EOF and I/O failures become IOExceptions with a fallback
	    // message when none exists, SecurityException passes through unchanged, any Error is
	    // reported as out of memory, and everything else becomes an IOException with the original
	    // message appended.
	    String m = e.getMessage();
	    Util3D.throwIOE((m == null)?"(NONE-EOF)":m);
	} catch(IOException e) {
	    String m = e.getMessage();
	    Util3D.throwIOE((m == null)?"(NONE-IO)":m);
	} catch(SecurityException e) {
	    throw e;
	} catch(Error e) {
	    Util3D.throwEx(Util3D.TTYPE_OutOfMemory, "out of memory error");
	} catch(Throwable e) {
	    Util3D.throwIOE("throw dummy IOException."+e.getMessage());
	} finally {
	    // After a failure, every nonzero root pointer the native loader still reports is looked up
	    // through Util3D.getObj, and each result is discarded.
	    if(!isFin) {
		int[] ptrs = new int[MAX_OBJ_ROOT];
		int ret = NTVgetRootObjs(ptrs);
		Object3D trash = null;
		for(int i = 0; i < ret; i++) {
		    if(ptrs[i] == 0) { continue; }
		    trash = Util3D.getObj(ptrs[i], false);
		}
	    }
	    // Runs on every path, after the roots have already been turned into Java objects.
	    finalize_2();
	}
	return r;
    }

    /**
     * A byte below 0x80 passes. A lead byte 1110xxxx needs two continuation bytes of the form
     * 10xxxxxx, and a lead byte 110xxxxx needs one. Any other byte with the high bit set fails.
     * Example: 0xC3 0xA9 passes, because 0xC3 matches 110xxxxx and 0xA9 is 10101001. A lead byte
     * near the end reads past the array, and the caught exception yields false.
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

    static int readInt(InputStream is) throws IOException {
	// Little-endian: bytes 0x01 0x02 0x00 0x00 give 0x0201 = 513. A -1 from the fourth read is
	// reported as unexpected EOF.
	int a0 = is.read(), a1 = is.read(), a2 = is.read(), a3 = is.read();
	if(a3 == -1){ Util3D.throwIOE("unexpected EOF"); }
	return ((a3 << 24) | (a2 << 16) | (a1<<8) | a0); // little-endian
    }
    

    // the parser's calls into the native loader
    private static int parseObjChunk(Loader l, byte[] b, int csum) { return l.NTVparseObjChunk(b, csum); }
    private static int getRootObjs(Loader l, int[] ptrs) { return l.NTVgetRootObjs(ptrs); }
    private static void beginParse(Loader l) { l.kickOff(); }
    private static void linkPointer(Loader l, int ptr) { l.NTVsetExtRefObj(ptr); }
    private static void setFileType(Loader l, int t) { l.NTVsetFileType(t); }
    /**
     * Passes comp, the data, totLen and uncLen in that order to the native checksum.
     */
    private static int computeChecksum(Loader l, byte comp, byte[] b, int totLen, int uncLen) {
	return l.NTVgetChecksum(comp, b, totLen, uncLen);
    }
    /**
     * Argument order is swapped: the native call takes the destination first.
     */
    private static int decompress(Loader l, byte[] src, byte[] dest) { return l.NTVdecomp(dest, src); }

	/**
	 * class to parse total in the complicated M3G byte-data.
	 */
	class DataParser {
		private Hashtable allObj = new Hashtable();
		private int count;
		private ConnectionURI cURI = new ConnectionURI();
		/**
		 * Stack of URIs now open, innermost last. openURI pushes onto it, load pops it, and it is
		 * used both to detect nesting and as the base for relative names.
		 */
		private Stack uris = new Stack();
		/**
		 * Depth of nested external-reference loads; totObj is stored only at depth 0.
		 */
		private int nest;
		private Vector totObj;
		Vector getCreatedObjects() { return (totObj == null)? new Vector(): totObj; }

		// returns chunk-length
		int parseObjChunk(byte[] bin, int csum, int fileType) throws IOException {
			// Empty data skips the native call and returns 0, except for file type 3, where even
			// an empty chunk is passed on.
			if (bin.length == 0 && fileType != 3) return 0;
			int ret = Loader.parseObjChunk(Loader.this, bin, csum);
			// -2 and -1 are native failure codes. Any other value is returned, and load compares a
			// positive one with the section's raw-object count.
			switch (ret) {
			case -2:
				Util3D.throwIOE("[LIMIT]too many section objects.");
				break;
			case -1:
				Util3D.throwIOE("error in native parseObjChunk proc.");
				break;
			}
			return ret; 
		}
		Object3D[] getRootObjs(boolean isErr, boolean isLast) throws IOException {
			int[] ptrs = new int[1024]; // ret > 1024 => exception
			int ret = Loader.getRootObjs(Loader.this, ptrs);
			// -2, -1 and 0 all fail, so a returned array has at least one element, and a zero
			// pointer among them also fails.
			switch (ret) {
			case -2:
				Util3D.throwIOE("[LIMIT]too many root objects.");
				break;
			case -1:
				Util3D.throwIOE("error in native getRootObjs proc.");
				break;
			case 0:
				Util3D.throwIOE("no root objects in file.");
				break;
			}
			Object3D[] ary = new Object3D[ret];
			for (int i = 0; i < ret; i++) {
				int ptr = ptrs[i];
				if (ptr == 0) Util3D.throwIOE("bad native pointer");
				ary[i] = Util3D.getObj(ptr, false);
			}
			return ary;
		}
		void closeURI() {
			cURI.close();
		}
		InputStream openURI(String name) throws IOException {
			count++;
			name = name.trim();
			// The nesting check runs before the push. The previous top of the stack, if any,
			// becomes the base that ConnectionURI uses to resolve a relative name.
			if (UtilProf.isNestURI(uris, name)) 
				 Util3D.throwIOE("nested URI");
			String u = (uris.size() == 0)? null: (String)uris.lastElement();
			uris.push(name);
			return cURI.connect(name, u);
		}
		// get the root objects of the parsed data
		Object3D[] finish(Vector v, boolean isErr, boolean isLast) throws IOException {
			// Only the native root list matters here; v and both flags are not used.
			return getRootObjs(isErr, isLast);
		}
		// parse byte data for whole scene
		Vector start(String name) throws IOException {
			// The connection and the stream are closed once load returns or throws.
			InputStream is = openURI(name);
			if (is == null) Util3D.throwIOE("cannot connect to URI");
			try {
				return load(is, name);
			} finally {
				closeURI();
				try {
					is.close();
				} catch (IOException ioe) {}
			}
		}
		Vector start(byte[] data, int offset) throws IOException {
			InputStream is = null;
			try {
				is = new ByteArrayInputStream(data, offset, data.length - offset);
				return load(is, null);
			} finally {
				closeURI();
				try {
					is.close();
				} catch (IOException ioe) {}
			}
		}
		// get ptr array from objs
		private int[] getHist(Vector v) {
			int len = v.size();
			int[] ps = new int[len];
			for (int i = 0; i < len; i++) {
				Object3D o = (Object3D)v.elementAt(i);
				ps[i] = o.p;
			}
			return ps;
		}

		/**
		 * Big-endian, unlike readInt: bytes 0 0 0 13 give 13.
		 */
		private int getInt(byte[] b, int first) {
			int index = first;
			if (b.length - first < 4) Util3D.throwEx(Util3D.TTYPE_Argument, "not enough bytes");
			int result = ((int)b[first++] & 0xff) << 24;
			result    |= ((int)b[first++] & 0xff) << 16;
			result    |= ((int)b[first++] & 0xff) << 8;
			result	  |= ((int)b[first  ] & 0xff);
			return result;
		}
	
		/**
		 * Follows the PNG layout: an 8-byte signature, then the IHDR chunk's 4-byte length, 4-byte
		 * type and data, with the colour-type byte 9 bytes into that data, so at b[25]. Greyscale
		 * maps to LUMINANCE, truecolour and palette to RGB, grey with alpha to LUMINANCE_ALPHA,
		 * and truecolour with alpha to RGBA. Any other value keeps RGBA.
		 */
		private int getImageFormat(byte[] b) {
			final int pngSigLen = 8;
			final int pngChunkLenLen = 4;
			final int pngChunkTypeLen = 4;
			final int pngChunkCRCLen = 4;
			final int pngIHDRColourTypeOffset = 8 + 1;
		
			int index = pngSigLen;
			// ok we're at the header chunk, which is the first
			int chunkLength = getInt(b, index);
			int imageFormat = Image2D.RGBA; // default
			index += pngChunkLenLen;
			// now we're at the type; the first chunk type is "IHDR"
			index += (pngChunkTypeLen); // now at the IHDR data
			switch(b[index + pngIHDRColourTypeOffset]) // the colour type byte is 9 bytes into the IHDR data
			{
				case 0:
				imageFormat = Image2D.LUMINANCE;
				break;
				case 2:
				imageFormat = Image2D.RGB;
				break;
				case 3:
				imageFormat = Image2D.RGB;
				break;
				case 4:
				imageFormat = Image2D.LUMINANCE_ALPHA;
				break;
				case 6:
				imageFormat = Image2D.RGBA;
				break;		
			}		
			// With the usual IHDR length of 13, index goes from 16 to 16 + 13 + 4 = 33, where the
			// next chunk's length starts.
			index += (chunkLength + pngChunkCRCLen); // now at the next chunk len and beyond IHDR...
			while (index < b.length)
			{
				// let's look for transparency chunk tRNS to determine if we have transparent pixels in our palette, meaning we will have alpha information,
				// but only if the image is the palette type (A format)
			
				chunkLength = getInt(b, index);
				index += pngChunkLenLen;
				// A tRNS chunk adds alpha to LUMINANCE or RGB; other formats stay as they are.
				if (b[index] == 't' && b[index + 1] == 'R' && b[index + 2] == 'N' && b[index + 3] == 'S')
				{
					switch (imageFormat)
					{
						case Image2D.LUMINANCE:
						imageFormat = Image2D.LUMINANCE_ALPHA; // grayscale with transparency requires actual G+A content
						break;
						case Image2D.RGB:
						imageFormat = Image2D.RGBA; // RGB with an overall level of transparency is "A". Image2D.ALPHA would be black grayscale with alpha transparency, at best.
						break;
					}				
					break;
				}
				else if (b[index] == 'I' && b[index + 1] == 'D' && b[index + 2] == 'A' && b[index + 3] == 'T')
				{
					break; // time to start actual IDAT data, so we can stop looking
				}			
				index += (pngChunkTypeLen + chunkLength + pngChunkCRCLen); // skip type, data and CRC of this chunk
			}  // tRNS must precede the IDAT chunk, so the search stops there

			return imageFormat;	
		}

		// load whole scene
		Vector load(InputStream ais, String name) throws IOException, OutOfMemoryError {
			Vector now = new Vector(); // current Object3Ds
			// Native root pointers from externally referenced files. They are linked into the
			// native loader when the first object section begins.
			Vector refPointers = new Vector(); // external reference current
			boolean isParse = false;
			int fileType = 0;

			// get DataInputStream
			DataInputStream is = (ais instanceof DataInputStream)? 
				(DataInputStream)ais: new DataInputStream(ais);

			FileHeader fhead = null;
			int binPos = 0;
			int fileTotalLength = 0;
			try {
			// One outer iteration per section; secNum 0 is the header section.
			sections:
			for (int secNum = 0; ; secNum++) {
				// Once the header is known, reaching its declared total size exactly ends the
				// loop, and going past it is an error.
				if (fhead != null) {
					fileTotalLength = fhead.getTotalSize();
					if (binPos == fileTotalLength) break; // end of file
					// 2nd or later with FileHeader
					if (binPos > fhead.getTotalSize()) 
						Util3D.throwIOE("data size > specified totalSize of file");
					if (binPos > Integer.MAX_VALUE)
						Util3D.throwIOE("[LIMIT]data size too big"); 
						// fhead guarantees totalSize > 0
				}
				// get a section data
				SectionData sec = null;
				// A skip section counts as 13 bytes: the compression byte, two lengths and the
				// checksum. It is passed over unless it ends exactly at the total size, in which
				// case it is treated as the end of the file.
				for (;;) { // may skip
					sec = new SectionData(fileType, is, secNum == 0);
					if (sec.isSkip()) {
						binPos += 13;
						if (binPos != fileTotalLength) continue;
						sec.deemFin();
					}
					if (sec.isFin()) break sections; // end of file
					// PNG file
					if (sec.isPNG()) {
						// The whole stream becomes one Image2D whose native pointer is linked as
						// the file's root. The Java wrapper is removed from Util3D, and its p is
						// zeroed so it no longer holds the pointer the loader keeps.
						byte[] b = sec.getRawData();
						Object img = UtilProf.createImageObject(b);
						if (img == null) Util3D.throwIOE("cannot create PNG-image obj");
						int m = getImageFormat(b); // image format of PNG data
						Image2D png = new Image2D(m, img);
							// add this as root-Object of the file
						Loader.linkPointer(Loader.this, png.p);
						Util3D.delObj(png);  // discard Image2D instance
							// and leave png pointer only.
						png.p = 0; png = null;
						System.gc();
						break sections;
					}
					// Only the first section carries a file identifier, so its type is passed to
					// every later SectionData.
					if (secNum == 0) fileType = sec.getFileType();
					sec.parse(fileType);
					// getTotalLength also counts the identifier bytes, so binPos stays a byte
					// offset into the file.
					binPos += sec.getTotalLength();
					// store necessary data
					if (secNum == 0) {
						// The header section must hold exactly one object, and it must be the
						// header object that FileHeader reads.
						RawObject[] rAry = sec.getRawObjects();
						if (rAry.length != 1) Util3D.throwIOE("bad header section");
						if (! rAry[0].isHeader() ) Util3D.throwIOE("no header object");
						ByteArrayInputStream bis = new ByteArrayInputStream(rAry[0].getData());
						try {
							fhead = new FileHeader(new DataInputStream(bis));
						} finally {
							try {
								bis.close();
							} catch (IOException ioe) {}
						}
					} else if (secNum == 1 && fhead.isHasExRef()) { 
						// prepare reading list of external references
						if (name != null) {
							// ConnectionURI holds only one connection and closes it on each
							// connect, so the main file is closed here and reopened after the
							// nested loads.
							this.closeURI();
							try {
								is.close();
							} catch (IOException ioe) {}
							try {
								ais.close();
							} catch (IOException ioe) {}
						}
						// Each external reference needs a valid URI. Its file is parsed in a fresh
						// native loader, and all its root pointers are kept in refPointers.
						RawObject[] rAry = sec.getRawObjects();
						for (int i = 0; i < rAry.length; i++) {
							RawObject ro = rAry[i];
							String uri = ro.getExRefURI();
							if (uri == null) Util3D.throwIOE("no URI string/not UTF-8");
							InputStream lu = openURI(uri);
							if (lu == null) Util3D.throwIOE("cannot connect to URI(nest)");
							try {
								nest++;
								Loader.beginParse(Loader.this);
								Object3D[] roots = null;
								load(lu, uri);
								int[] ptrs = new int[1024]; // ret > 1024 => exception
								int ret = Loader.getRootObjs(Loader.this, ptrs);
								switch (ret) {
									case -1:
										Util3D.throwIOE("error in native getRootObjs proc.");
										break;
									case 0:
										Util3D.throwIOE("no root objects in file.");
										break;
								}
								for (int ii=0;ii<ret;ii++)
								{
									refPointers.addElement(new Integer(ptrs[ii]) );
								}
								nest--;
							} finally {
									// Pairs with the push in openURI for the referenced URI.
									uris.pop();
								this.closeURI();
								try {
									lu.close();
								} catch (IOException ioe) {}
							}
						}
						// reopen this file and skip to the current position
						if (name != null) {
							// Pops the main file's name, reopens it (openURI pushes it again), and
							// reads binPos bytes to return to the point after this section.
							// Example: a 40-byte header section and a 30-byte reference section
							// mean 70 bytes are skipped. Byte-array input is never closed, so it
							// keeps its position.
							uris.pop();
							is = new DataInputStream(this.openURI(name));
							if (is == null) Util3D.throwIOE("cannot connect to URI");
							for (int t = 0; t < binPos; t++) {
								int r = is.read();
								if (r == -1) Util3D.throwIOE("cannot skip byte");
							}
						}
					} else {
						// get raw binary data from a section
						byte[] bin = sec.getRawData();
						int csum = sec.getChecksum();
						// Happens once, at the first object section: beginParse drops the native
						// state left by the nested loads, and the external roots are linked in
						// again first.
						if (! isParse) {
							Loader.beginParse(Loader.this);
							int l = refPointers.size();
							for (int i = 0; i < l; i++) {
								int p = ((Integer)refPointers.elementAt(i)).intValue();
								Loader.linkPointer(Loader.this, p);
							}
							isParse = true;
						}
						// parse and store objects
						int retlen = parseObjChunk(bin, csum, fileType);
						// Raw objects minus the header, plus external roots, must stay below
						// retlen. With 5 raw objects and 2 external roots, temp is 6, so retlen 6
						// fails and 7 passes.
						if (retlen > 0) {
							RawObject[] rAry = sec.getRawObjects();
							int temp = rAry.length - 1;
								// in Java side, no need to store header
							temp += refPointers.size();
							if (temp >= retlen)
								Util3D.throwEx(Util3D.TTYPE_ArrayIndex, "extra userObject");
						}
					}
					// Leaves the skip loop after any section that was not skipped.
					break;
				} // end of 1 section
			} // end of section worker
			// now is nulled only on success. After an exception it stays set, so the finally block
			// stores it in totObj at depth 0 and lowers nest.
			Vector ans = now; now = null;
			return ans;
			} finally {
				this.closeURI();
				if (is != null) try {
					is.close();
				} catch (IOException ioe) {}
				if (now != null) {
					if (nest == 0) totObj = now;
					nest--; 
				}
			}
		}

	}

	/**
	 * class of binary data of the section.
	 */
	class SectionData {
		private byte comp;
		private int totLen, uncLen;
		private byte[] objs, orgObjs;
		private int checksum;
		private int addLen;
	
		private RawObject[] rawObjs;
		private int compNum; // compressionScheme

		private FileHeader fhead;
		private boolean isf;
		private boolean iss;
		private int fileType;

		// try to get object data
		SectionData(int prefileType, DataInputStream is, boolean header) throws IOException {
			try {
				// The first byte of a section; EOF here is the normal end of the file.
				comp = is.readByte();
			} catch (EOFException eofe) {
				isf = true;
				return; // EOF
			}
			fileType = prefileType;
			// The first byte picks the case: the start of a PNG signature, one of two file
			// identifiers, or, after the first section, the compression scheme itself. In the
			// first section any other byte is rejected.
			if (comp == (byte)0x89) { // PNG-file ?
				final byte[] PngId= {0x50, 0x4e, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try {
				bos.write(comp);
				for (int i = 0; i < PngId.length; i++) {
					byte b = is.readByte();
					if (b != PngId[i]) Util3D.throwIOE("bad PNG data");
					bos.write(b);
				}
				byte[] buf = new byte[512];
				int len = 0;
				// The rest of the stream, up to EOF, becomes the raw PNG data.
				for (int r = 0; (r = is.read(buf)) > 0; ) {
					len += r;
					if (len > Integer.MAX_VALUE)
						Util3D.throwIOE("[LIMIT]PNG data too big");
					bos.write(buf, 0, r);
				}
				} finally {
					try {
						bos.close();
					} catch (IOException ioe) {}
				}
				objs = bos.toByteArray();
				fileType = 2;
				return;
					// Loader.load should return Image2D object.
			} else if (comp == (byte)0xAB) { // M3G-file
				final byte[] FileId = {0x4a, 0x53, 0x52, 0x31, 0x38, 0x34, (byte)0xbb, 0x0D, 0x0A, 0x1A, 0x0A};
				for (int i = 0; i < FileId.length; i++)
					if (is.readByte() != FileId[i]) 
						Util3D.throwIOE("bad file identifier");
				Loader.setFileType(Loader.this, 0);
				fileType = 0;
				comp = is.readByte();
				// The identifier bytes plus the byte that started it are counted in
				// getTotalLength.
				addLen = FileId.length + 1;
			} else if (comp == (byte)0x48) { // .iM3D?
				final byte[] FileId = {0x49, 0x4d, 0x69, 0x63, 0x72, 0x6f, 
									  0x33, 0x44, };
				for (int i = 0; i < FileId.length; i++)
					if (is.readByte() != FileId[i]) 
						Util3D.throwIOE("bad file identifier");
				Loader.setFileType(Loader.this, 3);
				fileType = 3;
				comp = is.readByte();
				addLen = FileId.length + 1;
			} else if (header) {
				Util3D.throwIOE("bad file identifier");
			}
			totLen = Loader.readInt(is);
			uncLen = Loader.readInt(is);
			if (totLen <= 0) Util3D.throwIOE("bad section size");
			if (uncLen < 0) Util3D.throwIOE("bad uncompress size");
			// Takes off the compression byte, both length fields and the trailing checksum: totLen
			// 100 gives readLen 87.
			int readLen = totLen - 4 - 1 - 4 - 4;
			if (readLen < 0) Util3D.throwIOE("bad reading size");
			if (readLen > Integer.MAX_VALUE)
				Util3D.throwIOE("[LIMIT]section data too big");
			if (uncLen > Integer.MAX_VALUE)
				Util3D.throwIOE("[LIMIT]uncompressed data too big");
			byte[] buf = new byte[readLen];
			if (readLen != 0) is.readFully(buf, 0, readLen);
			checksum = Loader.readInt(is);
			// A zero uncompressed length marks a skip section, except in type 3 files.
			if (fileType != 3 && uncLen == 0) {
				iss = true;
				return;
			}
			// Scheme 1 is zlib through the native decompressor, and the result must have exactly
			// uncLen bytes. Scheme 0 is stored data, whose length must equal uncLen.
			if (comp == (byte)0x01) { // zlib compression
				byte[] bufUnc = decomp(buf); // uncompressed
				if (uncLen != bufUnc.length)
					Util3D.throwIOE("bad compressed size");
				objs = bufUnc;
				compNum = 1;
			} else if (comp == (byte)0x00) { // no compression
				if (readLen != uncLen)
					Util3D.throwIOE("bad section uncompressed size");
				objs = buf;
			} else Util3D.throwIOE("bad compressionScheme");
			// The bytes as read, compressed if scheme 1, are what the native checksum covers.
			orgObjs = buf;
			if (this.getChecksum() != Loader.computeChecksum(Loader.this, comp,
				orgObjs, totLen, uncLen) )
				Util3D.throwIOE("bad checksum");
		}
	
		// uncompress method
		private byte[] decomp(byte[] in) throws IOException {
			byte[] out = new byte[uncLen];
			int ret = Loader.decompress(Loader.this, in, out);
			if (ret == -1) Util3D.throwIOE("decompression fails");
			return out;
		}

		int getChecksum() { return checksum; }
		int getFileType() { return fileType; }
		boolean isFin() { return isf; }
		void deemFin() { isf = true; }
		boolean isSkip() { return iss; }

		int getCompNum() { return compNum; }
		boolean isPNG() { return (fileType == 2); }
		int getTotalLength() { return totLen + addLen; }
		int getUncLength() { return uncLen; }
		byte[] getRawData() { return objs; }
		byte[] getOrgData() { return orgObjs; }
		RawObject[] getRawObjects() { return rawObjs; }
		FileHeader getFileHeader() { return fhead; }
	
		// parse objs to array of RawObjects
		void parse(int ftype) throws IOException {
			Vector v = new Vector();
			int tot = 0;
			// parse sectionData
			ByteArrayInputStream bis = null;
			DataInputStream dis = null;
			try {
				bis = new ByteArrayInputStream(objs);
				dis = new DataInputStream(bis);
				// Reads RawObjects until their sizes add up to the section length. Example:
				// objects with 20 and 10 data bytes use 25 + 15 = 40 bytes.
				for (int n = 0; tot < objs.length; n++) {
					// Type 3 files also accept the type 0x7F object.
					RawObject obj = new RawObject(dis, (ftype == 3), objs.length);
					tot += obj.getBinarySize();
					v.addElement(obj);
				}
			} finally {
				try { bis.close(); } catch (IOException ioe) {}
				try { dis.close(); } catch (IOException ioe) {}
			}
			rawObjs = new RawObject[v.size()];
			for (int i = 0; i < rawObjs.length; i++) {
				rawObjs[i] = (RawObject)v.elementAt(i);
			}
		}
	}

	/**
	 * class of FileHeader object.
	 */
	static class FileHeader {
		private	byte ver0, ver1;
		private boolean hasEx;
		private int	totSize;
		private	int	apcSize;

		// read header from binary file
		FileHeader(DataInputStream is) throws IOException {
			ver0 = is.readByte();
			ver1 = is.readByte();
			// Only version bytes 1, 0 are accepted. The next byte must be 0 or 1, and 1 means an
			// external-reference section follows.
			if (ver0 != 1 || ver1 != 0) 
				Util3D.throwIOE("Invalid Version #");
			switch (is.read()) {
			case 1: hasEx = true; break;
			case 0: break;
			default: Util3D.throwIOE("bad isHasEx");
			}
			totSize = Loader.readInt(is);
			apcSize = Loader.readInt(is);
			if (totSize <= 0) Util3D.throwIOE("bad total size");
			if (totSize > Integer.MAX_VALUE)
				Util3D.throwIOE("[LIMIT]too big data.");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
			int r;
			// null-terminated author string
			while ((r = is.readByte()) != 0)
				bos.write(r);
			try {
				is.readByte();
				Util3D.throwIOE("author has additional byte");
			} catch (EOFException eofe) {}
			byte[] ba = bos.toByteArray();
			if (! Loader.isUTF8(ba)) Util3D.throwIOE("author is not UTF-8");
			} finally {
				try {
					bos.close();
				} catch (IOException ioe) {} 
			}
		}
		boolean isHasExRef() { return hasEx; }
		int getTotalSize() { return totSize; }
	}

	/**
	 * raw binary data of an object.
	 */
	static class RawObject {
		private byte type;
		private int len;
		private byte[] data;
		private int[] pid;
		private byte[][] pval;
		private boolean ish;

		RawObject(DataInputStream is, boolean isH3G, int secLen) throws IOException {
			ish = isH3G;
			// A zero length field makes the loop read another type and length, so a RawObject
			// never ends up with empty data.
			do {
				type = is.readByte();
				if (! isGoodType()) Util3D.throwIOE("bad obj type");
				len = Loader.readInt(is);
				// No object may claim more bytes than the whole section holds.
				if (len < 0 || len > secLen) Util3D.throwIOE("bad raw-obj length");
			} while (len == 0);
			data = new byte[len];
			is.readFully(data, 0, len);
		}
		byte[] getData() { return data; }
		int getBinarySize() { return data.length + 1 + 4; }

		boolean isObject3D() {
			// Types 1 to 22 are scene objects, 0 is the header, -1 (byte 0xFF) is an external
			// reference, and 0x7F is accepted only for type 3 files.
			return (type >= 1 && type <= 22);
		}
		boolean isCPID() { return (type == (byte)0x7F); }
		boolean isGoodType() {
			return (isObject3D() || isHeader() || isExRef() || 
				(ish && isCPID()) );
		}
		/**
		 * Layout read: one int that is skipped, an int count of 4-byte entries that are also
		 * skipped, then a parameter count, then for each parameter an id, a byte count and the
		 * bytes. All ints are little-endian.
		 */
		void setUserParam() throws IOException {
			if (! isObject3D() ) return;
			ByteArrayInputStream is = new ByteArrayInputStream(data, 0, data.length);
			try {
				Loader.readInt(is);
				int alen = Loader.readInt(is);
				if (alen < 0) Util3D.throwIOE("bad length, aniTra#");
				if (is.skip(alen * 4) < alen * 4) {
					Util3D.throwIOE("unexpected EOF");
				}
				int count = Loader.readInt(is);
				if (count < 0) Util3D.throwIOE("bad length, userParam#");
				pid = new int[count];
				pval = new byte[count][];
				for (int i = 0; i < count; i++) {
					pid[i] = Loader.readInt(is);
					int bcnt = Loader.readInt(is);
					if (bcnt < 0) Util3D.throwIOE("bad length, bytes#");
					pval[i] = new byte[bcnt];
					for (int j = 0; j < bcnt; j++) {
						int r = is.read();
						if (r == -1) Util3D.throwIOE("unexpected EOF");
						pval[i][j] = (byte)r;
					}
				}
			} finally {
				try {
					is.close();
				} catch (IOException ioe) {}
			}
		}
		/**
		 * Both getters return empty arrays when setUserParam has not filled them.
		 */
		int[] getParamIDs() {
			if (pid == null) return new int[0];
			return pid;
		}
		byte[][] getParamValues() {
			if (pval == null) return new byte[0][0];
			return pval;
		}
		boolean isHeader() { return type == 0; }
		boolean isExRef() { return type == -1; }
		String getExRefURI() {
			// The data must end in a single zero byte, contain no other zero and be valid UTF-8.
			// The string is built from the bytes before the terminator.
			if (! this.isExRef() ) return null;
			if (data == null || data.length == 0) return null;
			if (data[data.length - 1] != 0) return null; // 1st: end with 0
			for (int i =0; i < data.length - 1; i++) {
				if (data[i] == 0) return null; // 2nd: only last 
			}
			if (! Loader.isUTF8(data)) return null; // 3rd: UTF-8 coding
			return UtilProf.createUTF8String(data, data.length - 1);
		}
	}

	/**
	 * class to determine the URI & load specified file.
	 */
	static class ConnectionURI {
		/**
		 * The only open connection; connect closes it before opening another.
		 */
		InputConnection	nowCon;
		void close() {
			if (nowCon == null) return;
			try {
				nowCon.close();
			} catch (IOException e) {}
		}
		// get the InputStream described by URI
		InputStream connect(String aname, String prev) throws IOException {
			boolean	isErr = false;
			InputStream is = null;
			String	msg = null;
			String	name = aname;
			try {
			  close();
			  // the second pass retries with the name resolved against the previous URI
			  for (int lp = 0; lp < 2; lp++) {
				// Sources are tried in order: UtilProf.getURIConnection, then Connector.open for
				// reading, then a class resource. A failed Connector.open is ignored so the next
				// source is tried.
				nowCon = UtilProf.getURIConnection(name);
				if (nowCon != null) is = nowCon.openDataInputStream();
				if (is != null) break;

				try {
					nowCon = (InputConnection)Connector.open(name, Connector.READ);
					is = nowCon.openDataInputStream();
				} catch (Exception e) {
				}
				if (is != null) break;

				is = this.getClass().getResourceAsStream(name);
				if (is != null) break;
				// A relative name is tried once more against the directory of prev: prev
				// "/res/a.m3g" and name "b.m3g" give "/res/b.m3g". Without a usable prev, the name
				// is tried once as a root resource with "/" prepended.
				if (name.length() != 0 && name.charAt(0) != '/') {
					if (prev != null) {
						int sls = prev.lastIndexOf('/');
						if (sls != -1) {
							name = prev.substring(0,sls+1) + name;
							continue;
						}
					}
					if (is != null) break;
					is = this.getClass().getResourceAsStream("/" + name);
					break;
				} else break;
			  }

			} catch (SecurityException e) {
				isErr = true;
				throw e;
			} catch (Exception e) {
				isErr = true;
				String m = e.getMessage();
				if (m != null) msg = m;
			} finally {
				if (isErr && is != null) try {
					this.close();
					is.close();
				} catch (Exception e) {
				}
			}
			if (isErr) {
				String madd = "cannot open this URI= " + aname;
				if (msg == null) Util3D.throwIOE(madd);
				Util3D.throwIOE(msg + " ... " + madd);
			}
			return is;
		}
	}
}
