package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * raw binary data of an object.
 */
class RawObject {
	private byte type;
	private int len;
	private byte[] data;
	private int[] pid;
	private byte[][] pval;
	private boolean ish;

	RawObject(DataInputStream is, boolean isH3G, int secLen) throws IOException {
		ish = isH3G;
		do {
			type = is.readByte();
			if (! isGoodType()) Util3D.throwIOE("bad obj type");
			len = Loader.readInt(is);
			if (len < 0 || len > secLen) Util3D.throwIOE("bad raw-obj length");
		} while (len == 0);
		data = new byte[len];
		is.readFully(data, 0, len);
	}
	byte[] getData() { return data; }
	int getBinarySize() { return data.length + 1 + 4; }

	boolean isObject3D() {
		return (type >= 1 && type <= 22);
	}
	boolean isCPID() { return (type == (byte)0x7F); }
	boolean isGoodType() {
		return (isObject3D() || isHeader() || isExRef() || 
			(ish && isCPID()) );
	}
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
