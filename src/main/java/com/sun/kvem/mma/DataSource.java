package com.sun.kvem.mma;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.util.Random;

import javax.media.Duration;
import javax.media.Time;
import javax.media.protocol.ContentDescriptor;
import javax.media.protocol.FileTypeDescriptor;
import javax.media.protocol.PullDataSource;
import javax.media.protocol.PullSourceStream;
import javax.media.protocol.Seekable;

/**
 * Use a PullDataSource to hold data on-the-fly. This DataSource uses
 * a temporary file to save the incoming data. DataStream class
 * simulates several threads and read() operations on a single input
 * stream (this.in).
 * 
 */

public class DataSource extends PullDataSource {

    private String contentType;
    private long contentLength;
    /**
     * There is exactly one stream. After close() slot 0 is null, so getStreams then returns an
     * array holding null.
     */
    private DataStream[] streams = new DataStream[1];
    private static Random random = new Random();
    private static String tempPrefix;
    private File file;
    private String extension;
    
    
    /**
     * Create a DataSource from the parameters passed. An
     * IOException is thrown if the temporary file backing the
     * stream cannot be created. Additional information on
     * parameters is available in the JMF API.
     *
     * @param in input stream associated with the new data source
     * @param contentType String indicating a MIME type
     * @param contentLength the length of the content of the data source
     * @param bufferSize size of the buffer used to read the input stream
     * @param extension extension of the temporary file, without the dot
     */
    
    DataSource(InputStream in, String contentType, long contentLength, 
	       int bufferSize, String extension) throws IOException {
	// Stored in JMF package-name form, so "video/mpeg" becomes "video.mpeg".
	this.contentType = ContentDescriptor.mimeTypeToPackageName(contentType);
	this.contentLength = contentLength;
	// The caller passes the extension without the dot, so "mpeg" becomes the temp file suffix
	// ".mpeg".
	this.extension = "." + extension;
	// Building the stream creates the temp file and starts the reader thread, and sets this.file
	// as a side effect. getFileName depends on that.
	streams[0] = new DataStream(in, bufferSize);
    }
    

    /**
     * Get a String holding the absolute file name. Typically, this is
     * a temporary file...
     *
     * @return String holding absolute file name
     */
    String getFileName() {
	// file is set by the DataStream constructor and set to null by cleanup when that constructor
	// fails.
	return file.getAbsolutePath();
    }


    /**
     * Return an array of DataStream objects as PullSourceStream's. At 
     * this point, there is only one DataStream.
     *
     * @return array of DataStream objects
     */
    public PullSourceStream[] getStreams() {
	return streams;
    }

    /**
     * Wait until all data has been cached to the temporary file.
     * It is useful to know if/when file caching is complete
     *
     */
    void waitUntilDataAvailable() {
	// Blocks until the reader thread marks the stream cached. Later calls return at once.
	streams[0].waitUntilDataAvailable();
    }

    /**
     * Return the duration of the data source
     *
     * @return the duration of the data source
     */
    public Time getDuration() {
	// The media length is not known while data is still arriving, so the duration is reported as
	// unbounded.
	return Duration.DURATION_UNBOUNDED;
    }


    /**
     * Start the data source. Do nothing.
     *
     * @exception IOException 
     */
    public void start() throws IOException {
    }

    /**
     * Stop the data source. Do nothing.
     *
     * @exception IOException 
     */

    public void stop() throws IOException {
    }
    

    /**
     * Connect to the data source. Do nothing.
     *
     * @exception IOException 
     */

    public void connect() throws IOException {
    }
    

    /**
     * Disconnect from the data source. Do nothing.
     */

    public void disconnect() {
    }


    /**
     * Obtain the content type of this DataSource.
     *
     * @return contentType
     */
    public String getContentType() {
	return contentType;
    }


    /**
     * Obtain the controls for this DataSource. This is an empty array,
     * as there are no current controls for this type of DataSource
     *
     * @return empty array
     */
    public Object[] getControls() {
	return new Object[0];
    }


    /**
     * Obtain a specific control for the DataSource. Null is returned, 
     * as there are no controls for this DataSource.
     *
     * @return null
     */

    public Object getControl(String controlName) {
	return null;
    }
	

