/*
 * Index color model whose getDataElement packs unnormalized components into one ARGB value. It
 * then asks getDataElements for the matching palette index and returns that index as an int.
 */
package com.sun.kvem;

import java.awt.image.DataBuffer;
import java.awt.image.IndexColorModel;

/*
 * Customize ICM. 
 *
 */
public class KvemIndexColorModel extends IndexColorModel {
	
	public KvemIndexColorModel(int bits,
			                   int size,
			                   byte[] r,
			                   byte[] g,
			                   byte[] b)
	{
		super(bits, size, r, g, b);
	}

	public int getDataElement(int[] comp, int offset) {
		// Each component is taken as 8 bits, in red, green, blue order, with alpha at offset+3.
		// For example, {255,0,0} packs to 0x00FF0000, and without alpha it becomes 0xFFFF0000.
		int rgb = ((comp[offset+0] << 16) |
			   (comp[offset+1] << 8) |
			   (comp[offset+2]));
		if (hasAlpha()) {
		    rgb |= (comp[offset+3]<<24);
		} else {
		    // Without an alpha channel the pixel is treated as fully opaque.
		    rgb |= 0xff000000;
		}
		Object pixel = getDataElements(rgb, null);
		int datum;
		// Masking keeps byte and short indices unsigned, so index 200 stays 200 rather than -56.
		switch (transferType) {
		case DataBuffer.TYPE_BYTE:
		    datum = ((byte[])pixel)[0]&0xFF;
		    break;
		case DataBuffer.TYPE_USHORT:
		    datum = ((short[])pixel)[0]&0xFFFF;
		    break;
		case DataBuffer.TYPE_INT:
		    datum = ((int[])pixel)[0];
		    break;
		default:
		    throw new UnsupportedOperationException("This method has not been "+
				"implemented for transferType " + transferType);
		}

		return datum;
	}
	
}
