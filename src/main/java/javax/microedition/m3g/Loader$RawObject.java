/*
 * Holds one object record of a section: a type byte, a length and that many payload bytes. The
 * constructor reads records until one has a non-zero length, then checks the type: 1 to 22 are
 * scene objects, 0 the header, -1 an external reference, and 127 is accepted only when isH3G is
 * set. setUserParam pulls the user parameter list out of a scene object's payload, and getExRefURI
 * turns a reference payload into a string.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

class RawObject {
	private byte type;
	private int len;
	private byte data[];
	private int pid[];
	private byte pval[][];
	private boolean ish;

	RawObject(DataInputStream is, boolean isH3G) throws IOException {
		ish = isH3G;
		// Zero-length records are read and dropped, and the next record takes their place.
		do {
			type = is.readByte();
			len = Loader.readInt(is);
			if (len < 0) {
				Util3D.throwIOE("bad raw-obj length");
			}
		} while (len == 0);

		data = new byte[len];
		is.readFully(data, 0, len);

		if (!isGoodType()) {
			Util3D.throwIOE("bad obj type");
		}
	}

	byte[] getData() {
		return data;
	}

	int getBinarySize() {
		// Payload plus one type byte and a four-byte length; a 10-byte payload gives 15.
		return data.length + 1 + Integer.SIZE / 8;
	}

	boolean isObject3D() {
		return type >= 1 && type <= 22;
	}

	boolean isCPID() {
		return type == 127;
	}

	boolean isGoodType() {
		return isObject3D() || isHeader() || isExRef() || (ish && isCPID());
	}

	void setUserParam() throws IOException {
		if (!isObject3D()) {
			return;
		}

/*
UserParamList
{
	u32 numAnimationTracks
	AnimationTrack animationTracks[numAnimationTracks]
	u32 numUserParams
	UserParam userParams[numUserParams]
}

UserParam
{
	u32 parameterID
	u32 numBytes
	u8 value[numBytes]
}
*/

		ByteArrayInputStream is = new ByteArrayInputStream(data, 0, data.length);
		try {

			// The payload's first int is read and ignored, so the animation track count comes
			// next.
			readIntSkip(is);
			int alen = Loader.readInt(is);
			if (alen < 0) {
				Util3D.throwIOE("bad length, aniTra#");
			}
			// Each track takes four bytes, so a count of 2 skips 8 bytes.
			if (is.skip(4 * alen) < 4 * alen) {
				Util3D.throwIOE("bad EOF");
			}

			int count = Loader.readInt(is);
			if (count < 0) {
				Util3D.throwIOE("bad length, userParam#");
			}
			pid = new int[count];
			pval = new byte[count][];
			for (int i = 0; i < count; ++i) {
				pid[i] = Loader.readInt(is);
				int bcnt = Loader.readInt(is);
				if (bcnt < 0) {
					Util3D.throwIOE("bad length, bytes#");
				}

				pval[i] = new byte[bcnt];
				// Values are read one byte at a time so that a short payload fails with "bad EOF".
				for (int j = 0; j < bcnt; ++j) {
					int r = is.read();
					if (r == -1) {
						Util3D.throwIOE("bad EOF");
					}
					pval[i][j] = (byte) r;
				}
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	private static void readIntSkip(ByteArrayInputStream is) throws IOException {
		Loader.readInt(is); // left away...
	}

	int[] getParamIDs() {
		// Empty until setUserParam has run on a scene object.
		if (pid == null) {
			return new int[0];
		}
		return pid;
	}

	byte[][] getParamValues() {
		if (pval == null) {
			return new byte[0][0];
		}
		return pval;
	}

	boolean isHeader() {
		return type == 0;
	}

	boolean isExRef() {
		return type == -1;
	}

	String getExRefURI() {
		if (!isExRef()) {
			return null;
		}
		if (data == null || data.length == 0) {
			return null;
		}
		// The payload must end with its only zero byte; "a.m3g" plus a zero is 6 bytes and yields
		// a 5-byte string.
		if (data[data.length - 1] != 0) {
			return null;
		}
		for (int i = 0; i < data.length - 1; ++i) {
			if (data[i] == 0) {
				return null;
			}
		}
		if (!Loader.isUTF8(data)) {
			return null;
		}
		return UtilProf.createUTF8String(data, data.length - 1);
	}
}
