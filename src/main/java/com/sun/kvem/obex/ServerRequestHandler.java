package com.sun.kvem.obex;

/**
 *  The callbacks of an OBEX server: one method per request, each answering with a response
 *  code. A request that a subclass does not handle is answered as the defaults below do.
 *
 *  This class corresponds to the ServerRequestHandler in
 *  the <code>javax.obex</code> package.
 */
public class ServerRequestHandler {

    /**
     * Protected, so handlers are created only through subclasses.
     */
    protected ServerRequestHandler() {
    }

    /**
     * By default every connection is accepted.
     */
    public int onConnect(HeaderSet request, HeaderSet reply) {
        return ResponseCodes.OBEX_HTTP_OK;
    }

    public void onDisconnect(HeaderSet request, HeaderSet reply) {
    }

    /**
     * Set path, delete, put and get are refused as not implemented until a subclass overrides
     * them.
     */
    public int onSetPath(HeaderSet request, HeaderSet reply, boolean backup,
                         boolean create) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public int onDelete(HeaderSet request, HeaderSet reply) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public int onPut(Operation op) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }

    public int onGet(Operation op) {
        return ResponseCodes.OBEX_HTTP_NOT_IMPLEMENTED;
    }
}
