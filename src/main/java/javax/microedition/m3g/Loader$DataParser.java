/*
 * Drives the loading of a scene from a URI or a byte array, reading it section by section, handing
 * object sections to native parsing and turning the native root pointers into Object3D instances.
 * The uris stack holds the chain of open URIs: its top is the referrer for relative names, and a
 * name that UtilProf.isNestURI flags against it is rejected. External-reference sections cause
 * recursive load() calls, counted by nest, whose root pointers are registered natively before the
 * first object chunk of the referring file is parsed. The outer stream is closed during those
 * nested loads and reopened afterwards.
 */
package javax.microedition.m3g;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

class DataParser {
	private Hashtable allObj = new Hashtable();
	private int count;
	private ConnectionURI cURI = new ConnectionURI();
	private Stack uris = new Stack();
	private int nest;
	private Vector totObj;

	Vector getCreatedObjects() {
		// totObj is assigned only when a top-level load() leaves through an exception; otherwise
		// an empty Vector is returned.
		return (totObj == null) ? new Vector() : totObj;
	}

	int parseObjChunk(byte bin[], int csum, int fileType) throws IOException {
		// An empty chunk is skipped without a native call, except in type-3 files.
		if (bin.length == 0 && fileType != 3) {
			return 0;
		}

		int ret = _parseObjChunk(bin, csum);
		switch (ret) {
		case -1:
			Util3D.throwIOE("error in native parseObjChunk proc.");
			break;
		case -2:
			Util3D.throwIOE("[LIMIT]too many section objects.");
			break;
		}
		return ret;
	}

	Object3D[] getRootObjs(boolean isErr, boolean isLast) throws IOException {
		// The native side fills at most this many pointers; -2 reports an overflow, -3 an empty
		// result, 0 an error here.
		int ptrs[] = new int[1024];
		int ret = _getRootObjs(ptrs);
		switch (ret) {
		case -1:
			Util3D.throwIOE("error in native get-roots proc.");
			break;
		case 0:
			Util3D.throwIOE("not exist root objects.");
			break;
		case -2:
			Util3D.throwIOE("[LIMIT]too many root objects.");
			break;
		case -3:
			return new Object3D[0];
		}
		Object3D ary[] = new Object3D[ret];
		for (int i = 0; i < ret; ++i) {
			int ptr = ptrs[i];
			if (ptr == 0) {
				Util3D.throwIOE("bad native pointer");
			}
			Object3D obj = Util3D.getObj(ptr, false);
			ary[i] = obj;
		}
		return ary;
	}

	void closeURI() {
		cURI.close();
	}

	InputStream openURI(String name) throws IOException {
		// The name is pushed here; each caller must pop it once the stream is finished with.
		++count;
		name = name.trim();
		if (UtilProf.isNestURI(uris, name)) {
			Util3D.throwIOE("nesting URI");
		}
		// The referrer is read before the push, so it is the URI that contained this reference.
		String u = (uris.size() == 0) ? null : (String) uris.lastElement();
		uris.push(name);
		return cURI.connect(name, u);
	}

	Object3D[] finish(Vector v, boolean isErr, boolean isLast) throws IOException {
		return getRootObjs(isErr, isLast);
	}

