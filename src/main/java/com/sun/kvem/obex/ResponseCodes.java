package com.sun.kvem.obex;

/**
 * Response code definitions specified in the
 * Javadoc for HeaderSet

 *
 */
public class ResponseCodes {

    /**
     * Success codes fall in the 0xA0 to 0xA6 range, following HTTP's 2xx codes with the high bit
     * set.
     */
    public final static int OBEX_HTTP_OK = 0xA0;                    // OK, success
    public final static int OBEX_HTTP_CREATED = 0xA1;               // Created, new object created
    public final static int OBEX_HTTP_ACCEPTED = 0xA2;              // Accepted
    public final static int OBEX_HTTP_NOT_AUTHORITATIVE = 0xA3;     // Non-Authoritative Information, information in HeaderSet is not the definitive set of headers available from the origin server
    public final static int OBEX_HTTP_NO_CONTENT = 0xA4;            // No Content, server has received and is performing the requested operation, but there is no new information to send
    public final static int OBEX_HTTP_RESET = 0xA5;                 // Reset Content
    public final static int OBEX_HTTP_PARTIAL = 0xA6;               // Partial Content, the server is delivering only part of the object because the client has sent a partial GET request
    /**
     * Redirection codes fall in the 0xB0 to 0xB5 range, the HTTP 3xx family.
     */
    public final static int OBEX_HTTP_MULT_CHOICE = 0xB0;           // Multiple Choices
    public final static int OBEX_HTTP_MOVED_PERM = 0xB1;            // Moved Permanently
    public final static int OBEX_HTTP_MOVED_TEMP = 0xB2;            // Moved Temporarily
    public final static int OBEX_HTTP_SEE_OTHER = 0xB3;             // See Other
    public final static int OBEX_HTTP_NOT_MODIFIED = 0xB4;          // Not Modified, if this response code is received, the body of the reply should have no data
    public final static int OBEX_HTTP_USE_PROXY = 0xB5;             // Use Proxy
    /**
     * Client error codes fall in the 0xC0 to 0xCF range, the HTTP 4xx family.
     */
    public final static int OBEX_HTTP_BAD_REQUEST = 0xC0;           // Bad Request, if sent on a Connect() request, this response code indicates that the version of OBEX or the feature set requested are not supported
    public final static int OBEX_HTTP_UNAUTHORIZED = 0xC1;          // Unauthorized
    public final static int OBEX_HTTP_PAYMENT_REQUIRED = 0xC2;      // Payment Required
    public final static int OBEX_HTTP_FORBIDDEN = 0xC3;             // Forbidden, operation was understood but management refuses to fulfill it
    public final static int OBEX_HTTP_NOT_FOUND = 0xC4;             // Not Found, server has not found anything matching the Name header
    public final static int OBEX_HTTP_BAD_METHOD = 0xC5;            // Method Not Allowed
    public final static int OBEX_HTTP_NOT_ACCEPTABLE = 0xC6;        // Not Acceptable
    public final static int OBEX_HTTP_PROXY_AUTH = 0xC7;            // Proxy Authentication Required
    public final static int OBEX_HTTP_TIMEOUT = 0xC8;               // Request Timed Out
    public final static int OBEX_HTTP_CONFLICT = 0xC9;              // Conflict
    public final static int OBEX_HTTP_GONE = 0xCA;                  // Gone
    public final static int OBEX_HTTP_LENGTH_REQUIRED = 0xCB;       // Length Required
    public final static int OBEX_HTTP_PRECON_FAILED = 0xCC;         // Precondition Failed
    public final static int OBEX_HTTP_ENTITY_TOO_LARGE = 0xCD;      // Requested Entity Too Large
    public final static int OBEX_HTTP_REQ_TOO_LARGE = 0xCE;         // Request URL Too Large
    public final static int OBEX_HTTP_UNSUPPORTED_TYPE = 0xCF;      // Unsupported Media Type
    /**
     * Server error codes fall in the 0xD0 to 0xD5 range, the HTTP 5xx family.
     */
    public final static int OBEX_HTTP_INTERNAL_ERROR = 0xD0;        // Internal Server Error
    public final static int OBEX_HTTP_NOT_IMPLEMENTED = 0xD1;       // Not Implemented, operation was not understood
    public final static int OBEX_HTTP_BAD_GATEWAY = 0xD2;           // Bad Gateway
    public final static int OBEX_HTTP_UNAVAILABLE = 0xD3;           // Service Unavailable
    public final static int OBEX_HTTP_GATEWAY_TIMEOUT = 0xD4;       // Gateway Timeout
    public final static int OBEX_HTTP_VERSION = 0xD5;               // HTTP Version Not Supported
    /**
     * Database codes fall in the 0xE0 range and have no HTTP counterpart.
     */
    public final static int OBEX_DATABASE_FULL = 0xE0;              // Database Full
    public final static int OBEX_DATABASE_LOCKED = 0xE1;            // Database Locked

    // Private
    private ResponseCodes() {}
}
