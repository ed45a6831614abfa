package com.sun.kvem.midp;

import com.sun.kvem.environment.ToolkitDirs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Class encapsulates the operation set necessary for reading
 * RMS db file.
 * If the file is not found, it is first copied there from the
 * default db in appDb.
 *
 */

public class RMSFile {
    
    /**
     * Opened read-only. All reads and seeks go through this handle.
     */
    private RandomAccessFile in;
    
    /**
     * Create an instance of RMSFile
     *
     * @param name file name
     */
    
    public RMSFile(String name) throws IOException {
        open(name);
    }
    
    /**
     * Method to set the current position in the file
     *
     * @param pos position to set read pointer
     */
    
    public void seek(int pos) throws IOException {
        in.seek(pos);
    }
    /**
     * Method to read bytes from the file into byte array
     *
     * @param buf array where to store the data
     */
    
        public int read(byte[] buf) throws IOException {
        // Returns the number of bytes actually read, which may be fewer than buf.length, or -1 at
        // end of file.
        return in.read(buf);
    }
    
    /**
     * Method to close the file
     *
     */
    
    public void close() throws IOException {
        in.close();
    }
    
    private void open(String name) throws IOException {
        File file = new File(name);
        // If the named file is missing, it is first filled with a copy of the default database
        // from APPDB. An existing file is never overwritten.
        if (!file.exists()) {
            copy(new File(ToolkitDirs.APPDB + RMS.DB_FILE_NAME),file);
        }
        in = new RandomAccessFile(file, "r");
    }
    
    private void copy(File in,File out) throws IOException {
        
        InputStream inStream = new FileInputStream(in);
        OutputStream outStream = new FileOutputStream(out);
        
        byte[] buffer = new byte[1024];
        
        int length;
        
        // read returns -1 at end of file, which ends the loop; a 1024-byte buffer never yields 0.
        while ( (length = inStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, length);
        }
        
        inStream.close();
        outStream.close();
        
    }
    
}
