package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

/**
 * class to parse total in the complicated M3G byte-data.
 */
class DataParser {
	private Hashtable allObj = new Hashtable();
	private int count;
	private ConnectionURI cURI = new ConnectionURI();
	private Stack uris = new Stack();
	private int nest;
	private Vector totObj;
	Vector getCreatedObjects() { return (totObj == null)? new Vector(): totObj; }

	// returns chunk-length
	int parseObjChunk(byte[] bin, int csum, int fileType) throws IOException {
		if (bin.length == 0 && fileType != 3) return 0;
		int ret = Loader.parseObjChunk(Loader.this, bin, csum);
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
		if (UtilProf.isNestURI(uris, name)) 
			 Util3D.throwIOE("nested URI");
		String u = (uris.size() == 0)? null: (String)uris.lastElement();
		uris.push(name);
		return cURI.connect(name, u);
	}
	// get the root objects of the parsed data
	Object3D[] finish(Vector v, boolean isErr, boolean isLast) throws IOException {
		return getRootObjs(isErr, isLast);
	}
	// parse byte data for whole scene
	Vector start(String name) throws IOException {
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

	private int getInt(byte[] b, int first) {
		int index = first;
		if (b.length - first < 4) Util3D.throwEx(2, "not enough bytes");
		int result = ((int)b[first++] & 0xff) << 24;
		result    |= ((int)b[first++] & 0xff) << 16;
		result    |= ((int)b[first++] & 0xff) << 8;
		result	  |= ((int)b[first  ] & 0xff);
		return result;
	}
	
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
		index += (chunkLength + pngChunkCRCLen); // now at the next chunk len and beyond IHDR...
		while (index < b.length)
		{
			// let's look for transparency chunk tRNS to determine if we have transparent pixels in our palette, meaning we will have alpha information,
			// but only if the image is the palette type (A format)
			
			chunkLength = getInt(b, index);
			index += pngChunkLenLen;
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
		sections:
		for (int secNum = 0; ; secNum++) {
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
				if (secNum == 0) fileType = sec.getFileType();
				sec.parse(fileType);
				binPos += sec.getTotalLength();
				// store necessary data
				if (secNum == 0) {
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
						this.closeURI();
						try {
							is.close();
						} catch (IOException ioe) {}
						try {
							ais.close();
						} catch (IOException ioe) {}
					}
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
								uris.pop();
							this.closeURI();
							try {
								lu.close();
							} catch (IOException ioe) {}
						}
					}
					// reopen this file and skip to the current position
					if (name != null) {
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
					if (retlen > 0) {
						RawObject[] rAry = sec.getRawObjects();
						int temp = rAry.length - 1;
							// in Java side, no need to store header
						temp += refPointers.size();
						if (temp >= retlen)
							Util3D.throwEx(3, "extra userObject");
					}
				}
				break;
			} // end of 1 section
		} // end of section worker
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
