package com.sun.kvem.midp;

/**
 * This interface collects the data regarding RMS structure
 */
public
interface RMS {
    
    /**
     * Byte offsets of the fields in the database header. Multi-byte values are read big-endian;
     * the signature takes bytes 0 to 7.
     */
    int RS0_SIGNATURE           = 0;  // signature
    int RS1_AUTHMODE            = 8;  // uint32 authMode
    int RS2_NEXT_ID             = 12; // uint32 nextID (record id allocator)
    int RS3_NUM_LIVE            = 16; // uint32 numLiveRecords
    int RS4_VERSION             = 20; // uint32 version
    int RS5_LAST_MODIFIED       = 24; // int64 lastModified
    int RS6_DATA_SIZE           = 32; // uint32 size of payload
    int RS7_FREE_SIZE           = 36; // uint32 size of free space
    int DB_HEADER_SIZE          = 40; // total db header size
    
    /**
     * Every record block starts with these 8 bytes: a 4-byte id, then a 4-byte payload length.
     */
    int BLOCK_HEADER_SIZE       = 8; // (int32 id, int32 payLoad size), ...
    String DB_FILE_NAME = "internalpaytrans.db";
    
}