	Vector start(String name) throws IOException {
		InputStream is = openURI(name);
		if (is == null) {
			Util3D.throwIOE("can not create Connector");
		}
		try {
			return load(is, name);
		} finally {
			closeURI();
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	Vector start(byte data[], int offset) throws IOException {
		InputStream is = null;
		try {
			is = new ByteArrayInputStream(data, offset, data.length - offset);
			return load(is, null);
		} finally {
			closeURI();
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Collects the native handle p of each Object3D in the Vector, in order.
	 */
	private int[] getHist(Vector v) {
		int len = v.size();
		int ps[] = new int[len];
		for (int i = 0; i < len; ++i) {
			Object3D o = (Object3D) v.elementAt(i);
			ps[i] = o.p;
		}
		return ps;
	}

	Vector load(InputStream ais, String name) throws IOException, OutOfMemoryError {
		Vector now = new Vector();
		Vector refPointers = new Vector();
		boolean isParse = false;
		int fileType = 0;

		DataInputStream is;
		if (ais instanceof DataInputStream) {
			is = (DataInputStream) ais;
		} else {
			is = new DataInputStream(ais);
		}

		FileHeader fhead = null;
		int binPos = 0;

		try {
			int secNum = 0;
			while (true) {
				if (fhead != null) {
					// Reading ends once the summed section sizes reach the header's total size, or
					// earlier at end of stream.
					if (binPos == fhead.getTotalSize()) {
						break;
					}
					if (binPos > fhead.getTotalSize()) {
						Util3D.throwIOE("data size over");
					}
					if (binPos > Integer.MAX_VALUE) {
						Util3D.throwIOE("[LIMIT]too big data size");
					}
				}

				SectionData sec = null;
				// Sections flagged as skip have already been fully consumed, so the next one is
				// read straight away.
				while (true) {
					sec = new SectionData(fileType, is);
					if (!sec.isSkip()) {
						break; // not skip
					}
				}

				if (sec.isFin()) {
					break;
				}

				// A PNG stream is a single image: it is wrapped in an Image2D, registered
				// natively, and loading stops.
				if (sec.isPNG()) {
					byte b[] = sec.getRawData();
					Object img = UtilProf.createImageObject(b);
					if (img == null) {
						Util3D.throwIOE("can not create PNG-image obj");
					}
					Image2D png = new Image2D(99, img);
					Object3D.ref(png.p);
					_doCreateObject(png.p);
					png = null;
					System.gc();
					break;
				}

				if (secNum == 0) {
					// The first section decides the file type used to parse every later section.
					fileType = sec.getFileType();
				}

				sec.parse(fileType);
				// For example, a first section with totLen 30 read after an 11-byte identifier
				// adds 30 + 12 = 42.
				binPos += sec.getTotalLength();

				// The first section must hold exactly one header object, and it is parsed into
				// fhead.
				if (secNum == 0) {
					RawObject rAry[] = sec.getRawObjects();
					if (rAry.length != 1) {
						Util3D.throwIOE("bad header section");
					}
					if (!rAry[0].isHeader()) {
						Util3D.throwIOE("no header object");
					}

					ByteArrayInputStream bis = new ByteArrayInputStream(rAry[0].getData());
					try {
						fhead = new FileHeader(new DataInputStream(bis));
					} finally {
						try {
							bis.close();
						} catch (IOException e) {
						}
					}
				} else if (secNum == 1 && fhead.isHasExRef()) {

					// For a URI source, the outer stream is closed while nested files load;
					// byte-array input stays open.
					if (name != null) {
						try {
							is.close();
						} catch (IOException e) {
						}

						try {
							ais.close();
						} catch (IOException e) {
						}
					}

					RawObject rAry[] = sec.getRawObjects();
					for (int i = 0; i < rAry.length; ++i) {
						RawObject ro = rAry[i];

						String uri = ro.getExRefURI();
						if (uri == null) {
							Util3D.throwIOE("no URI string/not UTF-8");
						}

						InputStream lu = openURI(uri);
						if (lu == null) {
							Util3D.throwIOE("can not create Connector(nest)");
						}

						try {
							// nest is decremented here only when the nested load succeeds; on
							// failure, load's own finally adjusts it.
							++nest;
							_purgeGarbage();
							Object3D roots[] = null;
							load(lu, uri);
							// Root pointers of each nested file are kept so they can be registered
							// before this file's objects are parsed.
							int ptrs[] = new int[1024];
							int ret = _getRootObjs(ptrs);
							for (int ii = 0; ii < ret; ++ii) {
								refPointers.addElement(new Integer(ptrs[ii]));
							}
							--nest;
						} finally {
							uris.pop();
							closeURI();
							try {
								lu.close();
							} catch (IOException e) {
							}
						}
					}

					// reopen the outer stream and skip the sections already read
					if (name != null) {
						// The outer name is popped before openURI pushes it again, so it does not
						// test against itself and its referrer stays the parent.
						uris.pop();
						is = new DataInputStream(openURI(name));
						if (is == null) {
							Util3D.throwIOE("can not create Connector");
						}
						// The reopened stream is advanced byte by byte past the sections already
						// read.
						for (int t = 0; t < binPos; ++t) {
							int r = is.read();
							if (r == -1) {
								Util3D.throwIOE("can not skip byte");
							}
						}
					}
				} else {
					byte bin[] = sec.getRawData();
					int csum = sec.getChecksum();

					// Done once, before the first object chunk: garbage is purged and the root
					// pointers of referenced files are created natively.
					if (!isParse) {
						_purgeGarbage();
						int length = refPointers.size();
						for (int i = 0; i < length; ++i) {
							int p = ((Integer) refPointers.elementAt(i)).intValue();
							_doCreateObject(p);
						}
						isParse = true;
					}

					int retlen = parseObjChunk(bin, csum, fileType);

					if (retlen > 0) {
						// For example, with 3 raw objects and 2 referenced roots, temp is 4, so a
						// retlen of 4 fails and 5 passes.
						int temp = sec.getRawObjects().length - 1;
						temp += refPointers.size();
						if (temp >= retlen) {
							Util3D.throwEx(3, "extra userObject");
						}
					}
				}

				++secNum;
			}

			Vector ans = now;
			now = null;
			return ans;
		} finally {
			if (now != null) {
				if (nest == 0) {
					totObj = now;
				}
				--nest;
			}
		}
	}

}