    /**
     * Return the prefix of the temporary file, made unique with a
     * random number.
     * @return string prefix for temporary files
     */
    private String getTempFileName() {
	// nextInt may be negative, giving a prefix such as "mmawtk_-42". createTempFile adds its own
	// unique part as well.
	return "mmawtk" + "_" + random.nextInt();
    }


    /**
     * Close the file and the thread associated to this data source
     */
    void close() {
	// The null check makes a second close do nothing.
	if (streams[0] != null) {
	    streams[0].close();
	    streams[0] = null;
	}
    }


    /**
     * Define the stream associated to a given data source. 
     * Save the data source input stream to a file.
     * In this implementation, a temporary file is used in conjunction 
     * with a reader thread to live to the JMF philosophy of on-the-fly 
     * stream reading.
     */

    public final class DataStream implements PullSourceStream, Seekable, Runnable {
	
	/** Input stream */
	private InputStream in;
	/**
	 * waiting is true only while seek or canSeek is blocked for data, so write notifies only then.
	 */
	private int port;
	private boolean waiting = false;
	
	/** RandomAccessFile to save the in onto disk */
	private RandomAccessFile raf;
	
	private int totalRead = 0;
	
	
	/** Read pointer, for playback */
	private long readPos = 0;
	/** Write pointer, for ...writing */
	private long writePos = 0;

	/** When cached is true, no more data will be written to the temporary file */
	private boolean cached = false;
	
	/**
	 * Reused for every read from in, so each chunk is at most bufferSize bytes.
	 */
	private byte[] data;
	
	/**
	 * Start a stream, and create a reader thread. An IOException is thrown
	 * if the temporary file cannot be created.
	 *
	 * @param in input stream to save
	 */
	
	DataStream(InputStream in, int bufferSize) throws IOException {
		this.in = in;
		data = new byte[bufferSize];
		try {
			// For on-the-fly purpose, the temp file must be deleted at exit
			file = File.createTempFile(getTempFileName(),extension);
			file.deleteOnExit();
			
			raf = new RandomAccessFile(file, "rw");
			// Read media parts from the input stream and write them to raf
			new Thread(this).setPriority(Thread.MAX_PRIORITY);
			// This thread runs run(), which copies in into raf until the end of input or
			// contentLength.
			new Thread(this).start();
		} catch (Exception e) {
		    System.err.println(e.getMessage());
			// Closes raf and drops file so a failed source holds no open handle.
			cleanup();
			throw new IOException("Unable to create input stream for PullDataSource");
		}
	}

	
	public ContentDescriptor getContentDescriptor() {
	    return new FileTypeDescriptor(contentType);
	}


	public long getContentLength() {
	    return contentLength;
	}


	/**
	 * Always false. The end is reported by read returning -1 instead.
	 */
	public boolean endOfStream() {
	    return false;
	}
	
	
	public boolean willReadBlock() {
	    return false;
	}

	public Object[] getControls() {
	    return new Object[0];
	}

	public Object getControl(String type) {
		return null;
	}


	/**
	 * Read data on the fly and write it to the local temporary video file
	 * The thread is active as long as there is data to be read. When all
	 * data has been read, mark the stream as cached and notify the waiters.
	 */

	public void run () {
	    try {
		while (true) {
		    // in becomes null only through close. The thread then exits without setting cached.
		    if (in == null) {
			return;
		    }
		    int count = 0;
		    try{
			count = in.read(data);
		    } catch (SocketTimeoutException e) {
			// A timeout counts as zero bytes, which ends copying just like the end of input.
			count = 0;
		    }
		    if (count <= 0) {
			    break;
		    }
		    write(data, 0, count);
		    totalRead += count;
		    // Copying stops once contentLength bytes have arrived. With a contentLength of 0 or
		    // less it stops after the first chunk.
		    if (totalRead >= contentLength) {
		    	break;
		    }
		}
	    
		// cached and the reopening of raf change together under the lock. Waiters poll or time out,
		// so a missed notify only delays them.
		synchronized(this) {
		    cached = true;
		    try {
			if (raf != null) {
			    raf.close();
			    raf = new RandomAccessFile(file, "r");
			}
		    } catch (IOException e) {}
		    notify();
		}
	    } catch (IOException e) {
		synchronized(this) {
		    cached = true;
		    notify();
		}
	    }
	}
	
