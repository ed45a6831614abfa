package com.sun.kvem.global;

import com.sun.kvem.util.ToolkitResources;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 *  This class helps to read and write the binary TWF files used by the Wireless Toolkit.
 *  A TWF file contains a header and a set of resources
 *  Header: (bytes)
 *  signature   : 4  (0xee4d49 followed by a version byte, only 0x10 supported for now)
 *  index_size  : 4  (size of all entries in this index (not resources) in bytes
 *                    - this includes resource count + 1)
 *  entry       : (long: 64 bits)
 *  	resource id	: 4 bytes (32 bits) (MSB)
 *  	type		: 1 byte (next 8 bits)
 *  	offset      : 3 bytes (next 24 bits)
 *  
 */
public class ResourceFile {
	/**
	 * Version bytes accepted by Header.isSignatureValid; only the fourth signature byte is checked
	 * against this list.
	 */
	protected byte[] supportedVersions = new byte[] { 0x10 };

	/**
	 * Only the top three bytes form the signature; the low byte is left zero so the version can be
	 * added in.
	 */
	static final int SIGNATURE = 0xee4d4900;
	static final int VERSION = 0x10;
	/**
	 * Only the top bit is set, which marks the sentinel entry written after the last resource.
	 */
	static final long ENDTAG = 1L<<63;
	
	// Not used at the moment
	private boolean locked = false;
		
	protected File file;
	protected List resources;
	protected List toDelete;

	// Used to keep track of offset while reading or writing a resource file
	private int lastOffset = 0;

	/**
	 * The list is synchronized because the progress updates from read and write run on the event
	 * thread.
	 */
	public ResourceFile(File file) {
		this.file = file;
		resources = Collections.synchronizedList(new ArrayList(50));
	}

	/**
	 * The file gets only the header and the sentinel: 4 + 4 + 8 = 16 bytes. Returns null if it
	 * can't be written.
	 */
	public static ResourceFile createEmpty(File file) {
		ResourceFile resFile = new ResourceFile(file);
		resFile.setResources(new ManagedResource[]{});
		try{
			resFile.write(null);
		}catch(IOException ioex) {
			ioex.printStackTrace();
			return null;
		}
		return resFile;
	}
	
	/**
	 * Validation runs over the whole array first, so either all resources are appended or none
	 * are. Existing ones are kept, not replaced.
	 */
	public void setResources(ManagedResource[] resArray) throws ResourceException {
		int invalid = -1;
		if((invalid = areResourcesValid(resArray)) == -1) {
			for(int i=0; i < resArray.length; i++) {
				resources.add(resArray[i]);
			}
		} else {
			throw new ResourceException(6, ToolkitResources.getString("MIA.UNKNOWN_RESOURCE"));
		}
	}

	public ManagedResource[] getResources() {
		ManagedResource[] resArray = new ManagedResource[resources.size()];
		for(int i=0; i< resources.size(); i++){
			resArray[i] = (ManagedResource)resources.get(i);
		}
		return resArray;
	}
	
	/**
	 * Linear search returning the first match, or null when no resource has the id.
	 */
	public ManagedResource getResource(int id) {
		ManagedResource mres = null;
		
		for(int i=0; i<resources.size(); i++) {
			if(((ManagedResource)resources.get(i)).getId() == id) {
				return (ManagedResource)resources.get(i);
			}
		}
	
		return null;
	}

	private void markAsDeleted(int id) {
		if(toDelete == null) {
			toDelete = new ArrayList();
		}
		toDelete.add(new Integer(id));
	}

	// Counts the resources that write will leave out, matching each mark once
	private int countDeleted() {
		if(toDelete == null) {
			return 0;
		}
		List marks = new ArrayList(toDelete);
		int count = 0;
		for(int i=0; i<resources.size(); i++) {
			if(marks.remove(new Integer(((ManagedResource)resources.get(i)).getId()))) {
				count++;
			}
		}
		return count;
	}
	
	/**
	 * This only marks the id; the resource stays in the list until the next write leaves it out
	 * and drops it.
	 */
	public void delete(int id) {
		markAsDeleted(id);
	}

