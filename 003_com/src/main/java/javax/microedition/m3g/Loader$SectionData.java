package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Vector;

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
			comp = is.readByte();
		} catch (EOFException eofe) {
			isf = true;
			return; // EOF
		}
		fileType = prefileType;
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
		int readLen = totLen - 4 - 1 - 4 - 4;
		if (readLen < 0) Util3D.throwIOE("bad reading size");
		if (readLen > Integer.MAX_VALUE)
			Util3D.throwIOE("[LIMIT]section data too big");
		if (uncLen > Integer.MAX_VALUE)
			Util3D.throwIOE("[LIMIT]uncompressed data too big");
		byte[] buf = new byte[readLen];
		if (readLen != 0) is.readFully(buf, 0, readLen);
		checksum = Loader.readInt(is);
		if (fileType != 3 && uncLen == 0) {
			iss = true;
			return;
		}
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
			for (int n = 0; tot < objs.length; n++) {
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
