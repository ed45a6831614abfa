package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * class of FileHeader object.
 */
class FileHeader {
	private	byte ver0, ver1;
	private boolean hasEx;
	private int	totSize;
	private	int	apcSize;

	// read header from binary file
	FileHeader(DataInputStream is) throws IOException {
		ver0 = is.readByte();
		ver1 = is.readByte();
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
