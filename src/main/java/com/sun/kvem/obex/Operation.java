package com.sun.kvem.obex;

import java.io.IOException;

import javax.microedition.io.ContentConnection;

/**
 *  An Operation represents an active OBEX operation.
 *
 *  This interface corresponds to the Operation in
 *  the <code>javax.obex</code> package.
 *
 */
public interface Operation extends ContentConnection {

    // Public API
    void abort() throws IOException;
    HeaderSet getReceivedHeaders() throws IOException;
    /**
     * Headers may be sent while the operation is still active, before the response is read.
     */
    void sendHeaders(HeaderSet headers) throws IOException;
    int getResponseCode() throws IOException;
}