    /**
     * Reads the whole file into memory; the stream is closed even if a read fails.
     */
    public static byte[] getImageBytes(File file) throws IOException {
        byte[] buf = new byte[10000];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
        int count = 0;
        int totalCount = 0;

		try {
			while ((count = bis.read(buf)) > 0) {
				baos.write(buf, 0, count);
				totalCount += count;
			}
		} finally {
			bis.close();
		}
	    return baos.toByteArray();
    }

	
	// Returns the array index of the first invalid resource, -1 otherwise
	private int areResourcesValid(ManagedResource[] resources) {
		for(int i=0; i<resources.length; i++) {
			if(!resources[i].isValid()) return i;
		}
		return -1;
	}

	
	/*
	 * Read in a resource file into the resource file object
	 */
	public void read(final JProgressBar pbar) throws IOException {
		// Resource data follows the index directly, so after readHeader the stream sits at the
		// first resource's bytes.
		FileInputStream fis = new FileInputStream(file);
		Header header = readHeader(fis);
		// The index includes the sentinel, so this is one less than the number of index entries.
		int size = header.getEntriesCount();
		long[] indices = header.getEntries();
		
		if(pbar != null) {
			pbar.setMaximum(size);
		}
		
		try {
			for (int i = 0; i < size; i++) {
				long entry = indices[i];
				// Length is the gap to the next entry's offset; the last resource uses the
				// sentinel. Offsets 32 and 50 give 18 bytes.
				int len = header.getResourceOffset(indices[i + 1]) - header.getResourceOffset(indices[i]);
				byte[] buf = new byte[len];
				fis.read(buf);
				final byte rid = header.getResourceType(indices[i]);
				ManagedResource aRes = null;
				aRes = new ManagedResource(buf, header.getResourceId(indices[i]), rid);
				resources.add(aRes);
				final int progress = i+1;
				if(pbar != null) {
                	// Progress updates go through invokeLater so the bar is only touched on the
                	// event thread.
                	SwingUtilities.invokeLater(new Runnable() {
                		public void run() {
                    		if(!pbar.isVisible()) {
                        		pbar.setVisible(true);
                    		}
                    		pbar.setValue(progress);
                		}
            		});
				}
			}
            SwingUtilities.invokeLater(new Runnable() {
            	public void run() {
					if(pbar != null)
                		pbar.setVisible(false);
            	}
	        });
		} finally {
			fis.close();
		}
	}

	/*
	 * Read in the header of the resource file into the header object
	 * if there is any error during the process a ResourceException is thrown.
	 */
	private Header readHeader(InputStream is) {
		
		try {
			Header header = new Header();
			if(is == null) {
				return null;
			}
	
			is.read(header.getSignature());
			if(!header.isSignatureValid()) {
				throw new ResourceException(5, ToolkitResources.getString("MIA.INVALID_RESOURCE"));
			}
	
			int indexSize = readInt(is);
	
			// Each index entry is 8 bytes, sentinel included.
			int size = indexSize / 8;
			// Counts the 8 header bytes plus 8 per entry read.
			lastOffset = 0;
			lastOffset += 8;
			long[] entries = new long[size];
			for (int i = 0; i < size; i++) {
				entries[i] = readLong(is);
				lastOffset += 8;
			}
	
			header.setEntries(entries);
            return header;
		} catch(IOException ioex) {
			throw new ResourceException(5, ioex.getMessage());
		}
			
	}
	
    /*
     * Reads an int from the given InputStream (used by readHeader())
     */
    private final int readInt(InputStream is) throws IOException {
        int ch1 = is.read();
        int ch2 = is.read();
        int ch3 = is.read();
        int ch4 = is.read();
        // The OR is negative only if some read returned -1, which means the stream ended.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
    }
                                                                                                                             
    /**
     * Reads a long from the the given InputStream (used by readHeader())
     */
    private final long readLong(InputStream is) throws IOException {
        byte [] buf = new byte[8];
        is.read(buf);
        // Big-endian; the first byte is not masked so it carries the sign of the result.
        return ((((long)buf[0]) << 56) + (((long)(buf[1] & 255)) << 48) +
                (((long)(buf[2] & 255)) << 40) +
                (((long)(buf[3] & 255)) << 32) + (((long)(buf[4] & 255)) << 24) +
                ((buf[5] & 255) << 16) + ((buf[6] & 255) << 8) +
                ((buf[7] & 255) << 0));
    }

