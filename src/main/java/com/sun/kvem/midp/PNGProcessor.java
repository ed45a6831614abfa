package com.sun.kvem.midp;

import com.sun.kvem.Device;
import com.sun.kvem.environment.Debug;

/**
 * This class provides methods to support PNG specific processing.
 * Currently we support three functions:
 * 1. isPNGImage - to check if an image is PNG type
 * 2. includesIEND - to check if the image data contains an "IEND" chunk
 * 3. remove tRNS - to remove any tRNS chunks before reaching the first "IDAT" chunks.
 */

class PNGProcessor {

    private static final Debug debug = Debug.create(PNGProcessor.class);

    /**
     * Fixed 8-byte PNG file signature; every chunk scan starts right after it.
     */
    private static byte[] PNGsig = {(byte) 0x89, 0x50, 0x4E, 0x47,
            0x0D, 0x0A, 0x1A, 0x0A};
    private static byte[] IDAT = {0x49, 0x44, 0x41, 0x54};
    private static byte[] IEND = {0x49, 0x45, 0x4E, 0x44};
    private static byte[] tRNS = {0x74, 0x52, 0x4E, 0x53};


    /**
     * Each chunk is a 4-byte big-endian data length, a 4-byte type name, the data and a 4-byte
     * CRC, so a chunk spans length + 12 bytes.
     */
    private final int sizeLen = 4;
    private final int nameLen = 4;
    private final int crcLen = 4;

    private static final String ENABLE_TRANSPARENCY =
        "enablePNGtransparency";

    /**
     * To check if the given byte array is a png image.
     * @param buf - The image data
     * @return true if the given byte array is a png image.
     */

    public boolean isPNGImage(byte[] buf) {

        if (buf.length < PNGsig.length) {
            return (false);
        }

        return (compare(buf, 0, PNGsig, 0, PNGsig.length));
    }

    /**
     * To check whether there is an IEND chunk in the image data.
     */

    public boolean includesIEND(byte[] buf, int val) {

        // val is the offset returned by remove_tRNS, where the image begins once a tRNS chunk was
        // cut out; it is 0 when nothing was removed.
        int pos = PNGsig.length + val;
        // Example: an IEND chunk has length 0, so chunkSize is 12; an IHDR with length 13 spans 25
        // bytes.
        int chunkSize;
        try {
            // The loop ends only on IEND or when an index runs past the array.
            while (true) {
                // The first 4 bytes indicate how long the chunk is.
                chunkSize = getInt(buf, pos) + sizeLen + 4 + crcLen;
                if (debug.level(2)) {
                    debug.println(2, "Found chunk {0}, size {1}",
                                  new String(buf, pos+sizeLen, nameLen),
                                  chunkSize);
                }

                if (compare(IEND, 0, buf, pos+sizeLen, nameLen)) {
                    debug.println(1, "IEND chunk found");
                    return (true);
                } 

                pos += chunkSize;
            }
        } catch (IndexOutOfBoundsException e) {
            // Just incase the image is corrupted and we try to access outside
            // the range of the given byte array.
            return (false);
        }
    }
    /**
     * Remove the tRNS chunk before reaching the IDAT chunk.
     * This is only needed when the CLDC/MIDP emulation does not support
     * transparency.
     *
     * Note: There can be image data after the IDAT chunk and we don't need
     *               to remove any tRNS following the IDAT chunk.
     */

    public int remove_tRNS(byte[] buf) {
        // Transparency stays on unless the device property is false; in that case the image is
        // left as is and offset 0 is returned.
        boolean transparency = Device.getBooleanProperty(ENABLE_TRANSPARENCY, true);

        if (transparency) {
            // Leave the image untouched
            return (0);
        }

        int pos = PNGsig.length;
        int chunkSize;
        
        try {
            while (true) {
                // The first 4 bytes indicate how long the chunk is.
                chunkSize = getInt(buf, pos) + sizeLen + 4 + crcLen;
                if (debug.level(2)) {
                    debug.println(2, "Found chunk {0}, size {1}",
                                  new String(buf, pos+sizeLen, nameLen),
                                   chunkSize);
                }

                // Only a tRNS met before the first IDAT is removed, and only the first one.
                if (compare(IDAT, 0, buf, pos+sizeLen, nameLen)) {
                    // We've reached the image/IDAT chunk
                    debug.println(1, "tRNS not found");
                    break;
                } else if (compare(tRNS, 0, buf, pos+sizeLen, nameLen)) {
                    // We have found a transparency chunk, we will need to
                    // remove it
                    System.arraycopy(buf, 0, buf, chunkSize, pos);
                    debug.println(1, "tRNS found and removed");
                    // The bytes before the tRNS chunk were shifted right by chunkSize over it, so
                    // the image now starts at offset chunkSize. E.g. tRNS at 33 with 6 data bytes:
                    // chunkSize 18, bytes 0..32 move to 18..50.
                    return (chunkSize);
                } else {
                    pos += chunkSize;
                }
            }

            return (0);

        } catch (IndexOutOfBoundsException e) {
            // Just incase the image is corrupted and we try to access outside
            // the range of the given byte array.
            return (0);
        }

    }

    /**
     * Reads a big-endian unsigned 32-bit value; masking with 0xff keeps negative bytes from
     * sign-extending. Bytes 00 00 00 0D give 13.
     */
    private static int getInt(byte[] b, int pos) {
        return (b[pos] & 0xff) << 24 | (b[pos + 1] & 0xff) << 16 |
            (b[pos + 2] & 0xff) << 8 | (b[pos + 3] & 0xff);
    }

    /**
     * No bounds checks: an out-of-range position throws, and both scanning loops catch that as
     * corrupt data.
     */
    protected static boolean compare(byte[] b1, int pos1,
                                     byte[] b2, int pos2, int len) {
        for (int i = 0; i < len; i++) {
            if (b1[pos1 + i] != b2[pos2 + i]) {
                return (false);
            }
        }

        return (true);
    }

}
