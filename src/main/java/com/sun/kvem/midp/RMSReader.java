package com.sun.kvem.midp;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * This class can be used to read records from DB file like RMS reader
 *
 */

public class RMSReader {
    
    /**
     * Read once in open and never refreshed, so the record count and data size reflect the file as
     * it was when opened.
     */
    byte[] dbHeader = new byte[RMS.DB_HEADER_SIZE]; //db header
    private RMSFile dbFile;
    
    /**
     * Create an instance of RMSReader
     *
     * @param path file name
     */
    
    public RMSReader(String path) throws IOException {
        open(path);
    }
    
    /**
     * Close the file
     *
     */
    
    public void close() {
        try {
            dbFile.close();
        } catch (IOException e) {
        }
    }
    /**
     * Get the number of records from the file as int
     *
     * @return int
     */
        public int getNumRecords() {
        return getInt(dbHeader, RMS.RS3_NUM_LIVE);
    }
    
    
    /** Get all the records from the file as byte array list.
     * @param list holds the resulting records, if null new list is created
     * @return List with records
     */    
    public List getRecords(List list) {
        int numRecords;
        
        List records;
        if (list == null) {
            records = new Vector();
        } else {
            records = list;
            records.clear();
        }
        
        numRecords = getNumRecords();
        
        int[] recordIds = new int[numRecords];
        byte[] recHdrBuf = new byte[RMS.BLOCK_HEADER_SIZE];
        // The first record block starts right after the 40-byte database header.
        int pos = RMS.DB_HEADER_SIZE;
        int nextBlockSize = 0, recId, recLen, i = 0;
        
        int dbFileSize = getSize();
        
        // The scan stops at the live-record count or at the end of the payload, whichever comes
        // first.
        while (i < numRecords && pos < dbFileSize) {
            // read the next record header
            try {
                // nextBlockSize is 0 on the first pass, so the first header is read at offset 40.
                pos += nextBlockSize;
                
                // Seek to the block record header for this record.
                dbFile.seek(pos);
                
                // Read the block header.
                if (dbFile.read(recHdrBuf) != RMS.BLOCK_HEADER_SIZE) {
                    // A short header read ends the scan and returns the records collected so far.
                    return records;
                }
                
                // Read the block header fields.
                recLen = getInt(recHdrBuf, 4);
                
                // End reached
                if (recLen == 0) {
                    // A zero payload length is treated as the end of the data.
                    break;
                }
                
                byte[] record = new byte[recLen];
                dbFile.read(record);
                records.add(record);
                
            } catch (IOException e) {
                return records;
            }
            
            recId = getInt(recHdrBuf, 0);
            
            // Blocks whose id is not positive still add their payload to the list, but they do not
            // count toward numRecords.
            if (recId > 0) {
                recordIds[i++] = recId;
            }
            
            // The next block starts after this block's header, payload and padding.
            nextBlockSize = calculateBlockSize(getInt(recHdrBuf, 4));
            
        }
        
        return records;
    }
    
    private int getSize() {
        // The expected file length: the 40-byte header plus the payload size from the header.
        return RMS.DB_HEADER_SIZE + getInt(dbHeader, RMS.RS6_DATA_SIZE);
    }
    private void open(String path) throws IOException {
        dbFile = new RMSFile(path);
        dbFile.read(dbHeader);
    }
    
    /**
     * Reads 4 bytes big-endian; for example, bytes 00 00 01 02 give 258.
     */
    private int getInt(byte[] buf, int offset) {
        int val;
        
        val  = (buf[offset++] & 0xff) << 24;
        val |= (buf[offset++] & 0xff) << 16;
        val |= (buf[offset++] & 0xff) << 8;
        val |= (buf[offset++] & 0xff);
        
        return val;
    }
    
    
    /**
     * Payloads are padded to a multiple of 8. A payload of 13 gives mod 5, pad 3, block 8 + 13 + 3
     * = 24; a payload of 16 gives a block of 24.
     */
    private int calculateBlockSize(int payloadSize) {        
        int mod = payloadSize % RMS.BLOCK_HEADER_SIZE;
        
        if (mod == 0) {
          return payloadSize + RMS.BLOCK_HEADER_SIZE;
        }

        int pad = RMS.BLOCK_HEADER_SIZE - mod;
        // Determine the size of the entire block record.
        return payloadSize + pad + RMS.BLOCK_HEADER_SIZE;
   }
   
}
