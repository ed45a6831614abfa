/*
 * Parses the header object's payload: version bytes that must be 1 and 0, an external-reference
 * flag that must be 0 or 1, the total file size and a further size, then an author string ended by
 * a zero byte. That zero must be the last byte of the payload, and the string must pass
 * Loader.isUTF8.
 */
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

class FileHeader {
	private byte ver0;
	private byte ver1;
	private boolean hasEx;
	private int totSize;
	private int apcSize;

	FileHeader(DataInputStream is) throws IOException {
		ver0 = is.readByte();
		ver1 = is.readByte();
		if (!(ver0 == 1 && ver1 == 0)) {
			Util3D.throwIOE("Invalid Version#");
		}

		int h = is.read();
		if (h == 1) {
			hasEx = true;
		} else if (h == 0) {
			// nothing
		} else {
			Util3D.throwIOE("bad isHasEx");
		}

		totSize = Loader.readInt(is);
		apcSize = Loader.readInt(is);

		if (totSize <= 0) {
			Util3D.throwIOE("bad total size");
		}
		if (totSize > Integer.MAX_VALUE) {
			Util3D.throwIOE("[LIMIT]too big data.");
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			int r;
			// Without a terminating zero, readByte throws EOFException, which ends the
			// constructor.
			while ((r = is.readByte()) != 0) {
				bos.write(r);
			}
			// Any byte after the terminator is rejected, because only EOF here is accepted.
			try {
				r = is.readByte();
				Util3D.throwIOE("author has additional byte");
			} catch (EOFException e) {
			}
			byte ba[] = bos.toByteArray();
			if (!Loader.isUTF8(ba)) {
				Util3D.throwIOE("author is not UTF-8");
			}
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
			}
		}
	}

	boolean isHasExRef() {
		return hasEx;
	}

	int getTotalSize() {
		return totSize;
	}
}
