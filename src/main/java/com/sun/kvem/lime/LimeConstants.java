/*
 * Shared protocol constants; the type numbers identify data handlers on the wire.
 */
package com.sun.kvem.lime;

public interface LimeConstants
{
    public static final String COMMAND_PORT = "COMMAND_PORT";
    public static final String EVENT_PORT = "EVENT_PORT";

    public static final String TRACE_FLAG = "LIME_TRACE";

    public static final int LOOKUP  = 1;
    public static final int COMMAND = 2;
    
    public static final int TYPE_VOID   = 0x0;
    public static final int TYPE_BYTE   = 0x1;
    public static final int TYPE_SHORT  = 0x2;
    public static final int TYPE_INT    = 0x3;
    public static final int TYPE_LONG   = 0x4;
    public static final int TYPE_CHAR   = 0x5;
    public static final int TYPE_BOOLEAN= 0x6;
    public static final int TYPE_FLOAT  = 0x7;
    public static final int TYPE_DOUBLE = 0x8;
    public static final int TYPE_STRING = 0x9;
    /**
     * A flag bit ORed onto an element type for arrays, so int arrays use 0x13.
     */
    public static final int TYPE_ARRAY  = 0x10;
    
    /**
     * All bits set, which is -1 as an int; ArrayHandler writes it in place of a length for a null
     * array.
     */
    public static final int NULL        = 0xFFFFFFFF;
}
