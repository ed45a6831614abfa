/*
 * Reads one section from the stream, picking the case from its first byte: end of stream sets isf,
 * the byte handled under the PNG comment turns the rest of the stream into one raw image (file
 * type 2), and either of two identifier sequences sets file type 0 or 3 before the real
 * compression byte is read. An ordinary section then carries a total length, an uncompressed
 * length, a payload and a checksum. The payload is decompressed for scheme 1 or kept for scheme 0,
 * and checked against the native _checksum. parse() afterwards splits objs into RawObject records.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

class SectionData {
	private byte comp;
	private int totLen;
	private int uncLen;
	private byte objs[];
	private byte orgObjs[];
	private int checksum;
	private int addLen;
	private RawObject rawObjs[];
	private int compNum;
	private FileHeader fhead;
	private boolean isf;
	private boolean iss;
	private int fileType;

	SectionData(int prefileType, DataInputStream is) throws IOException {
		try {
			comp = is.readByte();
		} catch (EOFException e) {
			isf = true;
			return;
		}

		fileType = prefileType;

		if (comp == (byte) 0x89) { // PNG
			byte[] PngId = { 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A };
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {

				bos.write(comp);

				for (int i = 0; i < PngId.length; ++i) {
					byte b = is.readByte();
					if (b != PngId[i]) {
						Util3D.throwIOE("bad PNG data");
					}
					bos.write(b);
				}

				byte b[] = new byte[512];
				int len = 0;
				int r = 0;
				// The whole rest of the stream is taken as image data, together with the signature
				// bytes already written.
				while ((r = is.read(b)) > 0) {
					len += r;
					if (len > Integer.MAX_VALUE) {
						Util3D.throwIOE("[LIMIT]too big PNG data");
					}
					bos.write(b, 0, r);
				}
			} finally {
				try {
					bos.close();
				} catch (IOException e) {
				}
			}

			objs = bos.toByteArray();

			fileType = 2;

			return;
		}

		if (comp == (byte) 0xAB) { // new Section ver of *.m3g
			byte FileId[] = { 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A };
			for (int i = 0; i < FileId.length; ++i) {
				byte b = is.readByte();
				if (b != FileId[i]) {
					Util3D.throwIOE("bad file identifier");
				}
			}

			_setFileFormat(0);

			fileType = 0;

			comp = is.readByte();
			// The identifier bytes and the byte before them are not counted in totLen, so
			// getTotalLength adds them; 11 + 1 gives 12.
			addLen = FileId.length + 1;
		} else if (comp == (byte) 'H') {
			byte FileId[] = { 0x49, 0x4D, 0x69, 0x63, 0x72, 0x6F, 0x33, 0x44 };
			for (int i = 0; i < FileId.length; ++i) {
				byte b = is.readByte();
				if (b != FileId[i]) {
					Util3D.throwIOE("bad file identifier");
				}
			}

			_setFileFormat(3);

			fileType = 3;

			comp = is.readByte();
			addLen = FileId.length + 1;
		}

		totLen = Loader.readInt(is);
		uncLen = Loader.readInt(is);
		if (totLen <= 0) {
			Util3D.throwIOE("bad section size");
		}
		if (uncLen < 0) {
			Util3D.throwIOE("bad uncompress size");
		}

		// payload length: total minus compression byte, both lengths and the checksum
		int readLen = totLen - Byte.SIZE / 8 - Integer.SIZE / 8 - Integer.SIZE / 8 - Integer.SIZE / 8;
		// A totLen of 30 leaves 17 payload bytes; anything under 13 fails here.
		if (readLen < 0) {
			Util3D.throwIOE("bad reading size");
		}

		if (readLen > Integer.MAX_VALUE) {
			Util3D.throwIOE("[LIMIT]too big section data");
		}
		if (uncLen > Integer.MAX_VALUE) {
			Util3D.throwIOE("[LIMIT]too big uncompressed data");
		}
		byte buf[] = new byte[readLen];

		if (readLen != 0) {
			is.readFully(buf, 0, readLen);
		}
		checksum = Loader.readInt(is);

		// Outside type-3 files, a section with an uncompressed size of 0 is read through and
		// marked as skip.
		if (!(fileType == 3 || uncLen != 0)) {
			iss = true;
			return;
		}

		if (comp == 1) {
			byte bufUnc[] = decomp(buf);
			// The decompressed length must match the declared uncLen exactly.
			if (uncLen != bufUnc.length) {
				Util3D.throwIOE("bad compressed size");
			}
			objs = bufUnc;
			compNum = 1;

		} else if (comp == 0) {
			if (readLen != uncLen) {
				Util3D.throwIOE("bad section uncompress size");
			}
			objs = buf;
		} else {
			Util3D.throwIOE("bad compressionScheme");
		}

		// The checksum covers the bytes as stored, compressed or not.
		orgObjs = buf;

		if (getChecksum() != _checksum(comp, orgObjs, totLen, uncLen)) {
			Util3D.throwIOE("bad checksum");
		}
	}

	private byte[] decomp(byte in[]) throws IOException {
		byte out[] = new byte[uncLen];
		_decompress(in, out);
		return out;
	}

	int getChecksum() {
		return checksum;
	}

	int getFileType() {
		return fileType;
	}

	boolean isFin() {
		return isf;
	}

	boolean isSkip() {
		return iss;
	}

	int getCompNum() {
		return compNum;
	}

	boolean isPNG() {
		return fileType == 2;
	}

	int getTotalLength() {
		return totLen + addLen;
	}

	int getUncLength() {
		return uncLen;
	}

	byte[] getRawData() {
		return objs;
	}

	byte[] getOrgData() {
		return orgObjs;
	}

	RawObject[] getRawObjects() {
		return rawObjs;
	}

	FileHeader getFileHeader() {
		return fhead;
	}

	void parse(int ftype) throws IOException {
		Vector v = new Vector();
		int tot = 0;

		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			bis = new ByteArrayInputStream(objs);
			dis = new DataInputStream(bis);

			int n = 0;

			// Records are read until their summed sizes reach the payload length; a record that
			// runs past the end fails in readFully.
			while (tot < objs.length) {
				RawObject obj = new RawObject(dis, (ftype == 3));
				tot += obj.getBinarySize();
				++n;
				v.addElement(obj);
			}
		} finally {
			try {
				bis.close();
			} catch (IOException e) {
			}

			try {
				dis.close();
			} catch (IOException e) {
			}
		}

		rawObjs = new RawObject[v.size()];
		for (int i = 0; i < rawObjs.length; ++i) {
			rawObjs[i] = (RawObject) v.elementAt(i);
		}
	}
}