	/**
	 * Write the resources to the file in the format described above.
     */
    public void write(final JProgressBar pbar) throws IOException, ResourceException {
    	FileOutputStream os = new FileOutputStream(file);
    	// Resource data is buffered so the index, which needs every offset, can be written before
    	// the data.
    	ByteArrayOutputStream bos = new ByteArrayOutputStream(50 * 1024);
    	// Entries are written in the list's natural order after sorting.
    	Collections.sort(resources);
    	int numEntries = resources.size() - countDeleted();
    	writeInt(os, SIGNATURE + VERSION);
    	// Index size counts one extra entry for the sentinel.
    	writeInt(os, 8 * (numEntries + 1));
    	int offset = 8;
    	int lastOffset = 0;
		int writtenResources = 0;
		if(pbar != null)
			pbar.setMaximum(numEntries);
		try {
			// 8 for signature and index size + 8 bytes per entry (1 for the sentinel)
			offset = 8 + 8 * (numEntries + 1);
			int counter = 0;
			for(int i=0; i<resources.size(); i++) {
				ManagedResource res = (ManagedResource)resources.get(i);
				Integer resId = new Integer(res.getId());

				// If a resource is deleted but still exists in the list...
				if((toDelete != null) && !toDelete.isEmpty() && toDelete.contains(resId)) {
				// ...then drop it and continue
					toDelete.remove(resId);
					resources.remove(i--);
					continue;
				}
				
				long entry = 0L;

				res.writeResource(bos);
				// Bytes this resource added to the buffer.
				int writeCount = (bos.size() - lastOffset);
				int resId_ = res.getId();
				// The id fills the top 32 bits of the entry.
				long id = (((long)resId_ << 32) & 0xffffffff00000000L);
				int resType_ = res.getType();
				// Masking keeps only the type's low 8 bits, which sit just below the id.
				long resType = (((long)resType_ << 24) & 0xff000000L);
				
				// The offset goes into the low 24 bits; it must stay below 2^24 or it would run
				// into the type byte.
				writeEntry(os, id | resType | offset);
				offset += writeCount;
				lastOffset += writeCount;
				final int progress = counter + 1;
				if(pbar != null) {
                	SwingUtilities.invokeLater(new Runnable() {
                		public void run() {
                    		if(!pbar.isVisible()) {
                        		pbar.setVisible(true);
                    		}
                    		pbar.setValue(progress);
                		}
            		});
                	
				}
				counter++;
			}
			
			// Write the sentinel
			writeEntry(os, ENDTAG | offset);
			os.write(bos.toByteArray());
			os.flush();
            SwingUtilities.invokeLater(new Runnable() {
            	public void run() {
					if(pbar != null)
                		pbar.setVisible(false);
            	}
	        });
		} finally {
			os.close();
		}
    }
	 
	/**
	 * Big-endian, matching readLong.
	 */
	private void writeEntry(OutputStream os, long n) throws IOException {
		byte[] buf = new byte[8];
        buf[0] = (byte)(n>>>56);
        buf[1] = (byte)(n>>>48);
        buf[2] = (byte)(n>>>40);
        buf[3] = (byte)(n>>>32);
        buf[4] = (byte)(n>>>24);
        buf[5] = (byte)(n>>>16);
        buf[6] = (byte)(n>>> 8);
        buf[7] = (byte)(n>>> 0);
        os.write(buf,0,8);
	}
	
	private void writeInt(OutputStream os, int i) throws IOException {
        os.write((i >>> 24) & 0xFF);
        os.write((i >>> 16) & 0xFF);
        os.write((i >>>  8) & 0xFF);
        os.write((i >>>  0) & 0xFF);
    }
	                                                                                                                         
	/**
	 * Returns the number of bytes copied; the input file is closed even if copying fails.
	 */
	private int writeFile(OutputStream os, File file) throws IOException {
		byte[] buf = new byte[10000];
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		int count = 0;
		int totalCount = 0;
		
		try {
			do {
				count = bis.read(buf);
				if (count > 0) {
					os.write(buf, 0, count);
					totalCount += count;
				}
			} while(count > 0);
		} finally {
			bis.close();
		}
		
		return totalCount;
	}
	
	protected class Header {
		private byte[] signature = new byte[4];
		private long[] entries;
		
		Header() {
		}
		
		void setEntries(long[] entries) {
			this.entries = entries;
		}

		long[] getEntries() {
			return entries;
		}

		/**
		 * Excludes the sentinel.
		 */
		int getEntriesCount() {
			return entries.length - 1;
		}
		
		
		void setEntry(int id, long offset) {
			entries[id] = offset;
		}
		
		// Returns the whole entry for the given id, 0 if there is none
		long getEntry(int id) {
			int index = getEntryIndex(id);
			return (index > -1) ? entries[index] : 0;
		}

		int getEntryIndex(int id) {
			int index = -1;
			for(int i=0; i<entries.length; i++) {
				if(id == getResourceId(entries[i])) {
					index = i; break;
				}
			}
			
			return index;
		}
		
		boolean isSignatureValid() {
			boolean validSignature = (
				(signature[0]<<24 | signature[1]<<16 | signature[2]<<8 | 0) == SIGNATURE);
			
			if(validSignature) {
				for(int i=0; i<supportedVersions.length; i++) {
					// The fourth signature byte is the version, which must be one of
					// supportedVersions.
					if(signature[3] == supportedVersions[i]) return true;
				}
				return false;
			}
			return validSignature;
		}
		
		byte[] getSignature() {
			return signature;
		}
		
		int getResourceLength(int id) {
			int index = getEntryIndex(id);
			if(-1 == index)
				return -1;
			else
				return getResourceOffset(entries[index+1]) - 
			    	   getResourceOffset(entries[index]);
		}
		
		/**
		 * For 0x0000000703000020 this gives id 7; getResourceType gives 3 and getResourceOffset
		 * gives 32.
		 */
		int getResourceId(long entry) {
			return (int)((entry>>32) & 0xffffffffL);
		}
		
		byte getResourceType(long entry) {
			return (byte)((entry>>24) & 0x000000ffL);
		}
		
		int getResourceOffset(long entry) {
			return (int)(entry & 0x00ffffffL);
		}
		
	}

}
