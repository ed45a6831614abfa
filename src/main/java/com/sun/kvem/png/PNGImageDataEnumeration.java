/*
 * Yields each consecutive IDAT chunk's data as a length-bounded input stream; hasMoreElements
 * reads the next chunk header and nextElement wraps the data after it, so calls must alternate.
 */
package com.sun.kvem.png;

import com.sun.imageio.plugins.common.InputStreamAdapter;
import com.sun.imageio.plugins.common.SubImageInputStream;

import java.io.IOException;
import java.util.Enumeration;

import javax.imageio.stream.ImageInputStream;

/**
 * Enumerates the data of consecutive IDAT chunks as input streams.
 */
class PNGImageDataEnumeration implements Enumeration {
	private static final int IDAT_TYPE = 0x49444154; // "IDAT"
	boolean firstTime = true;

	ImageInputStream stream;

	int length;

	/**
	 * Expects the stream at the first chunk's length field; the second read skips its type.
	 */
	public PNGImageDataEnumeration(ImageInputStream stream) throws IOException {

		this.stream = stream;
		this.length = stream.readInt();
		stream.readInt(); 
	}

    public Object nextElement() {
        try {
            firstTime = false;
            ImageInputStream isa = new SubImageInputStream(stream, length);
            return new InputStreamAdapter(isa);
        } catch (IOException e) {
        }
        return null;
    }

	public boolean hasMoreElements() {
		if (firstTime) {
            return true;
        }
		
		try {
			// Assumes the previous element was read to its end, so the stream sits at this CRC.
			stream.readInt(); // crc
			length = stream.readInt();
			int id = stream.readInt();

			if (id != IDAT_TYPE)
                return false;
		} catch (IOException e) {
			return false;
		}
		return true;
	}
}
