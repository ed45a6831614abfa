package com.sun.kvem.midp;

/**
 * Pre-processor for JPEG images. This class allows to determine
 * if the image is JPEG image.  
 */
class JPEGProcessor {

    private static byte[] JPEGsig = {
	(byte)0xff, (byte)0xd8
    };


    /**
     * Checks if image is JPEG image.
     * @param rawData array of the image bytes
     * @return true if the data starts with the JPEG signature, 
     * false otherwise
     */
    public boolean isJPEGImage(byte[] rawData) {
	// Data shorter than four bytes is rejected, even though only the first two bytes are compared.
	if (rawData.length < JPEGsig.length + 2) {
	    return false;
	}
	return PNGProcessor.compare(rawData, 0, JPEGsig, 0, JPEGsig.length);
    }

}