	void waitUntilDataAvailable() {
	    synchronized(this) {
		while (!cached) {
		    try {
		    	wait(250);
		    }
		    catch (InterruptedException e) {
		    }
		}
	    }
	}
	
	
	/**
	 * Read from saved file through a RandomAccessFile
	 *
	 * @param buffer byte array to read data into
	 * @param offset offset of buffer to start reading at
	 * @param length length of data to be read
	 * @exception IOException 
	 * @return Number of data bytes read
	 */

	public synchronized int read(byte buffer[], int offset, int length) throws IOException {
		// The reader and the writer share raf's file pointer, so each call seeks to its own
		// position first.
		raf.seek(readPos);
	    int left = length;
	    while (left > 0) {
		int read = raf.read(buffer, offset, left);
		if (read == -1) {
		    // -1 only when nothing was read. For example, asking for 100 bytes with 40 left
		    // returns 40.
		    return left == length ? -1 : (length - left);
		}
		readPos += read;
		left -= read;
		offset += read;
	    }
	    
	    return length;
	}


	/**
	 * Append data on-the-fly to the arbitrary named temporary file.
	 *
	 * @param buffer byte array to write
	 * @param offset offset of buffer to start writing from
	 * @param length length of data to be written
	 * @return Operation status
	 */
	 
	private synchronized boolean write(byte buffer[], int offset, int length) {
		try {
			// Seeks back to the append point because read may have moved the shared pointer.
			raf.seek(writePos);
			raf.write(buffer, offset, length);
		    writePos += length;
		    if (waiting) { // Player waits for data
		    	notify(); 
		    }
		    return true;
		} catch (IOException e) {
		    return false;
		}
	}

	/**
	 * Player's cache is empty, and wants to know if the required offset
	 * is reachable.
	 * 
	 * @param seek required location in the stream
	 * @return readPos and current location in the stream

	 */

	public synchronized long canSeek(long seek) {
		try {
			// Each 1 s wait rechecks writePos even if no write notifies.
			while (seek >= writePos && !cached) {
				waiting = true;
				try {
					wait(1000);
				} catch (InterruptedException ie) {}
			}
			waiting = false;
			raf.seek(seek); 
			readPos = seek;
		} catch (IOException e) {}
		// Unchanged if the seek on raf failed.
		return readPos;
	}


	/**
	 * Move the read pointer, waiting until the data at the required
	 * location has arrived.
	 *
	 * @param seek required location in the stream
	 * @return long Position of the seek pointer
	 */

	public synchronized long seek(long seek) {
		try {
			// All data from the net has arrived AND player wants to start from the end.
			if (cached && seek >= writePos) { 
				raf.seek(writePos);
				return writePos;
			}
			// The loop leaves by break when data at seek exists, or when caching finishes with
			// seek still beyond the data.
			do {
				if (seek < writePos) {
					waiting = false;
					raf.seek(seek); 
					readPos = seek;
					break;
				} else {
					waiting = true;
					try {
						wait(1000); 
					} catch (InterruptedException ie) {}
				}
			} while (!cached || seek < writePos);
			// True only after the break, meaning readPos now equals seek.
			if (!cached || seek < writePos) { 
				return readPos;
			}
			// Reached when caching finished while waiting and seek is at or past the end.
			raf.seek(writePos);
			return writePos;
		} catch (IOException e) {}
		return readPos;
	}


    /**
	 * Retrieve the current seek pointer
	 * 
	 * @return long Position of the seek pointer
	 */
	public synchronized long tell() {
		return readPos;
	}

	/** Is stream seekable? */
	public boolean isRandomAccess() {
		return true;
	}
	
	/**
	 * Close the current temporary file and drop the reference to it.
	 *
	 */
	 
	private void cleanup() {
		try {
		    if (raf != null) {
				raf.close();
				raf = null;
		    }
		} catch (IOException e) {}
		file = null;
	}
	
	/**
	 * Close and delete the current temporary file.
	 *
	 */
	 private void close() {
		 try {
			 if (raf != null) {
				 raf.close();
			 }
		 } catch (IOException e) {}
		 if (file != null) {
			 file.delete();
		 }
		 try{
			 if (in != null) {
				 in.close();
				 in = null;
			 }
		 } catch (IOException e) {}
	 }
    }
}
