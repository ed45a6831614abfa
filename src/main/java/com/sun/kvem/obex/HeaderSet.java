package com.sun.kvem.obex;

import java.io.IOException;

/**
 *  The headers of an OBEX request or response.
 *
 *  This interface corresponds to the HeaderSet in
 *  the <code>javax.obex</code> package.
 */
public interface HeaderSet {

    /**
     * The top two bits of each ID give the value's encoding: 0x00 text, 0x40 bytes, 0x80 one byte,
     * 0xC0 four bytes. So LENGTH (0xC3) is a 4-byte value.
     */
    int NAME = 0x01;
    int TYPE = 0x42;
    int LENGTH = 0xC3;
    int TIME_ISO_8601 = 0x44;
    int TIME_4_BYTE = 0xC4;

    /**
     * Sets a header; a null value removes it. The value's class must fit the header ID: String
     * for text headers and TYPE, byte[] for byte sequences, Byte for 1-byte headers, Long for
     * 4-byte headers, Calendar for the time headers.
     */
    void setHeader(int headerID, Object headerValue);

    Object getHeader(int headerID) throws IOException;

    /** Returns the response code of a received response. */
    int getResponseCode() throws IOException;
}
